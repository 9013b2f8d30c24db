/*
 * Closes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio192007$19 implements Runnable {
    final Audio192007 audio;

    Audio192007$19(Audio192007 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

}
