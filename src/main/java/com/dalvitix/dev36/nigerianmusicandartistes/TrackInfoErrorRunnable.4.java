/*
 * Shows track info for an AudioItem from its title and description alone, blanking artist, album,
 * year and Shoutcast text. It then removes dialog 3, shows dialog 2 and sends an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio190200 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio190200 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio190200.accessClearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio190200.accessSetTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio190200.accessRefreshTrackInfo(outer);
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
