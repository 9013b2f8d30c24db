/*
 * Fills Audio190200's track-info fields for one AudioItem from delivered TrackMetadata, then
 * removes dialog 3, shows dialog 2 and sends an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio190200 outer;
    final AudioItem item;

    TrackInfoMetadataListener(Audio190200 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        Audio190200.accessClearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item. A null metadata blanks artist, album
        // and year instead of failing.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio190200.accessSetTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio190200.accessRefreshTrackInfo(outer);
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
