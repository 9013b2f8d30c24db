/*
 * Fills the track fields of an Audio191354 from received metadata, then shows dialog 2: it removes
 * dialog 3, takes title and description from the item, and artist, album and genre from the
 * metadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191354$17 implements MetadataListener {

  Audio191354$17(Audio191354 audio, AudioItem item) {
    this.audio=audio;
    this.item=item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    audio.removeDialog(3);
    Audio191354.access$4500(audio);
    audio.trackTitle=item.title;
    // Null metadata leaves artist, album and genre as empty strings rather than null; notes are
    // always blank.
    if (metadata!=null) {
      audio.trackArtist=metadata.artist;
      audio.trackAlbum=metadata.album;
      audio.trackGenre=metadata.genre;
    } else {
      audio.trackArtist="";
      audio.trackAlbum="";
      audio.trackGenre="";
    }
    audio.trackNotes="";
    audio.trackDescription=item.description;
    Audio191354.access$4300(audio);
    audio.showingTrackInfo=true;
    Audio191354.access$4700(audio);
    audio.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
  final Audio191354 audio;
  final AudioItem item;

}
