/*
 * Fills the track-info fields from the item and from the metadata supplied to the callback, then
 * shows dialog 2 after removing dialog 3, and logs an analytics event. Unlike TrackInfoRunnable,
 * it restarts duration updates only after the fields are set and refreshed.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackMetadataListener implements MetadataListener {
    final AudioItem item;
    final Audio189855 owner;

    TrackMetadataListener(Audio189855 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override // com.dalvitix.dev36.nigerianmusicandartistes.MetadataListener
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio189855.stopUpdatingTrackDuration(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // blanks rather than values left from an earlier track.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio189855.refreshTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio189855.startUpdatingTrackDuration(this.owner);
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
