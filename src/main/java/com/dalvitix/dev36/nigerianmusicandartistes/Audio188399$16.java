/*
 * Passes the results of one metadata download to its Audio188399: metadata goes to access$2900
 * together with the item, and an error with code -3 or -1 stores the failing url in
 * lastInvalidInfoUrl, while other codes are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188399$16
        implements MetadataDownloader.DownloadCallback {
    final Audio188399 audio;
    final AudioItem item;

    Audio188399$16(
            Audio188399 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        Audio188399.access$2900(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1)) {
            this.audio.lastInvalidInfoUrl = url;
        }
    }
}
