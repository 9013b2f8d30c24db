/*
 * Passes a metadata download result to the activity: success shows track info for the item.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {
    final Audio192060 activity;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio192060 audio192060, AudioItem audiodetails) {
        activity = audio192060;
        item = audiodetails;
    }

    @Override
    public final void onSuccess(TrackMetadata2 metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errCode) {
        // Only error codes -3 and -1 store the message in lastInvalidTrackInfo. Other codes change
        // nothing.
        if (errCode == -3 || errCode == -1) {
            activity.lastInvalidTrackInfo = message;
        }
    }
}
