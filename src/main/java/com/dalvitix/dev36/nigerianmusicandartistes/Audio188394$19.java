/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188394$19 implements Runnable {

	final Audio188394 activity;
	
	Audio188394$19(Audio188394 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
