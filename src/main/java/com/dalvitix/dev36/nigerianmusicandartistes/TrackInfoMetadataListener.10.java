/*
 * Fills the activity's track info once metadata has been read: title and description always come
 * from the track, artist, album and year come from the metadata or are blank when it is null, and
 * shoutcast is always cleared. After removing dialog 3 and clearing the pending request, it
 * refreshes the views, sets showingTrackInfo, updates the buttons, opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener
    implements MetadataListener
{

    TrackInfoMetadataListener(Audio192011 act, AudioItem track)
    {
        activity = act;
        item = track;
    }

    @Override
    public final void onMetadataRead(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoButtons();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio192011 activity;
    final AudioItem item;
}
