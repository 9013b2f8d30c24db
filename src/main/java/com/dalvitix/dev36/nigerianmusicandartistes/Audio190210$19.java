/*
 * Runnable that removes dialog 3 and shows a long toast, using the host as its context, saying the
 * track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio190210$19 implements Runnable {
    final Audio190210 owner;
    
    Audio190210$19(final Audio190210 host) {
        this.owner = host;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
