/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio192034_NoItemRunnable
  implements Runnable
{
  final Audio192034 activity;
  
  Audio192034_NoItemRunnable(Audio192034 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
