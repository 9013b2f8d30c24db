/*
 * Takes down dialog 3 and shows a toast with the unable_to_get_track_info message; no info dialog
 * is opened and no analytics event is logged.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio192067_NoItemRunnable implements Runnable {
	final Audio192067 audio;

	Audio192067_NoItemRunnable(final Audio192067 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
