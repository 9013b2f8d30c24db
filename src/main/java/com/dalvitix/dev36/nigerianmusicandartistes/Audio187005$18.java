/*
 * Shows track info with only the item's title and path: artist, album, genre and comment are all
 * set to empty strings. It follows the same dialog 3 and dialog 2 steps as the metadata listener,
 * and its Analytics label names the AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187005$18 implements Runnable {
    final Audio187005 audio;

    Audio187005$18(Audio187005 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio187005.access$4500(audio);
        // Unlike the metadata listener, access$4700 runs here before the fields are filled in.
        Audio187005.access$4700(audio);
        audio.title = item.title;
        String str = "";
        audio.artist = str;
        str = "";
        audio.album = str;
        str = "";
        audio.genre = str;
        str = "";
        audio.comment = str;
        audio.path = item.path;
        Audio187005.access$4300(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
