/*
 * Runs the Audio186699 section end to end from the launcher page: listing, playback controls,
 * menus, track info dialogs, sharing, and the refreshed and saved list. Each test starts a local
 * HTTP server and points the JVM's HTTP proxy at it. Every request for the feed or status page is
 * answered from the pages map and counted in requests. open() records the launched Host in a field
 * so that the teardown can back out of the app. The teardown then waits for the section's playlist
 * manager service to stop before the proxy settings and the DataSource transform are cleared.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the audio section Audio186699, opened from its link on the launcher page. The podcast feed and
 * the live stream's status page named in the section's resources are served here, through the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio186699Test {
    /**
     * The feed URL is seeded with one episode before every test; the podcast row's entry is
     * expected to point here.
     */
    private static final String FEED = "http://feeds.example.com/audio186699.xml";
    /**
     * The live stream's status page. Only the tests that put a body for it get a 200; the others
     * get a 404.
     */
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";

    /**
     * Bound to an ephemeral port on the loopback address, so parallel or repeated runs do not
     * collide.
     */
    private HttpServer server;
    /**
     * Set by open() and read by the teardown. It stays null in a test that never opens the app,
     * and the teardown then skips its waits.
     */
    private Host host;
    /**
     * Keyed by absolute URL, because a proxy receives the full URL in the request line rather than
     * just a path.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Counts every request per URL, including ones answered with 404, so a test can prove a page
     * was fetched exactly once or twice.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context answers every path.
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            // The count is kept before the lookup, so unknown URLs are counted too.
            requests.computeIfAbsent(url, u -> new AtomicInteger()).incrementAndGet();
            String page = pages.get(url);
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response is not chunked.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Seeded here rather than per test, so every open() finds a feed with "Episode One" to
        // expand.
        pages.put(FEED, feed("Episode One"));
    }

    @After
    public void closeTheApp() {
        // back out, so the section unregisters its receivers and its last save ends before the next test
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            // Fails the test if the manager service is still running after 5 seconds, because a
            // save left running could write into the next test's files.
            assertTrue(host.await(() -> host.service(Audio186699_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // Undoes setFileDescriptorTransform from the tag tests, so the next test's data sources
        // use the default mapping.
        DataSource.reset();
    }

    @Test
    public void opensFromTheLauncherPageWithItsTracks() {
        Host h = open();
        String screen = h.screen();
        assertTrue(screen, screen.contains("== Music (Audio186699)"));
        // Rows are printed as "#index title | description".
        assertTrue(screen, screen.contains("#0 Placeholder Track One | A one-second low tone"));
        assertTrue(screen, screen.contains("#3 Placeholder Radio | A live stream"));
        // the podcast entry is replaced by its feed's items
        assertTrue(screen, screen.contains("#4 Episode One | The first episode"));
        // The feed's channel title is also "Placeholder Podcast", so this checks that neither the
        // placeholder row nor the channel title is shown.
        assertFalse(screen, screen.contains("Placeholder Podcast"));
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        Host h = open();
        h.tap("Placeholder Track One");
        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The trailing newline makes this match the now-playing line, not only the list row.
        assertTrue(h.screen().contains("Placeholder Track One\n"));

        h.tap("#pause");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        h.tap("#play");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Placeholder Track One", service.getCurrentItem().title);

        h.tap("#next");
        assertEquals("Placeholder Track Two", service.getCurrentItem().title);
        assertTrue(h.screen().contains("Placeholder Track Two\n"));
        h.tap("#prev");
        assertEquals("Placeholder Track One", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) h.activity().findViewById(R.id.seekbar);
        // setProgress alone reports fromUser as false, so the listener is also called by hand with
        // true to act like a user drag.
        seekBar.setProgress(12_000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12_000, true);
        h.idle();
        // A 200 ms tolerance absorbs the time the player may advance before the position is read.
        assertEquals(12_000, service.getCurrentPosition(), 200);
        // 12,000 ms is printed as "0:12".
        assertTrue(h.screen().contains("0:12\nseek 12"));

        h.menu("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After Stop, the play button is shown again in place of pause.
        assertTrue(h.screen().contains("[#play]"));
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() {
        Host h = open();
        h.tap("Placeholder Track Two");
        AudioService service = h.service(AudioService.class);

        h.menu("Repeat current track");
        // the track ends and starts again
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        h.idle();
        assertEquals("Placeholder Track Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        h.menu("Shuffle on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        Menu menu = optionsMenu(h);
        // The checked states are set in onPrepareOptionsMenu, so it is called before they are
        // read.
        h.activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void goToCurrentTrack() {
        Host h = open();
        h.menu("Go to current track");
        // No track has been tapped in this test, so there is nothing to scroll to.
        assertTrue(h.screen().contains("toast: No current track"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // An asset is read from the app's package at an offset of its own: the tags are registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The offset is read the same way the app opens the asset, so the key built here matches
        // the one the retriever is asked for.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio186699/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            // Tags registered under the "asset@offset" key that the transform produces for this
            // file's descriptor.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        Host h = open();
        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String screen = h.screen();
        // The dialog lists Artist, Album and Year in that order, then the description, then the OK
        // button.
        assertTrue(screen, screen.contains("Track info\nPlaceholder Track One\nArtist\nPlaceholder Band\nAlbum\nPlaceholder Album\n"
                + "Year\n2020\nDescription\nA one-second low tone\n[OK]"));
    }

    @Test
    public void turningTheDeviceWhileATracksInfoIsReadKeepsTheScreen() {
        Host h = open();
        // the tags are still being read when the device turns, before the saved list is loaded again
        List<Runnable> reading = new ArrayList<>();
        // AsyncTasks are queued into this list instead of run, so the tag read is still pending
        // when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        h.longPressRow(0);
        h.contextMenu("Track info");
        h.rotate();
        // The rotated screen is checked before any queued task runs, so it must render from the
        // saved state alone.
        assertTrue(h.screen(), h.screen().contains("== Music (Audio186699)"));
        // The reads finish only after the rotation, so their result has to reach the recreated
        // activity.
        reading.forEach(Runnable::run);
        assertTrue(h.screen(), h.await(() -> h.screen().contains("Track info"), 5000));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        // The expected dialog maps this body as listeners 12, online 1, peak 40, max 100, unique
        // 9, bitrate 128. The rest, commas included, becomes the song title "Song, With Comma".
        pages.put(STATUS_PAGE, "<html><body>12,1,40,100,9,128,Song, With Comma</body></html>");
        Host h = open();
        h.longPressRow(3);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String screen = h.screen();
        assertTrue(screen, screen.contains("Placeholder Radio\n\nSong, With Comma\nStream\nStream is online\nListeners: 12 (unique: 9)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps\nDescription\nA live stream\n"));
    }

    @Test
    public void aBadStatusPageIsNotAskedForAgain() {
        // There are no comma-separated statistics, so the dialog shows only the title and
        // description.
        pages.put(STATUS_PAGE, "<html><body>no statistics here</body></html>");
        Host h = open();
        for (int i = 0; i < 2; i++) {
            h.longPressRow(3);
            h.contextMenu("Track info");
            assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
            String screen = h.screen();
            // The same reduced dialog is expected on both passes.
            assertTrue(screen, screen.contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"));
            h.tap("OK");
        }
        // The second pass must not fetch the page again after the first unusable answer.
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    @Test
    public void shareATrack() {
        // a device has an app that takes shared text
        ComponentName sharer = new ComponentName("com.example.sharer", "com.example.sharer.ShareActivity");
        // Without an activity that resolves ACTION_SEND text/plain, the share intent would have no
        // target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sharer, send);

        Host h = open();
        h.tap("Placeholder Track Two");
        h.menu("Share");
        h.longPressRow(3);
        h.contextMenu("Share");

        List<Intent> sent = h.externalIntents();
        // One intent comes from the options menu while Track Two plays, and one from the context
        // menu of row 3.
        assertEquals(2, sent.size());
        assertEquals(Intent.ACTION_SEND, sent.get(0).getAction());
        assertEquals("Listening to Placeholder Track Two", sent.get(0).getStringExtra(Intent.EXTRA_TEXT));
        // a track with a URL shares it as well
        assertEquals("Listening to Placeholder Radio http://radio.example.com:8000/stream", sent.get(1).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheSavedListIsLoadedOnReturn() throws Exception {
        Host h = open();
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio186699_playlist.json");
        // Opening the section alone is expected to write the saved list.
        assertTrue(h.await(() -> saved.exists(), 5000));

        pages.put(FEED, feed("Episode Two"));
        h.menu("Refresh");
        assertTrue(h.await(() -> h.screen().contains("#4 Episode Two"), 5000));
        // One fetch comes at open and one at Refresh.
        assertEquals(2, requests.get(FEED).get());
        assertTrue(h.await(() -> read(saved).contains("Episode Two"), 5000));
        // The Refresh item's action view must be collapsed again once the refresh is done.
        assertFalse(optionsMenu(h).findItem(R.id.refresh).isActionViewExpanded());

        // back on the launcher page and in again: the saved list is loaded, the feed is not asked again
        h.back();
        // The feed now differs, so the screen still showing Episode Two proves the list came from
        // the saved file.
        pages.put(FEED, feed("Episode Three"));
        h.tap("Music");
        assertTrue(h.await(() -> h.screen().contains("#4 Episode Two"), 5000));
        // The count stays at two, so re-entering made no new feed request.
        assertEquals(2, requests.get(FEED).get());
    }

    // ---- helpers

    private Host open() {
        // Stored in the field as well, so the teardown backs out of this instance.
        Host h = host = Host.launch();
        h.tap("Music");
        // Five rows appear only once the podcast entry has been replaced by the feed's single
        // item, so this waits for the feed to load.
        assertTrue(h.await(() -> rows(h) == 5, 10000));
        return h;
    }

    private static int rows(Host h) {
        RecyclerView list = (RecyclerView) h.activity().findViewById(R.id.recycler);
        // Returns 0 while the list or its adapter is not yet there, so await keeps polling instead
        // of throwing.
        return (list == null || list.getAdapter() == null) ? 0 : list.getAdapter().getItemCount();
    }

    private static Menu optionsMenu(Host h) {
        // The action bar is looked up by the appcompat id and cast to Toolbar to reach its menu.
        View bar = h.activity().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return ((Toolbar) bar).getMenu();
    }

    /**
     * The feed always has one item; only its title varies, and its description is always "The
     * first episode".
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
            // Returns "" for a missing or unreadable file, so await can poll while a save is still
            // being written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
