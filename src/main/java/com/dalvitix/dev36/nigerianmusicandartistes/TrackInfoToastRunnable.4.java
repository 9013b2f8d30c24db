/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
	final Audio191378 audio;

	TrackInfoToastRunnable (final Audio191378 audio) {
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog (3);
		Toast.makeText (
				audio, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show ();
	}
}
