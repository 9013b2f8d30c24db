package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Fills the track info fields for one item and opens the track info dialog.
 */
final class Audio188428$17 implements MetadataListener {
    final Audio188428 activity;
    final AudioItem   item;

    Audio188428$17(final Audio188428 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the track info from the item and the given metadata (blank when
     * there is none) and shows the track info dialog
     *
     * @param metadata result object, or null
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata) {

        // The progress dialog is removed before the info dialog is shown, so both are never on
        // screen together.
        activity.removeDialog(3); // track info progress dialog
        activity.dismissTrackInfoLoading();

        // Title is already known
        activity.trackInfoTitle = item.title;

        // With no metadata, the fields are blank strings rather than null, so the views show empty
        // text.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;

        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The fields must be set before preparing and showing the dialog, or it shows the previous
        // track's values.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2); // track info dialog

        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
