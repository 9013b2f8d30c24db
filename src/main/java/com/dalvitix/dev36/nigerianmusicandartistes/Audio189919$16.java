/*
 * Handles one metadata download for an AudioItem: success hands owner, item and TrackMetadata2 to
 * Audio189919.access$2900; errors keep the HTML in owner.lastBadHtml only for codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189919$16 implements MetadataTask.DownloadCallback {
	final Audio189919 owner;

	final AudioItem item;

	Audio189919$16(final Audio189919 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackMetadata2 extra) {
		Audio189919.access$2900(this.owner, this.item, extra);
	}

	@Override
	public final void onDownloadError(final String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
