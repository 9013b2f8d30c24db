package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409$17 implements MetadataListener {
	
	final Audio191409 audio;
	final AudioItem item;

	Audio191409$17(Audio191409 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Track info fields are cleared first, then filled; without metadata, artist, album and
		// year become empty strings rather than null.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Media metadata is read before it is released, and showingTrackInfo is set before dialog
		// 2 is shown.
		audio.readMediaMetadata();
		
		audio.showingTrackInfo = true;
		audio.releaseMediaMetadata();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
