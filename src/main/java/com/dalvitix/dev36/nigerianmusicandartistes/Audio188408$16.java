/*
 * Binds one audio item to a metadata download; a success passes the item and its metadata to
 * loadTrackInfo.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188408$16
  implements MetadataTask.DownloadCallback
{
  final Audio188408 audio;
  final AudioItem item;

  Audio188408$16(Audio188408 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the html in lastBadHtml; any other code is dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(TrackMetadata2 metadata)
  {
    this.audio.loadTrackInfo(this.item, metadata);
  }
}
