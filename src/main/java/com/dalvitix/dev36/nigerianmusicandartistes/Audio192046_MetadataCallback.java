/*
 * Forwards a downloaded metadata result for one AudioItem to Audio192046.showTrackInfo, and on
 * error records the item URL in lastMetadataHtml only for size codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192046_MetadataCallback implements MetadataTask.DownloadCallback {
	final Audio192046 audio;
	final AudioItem item;

	Audio192046_MetadataCallback(Audio192046 audioItem, AudioItem item) {
		this.audio = audioItem;
		this.item = item;
	}
	
	@Override
	public final void onMetadataDownloaded(TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String itemUrl, int size) {
		if (size == -3 || size == -1) {
			audio.lastMetadataHtml = itemUrl;
		}
	}
}
