/*
 * Shows the track info dialog for one item with only its title and description, blanking the
 * metadata fields, and logs an event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189209$18 implements Runnable {

    final Audio189209 audio;
    final AudioItem item;

    Audio189209$18(Audio189209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Same steps as the metadata listener's null case, except that the loading indicator is
        // hidden before the fields are set.
        audio.hideTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
