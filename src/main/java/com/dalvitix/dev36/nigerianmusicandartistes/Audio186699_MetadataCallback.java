/*
 * Passes one track's MetadataTask result to Audio186699: the stream statistics go to
 * showTrackInfo, and a failing stream URL is stored in lastInvalidHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186699_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio186699 outer;
    final AudioItem item;

    Audio186699_MetadataCallback(Audio186699 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 meta) {
        // After an error MetadataTask still calls this with TrackMetadata2.empty(), so
        // showTrackInfo runs either way.
        outer.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String html, int status) {
        // Remember this stream URL as bad for these two failure codes.
        if (status == -3 || status == -1) {
            // -1 is a bad response and -3 an unparsable status page; an I/O failure (-2) leaves
            // the stored URL unchanged.
            outer.lastInvalidHtml = html;
        }
    }
}
