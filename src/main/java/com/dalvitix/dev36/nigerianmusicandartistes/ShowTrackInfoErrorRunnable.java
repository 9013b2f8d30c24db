/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio188397 audio;

	ShowTrackInfoErrorRunnable(Audio188397 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// close the progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
