/*
 * Runnable that closes dialog 3 and opens the track-info dialog 2 for an item, filling the shared
 * Audio191409 track fields from it and logging an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409_IoErrorRunnable implements Runnable {
	
	final Audio191409 audio;
	final AudioItem item;
	
	Audio191409_IoErrorRunnable(Audio191409 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoScrollY = 0;
		audio.trackTitle = item.title;
		// Only title and description come from the item; the other fields are blanked so values
		// from an earlier track do not show.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The pending item is cleared last.
		audio.pendingTrackItem = null;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
