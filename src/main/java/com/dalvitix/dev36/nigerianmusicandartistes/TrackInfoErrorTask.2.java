/*
 * Runnable used when a track's metadata can't be read: it removes dialog 3, resets the track-info
 * fields on audio so only the item's title and description are filled, then updates them, sets the
 * showing flag, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorTask implements Runnable
{
   final Audio188999 audio;
   final AudioItem item;

   TrackInfoErrorTask(final Audio188999 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.refreshControls();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoGenre = "";
      audio.trackInfoComment = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfo();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
