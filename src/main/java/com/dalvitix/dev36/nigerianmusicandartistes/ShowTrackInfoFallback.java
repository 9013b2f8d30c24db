/*
 * Runnable that shows dialog 2 using only the track's own title and description: it removes dialog
 * 3, clears the pending track info, updates the buttons, blanks artist, album, year and shoutcast,
 * refreshes the views, sets showingTrackInfo and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class ShowTrackInfoFallback
    implements Runnable
{

    ShowTrackInfoFallback(Audio192011 act, AudioItem track)
    {
        activity = act;
        item = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.updateTrackInfoButtons();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio192011 activity;
    final AudioItem item;
}
