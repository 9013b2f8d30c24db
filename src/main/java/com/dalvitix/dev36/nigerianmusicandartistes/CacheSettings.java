package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.Environment;

/**
 * The cache settings. The app offers no settings screen, so these are fixed.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloaded files are kept. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued are started again. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** The cache lives on external storage, which must be mounted to be written. */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
