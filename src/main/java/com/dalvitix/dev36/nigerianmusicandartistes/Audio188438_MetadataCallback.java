/*
 * Passes MetadataTask download results to Audio188438: a success goes to showTrackInfo with the
 * item captured at construction, and some errors keep the response text.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188438_MetadataCallback implements com.dalvitix.dev36.nigerianmusicandartistes.MetadataTask.DownloadCallback {
    final Audio188438 this$0;

    final com.dalvitix.dev36.nigerianmusicandartistes.AudioItem val$item;

    Audio188438_MetadataCallback(Audio188438 activity, com.dalvitix.dev36.nigerianmusicandartistes.AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadataDownloaded(com.dalvitix.dev36.nigerianmusicandartistes.TrackMetadata2 metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String response, int status) {
        // Only statuses -3 and -1 keep the stream URL in lastBadHtml. Other failures are dropped
        // silently.
        if (status == -3 || status == -1) {
            // Each matching error overwrites the field, so only the latest response is kept.
            this.this$0.lastBadHtml = response;
        }
    }
}
