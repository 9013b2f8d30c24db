/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio186702$19 implements Runnable {
    final Audio186702 outer;

    Audio186702$19(Audio186702 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
