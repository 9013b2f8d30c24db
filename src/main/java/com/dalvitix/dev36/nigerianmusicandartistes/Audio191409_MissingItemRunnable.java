/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * changing no other state.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio191409_MissingItemRunnable implements Runnable {
	
	final Audio191409 audio;
	
	Audio191409_MissingItemRunnable(Audio191409 audio2) {
		audio = audio2;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
