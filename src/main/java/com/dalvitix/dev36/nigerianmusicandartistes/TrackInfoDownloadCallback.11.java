/*
 * Connects one item's metadata download to the activity. A success hands the metadata to
 * onTrackInfoDownloaded, error codes -3 and -1 store the returned HTML in lastInvalidHtml, and any
 * other error is ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements TrackInfoDownloader.DownloadCallback {
	
	final Audio201823 activity;
	final AudioItem item;
	TrackInfoDownloadCallback(Audio201823 a, AudioItem i) {
		this.activity = a;
		this.item = i;
	}
	@Override
	public final void onMetadataDownloaded(TrackMetadata2 metadata) {
		this.activity.onTrackInfoDownloaded(this.item, metadata);
	}
	@Override
	public final void onDownloadError(String htmlString, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastInvalidHtml = htmlString;
		}
	}
}
