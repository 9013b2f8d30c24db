/*
 * Receives a MetadataTask download result for one AudioItem. On success it passes the item and
 * metadata to Audio190200 for display. On error it stores the failing URL in lastInvalidUrl for
 * statuses -3 and -1 only and ignores other statuses.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {
    final Audio190200 outer;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio190200 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        Audio190200.accessShowTrackInfo(outer, item, metadata);
    }

    @Override
    public final void onError(String errorUrl, int status) {
        // remember the URL that failed for these two statuses
        if (status == -3 || status == -1) {
            outer.lastInvalidUrl = errorUrl;
        }
    }
}
