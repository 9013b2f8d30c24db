/*
 * Runnable used when no metadata is available for one item. It clears the artist, album, year and
 * shoutcast fields and takes the title and description from the item. It then shows dialog 2 and
 * logs the event as an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189097$18 implements Runnable {

	final Audio189097 audio;
	final AudioItem item;

	Audio189097$18(Audio189097 activity, AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackSeekCustomNodeSelect();
		audio.updateTrackInfoClosePath();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoAppendMajorPlaylist();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
