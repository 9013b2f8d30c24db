/*
 * Shows track info built only from the item's title and description, with every metadata field
 * blank, and logs this error path to analytics.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188408$18
  implements Runnable
{
  final Audio188408 audio;
  final AudioItem item;

  Audio188408$18(Audio188408 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Follows the same order as the metadata listener: remove dialog 3, clear views, fill fields,
    // then show dialog 2.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoViews();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.populateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showTrackInfoViews();
    this.audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
