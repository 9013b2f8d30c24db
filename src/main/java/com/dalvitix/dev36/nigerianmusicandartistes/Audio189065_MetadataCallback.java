package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * This passes fetched stream metadata to the activity.
 */
final class Audio189065_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio189065 activity;
    final AudioItem item;

    Audio189065_MetadataCallback(Audio189065 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream URL on the activity as bad. Errors with any other
        // code are dropped.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
