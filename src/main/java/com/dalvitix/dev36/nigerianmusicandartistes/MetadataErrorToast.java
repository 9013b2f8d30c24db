/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * toast, where duration 1 is Toast.LENGTH_LONG.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class MetadataErrorToast
    implements Runnable
{

    MetadataErrorToast(Audio192011 act)
    {
        activity = act;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio192011 activity;
}
