/*
 * Removes dialog 3 on the outer Audio191401 and shows a toast that the track info could not be
 * obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

// Referenced classes of package com.dalvitix.dev36.nigerianmusicandartistes:
//            Audio191401

final class Audio191401$19
    implements Runnable
{

    Audio191401$19(final Audio191401 outer)
    {
        super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio191401 outer;
}
