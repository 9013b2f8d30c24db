package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackMetadataCallback implements MetadataTask.DownloadCallback {
    final Audio186895 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio186895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackMetadata2 result) {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String error, int errorCode) {
        // Only codes -3 and -1 store the error text in lastErrorHtml. Any other code is ignored.
        if (errorCode == -3) {
            owner.lastErrorHtml = error;
        } else if (errorCode == -1) {
            owner.lastErrorHtml = error;
        }
    }
}
