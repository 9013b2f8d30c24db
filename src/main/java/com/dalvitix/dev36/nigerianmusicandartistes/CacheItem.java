package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * One entry of an AudioCacheMap: the cache state of a track's uri, the path of its cached file,
 * whether the file is kept, and the saved playback position.
 */
final class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;

    /** Path of the cached file, "" when none. */
    String fileName = "";

    /** The file is downloaded and kept. */
    boolean cached;

    /** Saved playback position, in ms. */
    int progress;

    /** A fresh item with nothing cached, for keys that are not tracked. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
