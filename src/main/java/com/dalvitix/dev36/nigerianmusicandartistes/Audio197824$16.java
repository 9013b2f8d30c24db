/*
 * Handles metadata download results for one AudioItem: it passes the downloaded info to
 * Audio197824.access$2900 and stores the URL in owner.lastBadUrl when the status result is -3 or
 * -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197824$16
  implements MetadataTask.DownloadCallback
{
  final Audio197824 owner;
  final AudioItem item;

  Audio197824$16(final Audio197824 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final TrackMetadata2 info) {
    Audio197824.access$2900(this.owner, this.item, info);
  }

  @Override
  public final void onStatus(final String url, final int result) {
    if ((result == -3) || (result == -1)) {
      this.owner.lastBadUrl = url;
    }
  }
}
