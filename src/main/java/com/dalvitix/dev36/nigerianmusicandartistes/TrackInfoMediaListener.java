/*
 * Passes a metadata result for one item on to the activity's showTrackInfo, and keeps the HTML
 * from a status callback.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMediaListener
implements MediaCallbacks.Listener {
  TrackInfoMediaListener(Audio188910 audio, AudioItem audioItem)
  {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata2 metadata) {
    outer.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onStatus(String html, int code) {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
    if ((code == -3) || (code == -1)) {
      outer.lastBadHtml = html;
    }
  }
  
  final Audio188910 outer;
  final AudioItem item;
}
