/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188391$19 implements Runnable {
    final Audio188391 activity;

    Audio188391$19(Audio188391 audio188391) {
        this.activity = audio188391;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
