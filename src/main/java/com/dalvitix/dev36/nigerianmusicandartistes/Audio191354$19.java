/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

final class Audio191354$19 implements Runnable {

  Audio191354$19(Audio191354 audio) {
    this.audio=audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio,R.string.unable_to_get_track_info,1).show();
  }
  final Audio191354 audio;

}
