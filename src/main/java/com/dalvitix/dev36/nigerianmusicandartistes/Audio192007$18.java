/*
 * Fallback that opens the same track-info dialog when metadata cannot be read. It shows only the
 * item's title and description with the other fields blank, and logs an analytics event labelled
 * for that error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192007$18 implements Runnable {
    final Audio192007 audio;
    final AudioItem item;

    Audio192007$18(Audio192007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Audio192007.access$4500(audio);
        Audio192007.access$4700(audio);

        audio.trackInfoTitle = item.title;
        // The other fields are cleared so values left from a previous track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio192007.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
