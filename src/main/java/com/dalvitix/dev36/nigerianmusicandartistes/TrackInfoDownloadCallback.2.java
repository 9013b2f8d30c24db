/*
 * Passes a metadata download result to its Audio188455 activity: success shows the track info for
 * the stored item, and an error message is kept in lastBadHtml only for request codes -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback
{
	final Audio188455 owner;
	final AudioItem audioItem;
	
	TrackInfoDownloadCallback(Audio188455 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void onSuccess(TrackMetadata2 metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String message, int requestCode)
	{
		if (requestCode == -3
			|| requestCode == -1)
			owner.lastBadHtml = message;
	}

}
