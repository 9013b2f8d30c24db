/*
 * Download callback for one activity and item: on success the metadata goes back to the activity
 * with the item, and on error code -3 or -1 the returned HTML is stored on the activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189097$16 implements MetadataTask.DownloadCallback {

	final Audio189097 audio;
	final AudioItem item;

	Audio189097$16(Audio189097 activity, AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 metadata) {
		audio.downloadCacheableMetadataComplete(item, metadata);
	}

	@Override
	public final void onDownloadFailed(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			audio.lastBad7Html = html;
	}
}
