/*
 * Receives loaded track metadata, removes dialog 3 and copies the title and description from the
 * AudioItem into the activity. It then shows dialog 2 with scroll position 0 and logs an analytics
 * event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190197_TrackInfoMetadataListener implements MetadataListener {
    final Audio190197 activity;
    final AudioItem item;

    Audio190197_TrackInfoMetadataListener(Audio190197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;
        // A null result is not treated as an error: artist, album and year become empty strings,
        // and the dialog still opens with the item's own title and description.
        if (meta != null) {
            activity.trackInfoArtist = meta.artist;
            activity.trackInfoAlbum = meta.album;
            activity.trackInfoYear = meta.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.pendingTrackItem = null;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;

        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
