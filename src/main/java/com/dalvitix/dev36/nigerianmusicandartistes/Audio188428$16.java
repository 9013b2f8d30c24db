package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Delivers the metadata download result for one item to the activity that asked for it.
 */
final class Audio188428$16 implements MetadataTask.DownloadCallback {
    final Audio188428 activity;
    final AudioItem   item;

    Audio188428$16(final Audio188428 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the track info of the item based on the given metadata
     *
     * @param trackMetadata metadata of the track
     */
	@Override
	public void onDownloadComplete(TrackMetadata2 trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public void onDownloadFailed(final String targetURLString, final int reason) {
		// The URL is kept only for these two reasons. Any other failure leaves lastTrackInfoUrl
		// unchanged.
		if (reason == -3 || reason == -1) {
			activity.lastTrackInfoUrl = targetURLString;
		}// (if)
	}// onDownloadFailed()
}
