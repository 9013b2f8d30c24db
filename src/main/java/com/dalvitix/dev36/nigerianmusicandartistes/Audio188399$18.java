/*
 * Shows track info when the metadata could not be read: only the item's title and description are
 * filled, the other fields are set to empty strings, dialog 2 is shown, and the event is logged
 * with the label "Error (AssetFileDescriptor)".
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188399$18
        implements Runnable {
    final Audio188399 audio;
    final AudioItem item;

    Audio188399$18(
            Audio188399 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio188399.access$4500(this.audio);
        // Unlike the metadata path, access$4700 runs here before the fields are filled, not after.
        Audio188399.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio188399.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
