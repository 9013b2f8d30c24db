package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409_TrackInfoCallback implements MetadataListener {
	
	final Audio191409 audio;
	final AudioItem item;

	Audio191409_TrackInfoCallback(Audio191409 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// The task is cleared first, then the fields are filled; without metadata, artist, album and
		// year become empty strings rather than null.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackTitle = item.title;
		
		if (trackMetadata != null) {
			audio.trackArtist = trackMetadata.artist;
			audio.trackAlbum = trackMetadata.album;
			audio.trackYear = trackMetadata.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		// The pending item and scroll position are cleared; showingTrackInfo is set before dialog
		// 2 is shown.
		audio.pendingTrackItem = null;
		
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
