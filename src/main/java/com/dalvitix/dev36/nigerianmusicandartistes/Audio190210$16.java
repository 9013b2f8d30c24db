/*
 * Callback for a metadata download on behalf of the host screen: on success it hands the metadata
 * and the captured item to the host's showTrackInfo, and on error it stores the reported page in
 * the host's lastInvalidPage only for codes -3 and -1, ignoring every other code.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio190210$16 implements MetadataTask.DownloadCallback {
    final Audio190210 owner;
    final AudioItem item;
    
    Audio190210$16(final Audio190210 host, final AudioItem audioItem) {
        this.owner = host;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata2 trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastInvalidPage, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastInvalidPage = lastInvalidPage;
        }
    }
}
