/*
 * Shows track info when metadata could not be read: removes dialog 3, fills title and description
 * from the item, blanks artist, album, year and Shoutcast, shows dialog 2 and logs the error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// @formatter:off

	// Track metadata error.
	final class Audio189008$18 implements Runnable {

		final Audio189008 audio;
		final AudioItem item;

		Audio189008$18(Audio189008 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearTrackInfo();
			audio.removeLastDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.fetchTrackInfo();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
