package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * This path takes only the item's title and description. Every metadata field is blanked before
 * dialog 2 is shown.
 */
final class Audio192034$18
  implements Runnable
{
  final Audio192034 activity;
  final AudioItem item;
  
  Audio192034$18(Audio192034 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio192034.access$4500(activity);
    Audio192034.access$4700(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio192034.access$4300(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
