/*
 * Shows the track info dialog without metadata. It closes dialog 3, resets the fields, fills only
 * the title and description from the captured item and blanks the rest. It then refreshes the
 * views, marks the info as shown, opens dialog 2 and logs the event under an error label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188966$18 implements Runnable {
    final Audio188966 activity;
    final com.dalvitix.dev36.nigerianmusicandartistes.AudioItem item;

    Audio188966$18(Audio188966 audio188966, com.dalvitix.dev36.nigerianmusicandartistes.AudioItem audioitem)
    {
        activity = audio188966;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio188966.hideProgress(activity);
        Audio188966.resetTrackInfoFields(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio188966.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
