/*
 * Shows track info for an item using only its title and description, with artist, album, year and
 * shoutcast left empty. It then shows dialog 2 and logs an event labelled for the
 * AssetFileDescriptor error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio198258$18 implements Runnable {
	final Audio198258 outer;
	final AudioItem item;

	Audio198258$18(Audio198258 outerparam, AudioItem itemparam) {
		outer = outerparam;
		item = itemparam;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
    	Audio198258.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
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
				"Error (AssetFileDescriptor)");
	}

}
