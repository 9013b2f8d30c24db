/*
 * Hands the result of a metadata download for one item to the Audio190197 activity. On success,
 * the item and the downloaded details go to showTrackInfo. On failure, nothing is shown, and
 * onError decides whether the HTML text is kept in lastBadHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190197_TrackInfoDownloadListener implements MetadataTask.DownloadCallback {
    final Audio190197 activity;
    final AudioItem item;

    Audio190197_TrackInfoDownloadListener(Audio190197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 details) {
        activity.showTrackInfo(item, details);
    }

    @Override
    public final void onError(String html, int downloadError) {
        // Only these two error codes record the returned HTML. All other codes are ignored.
        if (downloadError != -3
                && downloadError != -1) return;

        activity.lastBadHtml = html;
    }
}
