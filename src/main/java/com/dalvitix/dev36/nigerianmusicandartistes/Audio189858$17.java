package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189858$17 implements MetadataListener {
    
    final Audio189858 audio;
    
    final AudioItem item;
    
    Audio189858$17(Audio189858 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The old track info is cleared first so nothing from a previous track remains in the
        // fields.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = (item.description);
        // The views are updated before showDialog(2), so the dialog opens with the new values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.setTrackInfoVisible();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
 }
