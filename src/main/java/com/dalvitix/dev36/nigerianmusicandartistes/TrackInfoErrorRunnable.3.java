package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio190197 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio190197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio190197.clearTrackInfoState(activity);
        // This refresh runs on the cleared state, before the fields below are set.
        Audio190197.refreshTrackInfoView(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio190197.populateTrackInfo(activity);
        activity.showingTrackInfo = true;

        activity.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
