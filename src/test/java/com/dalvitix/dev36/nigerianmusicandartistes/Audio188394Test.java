package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.util.DataSource;

/**
 * Audio188394's own track info of an asset: a title tag stands in place of the track's title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio188394Test {
    private HttpServer server;
    private Host host;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.computeIfAbsent(url, u -> new AtomicInteger()).incrementAndGet();
            String page = pages.get(url);
            byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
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
    public void closeTheApp() {
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            assertTrue(host.await(() -> host.service(Audio188394_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void aTitleTagStandsInPlaceOfTheTrackTitle() throws Exception {
        // An asset is read from the app's package at an offset of its own: the tags are registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio188394/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        }
        Host h = host = Host.launch();
        h.tap("Music 188394");
        assertTrue(h.await(() -> rows(h) == 4, 10000));

        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        assertTrue(h.screen(), h.screen().contains("Track info\nTagged Title\nArtist\nPlaceholder Band\nDescription\nA short low tone\n"));
    }

    private static int rows(Host h) {
        RecyclerView list = (RecyclerView) h.activity().findViewById(R.id.recycler);
        return (list == null || list.getAdapter() == null) ? 0 : list.getAdapter().getItemCount();
    }
}
