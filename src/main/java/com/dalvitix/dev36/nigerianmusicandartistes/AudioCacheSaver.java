/*
 * Runs as an IntentService, so save requests are handled one at a time on its worker thread. For
 * each request it looks up the map AudioCacheService registered under the filename, serializes it
 * through AudioCacheMap.write into a private file of that name, and broadcasts the outcome
 * locally. A filename with no registered map, or an IOException, produces ERROR. The filename is
 * always sent back so receivers can match the reply.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a cache filename to that file in the app's files
 * directory, and reports SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * startForeground has to follow soon after a startForegroundService start, so it is done in
     * onCreate, before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR by default; only a completed save switches it to SAVED.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                save(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The foreground notification of the cache's saver and updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * MODE_PRIVATE replaces any existing file. try-with-resources flushes and closes the stream,
     * and an IOException from write or close reaches the caller. AudioCacheUpdater also uses this
     * method.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
