/*
 * Receives the result of a metadata download for one AudioItem. On success it passes the item and
 * metadata to access$2900 on the Audio188402 activity. On error code -3 or -1 it stores the URL in
 * metadataErrorUrl, and other codes are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188402$16 implements MetadataTask.DownloadCallback
{
   final Audio188402 outer;
   final AudioItem item;

   Audio188402$16(Audio188402 activity, AudioItem item)
   {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackMetadata2 metadata)
   {
      Audio188402.access$2900(outer, item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
      if (errorCode == -3 || errorCode == -1)
      {
         outer.metadataErrorUrl = url;
      }
   }
}
