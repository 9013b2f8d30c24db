package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188962$17 implements MetadataListener {
	
	final Audio188962 audio;
	final AudioItem item;

	Audio188962$17(Audio188962 audio, AudioItem item) {this.audio = audio; this.item = item;}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		// clear the dialog
		audio.removeDialog(3);
		
		// clear any strings that may have been set from the shoutcast data
		audio.clearTrackInfo();
		
		// populate the fields with any non-null data we obtained
		// defaulting to "" for all but description, which defaults to the description in the playlist
		audio.trackInfoTitle = item.title;
		// Null metadata gives empty strings. Fields of non-null metadata are copied as they are,
		// so they may be null.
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
		
		// set the track info field values and display the dialog
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// hideTrackInfo() is called after showingTrackInfo is set to true and before the dialog is
		// shown.
		audio.hideTrackInfo();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
