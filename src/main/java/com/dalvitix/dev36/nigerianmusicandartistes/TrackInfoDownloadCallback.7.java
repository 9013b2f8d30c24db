/*
 * Hands a track-info download result to Audio191378: a success goes to showTrackInfo, a failure
 * with response code -3 or -1 stores the URL in lastBadPageHtml, and other failure codes are
 * ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements TrackInfoDownloader.DownloadCallback
{
	final Audio191378 audio;
	final AudioItem item;

	TrackInfoDownloadCallback (final Audio191378 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded (final TrackMetadata2 info) {
		Audio191378.showTrackInfo (audio, item, info);
	}

	@Override
	public final void onFailed (final String url, final int responseCode) {
		if (responseCode == -3 || responseCode == -1)
		{
			audio.lastBadPageHtml = url;
		}
	}
}
