/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio198258$19 implements Runnable {
	final Audio198258 outer;

	Audio198258$19(Audio198258 outerparam) {
		outer = outerparam;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
