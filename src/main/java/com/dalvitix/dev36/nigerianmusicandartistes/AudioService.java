/*
 * Keeps one MediaPlayer per track. prepare releases the old player, opens an asset descriptor or a
 * URL and prepares asynchronously. onPrepared seeks and starts; onCompletion advances the playlist
 * or stops; onError stops and reports. Every state change goes through setState, which mirrors it
 * into the playlist, turns the foreground notification on or off and broadcasts it. A PLAY for a
 * playlist the service does not hold is parked in pendingPlaylistId until a manager calls
 * onPlaylistLoaded, which reaches the service through the static instance on the main thread.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The audio activities bind to it (START), hand it
 * their playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS; it reports back through local
 * broadcasts. While a track is preparing or playing it runs in the foreground with a notification that
 * reopens the playing section.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing and Playing keep the service in the foreground; only Playing and Paused count as
     * prepared for position, duration and seeking.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * The same id is reused, so each startForeground call replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the playlist managers' hooks (only touched on the main thread).
    private static AudioService instance;

    /** ms into the track at which the next PLAY starts it; used once. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, so the playlist's copy and the broadcasts stay in step with
     * it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    /**
     * True whenever the loaded source is not an asset; releasePlayer resets it.
     */
    private boolean streaming;
    private boolean autoResume = true;
    /**
     * Copied from startPosition in prepare and applied in onPrepared.
     */
    private int seekWhenPrepared;
    /**
     * Sent in every state broadcast. A PLAY without the extra keeps the previous value.
     */
    private int playerType;

    // A PLAY for a playlist the service does not hold (download and play): played once it is loaded.
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static hooks can reach this service. onDestroy clears it only if it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // A newer instance may already have replaced this one, so only this instance's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and just returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Missing extras keep the previous player type and default the index to the playlist's
            // current one, or to 0 with no playlist.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a named playlist other than the held one waits; no id, or the held id, plays
            // from the held playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT prepares only when next() moves on. PREVIOUS has no such check and always
            // prepares the current item after previous().
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager (worker thread) with a playlist it loaded fresh: a PLAY that waits
     * for this playlist is played now.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // Posted to the main looper, so instance and pendingPlaylistId are read and changed on the
        // same thread as onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Loads for other ids, and loads after the wait was cleared, are ignored.
                if ((service != null) && (p != null) && (p.id != null) && p.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager (worker thread) with the expanded copy of a playlist. Nothing to do
     * here: the section hands the expanded copy over through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist p) {
    }

    public void setPlaylist(Playlist p) {
        // The playlist is given the current state at once, because setState updates it only on the
        // next change.
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** ms, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        // Guarded by isPrepared, because MediaPlayer does not allow these queries before
        // preparation has finished.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** ms, or -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Ignored until prepared. The broadcast carries the requested ms, not the position the
        // player lands on.
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Off: the next PLAY starts its track anew (at startPosition) even when it is the paused one. Used once. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A negative index is clamped to 0; an index past the end is left to playlist.getItem.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Example: paused on track 3, a PLAY with index 3 resumes it; a PLAY with index 4, or any
        // PLAY after setAutoResume(false), prepares the track from the start. A PLAY for the track
        // already playing or preparing does nothing.
        if (autoResume && (state != PlaybackState.Stopped) && AudioItem.areSame(currentItem, item)) {
            // The track already loaded goes on where it is.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playlist.setCurrentIndex(index);
            prepare(item);
        }
        // Reset after every call, so setAutoResume(false) affects only the next PLAY.
        autoResume = true;
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Overwrites any earlier wait; only the playlist requested last is played when it loads.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // The title from the intent shows as the now-playing text while the playlist loads.
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent the wait stays until some manager reports that playlist loaded.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so a later load of that playlist does
                // not start playback.
                pendingPlaylistId = null;
            }
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first. A null item stops the service instead of preparing
        // anything.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // startPosition moves into seekWhenPrepared and is cleared, so it applies to this track
        // only.
        seekWhenPrepared = startPosition;
        startPosition = 0;
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder when it has one. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder the uri is
                // opened as it is.
                AssetFileDescriptor afd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparing is set before prepareAsync, so the service is in the foreground while the
            // track buffers.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source goes through error(), which stops the service
            // and reports.
            error();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only when a start position was asked for; 0 starts from the beginning.
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() with TRACK_ENDED decides whether another track follows. When it does not,
        // playback stops and the service ends.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped first, so that the message the section shows is not blanked by the Stopped state. */
    private void error() {
        // The message is formatted before stop(), which clears nowPlayingText.
        String message = getString(R.string.audio_player_error, nowPlayingText);
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only acts from Playing; a PAUSE while preparing, paused or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the service unless clients are still bound to it.
        stopSelf();
    }

    private boolean isPrepared() {
        // Preparing is left out because the player cannot yet report position or duration.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset together with the player, so streaming is true only while a non-asset source is
        // loaded.
        streaming = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Foreground only while preparing or playing; pausing or stopping removes the
        // notification.
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // playerType lets receivers tell which player sent the change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** Its content intent reopens the playing section: the playlist id is the activity's class name. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        if (playlist != null) {
            // Without a playlist no class is set on the intent.
            intent.setClassName(this, playlist.id);
        }
        // fromNotification lets the opened section know it was launched from here. SINGLE_TOP
        // reuses the activity if it is already on top instead of stacking a new one.
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the same
        // PendingIntent's extras rather than creating another.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
