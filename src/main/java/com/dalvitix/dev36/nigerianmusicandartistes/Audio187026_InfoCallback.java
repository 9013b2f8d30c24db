/*
 * Runs when a track's metadata has loaded: closes dialog 3, clears infoTask, fills the track-info
 * fields from the metadata plus the item's own title and description, then shows dialog 2 and logs
 * an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026_InfoCallback implements MetadataListener {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026_InfoCallback(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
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
        // Fields are set before showingTrackInfo and showDialog, so the dialog shows the new
        // values.
        audio.trackInfoItem = null;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
