package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio190197 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Audio190197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        // Dialog 3 is removed and the state is cleared before the new values are set, so nothing
        // from a previous track remains.
        activity.removeDialog(3);
        Audio190197.clearTrackInfoState(activity);

        activity.trackInfoTitle = item.title;
        // With no metadata, blank strings are used instead of nulls.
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
        // This is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio190197.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio190197.refreshTrackInfoView(activity);

        activity.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
