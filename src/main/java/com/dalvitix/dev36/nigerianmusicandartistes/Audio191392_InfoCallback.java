/*
 * Fills the track info fields of an Audio191392 once metadata for an AudioItem arrives, clears its
 * pending task and item, shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191392_InfoCallback implements MetadataListener {
  final Audio191392 f$0;
  final AudioItem f$1;

  Audio191392_InfoCallback(Audio191392 audio191392, AudioItem audioItem) {
    this.f$0 = audio191392;
    this.f$1 = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    this.f$0.removeDialog(3);
    this.f$0.pendingTask = null;
    this.f$0.trackInfoTitle = this.f$1.title;
    // A null result still opens the dialog, with artist, album and year blank and the title and
    // description taken from the AudioItem.
    if (trackMetadata != null) {
      this.f$0.trackInfoArtist = trackMetadata.artist;
      this.f$0.trackInfoAlbum = trackMetadata.album;
      this.f$0.trackInfoYear = trackMetadata.year;
    } else {
      this.f$0.trackInfoArtist = "";
      this.f$0.trackInfoAlbum = "";
      this.f$0.trackInfoYear = "";
    }
    this.f$0.trackInfoShoutcast = "";
    this.f$0.trackInfoDescription = this.f$1.description;
    this.f$0.pendingItem = null;
    this.f$0.showingTrackInfo = true;
    this.f$0.trackInfoScrollY = 0;
    this.f$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
