/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio187026_NoItemRunnable implements Runnable {
	final Audio187026 audio;
	Audio187026_NoItemRunnable(Audio187026 audio) {
		this.audio = audio;
	}
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
