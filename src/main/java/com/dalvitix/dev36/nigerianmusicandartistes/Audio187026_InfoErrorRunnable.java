/*
 * Runnable that applies a metadata failure to the activity it holds: it removes dialog 3, drops
 * infoTask, resets the dialog scroll, sets the title and description from the item and blanks
 * artist, album, year and Shoutcast text, then shows dialog 2 and logs an event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026_InfoErrorRunnable implements Runnable {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026_InfoErrorRunnable(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void run() {
        // Fallback with only title and description.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoItem = null;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
