package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Told of every state change in an AudioCacheMap.
 */
interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
