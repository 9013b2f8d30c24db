/*
 * Fills the activity's track info fields and opens the track info dialog when metadata arrives.
 * The title and description always come from the captured item, and the other fields come from the
 * metadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188966$17
    implements MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Audio188966.hideProgress(activity);
        Audio188966.resetTrackInfoFields(activity);
        activity.trackTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, and the dialog is
        // still shown.
        if(trackmetadata != null)
        {
            activity.trackArtist = trackmetadata.artist;
            activity.trackAlbum = trackmetadata.album;
            activity.trackYear = trackmetadata.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The shoutcast field is always cleared, whatever the metadata holds.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio188966.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio188966 activity;
    final com.dalvitix.dev36.nigerianmusicandartistes.AudioItem item;

    Audio188966$17(Audio188966 audio188966, com.dalvitix.dev36.nigerianmusicandartistes.AudioItem audioitem)
    {
        activity = audio188966;
        item = audioitem;
    }
}
