package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Fallback that shows dialog 2 with only the track's title and description, without metadata.
 */
final class Audio189865$18
  implements Runnable
{
  final Audio189865 this$0;
  final AudioItem val$track;

  Audio189865$18(Audio189865 audio, AudioItem track)
  {
    this.this$0 = audio;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio189865.access$4500(this.this$0);
    Audio189865.access$4700(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    // These fields are blanked so values from an earlier track are not shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Audio189865.access$4300(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
