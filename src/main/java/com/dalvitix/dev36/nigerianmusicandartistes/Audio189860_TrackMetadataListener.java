/*
 * Applies a finished metadata lookup for one captured track to the activity that created it. It
 * dismisses dialog 3, drops the activity's task reference and sets the track-info text fields. It
 * then clears the pending item, marks info as showing and resets the scroll offset. Only after all
 * of that does it call showDialog(2) and log an analytics event labelled MediaMetadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * When metadata is null, artist, album and year are blanked. Title and description always come
 * from the item.
 */
final class Audio189860_TrackMetadataListener implements MetadataListener {
	Audio189860 audio;
    AudioItem item;

    Audio189860_TrackMetadataListener(Audio189860 activity, AudioItem item) {
		this.audio = activity;
    	this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.audio.trackInfoArtist = trackMetadata.artist;
			this.audio.trackInfoAlbum = trackMetadata.album;
			this.audio.trackInfoYear = trackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoItem = null;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
