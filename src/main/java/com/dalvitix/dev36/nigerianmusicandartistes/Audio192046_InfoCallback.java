/*
 * Fills the Audio192046 track-info fields for one AudioItem from loaded metadata, then swaps
 * dialog 3 for dialog 2 and logs an analytics event. With null metadata, artist, album and year
 * are blank; title and description always come from the item.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192046_InfoCallback implements MetadataListener {
	final Audio192046 audio;
	final AudioItem item;

	Audio192046_InfoCallback(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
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
		
		// Clearing this and metadataTask above marks the request as finished.
		audio.pendingTrackItem = null;
		
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
