/*
 * Reads the artist, album and year tags of a track packed in the app's assets and hands them to a
 * MetadataListener. The work step opens a MediaMetadataRetriever on the asset's byte range and
 * builds a TrackMetadata. The result step passes that object, or null when the tags cannot be
 * read, to the listener.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The listener gets null when they cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    /**
     * The listener gets the result or null and is called exactly once per executed task.
     */
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; this task takes ownership of it and closes it in the
        // finally block.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the packed app file, so the offset and length pick
            // out this one track rather than the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Runtime failures, such as a file the retriever cannot parse, become a null result
            // instead of crashing the task.
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether reading succeeded or
            // threw; a failure to release is ignored.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
