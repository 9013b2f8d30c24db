/*
 * Starts a local HTTP server on a free port that serves a full track, a missing one and one whose
 * body is held back. It then launches the app through Host and sends start intents to
 * AudioCacheService and SetRingtoneService. Each test first calls listen, which puts every
 * matching broadcast, in delivery order, into the shared list heard. It then starts a service and
 * calls host.await, which runs the looper and delivers services until heard reaches the expected
 * size. The slow latch lets one test act while a download is still in progress.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache's DOWNLOAD and DELETE intents against a file served here, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * The body served at /track.mp3 and /slow.mp3, and what a finished download must equal byte
     * for byte; setUp fills all 5000 bytes with 7.
     */
    private static final byte[] TRACK = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receivers append here in delivery order, so the tests' indexes assert the order of the
     * broadcasts as well as their count.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * The /slow.mp3 handler waits on this latch, for at most 10 s, before writing its body, so
     * that download stays in progress until a test counts it down.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system choose a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // A length of -1 sends the 404 with no body; the error test expects the reported message
        // to contain "404".
        server.createContext("/missing.mp3", exchange -> exchange.sendResponseHeaders(404, -1));
        server.createContext("/slow.mp3", exchange -> {
            // The headers go out at once and only the body waits on the latch, so the client has
            // its response while the file is still incomplete.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                slow.await(10, TimeUnit.SECONDS);
                out.write(TRACK);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so an interrupt while waiting is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Launching opens the manifest's launcher activity and idles; every later await keeps
        // delivering the services these tests start.
        host = Host.launch();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        String url = url("/track.mp3");
        // The expected order is downloaded, already in cache, autoplay, deleted, which the sizes
        // 1, 3 and 4 awaited below count off.
        listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, "autoplay");

        app.startService(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, url));
        // The result of await is asserted, so a broadcast that never arrives within 10 s fails the
        // test rather than reading a short list.
        assertTrue(host.await(() -> heard.size() == 1, 10000));
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, heard.get(0).getAction());
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The file the service names for this URL; the broadcast's EXTRA_TO_PATH must name the
        // same one.
        File file = new File(cache.getPath(url));
        assertEquals(file.getPath(), heard.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // "Download and play" of a track already cached plays it at once.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
        // A second download of a cached URL with autoplay set must yield ALREADY_IN_CACHE and then
        // fire the given pending intent, taking heard from 1 to 3.
        app.startService(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        assertTrue(host.await(() -> heard.size() == 3, 10000));
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, heard.get(1).getAction());
        assertEquals("autoplay", heard.get(2).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Delete must be the fourth broadcast, and it must remove both the file on disk and the
        // URL's cached status.
        app.startService(cacheIntent(AudioCacheService.ACTION_DELETE, url));
        assertTrue(host.await(() -> heard.size() == 4, 10000));
        assertEquals(AudioCacheService.BROADCAST_DELETED, heard.get(3).getAction());
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aDownloadStartedBeforeTheCacheFileIsChosenIsKept() {
        String url = url("/slow.mp3");
        listen(AudioCacheService.BROADCAST_DOWNLOADED);

        app.startService(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, url));
        // The service exists and has an item for the URL, while /slow.mp3 still holds back its
        // body, so the download is under way.
        assertTrue(host.await(() -> host.service(AudioCacheService.class) != null
                && host.service(AudioCacheService.class).getCacheItem(url) != null, 10000));
        // a section binds and chooses its cache file while the download runs
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache file is switched while the body is held; countDown then releases it, and the
        // URL must still count as cached afterwards.
        cache.switchTo("audio_cache.dat");
        slow.countDown();
        assertTrue(host.await(() -> heard.size() == 1, 10000));
        assertTrue(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadErrorIsReportedAndLeavesNoFile() {
        String url = url("/missing.mp3");
        // DOWNLOADED is listened for too, so a wrongly reported success would be heard first and
        // fail the action check.
        listen(AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);

        app.startService(cacheIntent(AudioCacheService.ACTION_DOWNLOAD, url));
        assertTrue(host.await(() -> !heard.isEmpty(), 10000));
        assertEquals(AudioCacheService.BROADCAST_ERROR, heard.get(0).getAction());
        assertTrue(heard.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A failed download leaves its item in the ERROR state and no file at its path.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

        // An ASSET item named "track1.wav"; ringtoneIntent names the asset folder it is read from.
        app.startService(ringtoneIntent(new AudioItem("track1.wav", "Track One", "", AudioItem.TrackType.ASSET)));
        assertTrue(host.await(() -> !heard.isEmpty(), 10000));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, heard.get(0).getAction());

        // The default ringtone is a media entry in Ringtones/ that holds the track.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The bytes behind the default ringtone URI must equal the asset's, so the copy is
        // complete.
        try (InputStream asset = app.getAssets().open("Audio186699/track1.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The same URI is queried for its relative path and its ringtone flag.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Ringtones/", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        // screen() lists the toasts shown since its last call, so this toast appears here once.
        assertTrue(host.screen().contains("toast: Track One is now the ringtone"));
    }

    @Test
    public void refusesALiveStream() {
        listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);

        app.startService(ringtoneIntent(new AudioItem(url("/stream"), "Radio", "", AudioItem.TrackType.STREAM)));
        assertTrue(host.await(() -> !heard.isEmpty(), 10000));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, heard.get(0).getAction());
        // A null default ringtone shows that refusing the stream set nothing.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(host.screen().contains("toast: A live stream can't be set as the ringtone"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit intent to the cache service: the action picks the job and EXTRA_FROM_URI
        // carries the URL.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private Intent ringtoneIntent(AudioItem item) {
        // TYPE_RINGTONE chooses which default is set; "Audio186699" is the asset folder, the same
        // one the asset test opens.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio186699")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    }

    /** Records the app's local broadcasts with these actions, and the plain broadcast "autoplay". */
    private void listen(String... actions) {
        // One filter covers every given action.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // The receiver is registered twice: locally for the service broadcasts, and with the
        // context for "autoplay", which the pending intent sends as an ordinary broadcast; both
        // registrations add to heard.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerReceiver(receiver, new IntentFilter("autoplay"));
    }
}
