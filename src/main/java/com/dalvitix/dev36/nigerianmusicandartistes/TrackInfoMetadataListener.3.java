/*
 * Fills the activity's track-info fields for one item from loaded metadata, then shows dialog 2
 * and logs an analytics event. The title and description always come from the item itself, never
 * from the metadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener
implements MetadataCallback
{
  TrackInfoMetadataListener(Audio188910 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    outer.removeDialog(3);
    Audio188910.access$4500(outer);
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead.
    if (metadata != null)
    {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio188910.access$4300(outer);
    outer.showingTrackInfo = true;
    Audio188910.access$4700(outer);
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
  
  final Audio188910 outer;
  final AudioItem item;
}
