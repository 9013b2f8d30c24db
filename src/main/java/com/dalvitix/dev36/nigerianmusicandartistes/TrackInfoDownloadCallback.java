/*
 * Hands downloaded metadata for one item to Audio188397.applyTrackMetadata. On an error it stores
 * the failing url in lastInvalidHtml for the codes listed below, and does nothing for any other
 * code.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataDownloader.DownloadCallback {

	final Audio188397 audio;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio188397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 metadata) {
		Audio188397.applyTrackMetadata(audio, item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// only error codes -3 and -1 keep the reported text
		switch(statusCode) {
			case -3:
			case -1:
				audio.lastInvalidHtml = url;
		}
	}
}
