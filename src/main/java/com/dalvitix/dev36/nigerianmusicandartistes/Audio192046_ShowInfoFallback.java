package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Runs when reading the track fails: shows the same dialog with only the item's title and
 * description, under a distinct analytics label.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio192046 audio;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.refreshTrackInfoViews();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.prepareTrackInfo();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
