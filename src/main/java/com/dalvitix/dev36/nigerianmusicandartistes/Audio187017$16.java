/*
 * Receives the outcome of a metadata download for one AudioItem: loaded metadata is handed with
 * the item to the activity, and only errors with code -3 or -1 keep their message in the activity.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187017$16 implements MetadataTask.DownloadCallback {

	final Audio187017 activity;
	final AudioItem item;

	Audio187017$16(Audio187017 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata2 metadata) {
		Audio187017.access$2900(activity, item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.metadataErrorMessage = message;
		}
	}
}
