/*
 * A Runnable that, when run, removes the owner's dialog 3 and shows the unable-to-get-track-info
 * message as a long toast, with the owner also serving as the toast's Context.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio186895_ToastRunnable implements Runnable {
    final Audio186895 owner;

    Audio186895_ToastRunnable(Audio186895 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 without opening the track-info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
