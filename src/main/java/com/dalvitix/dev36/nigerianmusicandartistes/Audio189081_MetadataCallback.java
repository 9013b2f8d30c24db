/*
 * Download callback bound to one activity and item. A successful download is handed to
 * showTrackInfo, while a failure only records the result text for response codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189081_MetadataCallback implements MetadataTask.DownloadCallback {

    final  Audio189081 audio;
    final  AudioItem item;

    Audio189081_MetadataCallback(Audio189081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Any other code is ignored, and no dialog is closed or shown here.
     */
    @Override
    public final void onError(String result, int responseCode) {
        // remember this stream URL as bad for the codes -3 and -1
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = result;
        }
    }
}
