/*
 * Removes dialog 3 from the given Audio192046 and shows a long toast saying track info could not
 * be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio192046_RemoveDialogRunnable implements Runnable {
	final Audio192046 audio;

	Audio192046_RemoveDialogRunnable(Audio192046 audioItem) {
		this.audio = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
