/*
 * Shows track info once metadata for one AudioItem is read: removes dialog 3, clears and refills
 * the track-info fields, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// @formatter:off

	// Track metadata callback.
	final class Audio189008$17
		implements MetadataListener {

		final AudioItem item;
		final Audio189008 audio;

		Audio189008$17(Audio189008 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			audio.removeDialog(3);
			// Cleared first so nothing from an earlier track stays; title and description always
			// come from the item, and artist, album and year are blank when metadata is null.
			audio.clearTrackInfo();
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
			audio.fetchTrackInfo();
			audio.showingTrackInfo = true;
			audio.removeLastDialog();
			audio.showDialog(2);
			Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
		}
	}
