/*
 * Closes dialog 3 and tells the user with a long toast that the track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio202033$19 implements Runnable {
    final Audio202033 this$0;
    Audio202033$19(final Audio202033 audio) {
        this$0 = audio;
    }
    
    @Override
        public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
