/*
 * Shows track info for an item from its title and description alone, with the other track-info
 * fields set to empty strings, after removing dialog 3; the analytics event records it as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189861$18 implements Runnable {
	Audio189861$18(Audio189861 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio189861.access$4500(activity);
		Audio189861.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = ""; 
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio189861.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	final Audio189861 activity;
	final AudioItem item;
}
