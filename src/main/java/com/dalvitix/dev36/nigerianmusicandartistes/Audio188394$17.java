/*
 * Handles the metadata for a track-info request: it closes dialog 3, copies the item's title and
 * description and the metadata's artist, album and year into the activity, then shows dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188394$17 implements MetadataListener {
	final Audio188394 activity;
	final AudioItem item;
	
	Audio188394$17(Audio188394 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.removeDialog(3);
		Audio188394.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio188394.access$4300(activity);
		activity.showingTrackInfo = true;
		Audio188394.access$4700(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
