/*
 * Removes dialog 3 on the Audio187005 instance and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio187005$19 implements Runnable {
    final Audio187005 audio;

    Audio187005$19(Audio187005 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
