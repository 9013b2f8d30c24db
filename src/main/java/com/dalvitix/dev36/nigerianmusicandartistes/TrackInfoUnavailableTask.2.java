/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable
{
   final Audio188999 audio;

   TrackInfoUnavailableTask(final Audio188999 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
