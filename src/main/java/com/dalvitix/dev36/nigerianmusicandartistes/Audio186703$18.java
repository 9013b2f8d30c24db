/*
 * A fallback that closes dialog 3, restores orientation, stops the ICY update runner, and then
 * shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * Shoutcast blank.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186703$18 implements Runnable {
	final	Audio186703   outer;
	final	AudioItem		item;
	Audio186703$18(Audio186703 audio, AudioItem item){outer=audio; this.item=item;}

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.restoreOrientation();
        outer.disableUpdateIcyRunner();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.scrollTrackInfoToTop();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
		// The event label separates this fallback from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
