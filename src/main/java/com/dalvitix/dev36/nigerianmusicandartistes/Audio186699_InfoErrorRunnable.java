/*
 * Does the same handoff as Audio186699_InfoCallback when the asset cannot be opened. The tag
 * fields are blanked, title and description come from the item alone, dialog 2 is shown, and the
 * analytics label records the error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186699_InfoErrorRunnable implements Runnable {
    final Audio186699 outer;
    final AudioItem item;

    Audio186699_InfoErrorRunnable(Audio186699 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
