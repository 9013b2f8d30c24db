/*
 * Checks, for each of ten audio sections, that the track-info dialog of the first track shows the
 * title from the file's tags in place of the track's own, with the tagged artist under it. The
 * test registers tags for the section's first asset with Robolectric's metadata retriever shadow,
 * launches the app, opens the section from the launcher and reads the dialog from the screen text.
 * Its proxy and data-source settings are process-wide, so the @After method clears them.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The sections whose track info of a file or asset shows the title of its tags in place of the track's own.
 * Nothing is fetched: the podcast feed is refused on this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TagTitleTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> sections() {
        return Arrays.asList("Audio186702", "Audio187005", "Audio188394", "Audio188399", "Audio188415", "Audio188455",
                "Audio189097", "Audio189868", "Audio192026", "Audio202834");
    }

    private final String section;
    private Host host;

    public TagTitleTest(String section) {
        this.section = section;
    }

    @After
    public void closeTheApp() {
        for (int i = 0; host != null && host.activity() != null && i < 5; i++) {
            host.back();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DataSource.reset();
    }

    @Test
    public void aTitleTagStandsInPlaceOfTheTrackTitle() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Points the JVM's HTTP proxy at port 1 on the loopback address, so requests that use this
        // proxy setting, such as the podcast feed, do not reach the web.
        System.setProperty("http.proxyPort", "1");
        // Keys each file-descriptor data source by its start offset, so tags added under "asset@"
        // plus the asset's offset match the descriptor the app opens for it; an asset starting at
        // offset 4096 is keyed "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(section + "/track1.wav")) {
            String source = "asset@" + afd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        }
        Host h = host = Host.launch();
        // The launcher label is "Music " plus the digits after "Audio": "Audio186702" becomes
        // "Music 186702".
        h.tap("Music " + section.substring("Audio".length()));
        assertTrue(h.await(() -> h.screen().contains("#0 Placeholder Track One |"), 10000));
        h.longPressRow(0);
        h.contextMenu("Track info");
        assertTrue(h.await(() -> h.screen().contains("-- dialog"), 5000));
        String screen = h.screen();
        assertTrue(screen, screen.contains("Track info\nTagged Title\nArtist\nPlaceholder Band\n"));
    }
}
