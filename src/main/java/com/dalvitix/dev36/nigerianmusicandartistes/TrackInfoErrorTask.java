/*
 * Runnable that removes dialog 3 and fills the track-info fields of its Audio188455 activity from
 * the AudioItem alone, leaving artist, album, year and shoutcast blank. It then refreshes the
 * info, marks it as showing, opens dialog 2 and logs an analytics event for this error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoErrorTask implements Runnable
{
	final Audio188455 owner;
	final AudioItem audioItem;
	
	TrackInfoErrorTask(Audio188455 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{

        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.prepareTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
