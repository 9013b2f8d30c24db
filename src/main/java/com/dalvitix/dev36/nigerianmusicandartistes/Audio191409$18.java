package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409$18 implements Runnable {
	
	final Audio191409 audio;
	final AudioItem item;
	
	Audio191409$18(Audio191409 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback when no metadata is available: only title and description are shown, with every
		// other field empty.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.releaseMediaMetadata();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Here metadata is released before it is read.
		audio.readMediaMetadata();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
