/*
 * Download callback tied to one AudioItem: for status codes -3 or -1 it stores the reported string
 * in lastInfoUrl, and downloaded metadata goes to showTrackInfo.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188923$16 implements MetadataTask.DownloadCallback
{
    final Audio188923 audio;
    final AudioItem item;

    Audio188923$16(Audio188923 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            audio.lastInfoUrl = s;
        }
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackmetadata2)
    {
        audio.showTrackInfo(item, trackmetadata2);
    }
}
