/*
 * Keeps an in-memory map of cached audio files keyed by source uri, and runs the helper services
 * that download files into it and that save, load and merge it. Requests arrive either as
 * onStartCommand actions or as calls on the bound service. startDownload hands a uri to
 * FileDownloader, and four inner receivers take the replies of FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, update cacheMap, and re-send the outcome under this
 * class's BROADCAST_ actions. activeDownloads, the downloading set and the foreground notification
 * change together: a started download raises the count, a finished, cancelled or failed one lowers
 * it, and at zero the service saves if anything changed and leaves the foreground. The static
 * cacheMaps registry holds maps by cache filename, and saveFilename and loaderFilename stop a
 * second save or load of the same file while one is in flight.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements TrackInfoLoader {
    /**
     * Actions this service sends through localBroadcastManager; every send in this class also adds
     * CATEGORY_DEFAULT, so receivers must include that category in their filters.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions handled by onStartCommand. ACTION_START brings the service up and does no further
     * work.
     */
    public static final String ACTION_START = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with listeners of this service's broadcasts.
     */
    public static final String EXTRA_FILE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.FILE";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATUS";

    /**
     * EXTRA_AUDIO_CACHE_FILENAME tags each download and cancel request with the cache file that
     * was current when it was sent, so that FileDownloaderReceiver can tell replies for the
     * current file from replies for another one.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY";
    public static final String EXTRA_TIMESTAMP = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TIMESTAMP";
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dalvitix.dev36.nigerianmusicandartistes.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TOTAL_BYTES";

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so each progress update only changes
     * the text and progress bar of the same notification.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file that cacheMap belongs to, or empty before setCurrentFile first runs.
     * Saves and loads with no filename fall back to it.
     */
    private String currentFilename = "";

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private CacheStatusListener statusListener;

    /**
     * Name of the file an AudioCacheSaver run is writing, or empty. startSave will not start a
     * second save of the same name until a SAVED, CANCELLED or ERROR reply for it clears this.
     */
    private String saveFilename;

    /**
     * Name of the file a non-merge AudioCacheLoader run is reading, or empty. startLoad will not
     * start the same load twice; the loader replies clear it. mergeAndDelete does not set it.
     */
    private String loaderFilename;

    private String pendingLoadFilename = "";

    /**
     * Static, so it outlives any one service instance. It is created lazily as a ConcurrentHashMap
     * by putCacheMap, and until then getCacheMap returns null for every key.
     */
    static private Map<String, AudioCacheMap> cacheMaps =  null;

    /**
     * lastChange is stamped on each status change and each load; hasUnsaved compares it with
     * lastSave.
     */
    private long lastSave;
    private long lastChange;
    /**
     * Start time of the save in flight. When SAVED arrives it becomes lastSave, so a change made
     * while the save was running still counts as unsaved.
     */
    private long saveStarted;
    /**
     * Number of downloads holding the service in the foreground. It is clamped so it never goes
     * below zero.
     */
    private int  activeDownloads;

    /**
     * Uris whose completion should lower activeDownloads. The set is null whenever it is empty,
     * and isDownloading treats null as containing nothing.
     */
    private Set<String> downloading;

    /**
     * Preferences file and key prefix; PREF_KEY_NOT_FOUND plus a cache filename is set true once
     * that file has been merged or found missing, and mergeAndDelete skips such names.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_KEY_NOT_FOUND = "notfound_";

    /**
     * Attached to every map this service adopts, so a delete result from the map becomes a DELETED
     * broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.CacheDeleteListener  deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public
        void onDeleteResult(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map. onCreate replaces it when it is null or AudioCacheMap.EMPTY, and onDestroy sets
     * it to null, after which the delegate methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached as statusListener to each adopted map. Stamping lastChange here is what lets
     * hasUnsaved and saveIfChanged see state changes made inside the map.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public
        void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChange = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so listeners must rebuild it with
            // CacheItem.CacheState.valueOf.
            intent.putExtra(EXTRA_STATUS,state.name());
            intent.putExtra(EXTRA_FILE,filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename,state);
            }
        }
    };

    /**
     * Handles the five FileDownloader replies. A reply is acted on when its tag matches
     * currentFilename or when cacheMap already tracks its uri; anything else is ignored, apart
     * from the hand-off to the updater in the DOWNLOADED case.
     */
    public
    class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 1 when the broadcast belongs to the currently active cache file
            int notify = 0;

            // A null or missing tag never matches, so such replies count only through isTracked.
            String boundFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if ((boundFile != null) && boundFile.equals(currentFilename)) {
                notify |= 1;
            }

            // Only a download tagged with the current file joins the downloading set here; a
            // tracked uri from another file changes state but will not later lower activeDownloads
            // through this path.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && ((notify != 0) || cacheMap.isTracked(fromUri))) {
                    String  toPath  = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    if (notify != 0) {
                        addDownloading(fromUri);
                    }
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI,fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH,toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // A finished download marks the uri as flagged and DOWNLOADED in the current map,
            // fires the caller's autoplay intent if one came back in the extras, and then settles
            // the download count.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((notify != 0) || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        if (autoplay) {
                            // The PendingIntent was passed to FileDownloader by startDownload and
                            // returned in the reply extras; if its creator has cancelled it, the
                            // send fails silently.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        // Decides before the uri is removed from the set. For example, a reply
                        // tagged with another file for a uri not in the set leaves activeDownloads
                        // untouched, while one tagged with the current file always lowers it.
                        boolean decrement = ((notify == 0) && !isDownloading(fromUri)) ? false : true;
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last download ends, the map is saved if it changed and the
                        // foreground notification is removed along with the foreground state.
                        if (decrement) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply tagged with another cache file, or with none, is passed to
                    // AudioCacheUpdater so that file's map can record it. This happens even if the
                    // uri was also tracked here, and startUpdater ignores it when the tag, uri or
                    // path is empty.
                    if (notify == 0) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(boundFile,fromUri,toPath,intent);
                    }
                }
            }

            // Updates the foreground notification with the file name and byte counts; the map
            // state is left as it is.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && ((notify != 0) || cacheMap.isTracked(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
                    long total    = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
                    String filename = "";
                    String toPath  = intent.getStringExtra(EXTRA_TO_PATH);
                    // The name is the text after the last '/', or else after the last backslash.
                    // For example, "/data/cache/song.mp3" shows "song.mp3", and a path with no
                    // separator is shown whole.
                    if (toPath != null) {
                        int s = toPath.lastIndexOf('/');
                        if (s < 0) {
                            s = toPath.lastIndexOf('\\');
                        }
                        if (s >= 0) {
                            filename = toPath.substring(s + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    Notification notification =  getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The CANCELLED state is set for any accepted reply, but activeDownloads drops only
            // for a download tagged with the current file or listed in the downloading set,
            // matching the increment made by startDownload.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && ((notify != 0) || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if ((notify != 0) || isDownloading(fromUri)) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A downloader message is forwarded as is when present; otherwise a generic error with
            // an empty EXTRA_FILE is sent. The count is then settled the same way as for
            // CANCELLED.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.ERROR".equals(action)) {
                String  fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && ((notify != 0) || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((error != null) && (error.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE,error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if ((notify != 0) || isDownloading(fromUri)) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheSaver replies. A reply counts only when its filename equals
     * saveFilename, so replies for any other save are ignored. Each accepted reply clears
     * saveFilename, allowing a new save of that file.
     */
    public
    class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(saveFilename)) {
                    // saveStarted rather than the current time is used. For example, a save
                    // started at 1000 with a change at 1500 and SAVED at 2000 leaves lastSave at
                    // 1000, so hasUnsaved stays true.
                    lastSave = saveStarted;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME,path);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // A cancelled save leaves lastSave unchanged, so the data still counts as unsaved and
            // the next saveIfChanged tries again.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if ((path != null) && path.equals(saveFilename)) {
                    broadcastCancelled(path);
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheLoader replies. Loads started by mergeAndDelete carry
     * EXTRA_MERGE_AND_DELETE and are handled apart from loads of the current file.
     */
    public
    class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public
        AudioCacheLoaderReceiver() {}

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                    // A merge load folds the loaded file into the current map through mergeCache;
                    // LOADED is broadcast only when mergeCache reports success.
                    if (merge) {
                        if (mergeCache(filename)) {
                            lastChange = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                    if (filename.equals(currentFilename)) {
                        setCurrentFile(filename,true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChange = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                    // Clears the in-flight marker even when the loaded file is no longer current,
                    // so a later load of it can start.
                    if (!merge && filename.equals(loaderFilename)) {
                        loaderFilename = "";
                    }
                }
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                // A merge source that is missing is marked not found, so mergeAndDelete will not
                // ask for it again; a missing current file is reported as a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this,filename);
                } else
                if ((filename != null) && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                // Errors from merge loads are dropped without a broadcast or a not-found mark, so
                // mergeAndDelete may try the same file again.
                if (!merge && (filename != null) && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. KEY
     * holds the source uri and PATH the stored file.
     */
    public
    class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay is sent here, not in FileDownloaderReceiver, for downloads handed
                    // to the updater, because those replies skip the autoplay code there.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches, but the count drops only for a uri
                    // in the downloading set, which startDownload adds to when it starts a
                    // download.
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast of its own; it only releases the
            // download count for a uri in the downloading set.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (downloading != null) {
                            downloading.remove(key);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public
    AudioCacheService() {
    }

    /**
     * Creates the notification channel, makes sure a map exists with the status listener attached,
     * and registers the four receivers once each.
     */
    @Override
    public
    void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id passed to the builder in getNotificationBuilder, or the
            // download notification has no channel on API 26 and later.
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            final NotificationChannel  notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Without this, changes in the map would neither stamp lastChange nor be broadcast.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver listens only for its helper's actions and with CATEGORY_DEFAULT, which the
        // helper replies must carry in order to match.
        if (downloaderReceiver == null) {
            IntentFilter bf = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.DOWNLOADING");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.PROGRESS");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.CANCELLED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,bf);
            }
        }

        if (saverReceiver == null) {
            IntentFilter bf = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.SAVED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.CANCELLED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,bf);
                // Starts with no save in flight, so the first startSave for any file is allowed.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter bf = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.LOADED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.CANCELLED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheLoader.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,bf);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter bf = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.SAVED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.CANCELLED");
            bf.addAction("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.ERROR");
            bf.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,bf);
            }
        }
    }

    /**
     * Dispatches one action per start. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * no name is given; if both are empty, the save or load guards ignore the request.
     */
    @Override
    public
    int onStartCommand(Intent intent, int flags, int startId) {
        String  action = intent.getAction();

        if (ACTION_START.equals(action)) {
        } else
        if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a save happens only when lastChange is newer than
            // lastSave.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            if (!onlyIfChanged || hasUnsaved()) {

                saveCache(filename);
            }
        } else
        if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else
        if (ACTION_SET_ITEM.equals(action)) {
        } else
        if (ACTION_DOWNLOAD.equals(action)) {
            // OVERWRITE lets a cached uri be fetched again instead of being answered with
            // ALREADY_IN_CACHE.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.OVERWRITE",false);
            boolean autoplay  = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri,overwrite,autoplay,autoplayIntent);
        } else
        if (ACTION_DELETE.equals(action)) {
            // EXTRA_FROM_URI carries the map key of the entry to delete.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        // The system will not restart the service on its own after killing it; state held only in
        // memory, such as activeDownloads, is lost.
        return START_NOT_STICKY;
    }

    /**
     * Saves only the current file, and only when something changed after the last completed save.
     */
    private
    void saveIfChanged() {
        if (hasUnsaved()) {
            long timestamp = System.currentTimeMillis();
            startSave(currentFilename,cacheMap);
        }
    }

    private
    void saveCache(String filename) {
        startSave(filename,cacheMap);
    }

    /**
     * Ignores an empty name, a null map, and a file already being saved. The map is registered
     * under the filename before AudioCacheSaver starts, so it can be found with getCacheMap by
     * that name.
     */
    private
    void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) &&
            (map != null) && !filename.equals(saveFilename)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);

            saveFilename = filename;
            saveStarted = System.currentTimeMillis();

            // On API 26 and later this uses startForegroundService, so AudioCacheSaver has to call
            // startForeground soon after it starts or the system stops the app.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts a plain load unless the same file is already loading. loaderFilename is set before
     * the start so that a repeated request during the load is ignored.
     */
    final
    void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loaderFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);

            loaderFilename = filename;

            startService(loadIntent);

            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Registers a map under a cache filename, or unregisters it when map is null. Empty or null
     * names are ignored.
     */
    static
    public
    void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, an unknown key, or before anything has been registered.
     */
    static public
    AudioCacheMap getCacheMap(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Starts a merge load of another cache file, so its entries can be folded into the current map
     * and the file removed. The current file and files marked not found are skipped. The flag is
     * read from the same preferences that markNotFound writes.
     */
    final public
    void mergeAndDelete(String filename) {

        if (filename.length() > 0) {

            boolean    notFound = false;
            {
                if (filename.length() > 0) {
                    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                    if (settings != null) {
                        notFound = settings.getBoolean(PREF_KEY_NOT_FOUND + filename, false);
                    }
                }
            }

            // loaderFilename is not set here, so merge loads are not deduplicated; each call
            // starts a new loader run.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE,true);
                startService(loadIntent);
            }
        }
    }

    /**
     * With no map registered for filename, a fresh map (or, when merging, the in-memory map) is
     * registered and a load starts. The LOADED
     * handler then calls this again with merge true and takes the second branch.
     */
    private
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap am = getCacheMap(filename);
        if (am == null) {
            // When merging, the existing in-memory map is kept and registered under the new name,
            // so entries gathered before a file was chosen carry over into it.
            if (!merge || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename,cacheMap);
            startLoad(filename);
        } else {
            am.deleteListener = deleteListener;
            am.statusListener = cacheStatusListener;
            // With merge false the registered map replaces the in-memory one outright, and the
            // in-memory entries are not carried over.
            if (merge) {
                if ((cacheMap != null) && (am != cacheMap)) {
                    am.merge(cacheMap);
                }
            }
            cacheMap = am;
        }
        currentFilename = filename;
    }

    /**
     * Changes the current cache file. A current file is first registered and saved, and then the
     * new file is set up with merge false. With no current file, the in-memory map is adopted
     * under the new name with merge true. A null cacheMap also leads to setCurrentFile with merge
     * false.
     */
    final public
    void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                   return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    putCacheMap(currentFilename,cacheMap);
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(filename,true);
                    return;
                }
            }
            setCurrentFile(filename,false);
        }
    }

    /**
     * True when a status change or load came after the start time of the last completed save.
     */
    private
    boolean hasUnsaved() {
        return (lastChange > lastSave);
    }

    /**
     * Creates the set lazily; ArraySet suits the few downloads expected at once and ignores
     * duplicates.
     */
    private
    void addDownloading(String path) {
        if (downloading == null) {
            downloading = new ArraySet<String>();
        }
        downloading.add(path);
    }

    final
    boolean isDownloading(String path) {
        return (downloading != null) && (path != null) && downloading.contains(path);
    }

    /**
     * Same as startDownload without overwrite or autoplay.
     */
    final public
    boolean download(String fromUrl) {
        return  startDownload(fromUrl,false,false,null);
    }

    /**
     * The builder shows an ongoing, alert-once download notification with no timestamp. Later
     * callers change only its text and progress before calling build.
     */
    private
    NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the download is started, is already running, or is answered from the
     * cache; it returns false when there is no map, the uri is empty, or storage is not writable.
     */
    final public
    boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in the downloading set returns early, before the count is raised, so the
        // count rises at most once per running download.
        if (isDownloading(fromUrl)) {
            return true;
        }

        Notification notification =  getNotificationBuilder()
                .setContentText("")
                .build();

        // The count is raised and the foreground entered before any checks, so each exit below
        // that starts no download must lower it again.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            // An already cached uri whose file still exists is reported as READY and
            // ALREADY_IN_CACHE, and no download starts: the autoplay intent is sent at once and the
            // count goes back down.
            if (!overwrite && cacheMap.isCached(fromUrl)) {
                String path = cacheMap.getPath(fromUrl);
                File   f = new File(path);
                if (f.exists()) {
                    cacheMap.setState(fromUrl,CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI,fromUrl);
                    intent.putExtra(EXTRA_TO_PATH,path);
                    localBroadcastManager.sendBroadcast(intent);
                    if (autoplay && (autoplayIntent != null)) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cx) {
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Queues the entry, creates the cache directory, assigns a new path in the map, and
            // passes that path with the uri, the autoplay request and the current-file tag to
            // FileDownloader.
            if (CacheSettings.isStorageWritable()) {
                cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath = cacheMap.newPath(fromUrl);
                cacheMap.setPath(fromUrl, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUrl);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUrl));
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
                }
                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.OVERWRITE",false);

                // text/html is listed as unacceptable, so FileDownloader is told to refuse a
                // response of that type for an audio file.
                ArrayList<String>  badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.UNACCEPTABLE_MIME_TYPES",badMimeTypes);
                startService(downloadIntent);
                // The uri joins the downloading set, so its reply lowers the count even if the
                // current file changes before it arrives.
                addDownloading(fromUrl);
                return true;
            }
        }
        // Reached when no download was started, so the increment above is undone and the
        // foreground is left when nothing else is running.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Sends a cancel request only for an entry that is QUEUED or DOWNLOADING. The count drops
     * later, when the CANCELLED reply reaches FileDownloaderReceiver.
     */
    final public
    void cancelDownload(String fromUrl) {
        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(fromUrl);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI,fromUrl);
                cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP,System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once deletion of a cached entry is accepted, before the file is actually gone.
     * The outcome arrives later as a DELETED or ERROR broadcast, and a file already missing just
     * has its flag cleared and its state reset to READY without a broadcast.
     */
    final public
    boolean deleteCachedFile(final String filename) {
        if ((cacheMap != null) && (filename != null) && (filename.length() > 0)) {
            if (CacheSettings.isStorageWritable() && cacheMap.isCached(filename)) {
                String path = cacheMap.getPath(filename);
                if ((path != null) && (path.length() > 0)) {
                    File f = new File(path);
                    if (f.exists()) {
                        String[] paths = new String[1];
                        paths[0] = path;
                        // Deletion runs through FileDeleter with a one-element path array; on
                        // success the entry goes back to READY with its flag cleared.
                        new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cacheMap.setFlag(filename, false);
                                    cacheMap.setState(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })
                                .execute(paths);
                    } else {
                        cacheMap.setFlag(filename, false);
                        cacheMap.setState(filename, CacheItem.CacheState.READY);
                    }

                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each delegate below acts on the current map and returns a default, such as
     * CacheItem.empty(), false or "", when there is none, as after onDestroy.
     */
    final public
    CacheItem getCacheItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    final public
    boolean isTracked(String filename) {
        if (cacheMap != null) {
            return cacheMap.isTracked(filename);
        }
        return false;
    }

    final public
    boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    final public
    void setFlag(String filename, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(filename,flag);
        }
    }

    final public
    void setProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename,progress);
        }
    }

    final public
    void setState(String filename, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(filename,state);
        }
    }

    final public
    String getPath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getPath(filename);
        }
        return "";
    }

    /**
     * Unregisters the receivers first, so replies that arrive after this are not handled,
     * including the SAVED reply to the save started here.
     */
    @Override
    public
    void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must start while cacheMap is still set; the listeners are then detached so the
        // map no longer calls back into this service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public
    boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public
    void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public
    void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public
    IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast helpers below package one outcome each with CATEGORY_DEFAULT. DELETED reuses
     * the uri and path extras of DOWNLOADED.
     */
    final
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final
    void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final
    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME,filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with no message and an empty EXTRA_FILE, used when no detail is available.
     */
    final
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        localBroadcastManager.sendBroadcast(intent);
    }

    final
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,message);
        intent.putExtra(EXTRA_FILE ,filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the not-found flag with apply, which saves asynchronously, so the caller does not
     * wait for disk.
     */
    static
    private
    void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_KEY_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a loaded cache file into the current one. The map registered under key gets the
     * listeners and absorbs the in-memory map, and it then becomes cacheMap under currentFilename.
     * The app-private file with that name is deleted, the name is marked not found, and the key is
     * dropped from the registry. The method returns false for the current file or when no map is
     * registered under key.
     */
    private
    boolean mergeCache(String key) {
        if ((key != null) && (key.length() > 0) && !key.equals(currentFilename)) {
            AudioCacheMap   map = getCacheMap(key);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = cacheStatusListener;
                    if ((map != cacheMap) && (cacheMap != null)) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the key inside the app's private files directory, and
                // the delete result is ignored.
                File f = getFileStreamPath(key);
                final String   path = f.getAbsolutePath();
                if (f.exists()) {

                    String[] paths = new String[1];
                    paths[0] = path;
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                        }
                    })
                            .execute(paths);
                }

                // Marking the key stops mergeAndDelete from loading this file again, whether or
                // not the delete succeeded.
                markNotFound(this,key);
                if ((key != null) && (key.length() > 0) && (AudioCacheService.cacheMaps != null)) {
                    AudioCacheService.cacheMaps.remove(key);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Forwards a finished download that belongs to another cache file to AudioCacheUpdater.
     * Nothing is sent unless the tag, uri and path are all non-empty.
     */
    private
    void startUpdater(String boundFile, String fromUri, String toPath, Intent  fromIntent) {
        if ((boundFile != null) && !boundFile.isEmpty()) {
            if ((fromUri != null) && !fromUri.isEmpty()) {
                if ((toPath != null) && !toPath.isEmpty()) {
                    Intent updaterIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                        getApplicationContext(), AudioCacheUpdater.class);
                    if (fromIntent != null) {
                        // All extras of the downloader reply, such as the autoplay flag and
                        // intent, are copied first; the tag, KEY and PATH set after them take
                        // precedence.
                        updaterIntent.putExtras(fromIntent.getExtras());
                    }
                    updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,boundFile);
                    updaterIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.KEY",fromUri);
                    updaterIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PATH",toPath);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }
}
