/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio201823 activity;
	TrackInfoToastRunnable(Audio201823 a) {
		this.activity = a;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
