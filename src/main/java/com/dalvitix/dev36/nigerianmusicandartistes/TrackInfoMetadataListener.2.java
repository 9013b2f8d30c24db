/*
 * Listener that, once metadata loads, fills the track-info fields of its Audio188455 activity:
 * title and description come from the AudioItem, and artist, album and year come from the
 * metadata, or are blank when it is null. It then refreshes the info, marks it as showing,
 * prepares it, swaps dialog 3 for dialog 2 and logs an analytics event for the MediaMetadata path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio188455 owner;
	final AudioItem audioItem;
	
	TrackInfoMetadataListener(Audio188455 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = audioItem.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
