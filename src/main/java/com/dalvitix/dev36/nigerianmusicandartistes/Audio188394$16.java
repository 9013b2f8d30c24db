/*
 * Passes downloaded metadata on to the activity, and on failure stores the error text in lastHtml,
 * but only for codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188394$16 implements MetadataTask.DownloadCallback {
	final Audio188394 activity;
	final AudioItem item;
	
	Audio188394$16(Audio188394 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata2 trackmetadata2) {
		Audio188394.access$2900(activity, item, trackmetadata2);
	}

	@Override
	public final void onError(String s, int i) {
		// Any other error code is ignored.
		if(i == -3 || i == -1)
		{
			activity.lastHtml = s;
			return;
		}
	}
}
