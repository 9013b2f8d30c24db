package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

/** Tells the user that the track info could not be retrieved. */
final class Audio190231_MissingTrackInfoRunnable implements Runnable {
    final Audio190231 outer;

    Audio190231_MissingTrackInfoRunnable(Audio190231 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed; no track info dialog is shown, just a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
