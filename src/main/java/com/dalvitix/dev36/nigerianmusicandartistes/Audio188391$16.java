/*
 * Receives a metadata download result for one audio item. Success is passed to the activity's
 * showTrackInfo, and for error codes -1 and -3 only, the returned html is kept in lastHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188391$16 implements MetadataTask.DownloadCallback {
    final Audio188391 activity;
    final AudioItem item;

    Audio188391$16(Audio188391 audio188391, AudioItem audioItem) {
        this.activity = audio188391;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata2 trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int err) {
        if (err == -3 || err == -1) {
            this.activity.lastHtml = html;
        }
    }
}
