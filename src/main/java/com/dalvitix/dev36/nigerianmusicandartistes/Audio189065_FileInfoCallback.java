/*
 * Handles the arrival of metadata for a track. It removes dialog 3 and clears the pending task and
 * item. It then fills the activity's track-info fields from the item and the metadata, and opens
 * dialog 2 scrolled to the top.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189065_FileInfoCallback implements MetadataListener {
    final Audio189065 activity;
    final AudioItem item;

    Audio189065_FileInfoCallback(Audio189065 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.pendingTrackInfoItem = null;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
