/*
 * Removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio197834$19 implements Runnable {
	Audio197834$19(Audio197834 paramAudio) {
		audio = paramAudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio197834 audio;
}
