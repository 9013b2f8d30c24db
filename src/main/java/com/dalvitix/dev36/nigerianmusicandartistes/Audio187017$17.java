/*
 * Fills the activity's track-info fields from an AudioItem and its loaded metadata, then removes
 * dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187017$17 implements MetadataListener {

	final Audio187017 activity;
	final AudioItem item;

	Audio187017$17(Audio187017 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio187017.access$4500(activity);
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and genre as empty strings rather than null, so the
		// dialog never receives null for them.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoGenre = metadata.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoExtra = "";
		activity.trackInfoDescription = item.description;
		Audio187017.access$4300(activity);
		activity.trackInfoShown = true;
		Audio187017.access$4700(activity);
		activity.showDialog(2);
		Analytics
			.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
