package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Hands downloaded metadata to Audio189081.showTrackInfo for the item it was built with.
 */
final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {

    final  Audio189081 audio;
    final  AudioItem item;

    TrackInfoDownloadCallback(Audio189081 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        Audio189081.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onResult(String result, int responseCode) {
        // keep the raw response for the codes -3 and -1
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = result;
        }
    }
}
