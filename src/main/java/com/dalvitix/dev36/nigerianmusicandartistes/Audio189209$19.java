/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189209$19 implements Runnable {

    final Audio189209 audio;

    Audio189209$19(Audio189209 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The Audio189209 instance serves as the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
