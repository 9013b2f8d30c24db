/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

	// Error with track info.
	final class Audio189008$19 implements Runnable {

		final Audio189008 audio;

		Audio189008$19(Audio189008 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
		}
	}
