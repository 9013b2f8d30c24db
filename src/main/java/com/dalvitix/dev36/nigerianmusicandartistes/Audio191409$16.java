package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191409$16 implements MetadataTask.DownloadCallback {
	
	final Audio191409 audio;
	final AudioItem item;

	Audio191409$16(Audio191409 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onMetadataDownloaded(TrackMetadata2 trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onResponse(String url, int response) {
		// Only responses -3 and -1 record the URL; any other code leaves lastInvalidUrl unchanged.
		if (response == -3 || response == -1) {
			audio.lastInvalidUrl = url;
		}
	}
}
