/*
 * When metadata is ready, removes dialog 3 and the progress indicator and fills the owner's
 * track-info fields from the item and the metadata. Artist, album and year fall back to empty
 * strings when the metadata is null. It then refreshes the views and layout, shows dialog 2 and
 * logs an analytics event labelled MediaMetadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189884$17 implements MetadataListener {
    @Override
    public final void onMetadataReady(TrackMetadata trackMetadata) {
        mOwner.removeDialog(3);
        mOwner.hideTrackInfoProgress();
        mOwner.trackInfoTitle = mItem.title;
        if (trackMetadata != null) {
            mOwner.trackInfoArtist = trackMetadata.artist;
            mOwner.trackInfoAlbum = trackMetadata.album;
            mOwner.trackInfoYear = trackMetadata.year;
        } else {
            mOwner.trackInfoArtist = "";
            mOwner.trackInfoAlbum = "";
            mOwner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not metadata arrived.
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mItem.description;
        mOwner.updateTrackInfoViews();
        mOwner.showingTrackInfo = true;
        mOwner.refreshTrackInfoLayout();
        mOwner.showDialog(2);
        com.dalvitix.dev36.nigerianmusicandartistes.Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 mOwner;
    final AudioItem mItem;
    Audio189884$17(com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 owner, AudioItem item) {
        super();
        mOwner = owner;
        mItem = item;
    }
}
