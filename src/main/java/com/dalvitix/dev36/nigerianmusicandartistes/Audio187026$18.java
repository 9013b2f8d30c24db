package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026$18 implements Runnable {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026$18(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void run() {
        // Fallback with only title and description. Unlike the metadata path, the view is
        // refreshed before the fields are set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
