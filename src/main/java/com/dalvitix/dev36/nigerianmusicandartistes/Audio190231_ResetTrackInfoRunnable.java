/*
 * Dismisses dialog 3 and shows dialog 2 for the item with only its title and description, clearing
 * the pending task and pending item.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/** Shows the current item's track info without downloaded metadata. */
final class Audio190231_ResetTrackInfoRunnable implements Runnable {
    final Audio190231 outer;

    final AudioItem item;

    Audio190231_ResetTrackInfoRunnable(Audio190231 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Fields are filled as Audio190231_InfoCallback fills them for null metadata; only the
        // analytics label differs.
        outer.pendingInfoTask = null;

        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.pendingAudioItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
