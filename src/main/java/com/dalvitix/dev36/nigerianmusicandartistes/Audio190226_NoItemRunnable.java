/*
 * When run, closes dialog 3 on the Audio190226 activity and shows a long toast that track info is
 * unavailable, without opening dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio190226_NoItemRunnable implements Runnable {
    final Audio190226 outer;

    Audio190226_NoItemRunnable (Audio190226 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog (3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText (outer, R.string.unable_to_get_track_info, 1).show ();
    }
}
