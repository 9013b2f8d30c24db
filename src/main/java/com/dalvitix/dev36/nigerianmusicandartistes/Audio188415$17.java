/*
 * When metadata for an item is ready, removes dialog 3, fills the outer activity's track-info
 * fields and shows dialog 2, then records an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188415$17 implements MetadataListener
{
    final Audio188415 outer;
    final AudioItem item;

    Audio188415$17(Audio188415 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onMetadataReady(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        Audio188415.access$4500(outer);

        outer.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year instead of keeping values from an
        // earlier track.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever the metadata holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio188415.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio188415.access$4700(outer);
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
