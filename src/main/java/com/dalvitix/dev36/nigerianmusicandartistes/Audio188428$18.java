/*
 * Shows the track info dialog for an item when no metadata is available: it closes the progress
 * dialog, fills the activity's track info fields from the item alone, then opens the dialog and
 * logs the fallback as an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188428$18 implements Runnable {
    final Audio188428 activity;
    final AudioItem   item;

    Audio188428$18(final Audio188428 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override    
    public final void run() {
        
        activity.removeDialog(3); // track info progress dialog
        activity.dismissTrackInfoLoading();

        // Only the item's own title and description are known
        activity.trackInfoTitle = item.title;
        
        // Blanking these overwrites any values left from an earlier track, so the dialog shows
        // none of them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2); // track info dialog

        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");                        
        
    }// run() 

}
