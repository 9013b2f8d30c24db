package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188962$18 implements Runnable {
	
	final Audio188962 audio;
	final AudioItem item;

	Audio188962$18(Audio188962 audio, AudioItem item) {this.audio = audio; this.item = item;}

	@Override
	public final void run() {

		// clear the dialog
		audio.removeDialog(3);
		
		// clear any strings that may have been set from the shoutcast data
		audio.clearTrackInfo();
		
		// hide the info
		audio.hideTrackInfo();
		
		// no metadata could be obtained, so default to "" for all but title and description,
		// which come from the playlist
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// set the track info field values and display the dialog
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
