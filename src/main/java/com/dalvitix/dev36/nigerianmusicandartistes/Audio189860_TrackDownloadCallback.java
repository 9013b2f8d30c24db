/*
 * Receives the result of one track's metadata download and passes it to the activity. On success,
 * the activity shows track info for the stored item. An error does not reach the user; for some
 * codes the returned HTML is kept on the activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189860_TrackDownloadCallback implements MetadataTask.DownloadCallback {
	Audio189860 audio;
	AudioItem item;

	Audio189860_TrackDownloadCallback(Audio189860 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 webpage) {
		this.audio.showTrackInfo(this.item, webpage);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned page
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = html;
		}
	}
}
