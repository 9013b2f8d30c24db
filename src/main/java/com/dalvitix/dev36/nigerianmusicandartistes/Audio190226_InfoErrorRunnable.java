/*
 * Closes dialog 3, drops the pending info task, and opens dialog 2 showing only the item's title
 * and description, with the metadata fields left blank.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio190226_InfoErrorRunnable implements Runnable {
    final Audio190226 outer;
    final AudioItem val$item;

    Audio190226_InfoErrorRunnable (Audio190226 this$0, AudioItem val$item) {
        outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoScrollY = 0;
        outer.infoTitle = val$item.title;
        // Missing metadata is stored as empty strings rather than null, the same as the
        // null-metadata branch of Audio190226_InfoCallback.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // This event label separates this path from the "MediaMetadata" event logged by
        // Audio190226_InfoCallback.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
