/*
 * Shows dialog 2 for an AudioItem with only its title and description, leaving artist, album,
 * genre and extra empty, and logs the event under an AssetFileDescriptor error label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187017$18 implements Runnable {

	final Audio187017 activity;
	final AudioItem item;

	Audio187017$18(Audio187017 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio187017.access$4500(activity);
		// Unlike the metadata listener, access$4700 runs here before the fields are set.
		Audio187017.access$4700(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoExtra = "";
		activity.trackInfoDescription = item.description;
		Audio187017.access$4300(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
		Analytics
			.sendEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
