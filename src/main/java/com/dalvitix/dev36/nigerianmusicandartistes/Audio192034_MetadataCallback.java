/*
 * Passes a metadata download's outcome to the activity: a result goes straight to showTrackInfo
 * with the stored item, and an error at most records its message.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192034_MetadataCallback
  implements MetadataTask.DownloadCallback
{
  final Audio192034 activity;
  final AudioItem item;
  
  Audio192034_MetadataCallback(Audio192034 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataDownloaded(TrackMetadata2 metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message.
    if (code == -3 || code == -1)
    {
      // Other codes leave any earlier message unchanged.
      this.activity.metadataErrorMessage = message;
    }
  }
}
