/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * Audio191385 context.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio191385$19 implements Runnable {
	final Audio191385 audio;

	Audio191385$19(Audio191385 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
