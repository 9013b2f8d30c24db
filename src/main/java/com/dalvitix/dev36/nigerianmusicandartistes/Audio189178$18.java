/*
 * Runs when metadata loading fails: it still opens track info dialog 2, with only the item's title
 * and description, and logs an error analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Called when an error is encountered loading the metadata.
 */
final class Audio189178$18 implements Runnable {
  final Audio189178 activity;
  final AudioItem item;

  Audio189178$18(Audio189178 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoState();
    activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast get empty strings, as in the null-metadata case of
    // Audio189178$17.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The fields and the flag are updated before the refresh and the dialog.
    activity.updateTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
    Analytics.trackEvent(
        "Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
