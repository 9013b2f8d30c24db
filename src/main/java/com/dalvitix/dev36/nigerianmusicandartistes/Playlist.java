package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of an audio section, with the current track and the repeat and shuffle modes. It is
 * built by PlaylistBuilder (from the section's resource arrays, or by a playlist manager that
 * expands podcast feeds) and stored by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random random = new Random();

    /** The owner activity's class name. */
    public String id;
    /** The builder's path, such as "Audio186699/playlist_555693_214224_186699". */
    public String name;
    /** The asset folder of the asset tracks: the path up to its last '/'. */
    public String folder;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffle order (track indexes in play order); null until shuffle() first runs. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    /** True iff a track type needs expansion, that is a podcast feed is among the tracks. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a new list is compared with the service's; the comparisons need no set-up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same owner), possibly another object of it, as a loaded or expanded copy. */
    public boolean isSamePlaylist(Playlist playlist) {
        return (playlist != null) && TextUtils.equals(id, playlist.id);
    }

    /** This very object. */
    public boolean matches(Object playlist) {
        return this == playlist;
    }

    /** The same tracks in the same shuffle order, so shuffling one has shuffled the other. */
    public boolean hasSameOrder(Playlist playlist) {
        return (playlist != null) && playlist.items.equals(items) && Arrays.equals(playlist.order, order);
    }

    /** A new random order; the current track leads it, so every other track follows once. */
    public void shuffle() {
        int count = items.size();
        int[] newOrder = new int[count];
        for (int i = 0; i < count; i++) {
            newOrder[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = t;
        }
        for (int i = 0; i < count; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list starts over, except when a track ended with repeat OFF: then
     * the index stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = trackAt(position);
    }

    /** The null order stands for the sequential one. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        int[] o = playOrder();
        if (o == null) {
            return index;
        }
        for (int i = 0; i < o.length; i++) {
            if (o[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        int[] o = playOrder();
        return (o == null) ? position : o[position];
    }

    /**
     * Builds a playlist. The activity sets path, id, source and the modes and adds the tracks of
     * its four resource arrays. A playlist manager uses it as the expander: (id, name), the
     * metadata, then addTracks with the four arrays, which replaces each podcast entry by its
     * feed's items, on its worker thread; cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        public String path;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String author;
        public String artwork;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private int feedsFailed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.path = name;
            this.pending = true;
        }

        /** Adds the tracks of the four parallel resource arrays as they are. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Adds the tracks, each podcast entry replaced by its feed's items (network). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    Log.w("Playlist", "feed left out: " + files[i], e);
                    feedsFailed++;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = path;
            playlist.folder = (path != null && path.lastIndexOf('/') >= 0) ? path.substring(0, path.lastIndexOf('/')) : "";
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            running = false;
            // Unreadable feeds are left out; null (ERROR_EXPANDING) when nothing is left.
            return (feedsFailed > 0 && items.isEmpty()) ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Reads an RSS feed: its enclosures become remote tracks, its channel fills the metadata. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    readFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            String[] channel = new String[4]; // description, author, artwork, category
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        if (!TextUtils.isEmpty(item.uri)) {
                            feedItems.add(item);
                        }
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (item != null) {
                        if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        }
                    } else if ("description".equals(tag) && !inImage) {
                        channel[0] = parser.nextText().trim();
                    } else if ("author".equals(tag)) {
                        channel[1] = parser.nextText().trim();
                    } else if ("image".equals(tag)) {
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null) {
                            channel[2] = href;
                        } else {
                            inImage = true;
                        }
                    } else if ("url".equals(tag) && inImage) {
                        channel[2] = parser.nextText().trim();
                    } else if ("category".equals(tag) && channel[3] == null) {
                        String text = parser.getAttributeValue(null, "text");
                        channel[3] = (text != null) ? text : parser.nextText().trim();
                    }
                }
            }
            items.addAll(feedItems);
            if (channel[0] != null) description = channel[0];
            if (channel[1] != null) author = channel[1];
            if (channel[2] != null) artwork = channel[2];
            if (channel[3] != null) category = channel[3];
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private storage (the
     * managers name it AudioNNNNNN_playlist.json). timestamp is when the file was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { pendingState, runningState, doneState, failedState, cancelledState }

        public volatile LoadState state = LoadState.pendingState;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoadState.runningState);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                moveTo(LoadState.doneState);
            } catch (JSONException e) {
                moveTo(LoadState.failedState);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.failedState);
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.optString("type", "REMOTE")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", "");
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            return p;
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoadState.runningState);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                moveTo(LoadState.doneState);
            } catch (JSONException e) {
                moveTo(LoadState.failedState);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.failedState);
                throw e;
            }
        }

        /** A cancel written by the manager from another thread stays. */
        private void moveTo(LoadState next) {
            LoadState current;
            do {
                current = state;
                if (current == LoadState.cancelledState) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, next));
        }

        public boolean isPending() {
            return state == LoadState.pendingState;
        }

        public boolean isRunning() {
            return state == LoadState.runningState;
        }

        public boolean isCancelled() {
            return state == LoadState.cancelledState;
        }

        public boolean hasFailed() {
            return state == LoadState.failedState;
        }
    }
}
