/*
 * Runnable that removes dialog 3 of an Audio202834 and shows a toast saying track info could not
 * be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio202834$19 implements Runnable
{
    final Audio202834 this$0;
    
    Audio202834$19(final Audio202834 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
