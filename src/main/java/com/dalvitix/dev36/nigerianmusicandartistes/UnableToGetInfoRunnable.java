/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio189855 owner;

    UnableToGetInfoRunnable(Audio189855 _owner) {
        this.owner = _owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
