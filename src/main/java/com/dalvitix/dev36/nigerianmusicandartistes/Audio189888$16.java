/*
 * Callback for a metadata download. When metadata arrives it shows the track info for the captured
 * item, and it stores downloaded content on the activity only for type codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189888$16 implements MetadataTask.DownloadCallback {
    final Audio189888 activity;
    final AudioItem item;
    
    Audio189888$16(final Audio189888 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataDownloaded(final TrackMetadata2 metadata) {
        Audio189888.showTrackInfo(this.activity, this.item, metadata);
    }
    
    @Override
    public final void onContentDownloaded(final String metadata, final int type) {
        // For any other type the content is ignored and fetchedContent keeps its previous value.
        if (type == -3 || type == -1)
            this.activity.fetchedContent = metadata;
    }
}
