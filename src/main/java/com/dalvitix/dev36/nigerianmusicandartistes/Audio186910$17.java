/*
 * Fills the track-info fields of an Audio186910 from received metadata and shows dialog 2. It
 * removes dialog 3 and the loading dialog, takes the title and description from the item and the
 * artist, album and year from the metadata, then binds and prepares the views and logs an
 * analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186910$17 implements MetadataListener
{
	Audio186910$17(Audio186910 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio186910 audio;
	final AudioItem item;

	@Override
	public final void onMetadataReceived(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		Audio186910.hideLoadingDialog(audio);
		audio.trackInfoTitle = item.title;
		if(trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio186910.bindTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio186910.prepareTrackInfo(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
