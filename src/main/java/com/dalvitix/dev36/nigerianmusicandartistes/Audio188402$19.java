/*
 * Removes dialog 3 from the activity and shows a toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio188402$19
   implements Runnable
{
   final Audio188402 outer;

   Audio188402$19(Audio188402 activity)
   {
      outer = activity;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
