/*
 * Walks each listed audio section through the same path: open from the launcher by its title, wait
 * for the feed's episode, play the first track, and Refresh. It then opens track info, shares if
 * the section allows it, and rotates while a tag read is pending. Titles, track files and the feed
 * URL come from resources named after the section. Each run serves the feed through a local HTTP
 * server set up as the JVM proxy, with the same request counting as the Audio186699 tests. The
 * teardown derives the section's playlist manager class by name and waits for that service to
 * stop.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The walk through each audio section brought in: opened from its link on the launcher page, its rows listed,
 * the first track played, Refresh through the section's own manager against a feed served here, track info
 * with its tags, and sharing from a row's context menu. Each section's title and tracks are read from its own
 * resources. Audio186699, which set the pattern, has its own tests (Audio186699Test).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AudioSectionsTest {
    /** Each section, and whether its flags offer sharing. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        // Each row is a section name and whether a row's context menu is expected to offer Share;
        // only Audio201823 is false.
        return Arrays.asList(new Object[][] {
            {"Audio186702", true},
            {"Audio186703", true},
            {"Audio186895", true},
            {"Audio186910", true},
            {"Audio187005", true},
            {"Audio187017", true},
            {"Audio187026", true},
            {"Audio187972", true},
            {"Audio188391", true},
            {"Audio188394", true},
            {"Audio188397", true},
            {"Audio188399", true},
            {"Audio188402", true},
            {"Audio188408", true},
            {"Audio188415", true},
            {"Audio188428", true},
            {"Audio188438", true},
            {"Audio188455", true},
            {"Audio188910", true},
            {"Audio188923", true},
            {"Audio188949", true},
            {"Audio188962", true},
            {"Audio188966", true},
            {"Audio188999", true},
            {"Audio189008", true},
            {"Audio189065", true},
            {"Audio189081", true},
            {"Audio189097", true},
            {"Audio189178", true},
            {"Audio189199", true},
            {"Audio189209", true},
            {"Audio189221", true},
            {"Audio189231", true},
            {"Audio189855", true},
            {"Audio189858", true},
            {"Audio189860", true},
            {"Audio189861", true},
            {"Audio189865", true},
            {"Audio189868", true},
            {"Audio189873", true},
            {"Audio189884", true},
            {"Audio189888", true},
            {"Audio189898", true},
            {"Audio189919", true},
            {"Audio189936", true},
            {"Audio190174", true},
            {"Audio190197", true},
            {"Audio190200", true},
            {"Audio190210", true},
            {"Audio190226", true},
            {"Audio190231", true},
            {"Audio191341", true},
            {"Audio191354", true},
            {"Audio191378", true},
            {"Audio191385", true},
            {"Audio191392", true},
            {"Audio191401", true},
            {"Audio191409", true},
            {"Audio192007", true},
            {"Audio192011", true},
            {"Audio192026", true},
            {"Audio192034", true},
            {"Audio192046", true},
            {"Audio192060", true},
            {"Audio192067", true},
            {"Audio197824", true},
            {"Audio197834", true},
            {"Audio198258", true},
            {"Audio201823", false},
            {"Audio202033", true},
            {"Audio202832", true},
            {"Audio202834", true},
        });
    }

    /**
     * The section name, which prefixes the resource names, the manager class and the saved file.
     */
    private final String section;
    /**
     * Compared with what the context menu shows, so a section must neither lack nor gain Share.
     */
    private final boolean shares;
    private HttpServer server;
    private Host host;
    /**
     * Keyed by absolute URL as received by a proxy. Unlike Audio186699Test, nothing is seeded
     * here; the test puts the feed it reads from resources.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Per-URL request counts, including 404 answers.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    public AudioSectionsTest(String section, boolean shares) {
        this.section = section;
        this.shares = shares;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.computeIfAbsent(url, u -> new AtomicInteger()).incrementAndGet();
            String page = pages.get(url);
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            // Unknown URLs get 404 with a small body, which the app sees as a failed fetch.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void closeTheApp() throws Exception {
        // Backs out at most five times, stopping once no activity is shown.
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            // For example, "Audio186702" gives Audio186702_PlaylistManager in this package.
            // Class.forName throws if the section lacks that class, which fails the run.
            Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + section + "_PlaylistManager");
            // asSubclass throws if the manager is not a Service, so a wrong class also fails here.
            assertTrue(host.await(() -> host.service(manager.asSubclass(android.app.Service.class)) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Resets the descriptor transform set in the test.
        DataSource.reset();
    }

    @Test
    public void opensPlaysRefreshesShowsTrackInfoAndShares() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Resolves names such as "Audio186702_activity_title" through id().
        String title = res.getString(id(res, "string", "_activity_title"));
        String[] titles = res.getStringArray(id(res, "array", "_track_titles"));
        String[] files = res.getStringArray(id(res, "array", "_track_files"));
        // The feed URL is the file entry at the first index whose type is "podcast". A section
        // without one gets index -1, and the array lookup throws.
        String feed = files[Arrays.asList(res.getStringArray(id(res, "array", "_track_types"))).indexOf("podcast")];
        pages.put(feed, feed("Episode One"));
        // the first track's tags: an asset is read from the app's package at an offset of its own
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The first track is opened from the section's asset folder to learn its offset in the
        // package.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(section + "/" + files[0])) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        }

        Host h = host = Host.launch();
        h.tap(title);
        // The activity launched for the title must be the class named after the section.
        assertEquals(section, h.activity().getClass().getSimpleName());
        // The row number is left out because the podcast row's position differs per section.
        assertTrue(h.screen(), h.await(() -> h.screen().contains(" Episode One | The first episode\n"), 10000));
        assertTrue(h.screen(), h.screen().contains("#0 " + titles[0]));

        h.tap(titles[0]);
        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], service.getCurrentItem().title);
        // The trailing newline matches the now-playing line.
        assertTrue(h.screen(), h.screen().contains(titles[0] + "\n"));

        // the section's own manager expands the feed again and saves the list under the section's name
        pages.put(feed, feed("Episode Two"));
        h.menu("Refresh");
        assertTrue(h.screen(), h.await(() -> h.screen().contains(" Episode Two | The first episode\n"), 10000));
        // One fetch comes at open and one at Refresh.
        assertEquals(2, requests.get(feed).get());
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(section + "_playlist.json");
        // The saved list is named after the section, for example "Audio186702_playlist.json".
        assertTrue(h.await(() -> read(saved).contains("Episode Two"), 5000));

        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String info = h.screen();
        // Both the title line and the artist tag registered for the first track must appear.
        assertTrue(info, info.contains("Track info\n" + titles[0] + "\n") && info.contains("Artist\nPlaceholder Band\n"));
        h.tap("OK");

        h.longPressRow(1);
        // For a sharing section the menu must start with Track info and contain Share; for the
        // other section this combined check must be false.
        assertEquals(h.screen(), shares, h.screen().contains("-- context menu\n[Track info]\n") && h.screen().contains("[Share]\n"));
        if (shares) {
            h.contextMenu("Share");
            // Copied so the count reflects the intents at this moment.
            List<Intent> sent = new ArrayList<>(h.externalIntents());
            // Only the Share just tapped; playing and Refresh sent nothing outward.
            assertEquals(1, sent.size());
            assertEquals("Listening to " + titles[1], sent.get(0).getStringExtra(Intent.EXTRA_TEXT));
        }

        // the device turns while a track's tags are still being read, before the list is loaded again
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        h.longPressRow(0);
        h.contextMenu("Track info");
        h.rotate();
        // Only checks that the recreated activity is still this section's.
        assertEquals(section, h.activity().getClass().getSimpleName());
    }

    private int id(Resources res, String type, String suffix) {
        // getIdentifier returns 0 for a missing name, and the following getString or
        // getStringArray then throws.
        return res.getIdentifier(section + suffix, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * One item whose title varies; its description is always "The first episode", which the row
     * checks rely on.
     */
    private static String feed(String episode) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Placeholder Podcast</title>"
                + "<description>A podcast feed</description><item><title>" + episode + "</title>"
                + "<description>The first episode</description>"
                + "<enclosure url=\"http://media.example.com/episode.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>";
    }

    private static String read(File file) {
        try {
            // Returns "" for a missing or unreadable file, so await keeps polling during a save.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
