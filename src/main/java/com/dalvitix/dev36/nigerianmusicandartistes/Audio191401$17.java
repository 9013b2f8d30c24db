/*
 * Called when metadata for one AudioItem has loaded: it removes dialog 3, fills the outer
 * Audio191401's track-info fields from the item and the metadata, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// Referenced classes of package com.dalvitix.dev36.nigerianmusicandartistes:
//            Audio191401, AudioItem, MetadataCallback, TrackMetadata, Analytics

final class Audio191401$17
    implements MetadataCallback
{

    Audio191401$17(final Audio191401 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audio191401.access$4500(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blank, so track info
        // appears for any item.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio191401.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio191401.access$4700(outer);
        outer.showDialog(2);
        // The "MediaMetadata" label tells this path apart from the AssetFileDescriptor error path
        // in Audio191401$18.
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio191401 outer;
    final AudioItem item;
}
