/*
 * Closes dialog 3 on the outer object and shows a long toast (1 is Toast.LENGTH_LONG) saying no
 * track info could be read.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio186699_NoItemRunnable implements Runnable {
    final Audio186699 outer;

    Audio186699_NoItemRunnable(Audio186699 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
