/*
 * Receives the result of a track metadata download for one AudioItem on behalf of an Audio202834:
 * success hands the metadata to Audio202834.showTrackInfo together with that item, and an error
 * only records the returned text.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202834$16 implements TrackMetadataLoader.DownloadCallback
{
    final AudioItem val$item;
    final Audio202834 this$0;
    
    Audio202834$16(final Audio202834 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata2 trackMetadata2) {
        Audio202834.showTrackInfo(this.this$0, this.val$item, trackMetadata2);
    }
    
    @Override
    public final void onMetadataError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
