/*
 * Closes dialog 3 and shows R.string.unable_to_get_track_info as a toast, changing no track
 * fields.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189221_NoItemRunnable implements Runnable {
    final Audio189221 outer;

    Audio189221_NoItemRunnable(Audio189221 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
