/*
 * Runs when track metadata cannot be read: it removes dialog 3 and fills the activity's track-info
 * fields from the AudioItem alone, with empty artist, album, year and shoutcast. It then shows
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190197_TrackInfoErrorRunnable implements Runnable {
    final Audio190197 activity;
    final AudioItem item;

    Audio190197_TrackInfoErrorRunnable(Audio190197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The scroll position is reset before the fields below are set.
        activity.trackInfoScrollY = 0;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Clearing the pending item and the task reference marks the request as finished before
        // the dialog opens.
        activity.pendingTrackItem = null;
        activity.showingTrackInfo = true;

        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
