/*
 * Fills the same track-info fields as the metadata callback, using only the item's title and
 * description with every other field blank, then shows dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188438_InfoErrorRunnable implements Runnable {
    final Audio188438 this$0;
    final AudioItem val$item;

    Audio188438_InfoErrorRunnable(Audio188438 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoItem = null;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // A distinct label lets analytics count the failures separately from successful lookups.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
