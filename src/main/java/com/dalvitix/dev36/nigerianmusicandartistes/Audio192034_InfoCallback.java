/*
 * Copies an item's details and its loaded metadata into the activity's track-info fields, then
 * opens the track-info dialog. It first removes dialog 3 and clears infoTask, then opens dialog 2
 * at the top of its scroll range. Title and description come from the item, and the comment is
 * always empty.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192034_InfoCallback
  implements MetadataListener
{
  final Audio192034 activity;
  final AudioItem item;
  
  Audio192034_InfoCallback(Audio192034 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackTitle = item.title;
    // A null result still opens the dialog, with artist, album and genre set to empty strings.
    if (metadata != null)
    {
      activity.trackArtist = metadata.artist;
      activity.trackAlbum = metadata.album;
      activity.trackGenre = metadata.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.trackInfoItem = null;
    activity.showingTrackInfo = true;
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
