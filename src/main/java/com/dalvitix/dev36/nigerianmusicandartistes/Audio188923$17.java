package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Fills the track-info fields for one AudioItem and shows dialog 2. Title and description always
 * come from the item, while artist, album and year come from the metadata, or are blank when it is
 * null.
 */
final class Audio188923$17 implements MetadataListener
{
    final Audio188923 audio;
    final AudioItem item;

    Audio188923$17(Audio188923 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        // The old values are cleared first so that nothing from a previously shown track is left
        // in the fields that are not set here.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null)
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
        // prepareTrackInfo runs only after every field is assigned, and before the view is
        // refreshed and the dialog is shown.
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
