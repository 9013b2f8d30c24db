/*
 * Metadata listener for one audio item. When metadata arrives, it fills the activity's track-info
 * fields from the item and the metadata, using blanks if the metadata is null. It then clears the
 * pending task and item, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189081_FileFinderCallback implements MetadataListener {

    final Audio189081 audio;
    final AudioItem item;

    Audio189081_FileFinderCallback(Audio189081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.pendingItem = null;
        audio.showingTrackInfo = true;
        // The shown info starts scrolled back to the top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
