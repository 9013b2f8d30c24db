/*
 * Receives the result of a track metadata download for one audio item and hands metadata to
 * audio.showTrackInfo; on error, codes -3 and -1 store the track in audio.failedTrack, and other
 * codes are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback
{
   final Audio188999 audio;
   final AudioItem item;

   TrackInfoDownloadCallback(final Audio188999 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackMetadata(final TrackMetadata2 metadata)
   {
      audio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(final String track, final int errorMessageId)
   {
      if ((errorMessageId == -3) || (errorMessageId == -1))
      {
         audio.failedTrack = track;
      }
   }
}
