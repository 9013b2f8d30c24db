/*
 * Used when a track's metadata cannot be read: it closes dialog 3 and shows dialog 2 with only the
 * item's title and description, leaving the other fields blank.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188394$18 implements Runnable {
	final Audio188394 activity;
	final AudioItem item;
	
	Audio188394$18(Audio188394 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio188394.access$4500(activity);
		Audio188394.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio188394.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// Its label differs from the metadata listener's, which keeps this path separate in
		// analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
