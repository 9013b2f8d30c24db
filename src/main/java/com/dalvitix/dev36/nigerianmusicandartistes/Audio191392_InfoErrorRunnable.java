/*
 * Error path of the track info request: clears the pending task and item, shows the AudioItem's
 * title and description with every metadata field blank, and opens dialog 2 in place of dialog 3.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191392_InfoErrorRunnable implements Runnable {
  final Audio191392 f$0;
  final AudioItem f$1;

  Audio191392_InfoErrorRunnable(Audio191392 audio191392, AudioItem audioItem) {
    this.f$0 = audio191392;
    this.f$1 = audioItem;
  }

  @Override
  public final void run() {
    this.f$0.removeDialog(3);
    this.f$0.pendingTask = null;
    this.f$0.trackInfoScrollY = 0;
    this.f$0.trackInfoTitle = this.f$1.title;
    this.f$0.trackInfoArtist = "";
    this.f$0.trackInfoAlbum = "";
    this.f$0.trackInfoYear = "";
    this.f$0.trackInfoShoutcast = "";
    this.f$0.trackInfoDescription = this.f$1.description;
    this.f$0.pendingItem = null;
    this.f$0.showingTrackInfo = true;
    this.f$0.showDialog(2);
    // The analytics label differs from the metadata callback's, so the two outcomes can be counted
    // apart.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
