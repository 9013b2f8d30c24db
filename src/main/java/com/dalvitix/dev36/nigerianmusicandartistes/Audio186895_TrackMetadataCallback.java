/*
 * Passes a MetadataTask download back to the owner activity: a result goes straight to
 * owner.showTrackInfo together with the item given at construction, while an error only updates
 * the owner's lastErrorHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186895_TrackMetadataCallback implements MetadataTask.DownloadCallback {
    final Audio186895 owner;
    final AudioItem item;

    Audio186895_TrackMetadataCallback(Audio186895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the stream URL in lastErrorHtml. Any other code is ignored.
        if (errorCode == -3) {
            owner.lastErrorHtml = error;
        } else if (errorCode == -1) {
            owner.lastErrorHtml = error;
        }
    }
}
