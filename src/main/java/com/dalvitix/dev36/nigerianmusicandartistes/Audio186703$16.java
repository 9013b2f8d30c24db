/*
 * Hands a metadata download result for one audio item back to Audio186703; on error type -3 or -1,
 * it stores the last HTML received instead.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186703$16 implements MetadataTask.DownloadCallback {
	final	Audio186703    outer;
	final   AudioItem		item;

	Audio186703$16(Audio186703 audio, AudioItem item) {
		outer 				= audio;
		this.item 			= item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		outer.displayCustomTrackMetadata(item, metadata);
	}

	@Override
	public final void onError(String lastHtml, int errorType) {
		if (errorType == -3 || errorType == -1)
			outer.lastBadHtml = lastHtml;
	}
}
