/*
 * Fallback that shows track info from the AudioItem alone. It takes the title and description from
 * the item, blanks artist, album, year and shoutcast, then shows the same dialog as the metadata
 * path and logs the "Error (AssetFileDescriptor)" event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189936$18
  implements Runnable
{
  final Audio189936 activity;
  final AudioItem item;

  Audio189936$18(Audio189936 paramAudio189936, AudioItem paramAudioItem)
  {
    this.activity = paramAudio189936;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.loadTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfo();
    this.activity.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
