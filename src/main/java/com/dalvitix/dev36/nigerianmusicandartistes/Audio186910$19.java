/*
 * Removes dialog 3 from the Audio186910 instance and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio186910$19 implements Runnable
{

	Audio186910$19(Audio186910 audio) {
		this.audio = audio;
	}

	final Audio186910 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
