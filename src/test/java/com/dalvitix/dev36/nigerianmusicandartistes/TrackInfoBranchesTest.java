/*
 * Covers track-info cases that only one or two audio sections show: tag layouts for a file or
 * asset (a tag title after the track title, length and bitrate, genre, album artist, an unreadable
 * file) and the handling of a live stream's status page. A local HttpServer answers the app's HTTP
 * requests: startServer points the JVM's proxy at it, so each proxied request reaches its one
 * handler, which answers from pages and counts hits in requests. Tags are registered per asset
 * before a section is opened, and open, tag and trackInfo drive the app through Host; closeTheApp
 * undoes the process-wide settings after each test.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info branches that only one audio section has (or two, where named), each opened from the
 * launcher page. The live stream's status page is served here, through the JVM's HTTP proxy; the podcast feeds
 * are not, so each list holds its three tracks and the stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoBranchesTest {
    /**
     * The URL the app asks for in the three status-page tests, and the key both maps use for it.
     */
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";

    private HttpServer server;
    private Host host;
    /**
     * Pages to serve, keyed by the full requested URL; a URL with no entry gets a 404. Concurrent
     * maps are used because the handler runs on the server's thread while the test reads them.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Hit count per requested URL; an entry exists only after the first request, so the count
     * checks also require that at least one request was made.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request sent through a proxy carries the absolute URL, so this is the full
            // address, matching keys such as STATUS_PAGE rather than a bare path.
            String url = exchange.getRequestURI().toString();
            requests.computeIfAbsent(url, u -> new AtomicInteger()).incrementAndGet();
            String page = pages.get(url);
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            // The length is that of the UTF-8 bytes, so the header matches what is written.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every host the app reaches over HTTP, the stream's server included, is routed to this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The same offset-based key that tag builds, so metadata registered for an asset matches
        // the descriptor the app opens for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void closeTheApp() {
        // Backs out of at most five screens, stopping early once no activity is left, then undoes
        // the JVM-wide settings and stops the server so the next test starts afresh.
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        DataSource.reset();
    }

    // ---- tags of a file or asset

    @Test
    public void audio188910ShowsTheTagTitleAfterTheTrackTitle() throws Exception {
        tag("Audio188910/track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        tag("Audio188910/track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        tag("Audio188910/track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String screen = trackInfo(open("Audio188910"), 0);
        // The tag title comes on its own line after the track title, separated by an empty line,
        // and the year tag adds its own heading.
        assertTrue(screen, screen.contains("Track info\nPlaceholder Track One\n\nTagged Tone\nArtist\nPlaceholder Band\n"
                + "Year\n2020\nDescription\nA short low tone\n[OK]"));
    }

    @Test
    public void audio191341ShowsTheLengthAndBitrate() throws Exception {
        tag("Audio191341/track2.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        // Duration is in milliseconds and bitrate in bits per second: 95000 ms is 95 s, shown as
        // 1:35, and 128000 is shown as 128 kbps. Row 1 is the second track, whose asset is
        // track2.wav.
        tag("Audio191341/track2.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "95000");
        tag("Audio191341/track2.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        String screen = trackInfo(open("Audio191341"), 1);
        assertTrue(screen, screen.contains("Track info\nPlaceholder Track Two\nAlbum\nPlaceholder Album\n"
                + "Stream\nLength: 1:35\nBitrate: 128 kbps\nDescription\nA short middle tone\n[OK]"));
    }

    @Test
    public void audio190226And192034ShowTheGenre() throws Exception {
        for (String section : new String[] {"Audio190226", "Audio192034"}) {
            tag(section + "/track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
            tag(section + "/track1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Highlife");
            String screen = trackInfo(open(section), 0);
            assertTrue(screen, screen.contains("Track info\nPlaceholder Track One\nArtist\nPlaceholder Band\n"
                    + "Genre\nHighlife\nDescription\nA short low tone\n[OK]"));
            // Leaves the dialog and then the section, so the next open finds the launcher link to
            // tap on the same host.
            host.back();
            host.back();
        }
    }

    @Test
    public void audio192007ShowsTheAlbumArtistAfterTheArtistAndTheGenreAsDescription() throws Exception {
        tag("Audio192007/track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
        tag("Audio192007/track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bo");
        tag("Audio192007/track1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Highlife");
        String screen = trackInfo(open("Audio192007"), 0);
        // Artist and album artist are joined by a space into one value, and the genre takes the
        // description's place.
        assertTrue(screen, screen.contains("Track info\nPlaceholder Track One\nArtist\nAda Bo\nDescription\nHighlife\n[OK]"));
    }

    @Test
    public void audio189861ShowsAToastForTagsThatCannotBeRead() throws Exception {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio189861/track1.wav")) {
            // Makes the retriever throw when given this asset's data source, as for a file whose
            // tags cannot be read.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new IllegalArgumentException("unreadable"));
        }
        Host h = open("Audio189861");
        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> "Unable to open the file".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The failure ends with the toast alone; no dialog opens.
        assertFalse(h.screen(), h.screen().contains("-- dialog"));
    }

    // ---- a live stream's status page

    @Test
    public void audio187017ShowsAToastForAStreamWithoutStatisticsAndDoesNotAskAgain() {
        pages.put(STATUS_PAGE, "<html><body>no statistics here</body></html>");
        Host h = open("Audio187017");
        // Row 3 is the live stream, after the section's three tracks.
        h.longPressRow(3);
        h.contextMenu("Track info");
        // a toast is printed once, so the screens are kept
        StringBuilder seen = new StringBuilder();
        assertTrue(h.await(() -> seen.append(h.screen()).indexOf("toast: Unable to get track info") >= 0, 5000));
        // Every polled screen is checked for the dialog marker, not just the last one.
        assertFalse(seen.toString(), seen.indexOf("-- dialog") >= 0);

        // the second time the stream's own title and description are shown, without a request
        String screen = trackInfo(h, 3);
        assertTrue(screen, screen.contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"));
        // One request in all: the failed look-up is remembered and the second opening does not
        // fetch the page again.
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    @Test
    public void audio188923DoesNotAskAgainForAStatusPageThatCannotBeRead() {
        // no status page is served: the stream's server answers 404
        Host h = open("Audio188923");
        // Both openings must show the stream's own title and description; OK closes the dialog
        // before the next long press.
        for (int i = 0; i < 2; i++) {
            String screen = trackInfo(h, 3);
            assertTrue(screen, screen.contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"));
            h.tap("OK");
        }
        // One request across both openings, so the 404 result is kept.
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    @Test
    public void audio188966ShowsAToastThenTheTrackInfoForAStatusPageThatCannotBeRead() {
        Host h = open("Audio188966");
        h.longPressRow(3);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the toast the dialog still opens, with the stream's own title and description.
        assertTrue(h.screen(), h.await(() -> h.screen().contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"), 5000));
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    // ---- helpers

    private Host open(String section) {
        // Launches the app only on first use in a test and reuses it after, which is why the genre
        // test backs out to the launcher between sections.
        Host h = host = (host != null ? host : Host.launch());
        h.tap("Music " + section.substring("Audio".length()));
        // The fourth row, the live stream, showing is taken as the sign the list has loaded; 10000
        // is the timeout passed to await.
        assertTrue(h.await(() -> h.screen().contains("#3 Placeholder Radio |"), 10000));
        return h;
    }

    private static void tag(String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            // The key takes the same form as the transform set in startServer; the descriptor is
            // closed once the key is built.
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(), key, value);
        }
    }

    private static String trackInfo(Host h, int row) {
        h.longPressRow(row);
        h.contextMenu("Track info");
        // Returns the screen only once the dialog marker shows; the assertion fails if it has not
        // appeared within the 5000 timeout.
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        return h.screen();
    }
}
