/*
 * Receives the tags read for one item and hands them to the Audio186699 object. It closes dialog
 * 3, clears the pending task, fills the outer object's track-info fields from the tags and the
 * item, then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186699_InfoCallback implements MetadataListener {
    final Audio186699 outer;
    final AudioItem item;

    Audio186699_InfoCallback(Audio186699 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so no values from an
        // earlier track survive.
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
        outer.trackInfoItem = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
