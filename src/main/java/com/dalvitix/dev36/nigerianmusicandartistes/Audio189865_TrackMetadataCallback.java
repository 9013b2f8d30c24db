/*
 * Download callback that passes downloaded metadata, together with its track, to showTrackInfo on
 * the owning Audio189865.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189865_TrackMetadataCallback
  implements MetadataTask.DownloadCallback
{
  final Audio189865 this$0;
  final AudioItem val$track;

  Audio189865_TrackMetadataCallback(Audio189865 audio, AudioItem track)
  {
    this.this$0 = audio;
    this.val$track = track;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata2 metadata)
  {
    this.this$0.showTrackInfo(this.val$track, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 record the URL in lastBadPageUrl; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadPageUrl = url;
  }
}
