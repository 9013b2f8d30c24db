/*
 * Listener that fills Audio189858's track-info fields from the item and the loaded metadata and
 * then shows dialog 2. The title and description always come from the item. Artist, album and year
 * come from the metadata, or are empty strings when the metadata is null, so the dialog never gets
 * null values for them.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189858_TrackInfoMetadataTaskCallback implements MetadataListener {
    
    final Audio189858 audio;
    
    final AudioItem item;
    
    Audio189858_TrackInfoMetadataTaskCallback(Audio189858 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The finished task is cleared first.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path always sets the shoutcast field to empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = (item.description);
        // The pending item is cleared, and the dialog opens scrolled to the top.
        audio.pendingItem = null;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
 }
