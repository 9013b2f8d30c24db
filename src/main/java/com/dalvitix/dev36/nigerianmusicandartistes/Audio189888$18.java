/*
 * Runnable that opens the track info dialog with only the item's title and description. The
 * artist, album, year and shoutcast fields are set to empty strings, and the analytics label
 * records the AssetFileDescriptor error case.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189888$18 implements Runnable {
    final Audio189888 activity;
    final AudioItem item;
    
    Audio189888$18(final Audio189888 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio189888.resetTrackInfoState(this.activity);
        Audio189888.refreshAds(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio189888.applyTrackInfoStyle(this.activity);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
