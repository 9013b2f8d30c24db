package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * When metadata is null, artist, album and year are blanked. Title and description always come
 * from the item.
 */
final class TrackMetadataListener implements MetadataListener {
	Audio189860 audio;
    AudioItem item;

    TrackMetadataListener(Audio189860 activity, AudioItem item) {
		this.audio = activity;
    	this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.audio.removeDialog(3);
		// Clearing happens first, so nothing from the previous track survives into the fields set
		// below.
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.audio.trackInfoArtist = trackMetadata.artist;
			this.audio.trackInfoAlbum = trackMetadata.album;
			this.audio.trackInfoYear = trackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoViews();
		this.audio.showDialog(2);
		Analytics.track("Audio", "Show Track Info", "MediaMetadata");
	}
}
