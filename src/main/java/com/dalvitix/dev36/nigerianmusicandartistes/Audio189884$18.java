/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blanked. The steps match the metadata listener's null-metadata path step for step,
 * except that the analytics label records the AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189884$18 implements Runnable {
    @Override
    public final void run() {
        mOwner.removeDialog(3);
        mOwner.hideTrackInfoProgress();
        mOwner.trackInfoTitle = mItem.title;
        mOwner.trackInfoArtist = "";
        mOwner.trackInfoAlbum = "";
        mOwner.trackInfoYear = "";
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mItem.description;
        mOwner.updateTrackInfoViews();
        mOwner.showingTrackInfo = true;
        mOwner.refreshTrackInfoLayout();
        mOwner.showDialog(2);
        com.dalvitix.dev36.nigerianmusicandartistes.Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 mOwner;
    final AudioItem mItem;
    Audio189884$18(com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 owner, AudioItem item) {
        super();
        mOwner = owner;
        mItem = item;
    }
}
