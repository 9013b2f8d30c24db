/*
 * Opens the track-info dialog showing only the item's title and description, with every other
 * field blank, after removing dialog 3 and the progress dialog, then logs an analytics event
 * labelled as an error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio191385$18 implements Runnable {
	final Audio191385 audio;
	final AudioItem item;

	Audio191385$18(Audio191385 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
		audio.removeProgressDialog();
		audio.prepareQuitDialogButton();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillMetadataFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
