/*
 * Runs MetadataTask against a local HTTP server and checks the ordered callbacks it reports for
 * two failing status pages. Each test step sets the status and body the server sends. A new server
 * starts before each test and stops after it. fetch records every callback as a string and returns
 * them in arrival order.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MetadataTask's failure rule: onError(url given to execute, code), then empty(), against a status page served here. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * Volatile because the handler reads these on the server's thread, while the test thread
     * writes them between fetches.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports later; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The test passes a /stream url to execute, so the task is expected to request this page
        // on the same host and get the last status and body set.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which is what the stream writes.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void badStatusPageReportsUrlAndCodeThenEmpty() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        status = 404;
        body = "not found";
        // A 404 page is expected to give code -1 with the url passed to execute, not the page's
        // url, followed by the empty metadata.
        assertEquals(Arrays.asList("error " + url + " -1", "empty"), fetch(url));

        status = 200;
        body = "<html><body>Server is up, no statistics here</body></html>";
        // A 200 page that lacks the expected statistics gives code -3, again followed by empty.
        assertEquals(Arrays.asList("error " + url + " -3", "empty"), fetch(url));
    }

    private static List<String> fetch(String url) throws InterruptedException {
        List<String> events = new ArrayList<>();
        new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                // Compared by identity, so empty() is expected to hand back one shared instance.
                events.add(metadata == TrackMetadata2.empty() ? "empty" : "metadata");
            }

            @Override
            public void onError(String errorUrl, int errorCode) {
                events.add("error " + errorUrl + " " + errorCode);
            }
        }).execute(url);
        // Robolectric's paused main looper is idled to deliver posted callbacks, and the sleep
        // gives background work time. The loop stops at two events or after ten seconds, and a
        // shortfall shows up in the assertion.
        long deadline = System.currentTimeMillis() + 10000;
        while (events.size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events;
    }
}
