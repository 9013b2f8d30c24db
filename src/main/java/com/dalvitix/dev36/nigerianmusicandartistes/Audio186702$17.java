/*
 * Shows track details for one AudioItem once its metadata arrives: it removes dialog 3, clears and
 * refills the outer activity's track-info fields, refreshes the view, then shows dialog 2 and logs
 * an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186702$17 implements MetadataListener {
    final Audio186702 outer;
    final AudioItem item;

    Audio186702$17(Audio186702 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = this.item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
