package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio190226$18 implements Runnable {
    final Audio190226 outer;
    final AudioItem val$item;

    Audio190226$18 (Audio190226 this$0, AudioItem val$item) {
        outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This is the same dialog sequence as the metadata listener, but every metadata field is
        // left empty because nothing could be read.
        outer.removeDialog(3);
        Audio190226.access$4500(outer);
        Audio190226.access$4700(outer);
        outer.infoTitle = val$item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audio190226.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
