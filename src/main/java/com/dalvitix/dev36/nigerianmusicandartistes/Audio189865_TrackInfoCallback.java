/*
 * Metadata listener that, when metadata arrives, removes dialog 3 from the owning Audio189865 and
 * fills its track-info fields from the track and the metadata. It then resets the scroll position,
 * clears the pending item and shows dialog 2, logging an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189865_TrackInfoCallback
  implements MetadataListener
{
  final Audio189865 this$0;
  final AudioItem val$track;

  Audio189865_TrackInfoCallback(Audio189865 audio, AudioItem track)
  {
    this.this$0 = audio;
    this.val$track = track;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$track.title;
    // A null metadata is allowed: artist, album and year fall back to empty strings instead of
    // throwing.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.pendingItem = null;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
