/*
 * Closes dialog 3 and tells the user, with a toast, that track info could not be fetched.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoToastRunnable
  implements Runnable
{
  TrackInfoToastRunnable(Audio188910 audio)
  {
    outer = audio;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
  
  final Audio188910 outer;
}
