/*
 * Listener that fills the activity's track info fields from loaded metadata, marks track info as
 * showing, refreshes ads, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189888$17 implements MetadataListener {
    final Audio189888 activity;
    final AudioItem item;
    
    Audio189888$17(final Audio189888 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        // Dialog 3 is removed and the earlier state is reset before any field is written, so
        // nothing from a previous track remains.
        this.activity.removeDialog(3);
        Audio189888.resetTrackInfoState(this.activity);
        this.activity.trackTitle = this.item.title;
        // When metadata is null, artist, album and year become empty strings, so the dialog still
        // opens with the item's title and description.
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Cleared on both branches, because metadata supplies no value for it.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio189888.applyTrackInfoStyle(this.activity);
        this.activity.showingTrackInfo = true;
        Audio189888.refreshAds(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
