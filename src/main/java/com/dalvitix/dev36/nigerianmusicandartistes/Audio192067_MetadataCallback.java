/*
 * Hands downloaded metadata to Audio192067.showTrackInfo; on error code -3 or -1 it stores the
 * returned HTML in lastBadHtml, and other errors are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// Listener for a track metadata request.
final class Audio192067_MetadataCallback implements MetadataTask.DownloadCallback {
	final Audio192067 audio;
	final AudioItem item;

	Audio192067_MetadataCallback(final Audio192067 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(final TrackMetadata2 metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int errorId) {
		if (errorId == -3 || errorId == -1) {
			audio.lastBadHtml = html;
		}
	}
}
