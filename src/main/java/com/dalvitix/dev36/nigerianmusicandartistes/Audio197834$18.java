/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast left empty. It takes the same steps as the metadata listener's null
 * case.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197834$18 implements Runnable {
	Audio197834$18(Audio197834 paramAudio, AudioItem audioItem) {
		audio = paramAudio;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
		// Only the analytics label differs from the metadata listener, which keeps this path apart
		// in the events.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio197834 audio;
	private final AudioItem item;
}
