/*
 * Runnable that shows the same track-info dialog as the metadata listener, but leaves artist,
 * album and year blank and logs the event under an AssetFileDescriptor error label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189199$18 implements Runnable   {
	final Audio189199 _this;

	final AudioItem item;

	Audio189199$18(Audio189199 _aud, AudioItem _item) {
		_this = _aud;
		item = _item;
	}

	@Override
	public final void run() {
		_this.removeDialog(3);
		_this.stopMetadataProgress();
		_this.trackInfoTitle = item.title;
		_this.trackInfoArtist = "";
		_this.trackInfoAlbum = "";
		_this.trackInfoYear = "";
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = item.description;
		_this.updateMetadataDetails();
		_this.showingTrackInfo = true;

		_this.prepareTrackInfoView();
		_this.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
