/*
 * When track info cannot be read, this Runnable removes dialog 3, shows the stream-freeze toast,
 * fills the track-info fields with the item's title and description and blanks for the rest, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio191378 audio;
	final AudioItem item;

	TrackInfoErrorRunnable (final Audio191378 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run () {
		audio.removeDialog (3);
		Audio191378.showStreamFreezeToast (audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio191378.updateTrackInfoIrisDownloadIfExists (audio);
		audio.showingTrackInfo = true;
		Audio191378.showRepeatTrackInfoToast (audio);
		audio.showDialog (2);

		// The label differs from the one TrackInfoMetadataListener sends, which keeps the two
		// paths apart in analytics.
		Analytics.trackEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
