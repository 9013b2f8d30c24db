/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189065_NoItemRunnable implements Runnable {
    final Audio189065 activity;

    Audio189065_NoItemRunnable(Audio189065 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
