/*
 * Receives a track metadata download result for one AudioItem: success passes the metadata to
 * setTrackInfo, and an error with code -3 or -1 keeps the returned HTML.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// @formatter:off

	// Track metadata result callback.
	final class Audio189008$16 implements TrackMetadataDownloader.DownloadCallback {

		final AudioItem item;
		final Audio189008 audio;

		Audio189008$16(Audio189008 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onDownloaded(TrackMetadata2 metadata) {
			audio.setTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String html, int code) {
			if (code == -3 || code == -1)
				audio.lastBadTrackHtml = html;
		}
	}
