/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188966$19 implements Runnable {
    final Audio188966 activity;

    Audio188966$19(Audio188966 audio188966)
    {
        activity = audio188966;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
