/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188962$19 implements Runnable {
	
	final Audio188962 audio;

	Audio188962$19(Audio188962 audio) {this.audio = audio;}

	@Override
	public final void run() {

		// clear the dialog
		audio.removeDialog(3);
		
		final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
