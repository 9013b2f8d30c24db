/*
 * When metadata for the item has loaded, fills the activity's track-info fields from the item and
 * the metadata, refreshes the track label, enables sharing, replaces dialog 3 with dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189873$17 implements MetadataListener
{
	final Audio189873 audio;
    final AudioItem item;
    
    Audio189873$17(final Audio189873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata metadata_2) {
        audio.removeDialog(3);
        
        audio.markMetadataDisplayable();
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings instead of null.
        if(metadata_2 != null) {
        	audio.trackInfoArtist = metadata_2.artist;
        	audio.trackInfoAlbum = metadata_2.album;
        	audio.trackInfoYear = metadata_2.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.getTrackLabel();

        audio.showingTrackInfo = true;
        audio.setShareItemEnabled();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
