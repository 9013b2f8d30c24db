/*
 * Checks how Playlist advances under each repeat and shuffle mode, and drives the playlist manager
 * services through intents as Android would. The managers answer with local broadcasts. A receiver
 * registered before each test collects them in order, and awaitReply takes them from the front.
 * run starts a fresh service for each request and destroys it after the reply. The cancel tests
 * keep one controller alive, so later commands reach the same service instance. Local HttpServers
 * stand in for the feeds by being set as the HTTP proxy. They are cleared in finally blocks so
 * that later code connects directly.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The playlist's rules: advancing under the repeat and shuffle modes, and Audio186699's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The name under which the playlist is saved to and loaded from the app's files; the load test
     * deletes it first so it starts from nothing.
     */
    private static final String FILE = "Audio186699_playlist.json";
    /**
     * One day in milliseconds, a max age that a file saved moments earlier is always within.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread when the looper is idled; awaitReply removes index 0, so replies
     * are consumed in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<Audio186699_PlaylistManager> manager;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio186699_PlaylistManager.PLAYLIST_LOADED, Audio186699_PlaylistManager.PLAYLIST_NOT_LOADED,
                Audio186699_PlaylistManager.PLAYLIST_EXPANDED, Audio186699_PlaylistManager.PLAYLIST_SAVED, Audio186699_PlaylistManager.ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts
        // tagged DEFAULT need this to get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopManager() {
        // Only the expansion-cancel test sets this; other tests leave it null.
        if (manager != null) {
            manager.destroy();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist p = threeTracks();
        // sequential, repeat off: an ended track moves on up to the last one; a manual next starts over
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        // At the last track with repeat off, an ended track returns false and the index stays at
        // 2.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // previous from index 0 wraps to the last track, 2.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // repeat one: an ended track plays again, a manual next moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // repeat all: the last track is followed by the first
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2, the ended track wraps to 0 under repeat all.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // shuffle: from the current track every other one once, then the end; previous walks back
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled while index 0 is current, so the two ended advances must visit 1 and 2 in some
        // order.
        p.shuffle();
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        int second = p.getCurrentIndex();
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        // The set comparison ignores order, but it still requires the three indices to be
        // distinct.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(0, second, p.getCurrentIndex())));
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.previous();
        // previous retraces the shuffled order, not index minus one.
        assertEquals(second, p.getCurrentIndex());
    }

    @Test
    public void loadTakesTheSavedPlaylistOnlyWithinItsMaxAge() throws Exception {
        app.deleteFile(FILE);
        // With the file deleted, the reply is NOT_LOADED with status NOT_FOUND.
        Intent reply = run(load(DAY));
        assertEquals(Audio186699_PlaylistManager.PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(Audio186699_PlaylistManager.EXTRA_STATUS));

        // Save writes the static current playlist, so that playlist is set first.
        Audio186699_PlaylistManager.setCurrentPlaylist(threeTracks());
        Intent save = new Intent(Audio186699_PlaylistManager.ACTION_SAVE, null, app, Audio186699_PlaylistManager.class);
        save.putExtra(Audio186699_PlaylistManager.FILENAME, FILE);
        assertEquals(Audio186699_PlaylistManager.PLAYLIST_SAVED, run(save).getAction());

        // Cleared so the playlist after the load can only have come from the file.
        Audio186699_PlaylistManager.setCurrentPlaylist(null);
        reply = run(load(DAY));
        assertEquals(Audio186699_PlaylistManager.PLAYLIST_LOADED, reply.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio186699_PlaylistManager.getStatus(app));
        // Index 2 still holds the t2.wav that threeTracks gave it, so the tracks survived the save
        // and load.
        assertEquals("t2.wav", Audio186699_PlaylistManager.getCurrentPlaylist().getUri(2));

        // After 20 ms the file is at least 20 ms old, which exceeds a 10 ms max age, so the load
        // is refused as STALE.
        Thread.sleep(20);
        reply = run(load(10));
        assertEquals(Audio186699_PlaylistManager.PLAYLIST_NOT_LOADED, reply.getAction());
        assertEquals("STALE", reply.getStringExtra(Audio186699_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelEndsAnExpansionWaitingForItsFeed() throws Exception {
        // asked opens once the feed request reaches the server; release holds the reply back so
        // the expansion stays blocked on its feed.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            asked.countDown();
            try {
                // A bounded wait, so a stuck test cannot hold the handler thread forever; finally
                // releases it in any case.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Closes without sending headers, ending the held request.
            exchange.close();
        });
        feed.start();
        // the resources name the feed on example.com: this server stands in as the proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
        try {
            // A shell holding only an id and a path; the expand request names the resource arrays
            // that its tracks come from.
            Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
            shell.id = Audio186699.class.getName();
            shell.path = "Audio186699/playlist_555693_214224_186699";
            Audio186699_PlaylistManager.setCurrentPlaylist(shell.build());
            Intent expand = new Intent(Audio186699_PlaylistManager.ACTION_EXPAND, null, app, Audio186699_PlaylistManager.class);
            expand.putExtra(Audio186699_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio186699_track_files);
            expand.putExtra(Audio186699_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio186699_track_titles);
            expand.putExtra(Audio186699_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio186699_track_descriptions);
            expand.putExtra(Audio186699_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio186699_track_types);
            // The controller is kept in the field so that stopManager destroys the service even
            // when an assertion fails.
            manager = Robolectric.buildService(Audio186699_PlaylistManager.class, expand).create().startCommand(0, 1);
            // The cancel is only sent once the manager is blocked in its feed request, so it lands
            // on a running expansion.
            assertTrue(asked.await(10, TimeUnit.SECONDS));

            // The same controller and a new startId deliver the cancel to the service that is
            // still expanding.
            manager.withIntent(new Intent(Audio186699_PlaylistManager.ACTION_CANCEL, null, app, Audio186699_PlaylistManager.class))
                    .startCommand(0, 2);
            Intent reply = awaitReply();
            assertEquals(Audio186699_PlaylistManager.ERROR, reply.getAction());
            assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(Audio186699_PlaylistManager.EXTRA_STATUS));
        } finally {
            // The properties are process-wide, so they are cleared before any later test opens an
            // HTTP connection.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            release.countDown();
            feed.stop(0);
        }
    }

    @Test
    public void aCancelBeforeTheBuildIsReportedOnce() throws Exception {
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        feed.start();
        // the sections' feeds are left out (404 through this proxy); their other tracks expand
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
        // Each row pairs a manager class with its static playlist setter; Audio192060's setter is
        // named setPlaylist.
        Object[][] managers = {
            {Audio187005_PlaylistManager.class, (Consumer<Playlist>) Audio187005_PlaylistManager::setCurrentPlaylist},
            {Audio188408_PlaylistManager.class, (Consumer<Playlist>) Audio188408_PlaylistManager::setCurrentPlaylist},
            {Audio189209_PlaylistManager.class, (Consumer<Playlist>) Audio189209_PlaylistManager::setCurrentPlaylist},
            {Audio192060_PlaylistManager.class, (Consumer<Playlist>) Audio192060_PlaylistManager::setPlaylist},
            {Audio202033_PlaylistManager.class, (Consumer<Playlist>) Audio202033_PlaylistManager::setCurrentPlaylist},
        };
        try {
            for (Object[] m : managers) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) m[0];
                @SuppressWarnings("unchecked")
                Consumer<Playlist> setCurrent = (Consumer<Playlist>) m[1];
                // For example, Audio187005_PlaylistManager gives Audio187005, which prefixes its
                // actions and resource array names.
                String section = type.getSimpleName().replace("_PlaylistManager", "");
                String prefix = "com.dalvitix.dev36.nigerianmusicandartistes." + section + ".PlaylistManager.";
                // Extra keys share one package-wide prefix, unlike the actions, which carry the
                // section name.
                String extra = "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.";
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // Registered for each section because each manager broadcasts under its own action
                // prefix.
                LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
                setCurrent.accept(new Playlist.PlaylistBuilder(section, section + "/playlist").build());
                Intent expand = new Intent(prefix + "action.EXPAND", null, app, type);
                for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                    // Resolves an array such as Audio187005_track_files by name.
                    int id = app.getResources().getIdentifier(section + "_track_" + array[1], "array", app.getPackageName());
                    expand.putExtra(extra + array[0] + "_RES_ID", id);
                }
                ServiceController<? extends Service> controller = Robolectric.buildService(type, expand).create().startCommand(0, 1);
                try {
                    // The first expansion must finish before the cancel is tried; the section name
                    // labels any failure.
                    assertEquals(section, prefix + "broadcast.PLAYLIST_EXPANDED", awaitReply().getAction());
                    // the cancel lands before the next expand reaches its build; the save after it answers last
                    controller.withIntent(new Intent(prefix + "action.CANCEL", null, app, type)).startCommand(0, 2);
                    controller.withIntent(expand).startCommand(0, 3);
                    controller.withIntent(new Intent(prefix + "action.SAVE", null, app, type)).startCommand(0, 4);
                    // One CANCELLED_EXPANDING comes first, then ERROR_SAVING from the save, so a
                    // repeated cancellation report would break this order.
                    assertEquals(section, "CANCELLED_EXPANDING", awaitReply().getStringExtra(extra + "STATUS"));
                    assertEquals(section, "ERROR_SAVING", awaitReply().getStringExtra(extra + "STATUS"));
                } finally {
                    controller.destroy();
                    // Cleared so the next section starts without a current playlist.
                    setCurrent.accept(null);
                }
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            feed.stop(0);
        }
    }

    /**
     * The same names serve as files, titles and descriptions, and every track is an asset.
     */
    private static Playlist threeTracks() {
        String[] files = {"t0.wav", "t1.wav", "t2.wav"};
        String[] types = {"asset", "asset", "asset"};
        // The id is Audio186699's class name, matching the manager these playlists are saved and
        // loaded through.
        return new Playlist.PlaylistBuilder(Audio186699.class.getName(), "Audio186699/playlist").addTracks(files, files, files, types).build();
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(Audio186699_PlaylistManager.ACTION_LOAD, null, app, Audio186699_PlaylistManager.class);
        intent.putExtra(Audio186699_PlaylistManager.FILENAME, FILE);
        intent.putExtra(Audio186699_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /** Starts the manager with this intent, as Android would, and returns the broadcast it answers with. */
    private Intent run(Intent intent) throws InterruptedException {
        // buildService only constructs the service; create and startCommand then run its lifecycle
        // callbacks.
        ServiceController<Audio186699_PlaylistManager> controller = Robolectric.buildService(Audio186699_PlaylistManager.class, intent);
        controller.create().startCommand(0, 1);
        try {
            return awaitReply();
        } finally {
            // Destroyed after each reply, so state carries between runs only through the saved
            // file and the static current playlist.
            controller.destroy();
        }
    }

    private Intent awaitReply() throws InterruptedException {
        // The same ten-second polling as in MetadataTaskTest: sleep, then idle the main looper so
        // that queued broadcasts are delivered.
        long end = System.currentTimeMillis() + 10_000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no reply from the manager", received.isEmpty());
        return received.remove(0);
    }
}
