/*
 * Handles a metadata download for one audio item, forwarding the result with that item to the
 * activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189861$16 implements MetadataTask.DownloadCallback {
	Audio189861$16(Audio189861 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataDownloaded(TrackMetadata2 metadata2) {
		Audio189861.access$2900(activity, item, metadata2);
	}
	
	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
	
	final Audio189861 activity;
	final AudioItem item;
}
