/*
 * Closes dialog 3, restores orientation, and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio186703$19 implements Runnable {
	final	Audio186703   outer;
	Audio186703$19(Audio186703 audio){outer=audio;}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.restoreOrientation();
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
