/*
 * Listener for one item's metadata load that fills Audio192007's track-info fields and opens
 * dialog 2. The title and description come from the item, and artist, album and year come from the
 * metadata when there is any. The dialog is shown, and an analytics event is logged, only after
 * all the fields are set.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192007$17 implements MetadataListener {
    final Audio192007 audio;
    final AudioItem item;

    Audio192007$17(Audio192007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);

        Audio192007.access$4500(audio);

        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track do not
        // carry over.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // This path always clears the shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio192007.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio192007.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
