/*
 * Once metadata for the active item has loaded, fills the activity's track-info fields and shows
 * dialog 2 after removing dialog 3. Title and description come from the item, and artist, album
 * and genre come from the metadata, or are empty strings when it is null. The comment field is
 * always cleared, showTrackInfo is set, and an analytics event tagged MediaMetadata is recorded.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188402$17
   implements MetadataListener
{
   final Audio188402 outer;
   final AudioItem item;

   Audio188402$17(Audio188402 activity, AudioItem pActivePlaylistItem)
   {
      outer = activity;
      item = pActivePlaylistItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata trackmetadata)
   {
      outer.removeDialog(3);
      Audio188402.access$4500(outer);
      outer.trackInfoTitle = item.title;
      if (trackmetadata != null)
      {
         outer.trackInfoArtist = trackmetadata.artist;
         outer.trackInfoAlbum = trackmetadata.album;
         outer.trackInfoGenre = trackmetadata.genre;
      } else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoGenre = "";
      }
      outer.trackInfoComment = "";
      outer.trackInfoDescription = item.description;
      Audio188402.access$4300(outer);
      outer.showTrackInfo = true;
      Audio188402.access$4700(outer);
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }

}
