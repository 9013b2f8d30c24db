/*
 * Handles the error path for track info. It removes dialog 3 and clears the pending task and item.
 * It then fills the activity's track-info fields with the item's title and description and blanks
 * the rest, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189065_TrackInfoErrorRunnable implements Runnable {
    final Audio189065 activity;
    final AudioItem item;

    Audio189065_TrackInfoErrorRunnable(Audio189065 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Resetting the scroll to 0 opens the dialog at its top.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.pendingTrackInfoItem = null;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
