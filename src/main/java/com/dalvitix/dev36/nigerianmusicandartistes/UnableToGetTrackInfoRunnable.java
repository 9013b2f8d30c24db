/*
 * Removes dialog 3 from Audio190200 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio190200 outer;

    UnableToGetTrackInfoRunnable(Audio190200 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
