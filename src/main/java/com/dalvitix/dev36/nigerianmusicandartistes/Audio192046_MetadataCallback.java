package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Stores the URL only for status codes -3 and -1; all other codes are ignored.
 */
final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {
	final Audio192046 audio;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String itemUrl, int size) {
		if (size == -3 || size == -1) {
			audio.lastInfoUrl = itemUrl;
		}
	}
}
