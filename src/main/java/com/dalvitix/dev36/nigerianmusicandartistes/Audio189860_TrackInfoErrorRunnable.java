/*
 * A Runnable that closes dialog 3 and clears the activity's pending info task, then fills the
 * track-info fields from the item alone. Title and description come from the item, while artist,
 * album, year and shoutcast are set empty. It then shows dialog 2 and logs an error analytics
 * event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189860_TrackInfoErrorRunnable implements Runnable {
	Audio189860 audio;
	AudioItem item;

	Audio189860_TrackInfoErrorRunnable(Audio189860 activity, AudioItem item) {
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoItem = null;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
