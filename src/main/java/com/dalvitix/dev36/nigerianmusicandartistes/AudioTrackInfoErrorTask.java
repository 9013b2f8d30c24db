/*
 * Runnable that fills the track-info fields of Audio191341 with only the item's title and
 * description, blanks the rest, shows dialog 2 and logs an analytics event for the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio191341 audio;
    final AudioItem item;

    AudioTrackInfoErrorTask(Audio191341 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio191341.access$4500(this.audio);
        Audio191341.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Fields that are unknown on this path are set to empty strings rather than kept from an
        // earlier track.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio191341.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
