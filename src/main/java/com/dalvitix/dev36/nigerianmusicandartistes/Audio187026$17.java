package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026$17 implements MetadataListener {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026$17(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Artist, album and year are blanked when no metadata came back, and the Shoutcast field
        // is always cleared.
        audio.removeDialog(3);
        audio.clearTrackInfo();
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
        // Fields are bound before showingTrackInfo is set and the view refreshed, so the refresh
        // shows the new values.
        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
