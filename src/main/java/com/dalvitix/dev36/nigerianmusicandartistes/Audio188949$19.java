/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188949$19 implements Runnable 
{
	
	Audio188949$19(Audio188949 _a188949)
	{
		audio = _a188949;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio188949 audio;
}
