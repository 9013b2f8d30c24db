package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Marks a service that the activities hold as a track-info loader (AudioCacheService).
 */
interface TrackInfoLoader {
}
