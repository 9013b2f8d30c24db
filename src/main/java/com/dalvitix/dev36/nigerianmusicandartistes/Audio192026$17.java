/*
 * Called with the metadata for an AudioItem. It removes dialog 3 and fills Audio192026's track
 * info fields from the item's title and description and from the metadata's artist, album and
 * year, which are left empty when the metadata is null. It then sets showingTrackInfo, shows
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio192026$17 implements MetadataListener {
	Audio192026$17 (final Audio192026 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
	  audio.removeDialog(3);
		Audio192026.access$4500(audio);

		audio.trackInfoTitle = item.title;
		if (metadata != null) {
	    audio.trackInfoArtist = metadata.artist;
	    audio.trackInfoAlbum = metadata.album;
	    audio.trackInfoYear = metadata.year;
		} else {
		  audio.trackInfoArtist = "";
		  audio.trackInfoAlbum = "";
		  audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths, so no value from an earlier track is left
		// showing.
		audio.trackInfoShoutcast = "";
	  audio.trackInfoDescription = item.description;
	  Audio192026.access$4300(audio);

		audio.showingTrackInfo = true;
		Audio192026.access$4700(audio);
	  audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio192026 audio;
	final AudioItem item;
}
