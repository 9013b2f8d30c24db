/*
 * Callback for one audio item's metadata download: a success hands the metadata, the activity and
 * the item to Audio202033.loadTrackInfo, while a failure with code -3 or -1 keeps the returned
 * text in the activity's lastInvalidHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio202033$16 implements MetadataUtil.DownloadCallback {
    final Audio202033 this$0;
    final AudioItem val$item;

    Audio202033$16(final Audio202033 audio , final AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata2 trackmetadata2) {
        Audio202033.loadTrackInfo(this$0, val$item, trackmetadata2);
    }

    @Override
    public final void onFailed(String s , int i) {
        // Any other failure code is ignored.
        if (i == -3 || i == -1) {
            this$0.lastInvalidHtml = s;
        }
        
    }

}
