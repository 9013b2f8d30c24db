/*
 * When metadata for one audio item arrives, fills the activity's track-info fields and shows
 * dialog 2 in place of dialog 3. Artist, album and year come from the metadata, or become empty
 * strings when it is null; title and description always come from the item. The fields are bound
 * before the controls are updated, and an analytics event records that the info came from
 * MediaMetadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202033$17 implements MetadataListener {
    final Audio202033 this$0;
    final AudioItem val$item;
    Audio202033$17(final Audio202033 audio , final AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
    
    @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
        this$0.removeDialog(3);
        Audio202033.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This source never supplies shoutcast data, so the field is cleared every time.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio202033.bindTrackInfo(this$0);
        // Set before updateTrackInfoControls runs.
        this$0.showingTrackInfo = true;
        Audio202033.updateTrackInfoControls(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
