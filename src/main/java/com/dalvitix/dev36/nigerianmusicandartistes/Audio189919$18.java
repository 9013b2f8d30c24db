/*
 * Fallback that shows track info using only the item's title and description, with the metadata
 * fields blank. It follows the same dialog steps as the metadata path, but calls access$4700
 * before the fields are set.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189919$18 implements Runnable {
	final Audio189919 owner;

	final AudioItem item;

	Audio189919$18(final Audio189919 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio189919.access$4500(this.owner);
		Audio189919.access$4700(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio189919.access$4300(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
