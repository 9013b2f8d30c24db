/*
 * Metadata listener for one item. It removes dialog 3, fills the activity's track-info fields from
 * the item and the loaded metadata, marks track info as showing and opens dialog 2. When the
 * metadata is null, artist, album and year become empty strings instead.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189097$17 implements MetadataListener {

	final Audio189097 audio;
	final AudioItem item;

	Audio189097$17(Audio189097 activity, AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackSeekCustomNodeSelect();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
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
		audio.trackInfoAppendMajorPlaylist();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoClosePath();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
