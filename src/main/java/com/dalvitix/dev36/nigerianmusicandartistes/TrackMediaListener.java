/*
 * Receives MetadataTask results for one item, passing metadata to handleTrackMedia and recording a
 * failing URL for two error codes.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackMediaListener implements MetadataTask.DownloadCallback {
    final AudioItem item;
    final Audio189855 owner;

    TrackMediaListener(Audio189855 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override // com.dalvitix.dev36.nigerianmusicandartistes.MetadataTask.DownloadCallback
    public final void onTrackMetadata(TrackMetadata2 metadata) {
        Audio189855.handleTrackMedia(this.owner, this.item, metadata);
    }

    @Override // com.dalvitix.dev36.nigerianmusicandartistes.MetadataTask.DownloadCallback
    public final void onError(String url, int reason) {
        // Other reason codes leave lastInvalidUrl unchanged.
        if (reason == -3 || reason == -1) {
            this.owner.lastInvalidUrl = url;
        }
    }
}
