package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * uri (KEY) becomes DOWNLOADED and kept at PATH, and the file is saved. Reports SAVED or ERROR
 * with the request's extras, so AudioCacheService can fire its autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "com.dalvitix.dev36.nigerianmusicandartistes.extra.KEY";
    public static final String EXTRA_PATH = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            // The file's registered map, or else the map saved in it (a new one if there is none).
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            AudioCacheSaver.save(this, filename, map);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
