/*
 * Handles the result of a metadata download for one item. A result goes to the owning activity's
 * showTrackInfo. An error with code -3 or -1 stores its message in lastBadHtml, and any other code
 * is ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197834$16 implements MetadataFetcher.DownloadCallback {
	Audio197834$16(Audio197834 paramAudio, AudioItem audioItem) {
		audio = paramAudio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata2 paramTaskResult) {
		audio.showTrackInfo(item, paramTaskResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		if ((paramInt != -3) && (paramInt != -1))
			return;
		audio.lastBadHtml = paramString;
	}

	private final Audio197834 audio;
	private final AudioItem item;
}
