/*
 * Shows the track-info dialog when no metadata could be read. It uses only the item's title and
 * description, blanks artist, album, year and shoutcast, and logs the event with an error label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189868$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Follows the same steps as the metadata listener: remove dialog 3, reset, fill, update
        // the views, set showingTrackInfo, refresh, then show dialog 2.
        this$0.removeDialog(3);
        Audio189868.resetTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio189868.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio189868.refreshTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio189868 this$0;
    final AudioItem item;

    Audio189868$18(Audio189868 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
