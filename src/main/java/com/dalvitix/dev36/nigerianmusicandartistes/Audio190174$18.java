/*
 * Shows track info for an item using only its title and description, with the metadata fields
 * blank. It follows the same steps as the metadata listener and logs a distinct analytics label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190174$18 implements Runnable {
    final Audio190174 activity;
    final AudioItem item;

    Audio190174$18(Audio190174 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Artist, album, year and shoutcast are cleared to empty strings, because no metadata is
        // available on this path.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfo();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
