/*
 * Passes a downloaded TrackMetadata2 to showTrackInfo on the held Audio189221, along with the item
 * this callback was built for.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189221_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio189221 outer;
    final AudioItem item;

    Audio189221_MetadataCallback(Audio189221 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // only error codes -3 and -1 keep the message
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes are dropped, and nothing here clears lastBadHtml.
            outer.lastBadHtml = errorMsg;
        }
    }
}
