/*
 * Runnable that ends a track info request without a result: it closes the progress dialog and
 * shows a long toast saying the info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188428$19 implements Runnable {
    final Audio188428 activity;

    Audio188428$19(final Audio188428 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3); // track info progress dialog
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
