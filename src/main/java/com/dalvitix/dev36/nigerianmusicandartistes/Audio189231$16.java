/*
 * Handles the result of a metadata download for one item: success passes the metadata and item
 * back to the activity, while error codes -3 and -1 keep the returned HTML on it and other codes
 * are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189231$16 implements MetadataReader.DownloadCallback {

Audio189231$16(Audio189231 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(TrackMetadata2 metadataUrls) {
			audio.findTrackHtmlMetadata(item, metadataUrls);
		}

	@Override
	public final void onDownloadError(String html, int errorCode) {
			switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			}
		}

	final Audio189231 audio;

	final AudioItem item;
}
