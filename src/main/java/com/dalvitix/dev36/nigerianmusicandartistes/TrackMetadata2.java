package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Statistics of a live stream, from its SHOUTcast server's 7.html status page:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class TrackMetadata2 {
    private static final TrackMetadata2 EMPTY = new TrackMetadata2();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one "no statistics" value; callers compare it by reference.
     */
    static TrackMetadata2 empty() {
        return EMPTY;
    }
}
