/*
 * When track metadata arrives, replaces dialog 3 with dialog 2 after copying the item's title and
 * description and the metadata's artist, album and year into fields of the held Audio189221
 * instance.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189221_InfoCallback implements MetadataListener {
    final Audio189221 outer;
    final AudioItem item;

    Audio189221_InfoCallback(Audio189221 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever metadata arrives.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoItem = null;
        outer.trackInfoShowing = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
