/*
 * Takes loaded track metadata for the AudioItem given at construction, fills the track-info fields
 * of Audio188438, and shows dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188438_InfoCallback
        implements MetadataListener {
    final Audio188438 this$0;
    final AudioItem val$item;

    Audio188438_InfoCallback(Audio188438 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed and old state cleared before the new fields are set.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks the artist, album and year, but the title and description still
        // come from the item, so the dialog opens either way.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoItem = null;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        // Shown only after showingTrackInfo is set, with the new fields in place.
        this.this$0.showDialog(2);
        // The label "MediaMetadata" separates this path from the error path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
