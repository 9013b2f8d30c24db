package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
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
 * The branch only Audio189097 has: its track info takes the title of a track's tags, where it has one, in place of
 * the playlist title. The section's podcast feed is answered "not found" here, through the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio189097Test {
    private HttpServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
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
            assertTrue(host.await(() -> host.service(Audio189097_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        DataSource.reset();
    }

    @Test
    public void trackInfoTakesTheTitleOfTheTags() throws Exception {
        // An asset is read from the app's package at an offset of its own: the tags are registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio189097/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        }
        Host h = host = Host.launch();
        h.tap("Music 189097");
        assertTrue(h.await(() -> h.screen().contains("#0 Placeholder Track One |"), 10000));
        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String screen = h.screen();
        assertTrue(screen, screen.contains("Track info\nTagged Title\nArtist\nPlaceholder Band\nDescription\nA short low tone\n[OK]"));
    }
}
