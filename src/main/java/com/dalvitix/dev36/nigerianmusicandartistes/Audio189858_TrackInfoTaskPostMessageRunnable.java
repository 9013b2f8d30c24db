/*
 * Fallback that shows track info from the item alone. It closes progress dialog 3, clears the
 * lookup task and pending item, fills the info fields from the item, opens dialog 2 and logs the
 * error event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189858_TrackInfoTaskPostMessageRunnable implements Runnable {
    
    final Audio189858 audio;
    
    final AudioItem item;
    
    Audio189858_TrackInfoTaskPostMessageRunnable(Audio189858 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This shows only the item's own title and description; artist, album, year and shoutcast
        // are blanked.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // A zero offset opens the dialog at the top, not at a previous track's scroll position.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.pendingItem = null;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
