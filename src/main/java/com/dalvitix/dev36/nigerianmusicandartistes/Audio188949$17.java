/*
 * Handles metadata retrieved for one item: closes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, marks track info as showing, opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188949$17 implements MetadataListener 
{
	
	Audio188949$17(Audio188949 _a188949, AudioItem _item)
	{
		audio = _a188949;
		item = _item;
	}
	
	@Override
	public final void onMetadataRetrieved(TrackMetadata trackInfo)
	{
		audio.removeDialog(3);
		Audio188949.access$4500(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (null != trackInfo)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio188949.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio188949.access$4700(audio);
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final Audio188949 audio;
	final AudioItem item;
}
