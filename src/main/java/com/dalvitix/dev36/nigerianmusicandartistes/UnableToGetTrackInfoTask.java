/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio191341 audio;

    UnableToGetTrackInfoTask(Audio191341 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
