/*
 * Shows the track info dialog when an item's metadata could not be read. Title and description
 * come from the item, the other fields are blanked, and an analytics event records the error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio192060 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio192060 audio192060, AudioItem audiodetails) {
        activity = audio192060;
        item = audiodetails;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.resetTrackInfoDialog();

        // These fields are set after clearTrackInfoState and resetTrackInfoDialog, so those calls
        // cannot overwrite them; refreshTrackInfoViews then shows them.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);

        Analytics.track("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
