/*
 * Follows the same steps as the metadata listener, but artist, album and year are always blank and
 * the analytics label marks the error path. The track-info dialog still opens with the item's
 * title and description.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186702$18 implements Runnable {
    final Audio186702 outer;
    final AudioItem item;

    Audio186702$18(Audio186702 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
