/*
 * Fills the activity's track info fields from the item and the received metadata, then refreshes
 * and shows the track info views and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188408$17
  implements MetadataListener
{
  final Audio188408 audio;
  final AudioItem item;

  Audio188408$17(Audio188408 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before the views are reset, and dialog 2 is shown last, after
    // showingTrackInfo is set.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoViews();
    this.audio.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year become empty strings instead.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.populateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showTrackInfoViews();
    this.audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
