package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189898$17
    implements MetadataListener {
    final Audio189898 activity;
    final AudioItem item;

    Audio189898$17(Audio189898 audio189898, AudioItem audiofileinfo) {
        activity = audio189898;
        item = audiofileinfo;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio189898.access$4500(activity);
        activity.trackInfoTitle = item.title;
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
        Audio189898.access$4300(activity);
        // All track fields are set before showDialog(2) so the dialog reads the final values.
        activity.showingTrackInfo = true;
        Audio189898.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
