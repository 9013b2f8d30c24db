/*
 * Fills the track-info fields of Audio188399 from the metadata received for one item, then shows
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188399$17
        implements MetadataListener {
    final Audio188399 audio;
    final AudioItem item;

    Audio188399$17(
            Audio188399 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio188399.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }

        else {
            // Without metadata, artist, album and year are set to empty strings so that values
            // from an earlier track do not remain.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        // Title and description always come from the item, whether or not metadata arrived.
        this.audio.trackInfoDescription = this.item.description;
        Audio188399.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio188399.access$4700(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
