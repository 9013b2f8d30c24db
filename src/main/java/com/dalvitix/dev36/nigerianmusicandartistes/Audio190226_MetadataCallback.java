package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Receives the result of the metadata task started for a track.
 */
final class Audio190226_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio190226 outer;
    final AudioItem val$item;

    Audio190226_MetadataCallback (Audio190226 this$0, AudioItem val$item) {
        outer = this$0;
        this.val$item = val$item;
    }

    /**
     * Notify the caller task completion with metadata.
     *
     * @param metadata the downloaded metadata results.
     */
    @Override
    public final void onMetadataDownloaded (TrackMetadata2 metadata) {
        // The item captured at creation is passed along with the metadata to showTrackInfo.
        outer.showTrackInfo (val$item, metadata);
    }

    @Override
    public final void onError (String error, int errorType) {
        // Only error types -3 and -1 are recorded in metadataError; every other type is ignored.
        switch (errorType) {
            case -3:
            case -1:
                outer.metadataError = error;
                break;
        }
    }
}
