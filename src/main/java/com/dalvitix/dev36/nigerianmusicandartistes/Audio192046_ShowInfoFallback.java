/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, after removing dialog 3 and clearing the metadata task. Its analytics label differs
 * from Audio192046_InfoCallback's, so the two paths can be told apart.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192046_ShowInfoFallback implements Runnable {
	final Audio192046 audio;
	final AudioItem item;

	Audio192046_ShowInfoFallback(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.pendingTrackItem = null;
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
