/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, with the outer
 * activity as the toast's Context.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188415$19 implements Runnable
{
	final Audio188415 outer;

	Audio188415$19(Audio188415 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
