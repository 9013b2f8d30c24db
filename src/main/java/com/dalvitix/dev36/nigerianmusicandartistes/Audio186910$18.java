/*
 * Shows the same track-info dialog as the metadata listener, but with only the item's title and
 * description. Artist, album, year and the shoutcast field are left empty, and the analytics event
 * is logged under an error label.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186910$18 implements Runnable
{
	Audio186910$18(Audio186910 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio186910 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio186910.hideLoadingDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio186910.bindTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio186910.prepareTrackInfo(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
