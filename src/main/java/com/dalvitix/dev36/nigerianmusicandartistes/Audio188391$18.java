/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanking
 * every other field. It follows the same remove, reset, refresh and show order as the metadata
 * listener.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188391$18 implements Runnable {
    final Audio188391 activity;
    final AudioItem item;

    Audio188391$18(Audio188391 audio188391, AudioItem audioItem) {
        this.activity = audio188391;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio188391.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio188391.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio188391.prepareTrackInfo(this.activity);
        this.activity.showDialog(2);
        // This label separates the fallback path from the metadata path in analytics.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
