/*
 * Callback holding an Audio202832 and an AudioItem. A completed metadata download is passed to
 * showTrackInfo for that item; for error codes -3 and -1 only, the error string is kept in
 * lastBadHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202832$16
    implements MetadataDownloader.DownloadCallback
{

    final Audio202832 audio;
    final AudioItem item;

    @Override
    public final void onDownloadComplete(TrackMetadata2 metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    Audio202832$16(Audio202832 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
