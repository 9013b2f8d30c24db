/*
 * Metadata callback that fills the owner's track-info fields and shows them: it dismisses dialog
 * 3, clears the pending infoTask, copies artist, album and year from the metadata, takes the title
 * and description from the item, resets the scroll position, then opens dialog 2 and records an
 * analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186895_MetadataListenerImpl implements MetadataListener {
    final Audio186895 owner;
    final AudioItem item;

    Audio186895_MetadataListenerImpl(Audio186895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank, so only
        // the item's title and description show.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoItem = null;
        // All fields are set before showDialog so the dialog shows them.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
