/*
 * Passes the outcome of a metadata download for one item back to the activity. On success, the
 * item and the downloaded data go to showTrackInfo, which opens the dialog. On failure, no dialog
 * opens and at most the error text is stored on the activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189898_MetadataCallback implements MetadataTask.DownloadCallback {
    final Audio189898 activity;
    final AudioItem item;

    Audio189898_MetadataCallback(Audio189898 audio189898, AudioItem audiofileinfo) {
        activity = audio189898;
        item = audiofileinfo;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackmetadata2) {
        activity.showTrackInfo(item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadPageHtml. Other failure codes are
        // dropped.
        if (i == -3 || i == -1) {
            activity.lastBadPageHtml = s;
        }
    }
}
