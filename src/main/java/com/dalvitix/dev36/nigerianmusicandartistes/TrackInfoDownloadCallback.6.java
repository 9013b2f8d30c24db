/*
 * Callback for a metadata download about one item. A result is passed with the item to an
 * Audio191341 helper, while an error with code -1 or -3 records the failing URL in lastInvalidUrl.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {
    final Audio191341 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio191341 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadedMetadata trackMetadata) {
        Audio191341.access$2900(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onError(String mediaFileUrl, int errorCode) {
        // Other error codes are ignored and leave lastInvalidUrl unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastInvalidUrl = mediaFileUrl;
        }
    }
}
