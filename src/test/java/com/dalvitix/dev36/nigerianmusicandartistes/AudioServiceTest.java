/*
 * Checks AudioService on its own, driven through start commands rather than the UI. Every track is
 * made to report a one-second length, and the test advances the main looper past that to trigger
 * each completion. A local broadcast receiver records each STATE_CHANGED and ERROR intent in
 * order. lastState and count read that list to check what the service announced. Playlists are
 * built with the Audio186699 builder from a list of files, each given the title "Track i".
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's rules: what a track's end does under each repeat mode, and a player error. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the action and extra names used below.
     */
    private static final String P = "com.dalvitix.dev36.nigerianmusicandartistes.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so the last STATE_CHANGED entry is the current announced state.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void startService() {
        // Audio186699's bundled tracks, each decoded as one second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() only; each play() below sends its own start command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist p = playlist(new String[] {"track1.wav", "track2.wav"}, "asset");
        service.setPlaylist(p);

        // OFF: the end of the last track stops
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 1100 ms is just past the one-second length, so the completion has fired.
        advance(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", lastState());

        // ONE_TRACK: the track plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so the count below sees only this section's broadcasts.
        received.clear();
        play(1);
        advance(1100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, p.getCurrentIndex());
        // The first Preparing comes from play(1) and the second from the replay on completion.
        assertEquals(2, count("Preparing"));  // the play, then the replay

        // ALL_TRACKS: after the last track comes the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(1100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, p.getCurrentIndex());
        assertEquals("track1.wav", service.getCurrentItem().uri);
    }

    @Test
    public void playerErrorIsReportedAndStops() {
        String url = "http://media.example.com/broken.mp3";
        // The shadow player throws this IOException when it is given this URL as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
        service.setPlaylist(playlist(new String[] {url}, "remote"));

        play(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", lastState());
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        // The message names the track by its title, "Track 0".
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("Track 0"));
    }

    private Playlist playlist(String[] files, String type) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = type;
        }
        // The titles array is passed twice, filling the title argument and the one after it.
        return new Playlist.PlaylistBuilder(Audio186699.class.getName(), "Audio186699/playlist_555693_214224_186699")
                .addTracks(files, titles, titles, types).build();
    }

    private void play(int index) {
        // The action comes from the service itself, so the test does not hard-code it.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the posted preparation and state broadcasts before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(long millis) {
        // Moves the looper clock forward, so completions scheduled within this time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState() {
        // Stays null if no STATE_CHANGED has arrived.
        String state = null;
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    private int count(String state) {
        int n = 0;
        for (Intent intent : received) {
            // Any intent carrying this state string is counted, whatever its action.
            if (state.equals(intent.getStringExtra(P + "extra.STATE"))) {
                n++;
            }
        }
        return n;
    }
}
