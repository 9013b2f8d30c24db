/*
 * Fills the owning activity's track-info fields for one item when metadata arrives, then shows the
 * info dialog. The title and description always come from the item, and the shoutcast field is
 * always cleared.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197834$17 implements MetadataListener {
	Audio197834$17(Audio197834 paramAudio, AudioItem audioItem) {
		audio = paramAudio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// When the metadata is null the dialog is still shown, with empty artist, album and year.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoLayout();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio197834 audio;
	private final AudioItem item;
}
