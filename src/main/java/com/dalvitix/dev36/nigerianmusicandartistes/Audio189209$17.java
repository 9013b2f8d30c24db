/*
 * Fills and shows the track info dialog for one item once metadata retrieval finishes, then logs
 * an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189209$17 implements MetadataListener {

    final Audio189209 audio;
    final AudioItem item;

    Audio189209$17(Audio189209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        // Dialog 3 is removed and the fields are reset before filling, so no value from an earlier
        // track survives.
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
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
        // Title and description come from the item, not the metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.hideTrackInfoLoading();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
