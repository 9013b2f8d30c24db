/*
 * Fallback for when track info can't be read: the owning activity gets the item's own title and
 * description with every other field blank, then dialog 2 replaces dialog 3.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorRunnable
  implements Runnable
{
  TrackInfoErrorRunnable(Audio188910 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio188910.access$4500(outer);
    Audio188910.access$4700(outer);
    outer.trackInfoTitle = item.title;
    // Blank strings rather than null match what TrackInfoMetadataListener sets when its metadata
    // is null.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio188910.access$4300(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  
  final Audio188910 outer;
  final AudioItem item;
}
