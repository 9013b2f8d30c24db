/*
 * Callback for a metadata download: loaded metadata goes to Audio188966.showTrackInfo together
 * with the captured item, and an error with code -3 or -1 stores its message string in the
 * activity's badHtml field.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188966$16 implements MetadataTask.DownloadCallback {
    final Audio188966 activity;
    final com.dalvitix.dev36.nigerianmusicandartistes.AudioItem item;

    Audio188966$16(Audio188966 audio188966, com.dalvitix.dev36.nigerianmusicandartistes.AudioItem audioitem)
    {
        activity = audio188966;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 trackmetadata2)
    {
        Audio188966.showTrackInfo(activity, item, trackmetadata2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.badHtml = s;
    }
}
