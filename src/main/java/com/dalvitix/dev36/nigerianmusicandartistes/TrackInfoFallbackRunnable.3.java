/*
 * Shows track info for one item when no metadata is available. It removes dialog 3, fills only the
 * title and description from the item, blanks every other field, shows dialog 2 and logs an
 * analytics event labelled with an AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio201823 activity;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio201823 a, AudioItem i) {
		this.activity = a;
		this.item = i;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Here prepareTrackInfo runs before the fields are assigned, whereas
		// TrackInfoMetadataListener calls it after assigning them.
		this.activity.prepareTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setUri();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
