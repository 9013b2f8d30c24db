/*
 * On failure, shows dialog 2 in place of dialog 3 with only the item's title and description;
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189221_InfoErrorRunnable implements Runnable {
    final Audio189221 outer;
    final AudioItem item;

    Audio189221_InfoErrorRunnable(Audio189221 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoItem = null;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
        // Logged with an error label, apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
