/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty, then logs the event with an error label. The steps run
 * in the same order as the metadata path so the views are refreshed before the dialog is prepared
 * and shown.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202834$18 implements Runnable
{
    final AudioItem val$item;
    final Audio202834 this$0;
    
    Audio202834$18(final Audio202834 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio202834.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio202834.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio202834.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
