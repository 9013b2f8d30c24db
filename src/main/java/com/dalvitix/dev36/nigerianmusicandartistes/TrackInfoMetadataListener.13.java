/*
 * Receives media metadata for one item and shows it in the track info dialog. Artist, album and
 * year come from the metadata, while the title and description come from the item, before dialog 3
 * is replaced by dialog 2 and an analytics event is logged.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {

	final Audio201823 activity;
	final AudioItem item;
	TrackInfoMetadataListener(Audio201823 a, AudioItem i) {
		this.activity = a;
		this.item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null metadata still opens the dialog, with artist, album and year left blank.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setUri();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfo();
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
