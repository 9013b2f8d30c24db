/*
 * Fills the activity's track info fields from the item and from the loaded metadata, then shows
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Metadata callback that shows the track info dialog.
 */
final class Audio189178$17 implements MetadataListener {
  final Audio189178 activity;
  final AudioItem item;

  Audio189178$17(Audio189178 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    // Dialog 3 is removed and earlier track info state cleared before any new value is written.
    activity.removeDialog(3);
    activity.clearTrackInfoState();
    activity.trackInfoTitle = item.title;
    if (metadata != null) {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields are pushed and showingTrackInfo is set before the view refresh and showDialog(2).
    activity.updateTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
    Analytics.trackEvent(
        "Audio", "Show Track Info",
        "MediaMetadata");
  }
}
