/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * owner as the toast's Context.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189884$19 implements Runnable {
    @Override
    public final void run() {
        mOwner.removeDialog(3);
        android.widget.Toast.makeText(mOwner, com.dalvitix.dev36.nigerianmusicandartistes.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    final com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 mOwner;
    Audio189884$19(com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 owner) {
        super();
        mOwner = owner;
    }
}
