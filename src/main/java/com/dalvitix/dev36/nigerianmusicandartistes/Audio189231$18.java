/*
 * Shows track info with only the item's title and description, blanking the rest, when metadata
 * could not be read; it calls onBackground before setting the fields and logs a distinct analytics
 * label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189231$18 implements Runnable {

Audio189231$18(Audio189231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
			audio.removeDialog(3);
			audio.updateShareIntent();
			audio.onBackground();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.updateTrackInfoIfShowing();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

	final Audio189231 audio;

	final AudioItem item;
}
