/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189936$19
  implements Runnable
{
  final Audio189936 activity;

  Audio189936$19(Audio189936 paramAudio189936)
  {
    this.activity = paramAudio189936;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
