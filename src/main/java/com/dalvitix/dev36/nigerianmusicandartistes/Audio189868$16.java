/*
 * Listener bound to an Audio189868 and one AudioItem: a metadata result goes to
 * Audio189868.showTrackInfo, and some errors record the URL.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189868$16 implements MediaCallbacks.Listener
{
  final  Audio189868         this$0;
  final  AudioItem   item;

  Audio189868$16(Audio189868 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the URL in this$0.lastBadPageUrl; all other codes are ignored.
    if (code == -3 || code == -1)
      this$0.lastBadPageUrl = url;
  }

  @Override
  public final void onMetadataReady(TrackMetadata2 metadata)
  {
    Audio189868.showTrackInfo(this$0, item, metadata);
  }
}
