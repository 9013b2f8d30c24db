/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio192026$19 implements Runnable {
	Audio192026$19 (final Audio192026 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
    audio.removeDialog(3);
	  Toast.makeText(audio, R.string.unable_to_get_track_info,
	      Toast.LENGTH_LONG).show();
	}

	final Audio192026 audio;
}
