package com.dalvitix.dev36.nigerianmusicandartistes;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file or asset, as read by AssetInfoTask and FileInfoTask. A tag the file
 * does not have is "".
 */
final class TrackMetadata {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
    String albumArtist = "";
    /** Length in ms and average bitrate in kbit/s; 0 when the file does not tell. */
    int duration;
    int bitrate;

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, metadata.title);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, metadata.artist);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, metadata.album);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR,
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE, metadata.year));
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE, metadata.genre);
        metadata.albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, metadata.albumArtist);
        metadata.duration = Integer.parseInt(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION, "0"));
        metadata.bitrate = Integer.parseInt(tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE, "0")) / 1000;
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key, String fallback) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : fallback;
    }
}
