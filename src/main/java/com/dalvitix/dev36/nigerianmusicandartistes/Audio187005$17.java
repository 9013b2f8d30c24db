/*
 * When track metadata arrives, removes dialog 3 and copies the item's title and path plus the
 * metadata's artist, album and genre onto the Audio187005 instance. It then sets showTrackInfo,
 * shows dialog 2 and records an Analytics event labelled MediaMetadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187005$17 implements MetadataListener {
    final Audio187005 audio;

    Audio187005$17(Audio187005 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio187005.access$4500(audio);
        audio.title = item.title;
        String str;
        // Null metadata gives empty strings rather than nulls for artist, album and genre; comment
        // is cleared in either case.
        if (metadata != null) {
            str = metadata.artist;
            audio.artist = str;
            str = metadata.album;
            audio.album = str;
            str = metadata.genre;
            audio.genre = str;
        } else {
            str = "";
            audio.artist = str;
            str = "";
            audio.album = str;
            str = "";
            audio.genre = str;
        }
        audio.comment = "";
        audio.path = item.path;
        Audio187005.access$4300(audio);
        audio.showTrackInfo = true;
        Audio187005.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
