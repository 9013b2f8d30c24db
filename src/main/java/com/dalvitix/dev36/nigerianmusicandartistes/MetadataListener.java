package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread.
 */
interface MetadataListener {
    /**
     * @param metadata the tags, or null when they could not be read
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
