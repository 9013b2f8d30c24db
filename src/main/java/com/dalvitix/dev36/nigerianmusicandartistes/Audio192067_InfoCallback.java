/*
 * Copies a track's title and description, plus artist, album and year from the loaded metadata,
 * into Audio192067's track-info fields, then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// Handlers for metadata messages.
final class Audio192067_InfoCallback implements MetadataListener {
	final Audio192067 audio;
	final AudioItem item;

	Audio192067_InfoCallback(final Audio192067 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoItem = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
