/*
 * Fills the activity's track-info fields from the loaded metadata and the item, then shows dialog
 * 2 in place of dialog 3 and records an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189861$17 implements MetadataListener {
	Audio189861$17(Audio189861 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	// Show the track info dialog once the metadata is loaded
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio189861.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so no earlier track's
		// values remain on screen.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist; 
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio189861.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio189861.access$4700(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final Audio189861 activity;
	final AudioItem item;
}
