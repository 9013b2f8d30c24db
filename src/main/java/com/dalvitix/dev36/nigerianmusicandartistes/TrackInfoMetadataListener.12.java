/*
 * Once metadata has loaded, fills the activity's track info fields from the item and the metadata
 * and shows the track info dialog. It follows the same steps as TrackInfoErrorRunnable but adds
 * artist, album and year.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio192060 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Audio192060 audio192060, AudioItem audiodetails) {
        activity = audio192060;
        item = audiodetails;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.resetTrackInfoDialog();

        activity.trackInfoTitle = item.title;

        // Null metadata gives empty strings rather than nulls, so the dialog shows blank artist,
        // album and year.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);

        // The third label tells this metadata path apart from the "Error (AssetFileDescriptor)"
        // event.
        Analytics.track("Audio", "Show Track Info", "MediaMetadata");
    }
}
