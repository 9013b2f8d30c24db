/*
 * Fills the track-info fields of the Audio191385 screen from the metadata and opens dialog 2,
 * after removing dialog 3 and the progress dialog, then logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191385$17 implements MetadataCallback {
	final Audio191385 audio;
	final AudioItem item;

	Audio191385$17(Audio191385 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		audio.removeDialog(3);
		audio.removeProgressDialog();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year and the item's
		// own title and description.
		if (trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillMetadataFields();
		audio.showingTrackInfo = true;
		audio.prepareQuitDialogButton();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
