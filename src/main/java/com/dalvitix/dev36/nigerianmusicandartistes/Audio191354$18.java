/*
 * Same steps as the metadata listener, but with no metadata: artist, album, genre and notes are
 * always blank, access$4700 runs before the fields are set rather than after, and the analytics
 * event is labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191354$18 implements Runnable {

  Audio191354$18(Audio191354 audio, AudioItem item) {
    this.audio=audio;
    this.item=item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio191354.access$4500(audio);
    Audio191354.access$4700(audio);
    audio.trackTitle=item.title;
    audio.trackArtist="";
    audio.trackAlbum="";
    audio.trackGenre="";
    audio.trackNotes="";
    audio.trackDescription=item.description;
    Audio191354.access$4300(audio);
    audio.showingTrackInfo=true;
    audio.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
  final Audio191354 audio;
  final AudioItem item;

}
