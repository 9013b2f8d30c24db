/*
 * Listener that, once metadata for the captured item arrives, removes dialog 3, clears pending
 * track info, fills the host's track-info fields, shows dialog 2 and logs an analytics event.
 * Artist, album and year come from the metadata, or become empty strings when it is null; title
 * and description always come from the item. The views are refreshed and showingTrackInfo is set
 * before the dialog is prepared and shown.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190210$17 implements MetadataListener {
    final Audio190210 owner;
    final AudioItem item;
    
    Audio190210$17(final Audio190210 host, final AudioItem audioItem) {
        this.owner = host;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataReceived(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
