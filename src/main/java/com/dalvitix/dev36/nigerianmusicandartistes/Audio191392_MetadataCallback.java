package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191392_MetadataCallback implements MetadataTask.DownloadCallback {
  final Audio191392 f$0;
  final AudioItem f$1;

  Audio191392_MetadataCallback(Audio191392 audio191392, AudioItem audioItem) {
    this.f$0 = audio191392;
    this.f$1 = audioItem;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata2 trackMetadata2) {
    this.f$0.showTrackInfo(this.f$1, trackMetadata2);
  }

  @Override
  public final void onError(String str, int i) {
    // Remember the stream URL as bad for the -3 and -1 codes
    if (i == -3 || i == -1) {
      // Only codes -3 and -1 keep their URL, and each new one overwrites the last. Other codes
      // are ignored.
      this.f$0.lastInvalidHtml = str;
    }
  }
}
