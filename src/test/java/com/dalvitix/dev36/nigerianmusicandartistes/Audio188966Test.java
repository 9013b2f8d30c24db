package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The branch only Audio188966 has among its neighbours: when a live stream's status page cannot be read, a
 * toast says so, and the track info follows without statistics. The feed and the status page are served here,
 * through the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio188966Test {
    private static final String FEED = "http://feeds.example.com/audio188966.xml";
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";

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
        pages.put(FEED, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Placeholder Podcast</title>"
                + "<item><title>Episode One</title><enclosure url=\"http://media.example.com/episode.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
                + "</item></channel></rss>");
    }

    @After
    public void closeTheApp() {
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            assertTrue(host.await(() -> host.service(Audio188966_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void aStatusPageThatCannotBeReadEndsWithAToast() {
        // no status page is served: the stream's server answers 404
        Host h = host = Host.launch();
        h.tap("Music 188966");
        assertTrue(h.await(() -> rows(h) == 5, 10000));
        h.longPressRow(3);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(h.screen(), h.await(() -> h.screen().contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"), 5000));
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    private static int rows(Host h) {
        RecyclerView list = (RecyclerView) h.activity().findViewById(R.id.recycler);
        return (list == null || list.getAdapter() == null) ? 0 : list.getAdapter().getItemCount();
    }
}
