/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast instead of the
 * track details.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio190197_TrackInfoToastRunnable implements Runnable {
    final Audio190197 activity;

    Audio190197_TrackInfoToastRunnable(Audio190197 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
