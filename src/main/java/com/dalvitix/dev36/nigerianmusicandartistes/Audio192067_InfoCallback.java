package com.dalvitix.dev36.nigerianmusicandartistes;

// Handlers for metadata messages.
final class Audio192067$17 implements MetadataCallback {
	final Audio192067 audio;
	final AudioItem item;

	Audio192067$17(final Audio192067 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blanked instead of
		// left from an earlier track.
		if(metadata != null) {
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
		// All fields are set before this call so the dialog reads the new values.
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
