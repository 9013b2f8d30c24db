/*
 * Shows metadata read for one item in the track info dialog. The title and description come from
 * the item, the artist, album and year come from the metadata, and the shoutcast field is blanked.
 * Fields are bound and the dialog refreshed before dialog 2 is shown, and an analytics event is
 * logged.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {

	final Audio188397 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio188397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata metadata) {
		// close the progress dialog
		audio.removeDialog(3);
		Audio188397.clearTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio188397.bindTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio188397.refreshTrackInfoDialog(audio);
		// track info dialog
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
