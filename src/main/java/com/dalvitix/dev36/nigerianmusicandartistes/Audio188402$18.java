/*
 * Shows track info for the active item without metadata. It removes dialog 3, clears artist,
 * album, genre and comment, keeps the item's title and description, sets showTrackInfo, shows
 * dialog 2 and records an analytics event naming the AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188402$18
   implements Runnable
{
   final Audio188402 outer;
   final AudioItem item;

   Audio188402$18(Audio188402 pAudio188402, AudioItem pActivePlaylistItem)
   {
      outer = pAudio188402;
      item = pActivePlaylistItem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Audio188402.access$4500(outer);
      // Unlike the metadata listener, this calls access$4700 before the fields are filled and
      // before showTrackInfo is set.
      Audio188402.access$4700(outer);
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoGenre = "";
      outer.trackInfoComment = "";
      outer.trackInfoDescription = item.description;
      Audio188402.access$4300(outer);
      outer.showTrackInfo = true;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
