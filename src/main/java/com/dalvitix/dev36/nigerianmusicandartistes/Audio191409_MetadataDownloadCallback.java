/*
 * Passes the result of a stream metadata download back to Audio191409. A success goes straight to
 * its showTrackInfo, with the item captured at construction. An error may record the failing URL
 * instead.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409_MetadataDownloadCallback implements MetadataTask.DownloadCallback {
	
	final Audio191409 audio;
	final AudioItem item;

	Audio191409_MetadataDownloadCallback(Audio191409 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int response) {
		// Only responses -3 and -1 record the URL; any other code leaves lastBadPage unchanged.
		if (response == -3 || response == -1) {
			audio.lastBadPage = url;
		}
	}
}
