/*
 * Hands a metadata download's outcome to the activity: a result is shown as track info, and only a
 * failure with code -3 or -1 stores the lyrics link in lastTrackInfoHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Callback invoked by the MetadataTask.
 */
final class Audio189178$16 implements MetadataTask.DownloadCallback {
  final Audio189178 activity;
  final AudioItem item;

  Audio189178$16(Audio189178 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onFailure(String lyricsLink, int networkError) {
    switch (networkError) {
    case -3:  // FALL THROUGH
    case -1:
      activity.lastTrackInfoHtml = lyricsLink;
      break;
    // Any other error code leaves lastTrackInfoHtml unchanged.
    default:
      break;
    }
  }
}
