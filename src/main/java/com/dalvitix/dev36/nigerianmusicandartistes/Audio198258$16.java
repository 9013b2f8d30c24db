/*
 * Download callback for one audio item: on success it passes the outer object, the item and the
 * metadata to showTrackInfo, and on error it may store the returned text.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio198258$16 implements MetadataTask.DownloadCallback {
	final Audio198258 outer;
	final AudioItem item;

	Audio198258$16(Audio198258 outerparam, AudioItem itemparam) {
		outer = outerparam;
		item = itemparam;
	}

	@Override
	public final void onSuccess(TrackMetadata2 metadata) {
		Audio198258.showTrackInfo(outer, item, metadata);
	}
	
	@Override
	public final void onError(String badHtml, int status) {
		// only the statuses -3 and -1 keep the returned text
		if (status == -3 ||
				status == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
	
}
