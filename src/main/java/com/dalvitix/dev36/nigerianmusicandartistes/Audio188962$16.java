/*
 * Callback for one audio item: it passes downloaded metadata to the screen's showTrackInfo and
 * stores the HTML of downloads whose content length is -3 or -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188962$16 implements MetadataTask.DownloadCallback {
	
	final Audio188962 audio;
	final AudioItem item;

	Audio188962$16(Audio188962 audio, AudioItem item) {this.audio = audio; this.item = item;}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onHtmlDownloaded(String html, int contentLength) {
		// remember the html of a failed download
		if ( ( -3 == contentLength ||  -1 == contentLength ) ) {
			// Overwrites any HTML stored by an earlier download.
			audio.lastBadHtml = html;
		}
	}
}
