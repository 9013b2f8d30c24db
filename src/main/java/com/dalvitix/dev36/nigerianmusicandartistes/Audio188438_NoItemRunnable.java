/*
 * Closes dialog 3 and shows a long toast, leaving all track-info fields as they were.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188438_NoItemRunnable implements Runnable {
    final Audio188438 this$0;

    Audio188438_NoItemRunnable(Audio188438 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
