/*
 * Fills the activity's track-info fields once metadata for one AudioItem has loaded, taking the
 * title and description from the item, then shows dialog 2 and logs the event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189936$17
  implements MetadataListener
{
  final Audio189936 activity;
  final AudioItem item;

  Audio189936$17(Audio189936 paramAudio189936, AudioItem paramAudioItem)
  {
    this.activity = paramAudio189936;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null metadata result blanks artist, album and year, so values from a track shown earlier
    // do not linger.
    if (paramTrackMetadata != null)
    {
      this.activity.trackInfoArtist = paramTrackMetadata.artist;
      this.activity.trackInfoAlbum = paramTrackMetadata.album;
      this.activity.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.loadTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfo();
    this.activity.showDialog(2);
    // The "MediaMetadata" label tells this path apart from the error path, which logs "Error
    // (AssetFileDescriptor)".
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
