/*
 * Forwards downloaded metadata for one audio item to the activity, and keeps the text of some
 * failed download results on the activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190174$16 implements MetadataTask.DownloadCallback {
    final Audio190174 activity;
    final AudioItem item;

    Audio190174$16(Audio190174 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override // com.dalvitix.dev36.nigerianmusicandartistes.MetadataTask.DownloadCallback
    public final void onMetadataDownloaded(DownloadedMetadata metadata) {
        this.activity.onMetadataDownloaded(this.item, metadata);
    }

    @Override // com.dalvitix.dev36.nigerianmusicandartistes.MetadataTask.DownloadCallback
    public final void onDownloadResult(String resultOrError, int status) {
        // Only statuses -3 and -1 store the text in lastBad7Html; any other status is ignored.
        if (status == -3 || status == -1) {
            this.activity.lastBad7Html = resultOrError;
        }
    }
}
