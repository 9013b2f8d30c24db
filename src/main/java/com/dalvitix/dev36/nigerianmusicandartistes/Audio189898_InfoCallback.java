/*
 * Turns a finished metadata load for one audio item into the activity's track-info dialog (id 2).
 * It clears infoTask, takes the title and description from the item and artist, album and year
 * from the metadata, and empties the shoutcast field. It also resets the saved scroll offset, so
 * the dialog opens at its top.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189898_InfoCallback
    implements MetadataListener {
    final Audio189898 activity;
    final AudioItem item;

    Audio189898_InfoCallback(Audio189898 audio189898, AudioItem audiofileinfo) {
        activity = audio189898;
        item = audiofileinfo;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog. The three tag fields become empty strings rather
        // than null, so the dialog code never sees null here.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoItem = null;
        // All track fields are set before showDialog(2) so the dialog reads the final values.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
