/*
 * Runs when track info can't be read: it removes dialog 3, clears infoTask and opens dialog 2 with
 * only the item's title and description, leaving every other field empty.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192034_InfoErrorRunnable
  implements Runnable
{
  final Audio192034 activity;
  final AudioItem item;
  
  Audio192034_InfoErrorRunnable(Audio192034 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoScrollY = 0;
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.trackInfoItem = null;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    // This label differs from the one logged on a successful metadata load.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
