/*
 * Hands a downloaded lookup for the item to the activity's showTrackInfo(), and keeps the
 * offending text in lastBadHtml on certain errors.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/** Metadata listener for handling getting the current item's missing metadata asynchronously. */
final class Audio190231_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio190231 outer;

    final AudioItem item;

    Audio190231_MetadataCallback(Audio190231 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 lookup) {
        outer.showTrackInfo(item, lookup);
    }

    @Override
    public final void onError(String bad, int errorId) {
        // Only error ids -3 and -1 store the text; any other error is ignored here.
        if (errorId == -3 || errorId == -1) {
            outer.lastBadHtml = bad;
        }
    }
}
