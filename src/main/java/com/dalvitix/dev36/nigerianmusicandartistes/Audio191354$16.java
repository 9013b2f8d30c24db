/*
 * Handles a metadata download for one AudioItem: success passes the item and metadata to
 * Audio191354.access$2900; error code -3 or -1 records the URL in lastInvalidUrl, and other codes
 * are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191354$16 implements MetadataTask.DownloadCallback {

  Audio191354$16(Audio191354 audio, AudioItem item) {
    this.audio=audio;
    this.item=item;
  }
  
  @Override
  public final void onDownloaded(TrackMetadata2 metadata2) {
    Audio191354.access$2900(audio, item, metadata2);
  }
  @Override
  public final void onError(String url, int errorCode) {
    if (errorCode==-3||errorCode==-1)
      audio.lastInvalidUrl=url;
  }
  final Audio191354 audio;
  final AudioItem item;

}
