/*
 * Fills the activity's track-info fields from the item's title and description alone, clearing the
 * artist, album, year and other detail fields, then swaps dialog 3 for dialog 2 and logs an
 * analytics event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189898_InfoErrorRunnable
    implements Runnable {
    final Audio189898 activity;
    final AudioItem item;

    Audio189898_InfoErrorRunnable(Audio189898 audio189898, AudioItem audiofileinfo) {
        activity = audio189898;
        item = audiofileinfo;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Cleared, so the shown info is not tied to any item object.
        activity.trackInfoItem = null;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
