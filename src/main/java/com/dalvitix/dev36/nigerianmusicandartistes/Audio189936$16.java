/*
 * Callback for a metadata download about one AudioItem: success hands the downloaded metadata to
 * showTrackInfo, and on error only codes -1 and -3 keep the message string in lastBadHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189936$16
  implements MetadataTask.DownloadCallback
{
  final Audio189936 activity;
  final AudioItem item;

  Audio189936$16(Audio189936 paramAudio189936, AudioItem paramAudioItem)
  {
    this.activity = paramAudio189936;
    this.item = paramAudioItem;
  }

  @Override
  public final void onSuccess(DownloadedMetadata paramDownloadedMetadata)
  {
    this.activity.showTrackInfo(this.item, paramDownloadedMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -1) || (paramInt == -3))
      this.activity.lastBadHtml = paramString;
  }
}
