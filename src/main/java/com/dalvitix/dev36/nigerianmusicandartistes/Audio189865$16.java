package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Download callback that keeps the track it was created for.
 */
final class Audio189865$16
  implements TrackInfoDownloader.DownloadCallback
{
  final Audio189865 this$0;
  final AudioItem val$track;

  Audio189865$16(Audio189865 audio, AudioItem track)
  {
    this.this$0 = audio;
    this.val$track = track;
  }

  @Override
  public final void onMetadata(TrackMetadata2 metadata)
  {
    Audio189865.access$2900(this.this$0, this.val$track, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the URL in lastBadPageUrl; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadPageUrl = url;
  }
}
