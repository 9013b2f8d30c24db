/*
 * Fallback that builds track info from the item alone. It closes dialog 3, clears and resets the
 * activity's track-info state, and takes the title and description from the item with every other
 * field blank. It then refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio189081 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio189081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Fallback to the track item info.
        Audio189081.clearTrackInfo(audio);
        Audio189081.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed from the new fields before the dialog opens.
        Audio189081.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
