/*
 * Fills the track-info fields of Audio191341 from the loaded metadata and the item, then shows
 * dialog 2 and logs an analytics event for the MediaMetadata path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio191341 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio191341 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata loadedMetadata) {
        this.audio.removeDialog(3);
        Audio191341.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year blank rather
        // than carried over from an earlier track.
        if (loadedMetadata != null) {
            this.audio.trackInfoArtist = loadedMetadata.artist;
            this.audio.trackInfoAlbum = loadedMetadata.album;
            this.audio.trackInfoYear = loadedMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path, and the description comes from the item
        // rather than the metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio191341.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio191341.access$4700(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
