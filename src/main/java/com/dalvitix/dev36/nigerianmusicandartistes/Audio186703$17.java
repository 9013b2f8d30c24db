package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186703$17 implements MetadataListener {
	final	Audio186703   outer;
	final	AudioItem		item;
	Audio186703$17(Audio186703 audio, AudioItem item){outer=audio; this.item=item;}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Progress dialog 3 is removed before the track info dialog 2 is shown.
		outer.removeDialog(3);
		
		outer.restoreOrientation();
		
		// Get the track info from the item passed in
		outer.trackInfoTitle = item.title;

		// Add artist/album/year from the metadata to the track info
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared because this path shows media metadata only.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Scroll the track info to the top
		outer.scrollTrackInfoToTop();

		// Show the track info dialog
		outer.showingTrackInfo = true;
		outer.disableUpdateIcyRunner();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
