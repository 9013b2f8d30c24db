/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message; no track info
 * dialog is opened.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoNotFoundRunnable implements Runnable {
    final Audio192060 activity;

    TrackInfoNotFoundRunnable(Audio192060 audio192060) {
        activity = audio192060;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
