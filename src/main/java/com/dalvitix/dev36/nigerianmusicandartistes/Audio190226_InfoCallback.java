package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Shows the track info dialog once the metadata of a track has been read.
 */
final class Audio190226_InfoCallback implements MetadataListener {
    final Audio190226 outer;
    final AudioItem val$item;

    Audio190226_InfoCallback (Audio190226 this$0, AudioItem val$item) {
        outer = this$0;
        this.val$item = val$item;
    }

    /**
     * Notify the caller task completion with metadata.
     *
     * @param metadata the metadata that was read, or null.
     */
    @Override
    public final void onMetadataLoaded (TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown for this item.
        outer.removeDialog (3);
        outer.infoTask = null;
        outer.infoTitle = val$item.title;
        // Null metadata clears artist, album and genre so values from an earlier track are not
        // shown.
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // There is no metadata source for the comment here, so it is always cleared.
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog (2);
        Analytics.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
    }
}
