package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Fills the track-info fields from the item and, when present, the metadata, then shows dialog 2.
 */
final class TrackInfoMetadataListener implements MetadataListener {
	final Audio192046 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackYear = metadata.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.prepareTrackInfo();
		
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
