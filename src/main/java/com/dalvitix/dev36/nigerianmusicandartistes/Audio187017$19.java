/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio187017$19 implements Runnable {

	final Audio187017 activity;

	Audio187017$19(Audio187017 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
			.makeText(activity,
				R.string.unable_to_get_track_info, 1)
			.show();
	}
}
