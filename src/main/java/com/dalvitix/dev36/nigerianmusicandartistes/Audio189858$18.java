package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189858$18 implements Runnable {
    
    final Audio189858 audio;
    
    final AudioItem item;
    
    Audio189858$18(Audio189858 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This shows only the item's own title and description; artist, album, year and shoutcast
        // are blanked.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.setTrackInfoVisible();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
