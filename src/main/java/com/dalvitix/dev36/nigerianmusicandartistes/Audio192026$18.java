/*
 * Shows track info with only the item's title and description, leaving artist, album, year and
 * shoutcast empty, and then logs an analytics event. Unlike the metadata path, access$4700 runs
 * before the fields are filled in here.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192026$18 implements Runnable {
	Audio192026$18 (final Audio192026 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
    audio.removeDialog(3);
		Audio192026.access$4500(audio);
		Audio192026.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio192026.access$4300(audio);

		audio.showingTrackInfo = true;
	  audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio192026 audio;
	final AudioItem item;
}
