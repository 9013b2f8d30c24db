/*
 * Runnable that shows the same track-info dialog as the metadata path but with only the item's
 * title and description set, leaves artist, album, year and shoutcast blank, and logs an analytics
 * event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189873$18 implements Runnable {
    final Audio189873 audio;
    final AudioItem item;
    
    Audio189873$18(final Audio189873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.markMetadataDisplayable();
        audio.setShareItemEnabled();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.getTrackLabel();
        /* Use title only - no metadata information is available. */
        
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
