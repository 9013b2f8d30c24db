/*
 * Shows an item's track info once its metadata has loaded: removes dialog 3, takes the title and
 * description from the item and the artist, album and year from the metadata, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio191378 audio;
	final AudioItem item;

	TrackInfoMetadataListener (final Audio191378 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded (final TrackMetadata metadata) {
		audio.removeDialog (3);
		Audio191378.showStreamFreezeToast (audio);

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio191378.updateTrackInfoIrisDownloadIfExists (audio);
		audio.showingTrackInfo = true;
		Audio191378.showRepeatTrackInfoToast (audio);

		audio.showDialog (2);

		Analytics.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
	}
}
