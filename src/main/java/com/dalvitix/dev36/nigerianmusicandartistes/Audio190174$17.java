/*
 * Fills the activity's track-info fields when metadata for an item arrives. It then closes dialog
 * 3, refreshes the views, shows dialog 2 and logs an analytics event. The title and description
 * always come from the audio item.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190174$17 implements MetadataListener {
    final Audio190174 activity;
    final AudioItem item;

    Audio190174$17(Audio190174 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata gives empty strings for artist, album and year, so the views never get
        // null here.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The flag is set before refreshTrackInfo and showDialog, which run after the fields are
        // all filled.
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
