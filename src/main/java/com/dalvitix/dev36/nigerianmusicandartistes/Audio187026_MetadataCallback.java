package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026_MetadataCallback implements MetadataTask.DownloadCallback {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026_MetadataCallback(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    
	@Override
	public final void onError(String invalidHtml, int errorType) {
		// Only these two error types record the stream URL; any other type is ignored.
		if (errorType == -3 || errorType == -1) {
			audio.lastInvalidHtml = invalidHtml;
		}
	}
}
