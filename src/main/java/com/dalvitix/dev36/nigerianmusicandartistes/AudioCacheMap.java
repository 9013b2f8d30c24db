/*
 * Holds per-uri cache entries in a concurrent map and persists them as a count followed by
 * fixed-order records. Getters fall back to CacheItem.empty() for null or unknown keys. Setters
 * create the entry on demand and then tell statusListener the key's current state. merge adds only
 * keys this map lacks, and write works from a snapshot, so another thread's edits during a write
 * cannot make the count disagree with the records.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track uri. AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater write and read it from their worker threads.
 */
final class AudioCacheMap {

    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setter change and every key merge adds. changed() reads it once into a local,
     * so a concurrent reset to null between the check and the call cannot throw.
     */
    CacheStatusListener statusListener;

    CacheDeleteListener deleteListener;

    /**
     * ConcurrentHashMap lets the worker threads read and write without locking, but it rejects
     * null keys, which is why isTracked and getItem test the key before touching the map.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Tracked, kept, and with a cached file path. */
    boolean isCached(String key) {
        CacheItem item = getItem(key);
        // fileName is never null here for stored entries, because setPath stores "" for null and
        // read takes it from readUTF.
        return item.cached && item.fileName.length() > 0;
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        changed(key);
    }

    void setFlag(String key, boolean flag) {
        item(key).cached = flag;
        changed(key);
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    /** "" when none. */
    String getPath(String key) {
        return getItem(key).fileName;
    }

    void setPath(String key, String path) {
        item(key).fileName = (path != null) ? path : "";
        changed(key);
    }

    /** A file path under getDirectory() for the key's download, named after its uri. */
    String newPath(String key) {
        // The hex hash prefix keeps apart URLs that guess the same file name. For example, two
        // different uris both guessed as "song.mp3" get different prefixes unless their hashCodes
        // collide.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The app's cache folder on external storage. */
    String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getPath();
    }

    /** Folds other's entries in; this map's own entries win. */
    void merge(AudioCacheMap other) {
        // The other map's CacheItem objects are put in as they are, not copied, so later edits
        // through either map change the same entry. changed fires once for each key added.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            if (!items.containsKey(e.getKey())) {
                items.put(e.getKey(), e.getValue());
                changed(e.getKey());
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Snapshot first, so the count written matches the records that follow even if another
        // thread adds or removes entries meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // The state is stored by name, so read's valueOf throws IllegalArgumentException for a
            // name that no longer matches a constant.
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        // Records are added on top of the existing entries, and a repeated key overwrites its
        // entry. No listener is notified.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    /**
     * An unknown key gets a new stored entry, so every setter leaves the key tracked.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getItem(key).state);
        }
    }
}
