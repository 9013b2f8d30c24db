package com.dalvitix.dev36.nigerianmusicandartistes;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be retrieved; the 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio188923$19 implements Runnable
{
    final Audio188923 audio;

    Audio188923$19(Audio188923 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
