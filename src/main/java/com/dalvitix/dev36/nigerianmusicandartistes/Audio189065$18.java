package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * This shows track info without metadata. Only the title and description come from the item; every
 * other field is empty.
 */
final class Audio189065$18 implements Runnable {
    final Audio189065 activity;
    final AudioItem item;

    Audio189065$18(Audio189065 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio189065.access$4500(activity);
        // Here access$4700 runs before the fields are filled, whereas the metadata path runs it
        // after.
        Audio189065.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio189065.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
