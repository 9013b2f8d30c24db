package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one URI to a file per queued intent, on the service's worker thread. Each stage is
 * reported as a local broadcast that carries the request intent's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * A constant that specifies the name of the source URI extra
     */
    public final static String EXTRA_FROM_URI = "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI";

    /**
     * A constant that specifies the name of the extra that specifies the timestamp
     */
    private final static String EXTRA_TIMESTAMP = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TIMESTAMP";

    /**
     * A constant that specifies the name of the destination path extra
     */
    public final static String EXTRA_TO_PATH = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TO_PATH";

    /**
     * A constant that specifies the name of the accept header extra
     */
    public final static String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev36.nigerianmusicandartistes.extra.ACCEPT_HEADER";

    /**
     * A constant that specifies the name of the unacceptable MIME types extra
     */
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev36.nigerianmusicandartistes.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A constant that specifies the name of the extra that indicates whether to overwrite an existing file
     */
    public final static String EXTRA_OVERWRITE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.OVERWRITE";

    /**
     * A constant that specifies the name of the extra that represents the total number of
     * bytes read so far in a transfer
     */
    public final static String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PROGRESS_BYTES";

    /**
     * A constant that specifies the name of the extra that represents the total number of
     * bytes that will be transferred
     */
    public final static String EXTRA_TOTAL_BYTES = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TOTAL_BYTES";

    /**
     * A constant that specifies the name of the extra that represents the error message
     */
    public final static String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE";

    /**
     * A constant that specifies the value of the download complete broadcast
     */
    public final static String BROADCAST_DOWNLOADED = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A constant that specifies the value of the download progress broadcast
     */
    public final static String BROADCAST_PROGRESS = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.PROGRESS";

    /**
     * A constant that specifies the value of the download started broadcast
     */
    public final static String BROADCAST_DOWNLOADING = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A constant that specifies the value of the download error broadcast
     */
    public final static String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.ERROR";

    /**
     * A constant that specifies the action to cancel downloads
     */
    public final static String ACTION_CANCEL = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.action.CANCEL";

    /**
     * A constant that specifies the value of the download cancelled broadcast
     */
    public final static String BROADCAST_CANCELLED = "com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.CANCELLED";

    volatile ProgressBroadcaster progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Forwards download progress as broadcasts until the cancel flag is set.
     */
    private final class ProgressBroadcaster implements Downloader.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Number of bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MB total gives 5 MB and a 10 MB total gives 2 MB. A zero total,
            // before setTotalBytes is called, also gives 2 MB. Very large totals clamp at
            // Integer.MAX_VALUE through the int cast.
            return Math.max((int)((double)totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            // The cancel flag is returned to the caller, and no broadcast is sent once it is set.
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops progress reporting from a download still running when the service is destroyed.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    // Support cancelling
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side means there is nothing to compare. Otherwise a
                // cancel applies only if it is no older than the current download: a current 1000
                // ignores a cancel stamped 900.
                boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty URI never matches.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This reports only a cancel that arrives before any download has started,
                    // with the cancel intent's extras; onHandleIntent reports a cancelled download.
                    if(this.fromUri == null) broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if(fromUri != null && toPath != null) {
            File destination = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over a returned file. A null destination without cancellation
            // means startDownload has already sent the error broadcast.
            if(cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if(destination != null) {
                broadcastDownloaded(fromUri, destination, intent);
            }
        } else {
            // Missing URI or path; fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptable, boolean overwrite, Intent forextras) {
        File destination = null;
        if(fromUri != null && toPath != null) {
            destination = new File(toPath);
            // For a directory path, the file name is guessed from the URL.
            if(destination.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if(fileName == null) {
                    // This is thrown before the try block, so the IOException handler sends no
                    // error broadcast for it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destination = new File(destination, fileName);
            }
            // The existing file is returned untouched, so only a DOWNLOADED broadcast follows,
            // with no DOWNLOADING.
            if(!overwrite && destination.exists()) return destination;
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if(wifiLock != null) {
                    // Without reference counting, a single release frees the lock however often it
                    // was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, destination, forextras);
                // The listener gets its own copy of the request intent for its extras.
                progressListener = new ProgressBroadcaster(fromUri, new Intent(forextras));
                Downloader.download(fromUri, destination, acceptHeader, unacceptable, progressListener);
            } catch(IOException e) {
                e.printStackTrace();
                // A null result tells onHandleIntent not to send DOWNLOADED.
                destination = null;
                broadcastError(fromUri, e.getMessage(), forextras);
            } finally {
                // The lock is checked first because acquire may have failed.
                if(wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return destination;
    }

    private void broadcastProgress(String fromUri, long soFar, long total, Intent forextras) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_PROGRESS);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the keys set below replace any of the same name.
        if(forextras != null) finishedIntent.putExtras(forextras.getExtras());
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        finishedIntent.putExtra(EXTRA_PROGRESS_BYTES, soFar);
        finishedIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastCancelled(String fromUri, Intent forextras) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_CANCELLED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(forextras != null) finishedIntent.putExtras(forextras);
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastError(String fromUri, String message, Intent forextras) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_ERROR);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(forextras != null) finishedIntent.putExtras(forextras.getExtras());
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        finishedIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastDownloading(String fromUri, File destination, Intent forextras) {
        String toPath = destination.getAbsolutePath();
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_DOWNLOADING);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(forextras != null) finishedIntent.putExtras(forextras.getExtras());
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        finishedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(finishedIntent);
    }

    private void broadcastDownloaded(String fromUri, File destination, Intent forextras) {
        String toPath = destination.getAbsolutePath();
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_DOWNLOADED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(forextras != null) finishedIntent.putExtras(forextras.getExtras());
        finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        finishedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(finishedIntent);
    }
}
