/*
 * Runnable that shows track info for the captured item with no metadata: artist, album, year and
 * the Shoutcast field are emptied, while title and description come from the item. It follows the
 * same steps as the metadata listener: remove dialog 3, refresh the views, set showingTrackInfo,
 * prepare the dialog and show dialog 2, then log an error-labelled event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190210$18 implements Runnable {
    final Audio190210 owner;
    final AudioItem item;
    
    Audio190210$18(final Audio190210 host, final AudioItem audioItem) {
        this.owner = host;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
