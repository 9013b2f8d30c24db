/*
 * Metadata callback that shows track info for one item: it removes dialog 3, takes title and
 * description from the item and artist, album and genre from the metadata, then shows dialog 2 and
 * logs an event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener
{
   final Audio188999 audio;
   final AudioItem item;

   TrackInfoMetadataListener(final Audio188999 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(final TrackMetadata metadata)
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      if (metadata != null)
      {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoGenre = metadata.genre;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoGenre = "";
      }
      audio.trackInfoComment = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfo();
      audio.showingTrackInfo = true;
      // Runs after showingTrackInfo is set, so the refreshed controls see the flag as true.
      audio.refreshControls();
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
