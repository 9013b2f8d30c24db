/*
 * Fills the track-info fields of an Audio202834 from received metadata for one AudioItem, then
 * shows the track-info dialog and logs the event. The fields are cleared first, set, pushed to the
 * views, and only then is the dialog prepared and shown.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202834$17 implements MetadataListener
{
    final AudioItem val$item;
    final Audio202834 this$0;
    
    Audio202834$17(final Audio202834 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataReceived(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio202834.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null metadata object still shows the dialog, with artist, album and year set to empty
        // strings; title and description always come from the item.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio202834.refreshTrackInfoViews(this.this$0);
        // Set before prepareTrackInfoDialog and showDialog so they see the info as showing.
        this.this$0.showingTrackInfo = true;
        Audio202834.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
