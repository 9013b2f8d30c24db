/*
 * Runnable that closes dialog 3 and shows a long toast from the unable_to_get_track_info string
 * instead of track info.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189199$19 implements Runnable {
	final Audio189199 _this;

	Audio189199$19(Audio189199 _aud) {
		_this = _aud;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
