/*
 * Fills Audio202832's track info fields when metadata loads. Title and description come from the
 * item, while artist, album and year come from the metadata, or are empty strings when it is null,
 * and the shoutcast field is cleared. It then closes dialog 3 and the old track info dialog, drops
 * the metadata downloaders, refreshes the view, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202832$17
    implements MetadataListener
{

    final Audio202832 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.clearMetadataDownloaders();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.removeTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio202832$17(Audio202832 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
