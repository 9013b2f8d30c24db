/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, without opening the
 * track-info dialog.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio197824$19
  implements Runnable
{
  final Audio197824 owner;

  Audio197824$19(final Audio197824 owner) {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
