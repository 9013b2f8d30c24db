/*
 * Fills the activity's track-info fields once metadata arrives for an item, blanking artist, album
 * and year when metadata is null, then removes dialog 3, shows dialog 2 and logs an analytics
 * event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189231$17 implements MetadataListener {

Audio189231$17(Audio189231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
			audio.removeDialog(3);
			audio.updateShareIntent();
			audio.trackTitle = item.title;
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
			// All fields are set before this refresh so it reads the new values.
			audio.updateTrackInfoIfShowing();
			audio.showingTrackInfo = true;
			audio.onBackground();
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}

	final Audio189231 audio;

	final AudioItem item;
}
