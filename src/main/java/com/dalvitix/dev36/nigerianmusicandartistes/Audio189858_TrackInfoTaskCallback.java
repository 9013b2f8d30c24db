/*
 * Download callback for track-info metadata. On success it passes the same item and the downloaded
 * metadata to audio.showTrackInfo. On error it only records the failing URL, and only for two
 * error codes.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189858_TrackInfoTaskCallback implements MetadataTask.DownloadCallback {
    
    final Audio189858 audio;
    
    final AudioItem item;
    
    Audio189858_TrackInfoTaskCallback(Audio189858 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // remember the URL for these two error codes
        if (error == -3 || error == -1)
            audio.lastBad7Html = url;
    }
    
}
