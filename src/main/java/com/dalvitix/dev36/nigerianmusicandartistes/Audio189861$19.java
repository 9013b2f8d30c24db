/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189861$19 implements Runnable {
	Audio189861$19(Audio189861 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Audio189861 activity;
}
