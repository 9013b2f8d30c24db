/*
 * Passes downloaded metadata, together with its track, to the activity's showTrackInfo; on a
 * download error it stores the message in lastBadHtml only for codes -3 and -1 and ignores every
 * other code.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback
{
    final Audio192011 activity;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio192011 act, AudioItem track)
    {
        activity = act;
        item = track;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 trackMetadata)
    {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
    	// Keep the response text for these error codes.
    	if (i == -3 || i == -1)
    		activity.lastBadHtml = s;
    }

}
