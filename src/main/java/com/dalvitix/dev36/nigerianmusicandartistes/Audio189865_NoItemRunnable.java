/*
 * Runnable that removes dialog 3 from the owning Audio189865 and shows the
 * unable_to_get_track_info string as a long toast (duration 1).
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio189865_NoItemRunnable
  implements Runnable
{
  final Audio189865 this$0;

  Audio189865_NoItemRunnable(Audio189865 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
