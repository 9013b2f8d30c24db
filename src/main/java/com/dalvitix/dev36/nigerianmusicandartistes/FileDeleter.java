/*
 * doInBackground tries each path in turn and returns a single flag, which onPostExecute hands to
 * the callback.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File f = new File(path);
            // A missing file counts as deleted. A failed delete makes the result false, but the
            // loop still tries the remaining paths.
            if (f.exists() && !f.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
