/*
 * Runnable that shows track info with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields. It first closes dialog 3, clears the metadata downloaders and
 * removes the old track info dialog, then shows dialog 2 and logs an error-labelled analytics
 * event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202832$18
    implements Runnable
{

    final Audio202832 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearMetadataDownloaders();
        audio.removeTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio202832$18(Audio202832 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
