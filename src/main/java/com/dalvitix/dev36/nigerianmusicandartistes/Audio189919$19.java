/*
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could not
 * be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189919$19 implements Runnable {
	final Audio189919 owner;

	Audio189919$19(final Audio189919 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
			R.string.unable_to_get_track_info, 1).show();
	}
}
