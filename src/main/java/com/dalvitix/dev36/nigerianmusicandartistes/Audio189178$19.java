/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189178$19 implements Runnable {
  final Audio189178 activity;

  Audio189178$19(Audio189178 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(
        activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
