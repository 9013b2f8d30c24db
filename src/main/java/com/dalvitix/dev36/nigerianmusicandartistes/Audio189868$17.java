/*
 * On metadata, fills this$0's track-info fields from the item and the metadata, updates the views,
 * then removes dialog 3, shows dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189868$17
    implements MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this$0.removeDialog(3);
        Audio189868.resetTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, so the dialog still opens
        // with only the title and description.
        if(metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whatever the metadata holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio189868.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio189868.refreshTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio189868 this$0;
    final AudioItem item;

    Audio189868$17(Audio189868 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
