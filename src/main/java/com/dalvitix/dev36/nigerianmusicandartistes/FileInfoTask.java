package com.dalvitix.dev36.nigerianmusicandartistes;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (http, https or file) or file path. The listener gets
 * null when they cannot be read.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    FileInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else if (path.startsWith("file://")) {
                retriever.setDataSource(path.substring("file://".length()));
            } else {
                retriever.setDataSource(path);
            }
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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
