/*
 * Fills the activity's track-info fields when metadata for an item arrives, then opens the
 * track-info dialog. Title and description always come from the item. Artist, album and year come
 * from the metadata, or are blanked when it is null, so no values from an earlier track remain.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188391$17 implements MetadataListener {
    final Audio188391 activity;
    final AudioItem item;

    Audio188391$17(Audio188391 audio188391, AudioItem audioItem) {
        this.activity = audio188391;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed first, and the fields are reset and refreshed before
        // showingTrackInfo is set and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio188391.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio188391.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio188391.prepareTrackInfo(this.activity);
        this.activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
