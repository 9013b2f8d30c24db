/*
 * Runnable that takes the owning Audio189865 from dialog 3 to dialog 2 and logs an analytics
 * event. Before showing dialog 2, it resets the track-info fields and scroll position and clears
 * the pending item.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189865_AssetFailureRunnable
  implements Runnable
{
  final Audio189865 this$0;
  final AudioItem val$track;

  Audio189865_AssetFailureRunnable(Audio189865 audio, AudioItem track)
  {
    this.this$0 = audio;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoScrollY = 0;
    // Only the title and description come from the track; artist, album, year and Shoutcast text
    // are set to empty strings.
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.pendingItem = null;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
