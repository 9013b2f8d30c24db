/*
 * Fills the activity's track-info fields when metadata arrives and then shows them. It removes
 * dialog 3 and calls access$4500, takes title and description from the item, calls access$4300 and
 * access$4700, then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187972$17 implements MetadataListener {
    final Audio187972 activity;
    final AudioItem item;

    Audio187972$17(Audio187972 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        Audio187972.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // A null metadata object leaves artist, album and year as empty strings rather than null.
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
        Audio187972.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio187972.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
