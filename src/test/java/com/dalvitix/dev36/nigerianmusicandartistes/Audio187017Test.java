package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * Audio187017's own answer to a live stream without statistics: a toast in place of the track info, and the
 * status page is not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio187017Test {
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
    }

    @After
    public void closeTheApp() {
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            assertTrue(host.await(() -> host.service(Audio187017_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void aStreamWithoutStatisticsGivesAToastAndIsNotAskedForAgain() {
        pages.put(STATUS_PAGE, "<html><body>no statistics here</body></html>");
        Host h = host = Host.launch();
        h.tap("Music 187017");
        assertTrue(h.await(() -> rows(h) == 4, 10000));

        h.longPressRow(3);
        h.contextMenu("Track info");
        // a toast is printed once, so the screens are kept
        StringBuilder seen = new StringBuilder();
        assertTrue(h.await(() -> seen.append(h.screen()).indexOf("toast: Unable to get track info") >= 0, 5000));
        assertFalse(seen.toString(), seen.indexOf("-- dialog") >= 0);

        // the second time the stream's own title and description are shown, without a request
        h.longPressRow(3);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        assertTrue(h.screen(), h.screen().contains("Track info\nPlaceholder Radio\nDescription\nA live stream\n"));
        assertEquals(1, requests.get(STATUS_PAGE).get());
    }

    private static int rows(Host h) {
        RecyclerView list = (RecyclerView) h.activity().findViewById(R.id.recycler);
        return (list == null || list.getAdapter() == null) ? 0 : list.getAdapter().getItemCount();
    }
}
