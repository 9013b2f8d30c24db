/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio191392_NoItemRunnable implements Runnable {
  final Audio191392 f$0;

  Audio191392_NoItemRunnable(Audio191392 audio191392) {
    this.f$0 = audio191392;
  }

  @Override
  public final void run() {
    this.f$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.f$0, R.string.unable_to_get_track_info, 1).show();
  }
}
