/*
 * Passes fetched stream metadata and its item to audio.showTrackInfo; for error codes -3 and -1
 * only, it keeps the returned HTML in audio.lastBadPageHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191385$16 implements StreamMetadataFetcher.Listener {
	final Audio191385 audio;
	final AudioItem item;

	Audio191385$16(Audio191385 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata2 metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadPageHtml = html;
	}
}
