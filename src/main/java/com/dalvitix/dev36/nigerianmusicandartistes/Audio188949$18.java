/*
 * Shows track info without any metadata: closes dialog 3, takes the title and description from the
 * item, blanks artist, album, year and Shoutcast, opens dialog 2 and logs the event as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188949$18 implements Runnable 
{

	Audio188949$18(Audio188949 _a188949, AudioItem _item)
	{
		audio = _a188949;
		item = _item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio188949.access$4500(audio);
		Audio188949.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio188949.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	final Audio188949 audio;
	final AudioItem item;
}
