/*
 * Closes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188399$19
        implements Runnable {
    final Audio188399 audio;

    Audio188399$19(
            Audio188399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
