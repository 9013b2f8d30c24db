/*
 * Runnable that removes dialog 3 from its Audio188455 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable
{
	final Audio188455 owner;
	TrackInfoUnavailableTask(Audio188455 activity)
	{
		this.owner = activity;
	}
	
	@Override
	public final void run()
	{
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
