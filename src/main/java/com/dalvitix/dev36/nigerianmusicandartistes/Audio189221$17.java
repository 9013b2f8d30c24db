package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189221$17 implements MetadataCallback {
    final Audio189221 outer;
    final AudioItem item;

    Audio189221$17(Audio189221 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Every field is assigned before showDialog, so the dialog reads this track's values. A
        // null metadata blanks artist, album and year rather than keeping an earlier track's.
        outer.removeDialog(3);
        Audio189221.access$4500(outer);
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio189221.access$4300(outer);
        outer.trackInfoShowing = true;
        Audio189221.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
