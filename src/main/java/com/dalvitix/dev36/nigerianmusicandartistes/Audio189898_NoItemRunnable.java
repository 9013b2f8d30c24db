/*
 * Closes the activity's dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189898_NoItemRunnable
    implements Runnable {
    final Audio189898 activity;

    Audio189898_NoItemRunnable(Audio189898 audio189898) {
        activity = audio189898;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
