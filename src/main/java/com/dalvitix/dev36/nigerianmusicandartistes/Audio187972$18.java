/*
 * Shows track info built from only the item's title and description, blanking artist, album, year
 * and shoutcast, and logs the AssetFileDescriptor error event. Unlike $17, it calls access$4700
 * before the fields are set.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187972$18 implements Runnable {
    final Audio187972 activity;
    final AudioItem item;

    Audio187972$18(Audio187972 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio187972.access$4500(activity);
        Audio187972.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio187972.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
