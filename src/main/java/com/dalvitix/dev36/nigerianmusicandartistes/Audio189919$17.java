/*
 * Shows track info for one AudioItem when metadata arrives. It removes dialog 3, fills the owner's
 * trackInfo fields from the item and the metadata, sets showingTrackInfo, shows dialog 2 and logs
 * an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189919$17 implements MetadataListener {
	final Audio189919 owner;

	final AudioItem item;

	Audio189919$17(final Audio189919 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata audioInfo) {
		this.owner.removeDialog(3);
		Audio189919.access$4500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track are not
		// kept.
		if (audioInfo != null) {
			this.owner.trackInfoArtist = audioInfo.artist;
			this.owner.trackInfoAlbum = audioInfo.album;
			this.owner.trackInfoYear = audioInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio189919.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		Audio189919.access$4700(this.owner);
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
