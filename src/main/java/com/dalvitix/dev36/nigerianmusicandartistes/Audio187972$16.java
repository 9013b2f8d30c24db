/*
 * Passes downloaded track metadata for the captured item to the activity through access$2900. On
 * error codes -3 or -1 it keeps the error text in the activity's lastBadHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187972$16 implements MetadataTask.DownloadCallback {
    final Audio187972 activity;
    final AudioItem item;

    Audio187972$16(Audio187972 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackmetadata) {
        Audio187972.access$2900(activity, item, trackmetadata);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
