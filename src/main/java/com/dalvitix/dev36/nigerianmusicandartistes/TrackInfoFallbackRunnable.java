/*
 * Shows the track info dialog when metadata could not be read. Only the title and description come
 * from the item, while the artist, album, year and shoutcast fields are blanked. It logs an
 * analytics event tagged as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio188397 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio188397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the progress dialog
		audio.removeDialog(3);
		Audio188397.clearTrackInfoDialog(audio);
		Audio188397.refreshTrackInfoDialog(audio);
		// Fields are assigned after the dialog is cleared and refreshed, then bound before dialog
		// 2 is shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio188397.bindTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		// track info dialog
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
