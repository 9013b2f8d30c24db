package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Title and description always come from the item. Only artist, album and year come from metadata,
 * and they stay empty when it is null.
 */
final class TrackInfoMetadataListener implements MetadataListener {

    final Audio189081 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio189081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio189081.clearTrackInfo(audio);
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
        // Always empty on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio189081.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Here the state reset follows updateTrackInfoViews, whereas TrackInfoFallbackRunnable
        // resets before setting the fields.
        Audio189081.resetTrackInfoState(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
