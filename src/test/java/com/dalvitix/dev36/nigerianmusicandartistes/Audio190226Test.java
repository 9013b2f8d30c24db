package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
 * Audio190226's track info of a file: the genre of its tags, under a Genre heading, where other sections show the
 * year. Nothing is fetched: the podcast feed is refused on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio190226Test {
    private Host host;

    @Before
    public void refuseTheFeed() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
    }

    @After
    public void closeTheApp() {
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        if (host != null) {
            assertTrue(host.await(() -> host.service(Audio190226_PlaylistManager.class) == null, 5000));
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DataSource.reset();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsGenre() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio190226/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Highlife");
        }
        Host h = host = Host.launch();
        h.tap("Music 190226");
        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String screen = h.screen();
        assertTrue(screen, screen.contains("Track info\nPlaceholder Track One\nArtist\nPlaceholder Band\nAlbum\nPlaceholder Album\n"
                + "Genre\nHighlife\nDescription\nA short low tone\n[OK]"));
    }
}
