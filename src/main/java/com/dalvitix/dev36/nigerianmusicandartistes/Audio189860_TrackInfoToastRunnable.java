/*
 * A Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189860_TrackInfoToastRunnable implements Runnable {
	Audio189860 audio;

	Audio189860_TrackInfoToastRunnable(Audio189860 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
