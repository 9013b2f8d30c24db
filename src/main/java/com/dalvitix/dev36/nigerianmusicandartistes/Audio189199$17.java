/*
 * Copies a metadata result into the owning activity's track-info fields and then opens dialog 2.
 * The title and description always come from the captured item, while artist, album and year come
 * from the metadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Shows the track info dialog once the metadata for a track is available.
 */
final class Audio189199$17 implements MetadataListener   {
   
    final Audio189199 _this;
    final AudioItem item;
    
    Audio189199$17(Audio189199 _aud, AudioItem _item) {
       _this = _aud;
       item = _item;
    }

	 @Override
	 public final void onMetadata(TrackMetadata metadata) {
		   _this.removeDialog(3);
		   _this.stopMetadataProgress();
		   _this.trackInfoTitle = item.title;
		   // A null result still opens the dialog, with artist, album and year set to empty
		   // strings, so callers need no separate failure path here.
		   if (metadata != null) {
		      _this.trackInfoArtist = metadata.artist;
		      _this.trackInfoAlbum = metadata.album;
	         _this.trackInfoYear = metadata.year;
		   } else {
		      _this.trackInfoArtist = "";
		      _this.trackInfoAlbum = "";
		      _this.trackInfoYear = "";
		   }
		   _this.trackInfoShoutcast = "";
		   _this.trackInfoDescription = item.description;
		   _this.updateMetadataDetails();
		   _this.showingTrackInfo = true;

		   _this.prepareTrackInfoView();
		   _this.showDialog(2);
		   Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	 }
}
