/*
 * Removes dialog 3 on this$0 and shows the unable_to_get_track_info string as a toast, without
 * setting any track-info field.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189868$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio189868 this$0;

    Audio189868$19(Audio189868 activity)
    {
        this$0 = activity;
    }
}
