/*
 * Fills the outer object's track info fields from the item and the loaded metadata, refreshes the
 * views, marks track info as showing, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio198258$17 implements MetadataListener {
	final Audio198258 outer;
	final AudioItem item;

	Audio198258$17(Audio198258 outerparam, AudioItem itemparam) {
		outer = outerparam;
		item = itemparam;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata mediaMetadata) {
		outer.removeDialog(3);
		Audio198258.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
    	// With null metadata, artist, album and year are set to empty strings, so the views get
    	// empty text rather than null.
    	if (mediaMetadata != null) {
    		outer.trackInfoArtist = mediaMetadata.artist;
       		outer.trackInfoAlbum = mediaMetadata.album;
			outer.trackInfoYear = mediaMetadata.year;
    	}
    	else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio198258.updateTrackInfoViews(outer);
		// setup the track info dialog
		outer.showingTrackInfo = true;
		Audio198258.notifyTrackInfoChanged(outer);
		outer.showDialog(2);
		// track usage
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}

}
