/*
 * Callback for one item's metadata download: it passes a finished metadata result with the item
 * back to Audio192007, and keeps the raw HTML for some result statuses.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192007$16 implements MetadataTask.DownloadCallback {
    final Audio192007 audio;
    final AudioItem item;

    Audio192007$16(Audio192007 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        Audio192007.access$2900(audio, item, metadata);
    }

    @Override
    public final void onDownloadResult(String html, int status) {
        // Only statuses -3 and -1 store the HTML; any other status leaves the earlier value in
        // place.
        if (status == -3 || status == -1) {
            audio.lastBad7Html = html;
        }
    }

}
