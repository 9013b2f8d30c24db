/*
 * When metadata for an audio item arrives, dismisses dialog 3, fills the activity's track-info
 * fields from the item and the metadata, and shows dialog 2 with the scroll position reset.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/** Metadata listener for handling getting the current item's missing metadata asynchronously. */
final class Audio190231_InfoCallback implements MetadataListener {
    final Audio190231 outer;

    final AudioItem item;

    Audio190231_InfoCallback(Audio190231 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.pendingInfoTask = null;

        outer.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year blank and only the
        // item's title and description filled.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.pendingAudioItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
