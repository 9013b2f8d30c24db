/*
 * Shows the track-info dialog for one audio item with only its title and description filled in,
 * and artist, album, year and shoutcast left empty. It follows the same order as the metadata
 * callback: clear, fill, bind, set the showing flag, update controls, then show dialog 2. The
 * analytics label marks this as the AssetFileDescriptor error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202033$18 implements Runnable {
    final Audio202033 this$0;
    final AudioItem val$item;
    Audio202033$18(final Audio202033 audio , final AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
    
    @Override
        public final void run() {
        this$0.removeDialog(3);
        Audio202033.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio202033.bindTrackInfo(this$0);
        // Set before updateTrackInfoControls runs, as in the metadata path.
        this$0.showingTrackInfo = true;
        Audio202033.updateTrackInfoControls(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
