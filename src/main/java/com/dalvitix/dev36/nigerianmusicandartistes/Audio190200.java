/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with play, pause,
 * previous, next, shuffle and repeat controls, a seek bar, and dialogs that show track
 * information. The playlist is built directly from resource arrays, or, when Playlist.isExpandable
 * says so, it is loaded or expanded by Audio190200_PlaylistManager, which answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves the playlist and releases all of them. When the service connects,
 * serviceConnection reconciles the activity's playlist with the one the service already holds.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the playlist and
 * the service. Context menu groups lead to track info, setting a ringtone, notification or alarm
 * sound through a permission flow, sharing, and cache downloads.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.AdvanceReason;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistSource;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.RepeatMode;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and also the PlaylistAdapter
 * listener for row clicks and row context menus. updatePlaylistAdapter registers it on the
 * adapter.
 */
public class Audio190200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isFirstRun = true;

    /**
     * One resolver instance is shared by every instance of the activity; resolveTheme passes it
     * the literal "none" together with the current activity.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio190200_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The base class refreshes first, and then the banner is loaded again into the same
        // contentAdLayout container that onCreate fills.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * This is only assigned when the two-argument applyThemeColors receives a background other
     * than Color.WHITE. Otherwise the controls keep their layout background.
     */
    private int controlsBackgroundColor;

    /**
     * Starts at -1. The share paths pass it to TrackNames.getName only when describeTrack or the
     * now-playing text gives an empty message.
     */
    int selectedIndex = -1;

    /**
     * Lower-casing "Audio" and appending the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onStart, because onStart registers all three receivers with it
        // and onStop unregisters them through the same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio190200_activity_title);

        // The stub is inflated at most once. After inflation the stub leaves the hierarchy, so a
        // recreated activity finds it again only because setContentLayout inflates a fresh
        // audio_main.
        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID. With it the inflated root keeps the id from its own layout, and
            // the later lookups of R.id.music_controls and the control buttons rely on that.
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so that setPlayControlsVisible can
        // toggle them. The other buttons only need their click listener, so they are kept in
        // locals.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The recycler view is dereferenced without a null check here and in several other
        // methods, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This is true when the saved state held a track-info request that was still in progress,
        // that is, when pendingItem was parceled by onSaveInstanceState.
        boolean prevGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones onSaveInstanceState writes; a key that is
            // missing gives null, false or the given default.
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            prevGettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also writes it to the title view right away, so the last
            // message survives rotation before the service has reconnected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // If a refresh spinner was requested before the menu existed, this flag makes
            // onCreateOptionsMenu start it once the refresh item is available.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // On a first launch the track comes from the intent. On recreation it comes from the
            // bundle, where it is -1 once it has been played, so a rotation does not replay the
            // track that launched the activity.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The existing comment below describes the branch taken when the playlist manager is idle;
        // the else branch covers a manager that is still busy from an earlier instance.
        startPlaybackPending = false;
        // The manager is neither loading nor expanding. An expandable list is
        // loaded from the saved JSON, and a failed load expands it again through
        // PLAYLIST_NOT_LOADED. A fixed list is built directly from the resource arrays.
        if (!Audio190200_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays alone, so a fixed
            // list and an expandable one share the same resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190200_track_types, R.array.Audio190200_track_files);
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh action in the options menu, because the
                // user can expand it again from there.
                needRefreshAction = true;
                // A day-old saved playlist is still accepted unless track info is being restored.
                loadPlaylist(showingTrackInfo || prevGettingTrackInfo ? 0 : 86400000L);
            } else {
                // A fixed list is built synchronously and never goes through the manager, so no
                // LOADED or EXPANDED broadcast follows for it.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio190200/playlist_555693_214224_190200";
                PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio190200_track_files, R.array.Audio190200_track_titles, R.array.Audio190200_track_descriptions, R.array.Audio190200_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The id is the fully qualified class name. expandPlaylist uses the same value, so
                // the lists from both paths carry the same id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // When the manager is busy and there is no saved state, the expandable flags are
            // worked out again. On recreation they were already restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio190200_track_types, R.array.Audio190200_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running shows the refresh spinner. If the menu is not
            // built yet, startRefreshing only sets the flag that onCreateOptionsMenu checks.
            if (Audio190200_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored once at creation; a null display leaves lastRotation at -1.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Color.WHITE asks the one-argument applyThemeColors to take the primary color from the
        // toolbar theme instead of a fixed value.
        applyThemeColors(Color.WHITE);
    }

    /**
     * The primary color tints the play, pause, previous and next buttons and the title and time
     * texts. The secondary color tints the shuffle and repeat indicators, and updateShuffleIcon
     * and updateRepeatIcon later switch an indicator to the primary color when its mode is active.
     */
    private void applyThemeColors(int primary) {
        // Color.WHITE (-1) means "take the color from the toolbar theme"
        if (primary == Color.WHITE) {
            // If the theme has no toolbar_theme attribute, resid is 0 and primaryColor keeps its
            // earlier value, which starts as 0xDFFFFFFF.
            final int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
        } else
            primaryColor = primary;
        // The secondary color falls back to the primary color, so without a toolbar theme the
        // indicators match the other controls.
        secondaryColor = primaryColor;

        // The theme id is looked up again because the first lookup only happens on the white
        // branch; a non-white primary still gets a secondary color derived from the theme.
        final int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), primaryColor);

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Color.WHITE as background means the controls background is left as it is; any other value is
     * stored and applied to the music_controls layout before the foreground colors.
     */
    @Override
    protected final void applyThemeColors(final int background, final int primary) {
        if (background != Color.WHITE) {
            controlsBackgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(primary);
    }

    /**
     * Each onStart pairs with the onStop below. Binding and receiver registration happen here and
     * are undone there, so the activity holds no service or receivers while it is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start, so a preference change made while the
        // activity was stopped takes effect when it comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting prevents a second bindService call in the gap before onServiceConnected
        // sets serviceBound. Both flags are cleared together in onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here, and the same value is sent with play and
            // download intents elsewhere in this activity.
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so registration never doubles across restarts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // The manager's load, save, expand and error broadcasts all come back to this one
        // receiver, which tells them apart by action.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // At this point audioService is usually still null after a fresh bind, so the controls
        // show the idle state until onServiceConnected calls updatePlaybackUi again.
        updatePlaybackUi();
    }

    /**
     * A restart after onStop picks up work the manager finished while the activity was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists go through the manager; a fixed list needs nothing on restart
        // apart from what onStart does.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a fresh expansion and SAVED reloads the saved JSON if it is at
            // most a day old. Every other status, including errors and loading, leaves the current
            // playlist in place.
            PlaylistStatus status = Audio190200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On every pause the scroll position and player state are written, so updatePlaylistAdapter
     * can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This must run while layoutManager still reflects the visible rows; savePlaybackState
        // reads the first completely visible position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The playlist is saved first, unless the manager is saving or expanding, so the save does not
     * overlap its own work. The cache task is cancelled, and the service and receivers are
     * released so the next onStart starts over.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio190200_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            // Unbinding clears both flags together, so the next onStart goes through the bind
            // branch again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped and looked up again on next use.
        // updatePlaybackUi assigns seekBar again, and setTrackTitle finds titleView when it is
        // null.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blink again after the next bind.
        stopBlinking();
        stopRefreshing();
    }

    /**
     * The pending task is cancelled here, but pendingItem has already been written to the bundle
     * by onSaveInstanceState, so a recreated activity can restart the request.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set to true when the framework asks for a retained instance during a configuration change,
     * and reset to false on the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The item is only parceled while a track-info request is in progress, which is what
        // onCreate uses to detect a restored request.
        if (pendingItem != null)
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        outstate.putString("LastBad7Html", lastInvalidUrl);
        outstate.putInt("AutoPlayTrack", autoPlayTrack);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog so that onPrepareDialog can scroll
        // the description back to the same spot after recreation. When no dialog is open, the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns service broadcasts into control and title updates. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so another activity's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the position to zero and shows the pause control ahead of
                    // playback, so the controls react before the first Playing broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayControlsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // updatePlaybackUi sets the duration and position and, while the service
                    // reports playing, starts the once-a-second progress polling.
                    case Playing:
                        updatePlaybackUi();

                        setPlayControlsVisible(true);
                        stopBlinking();

                        break;

                    // A paused player flashes the current time through the blinker; stopBlinking
                    // ends it on Preparing, Playing or Stopped.
                    case Paused:
                        setPlayControlsVisible(false);
                        if (blinker != null)
                            blinker.start();

                        break;

                    // The seek bar can be null after onStop, so it is looked up again before it is
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        setPlayControlsVisible(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text,
                        // so the no-track message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }
                // Every state change redraws the list, so each row can show its current playing or
                // paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // The position shares its units with the seek bar maximum, which updatePlaybackUi
                // sets from the service duration, and TimeFormatter turns it into the m:ss text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped, any
                // text other than that string is replaced by an empty title, matching the Stopped
                // case above.
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore track changed broadcasts just so we don't mistake them for error messages.
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts in onStart and released in
     * onStop, like the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * This receiver is the only path by which a playlist loaded or expanded by the manager reaches
     * this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the manager's replies. A loaded or expanded list replaces the activity's playlist,
     * keeps the current shuffle and repeat preferences, and is attached to the service only when
     * the service is idle or holds the same playlist. A failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // This case handles a saved playlist that loaded successfully from the JSON file.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out against the old playlist before it is replaced. It is true
                // when the service holds no list or a list that isSamePlaylist matches, and in
                // that case the service receives the new list below whatever the reconciliation
                // decided.
                boolean playerIsUsingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored preferences override the modes saved in the JSON, so a mode the user
                // changed after saving is kept.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // The manager hands the result over through a static getter; a null result leaves
                // the current playlist and the UI untouched.
                Playlist newPlaylist = Audio190200_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean attach = true;
                        if (serviceList != null) {
                            Playlist.prepare();
                            // If the lists differ but isSamePlaylist still holds, the new playlist takes
                            // over the service's current track. The service's own index is tried
                            // first. If that index is -1 or points at something other than what is
                            // playing, the now-playing item is looked up by item and then by uri.
                            // If isSamePlaylist fails, the service keeps its own list and nothing is
                            // attached.
                            if (!serviceList.matches((Object)playlist)) {
                                if (serviceList.isSamePlaylist(playlist)) {
                                    int selectedTrack = serviceList.getCurrentIndex();
                                    if (selectedTrack == -1 || !AudioItem.areSame(serviceList.getItem(selectedTrack), audioService.getCurrentItem())) {
                                        AudioItem nowPlaying = audioService.getCurrentItem();
                                        selectedTrack = nowPlaying != null ? playlist.indexOf(nowPlaying) : -1;
                                        if (selectedTrack == -1 && nowPlaying != null)
                                            selectedTrack = playlist.indexOfUri(nowPlaying.uri);
                                    }
                                    if (playlist.isValidIndex(selectedTrack))
                                        playlist.setCurrentIndex(selectedTrack);
                                } else
                                    attach = false;
                            }
                            if (attach)
                                playlist.playerState = audioService.getState();
                        }
                        if (attach) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // The adapter gets the new list, and pending autoplay requests are served
                    // there if the service is already bound.
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the current shuffle and
                    // repeat modes.
                    savePlaylist();

                    // This check uses the flag computed before the swap, so it also attaches the
                    // list when reconciliation set attach to false but the service held no list or
                    // the same one.
                    if (playerIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused player that is playing this list flashes the time again, since the
                    // reload may have followed a stop that ended the blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that is missing, too old or unreadable is rebuilt from the resource
                // arrays; the expansion then saves itself and answers with EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This reconciliation follows the same steps as the LOADED case. It does not save
                // here because expandPlaylist asks the manager to save after expanding, and it
                // does not restart the blinker.
                boolean playerIsUsingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                // Even when no playlist is returned, the spinner is still stopped further down, so
                // a failed expansion does not leave the refresh action spinning.
                Playlist newPlaylist = Audio190200_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean attach = true;
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.matches((Object)playlist)) {
                                if (serviceList.isSamePlaylist(playlist)) {
                                    int selectedTrack = serviceList.getCurrentIndex();
                                    if (selectedTrack == -1 || !AudioItem.areSame(serviceList.getItem(selectedTrack), audioService.getCurrentItem())) {
                                        AudioItem nowPlaying = audioService.getCurrentItem();
                                        selectedTrack = nowPlaying != null ? playlist.indexOf(nowPlaying) : -1;
                                        if (selectedTrack == -1 && nowPlaying != null)
                                            selectedTrack = playlist.indexOfUri(nowPlaying.uri);
                                    }
                                    if (playlist.isValidIndex(selectedTrack))
                                        playlist.setCurrentIndex(selectedTrack);
                                } else
                                    attach = false;
                            }
                            if (attach)
                                playlist.playerState = audioService.getState();
                        }
                        if (attach) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // The adapter and icons are updated before the service receives the list, in
                    // the same order as the LOADED case.
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playerIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // This is one of only two places that end the spinner after an expansion; the
                // other is the ERROR_EXPANDING status below.
                stopRefreshing();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for an unknown
                // name, and a missing extra skips the switch.
                String playlistStatusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the refresh spinner; load and save errors
                        // leave the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records for each playlist item into line with the files on disk and with
     * the player's state, away from the UI thread. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The caller must set owner before execute, because every step reads the playlist and
         * services through it.
         */
        Audio190200 owner;

        /**
         * The loop stops early when the task is cancelled; onStop cancels it with interruption
         * allowed.
         */
        @Override
        protected Boolean doInBackground(final Object[] params) {
            boolean modified = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When caching is disabled, manage is false and every cached flag is cleared
                // below, whether or not its file still exists.
                boolean manage = CacheSettings.isCacheEnabled();
                boolean autocache = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When another playlist is playing, a placeholder item stands in for the
                    // playing item, so only a match inside this playlist counts as the playing
                    // track.
                    boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once, so the loop works over the playlist as it was when
                    // the pass started.
                    int i = 0, count = owner.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean thisIsPlayingItem = item.isSameAs(playingItem);
                            // Untracked uris are skipped apart from the playing-state update at
                            // the end of the loop body.
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached keeps its flag only while caching is
                                // enabled, it has a file name, and that file exists on disk;
                                // otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(manage && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state that is not yet flagged is
                                    // flagged when its file exists under the same conditions, and
                                    // reset to NONE when it does not; either way the pass counts
                                    // as a change.
                                    if (manage && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists())
                                        owner.audioCacheService.setFlag(uri, true);
                                    else
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    modified = true;
                                }
                                // The state used below is the one read from the record at the
                                // start of this item, not the state set a moment ago.
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloading on, queued items are downloaded
                                // unless they are live streams or not downloadable.
                                if (autocache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in the PLAYING or STREAMING state is set to
                                    // STOPPED unless it belongs to the item the service is
                                    // currently playing from this list.
                                    if (!playlistIsPlaying || !thisIsPlayingItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The playing item's record follows the service. It becomes STREAMING
                            // or PLAYING while playback runs and PAUSED while it is paused; any
                            // other player state leaves the record unchanged.
                            if (playlistIsPlaying && thisIsPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player service only the cached and downloaded reconciliation runs.
                    // Records that need no change skip the modified flag through continue.
                    int i, count = owner.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(manage && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists()))
                                        owner.audioCacheService.setFlag(uri, false);
                                    else
                                        continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (manage && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getPath(cacheItem.fileName)).exists())
                                        owner.audioCacheService.setFlag(uri, true);
                                    else
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The list is only redrawn for a pass that was not cancelled and changed something.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * This is inflated each time onCreateDialog builds dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description scroll view, saved with the instance state and applied
     * again after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is true from the moment dialog 2 is requested until its OK button or cancel clears it.
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched. It is set before showDialog(3) and parceled across
     * recreation, and it is cleared when the info arrives, the fetch fails or the progress dialog
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewTrackUrl uses it to skip a
     * second download for the same uri.
     */
    volatile String lastInvalidUrl;

    /**
     * Decides whether the playlist goes through the manager and whether onStop saves it.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; several
     * checks compare it with the no_track string.
     */
    private String statusText;

    /**
     * This decides whether onCreateOptionsMenu keeps the refresh item. It is saved across
     * recreation because it is only set on the first pass through onCreate.
     */
    private boolean needRefreshAction;
    /**
     * This is null before the menu exists or when refresh is removed. startRefreshing then records
     * the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted before the menu exists; onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    private boolean startPlaybackPending;

    /**
     * -1 means no pending request. Whichever of onServiceConnected or updatePlaylistAdapter first
     * sees both a playlist and a service plays the track and resets this to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * This can be null until the manager answers, and it can be replaced by the service's own
     * instance when the service is already playing the same list.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Assigned when the service connects. It is kept after a disconnect and only cleared in
     * onDestroy, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound;
    /**
     * True from bindService until onStop; it blocks a second bind before the connection arrives.
     */
    private boolean serviceStarting;
    /**
     * Connects the service to this activity's playlist and serves any pending autoplay request
     * once both a service and a playlist are present.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be this app's ServiceBinder. Its serviceRef supplies the instance,
            // and a null result leaves audioService null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconciliation below, and it only shows the
            // service as playing this list if it already holds an equal one.
            updatePlaybackUi();

            // A player that is already paused on this list when the activity connects resumes the
            // time blinking that onStop ended.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this playlist. If the service
                // already holds a list for which isSamePlaylist holds, this activity adopts the
                // service's instance instead. Both then share one object, including its current
                // index.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                // An explicit track from the launching intent wins over startPlaybackPending, and
                // both are cleared once a track is played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The icons are drawn from the stored preferences whether or not a playlist exists
            // yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * When connected, it points the cache service at the shared cache file and merges in this
     * activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The switch happens before the merge, so the records from the activity-specific file
            // end up in the shared file.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio190200_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The display rotation read in onCreate; -1 means no display was found.
     */
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The request type (1 ringtone, 2 notification, 3 alarm) and the row survive the permission
     * dialog and the system settings screen. -1 means nothing is pending, and every exit path of
     * the flow resets both values.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast instance is reused, so a new status message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Semi-transparent white defaults, used until a theme supplies colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Builds the options menu from the stored flags. Because needRefreshAction and
     * startProgressWhenReady survive recreation, the refresh item and its spinner come back after
     * rotation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing shown, the share item always appears as an action with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // A refresh that started before the menu existed shows its spinner now, because
        // refreshMenuItem is only available from this point.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu gives the final result, with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the modes stored in preferences, so the menu agrees
     * with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Select the appropriate shuffle mode menu item

        MenuItem item;
        SubMenu sub;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            if ((sub = item.getSubMenu()) != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleItem = sub.findItem(shuffleItemId);
                if (selectedShuffleItem != null)
                    selectedShuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            if ((sub = item.getSubMenu()) != null) {
                // The off entry is the default for a mode that the switch does not list.
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedRepeatItem = sub.findItem(repeatItemId);
                if (selectedRepeatItem != null)
                    selectedRepeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu actions. Cases that leave handled false fall through to the base class,
     * whose return value then becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position and player state are stored before the list is rebuilt, so
            // updatePlaylistAdapter can scroll back to the same row when EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio190200_activity_title);
                Analytics.trackEvent(getActivityType(), "Refresh", "Audio190200");
                Analytics.trackEvent(getActivityType(), "Refresh", null);
                handled = true;
                break;

            // The shuffle entries change the mode but leave handled false, so the base class still
            // sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries only act when a playlist exists; without one the selection goes
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The message comes from the service's now-playing text and shareable uri when a track
            // is loaded, and otherwise from the playlist's current item through describeTrack. For
            // example, now-playing text "Song" with uri "u" gives listening_to("Song") followed by
            // a space and "u".
            case R.id.share:
                String shareMessage = "";

                // Now-playing text that equals the no_track string is not quoted, so an idle
                // player only contributes its uri.
                if ( audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if(songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, songName);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The service has no track here, but the playlist has a current index, so that
                    // item is described instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(audioItem);
                }

                // When everything above gave an empty message, the track name for selectedIndex is
                // used as a last resort.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            // Stop is sent as a service intent aimed at the running service's own class, so it
            // only works once the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Handled actions return true without asking the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the type and row, then asks for storage write permission. If permission is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        // Only WRITE_EXTERNAL_STORAGE is checked; write-settings access was checked by the caller
        // before this method is reached.
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the dialog explains first. OK then
            // asks for the permission, and cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request type doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart by code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio190200.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly, again with the request
                // type as the code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request types 1-3 map to ringtone (1), notification (2) and alarm (4) sounds
            switch (requestType) {
                case 1:
                    setTrackAsSound(track, 1);
                    break;

                case 2:
                    setTrackAsSound(track, 2);
                    break;

                case 3:
                    setTrackAsSound(track, 4);
                    break;
            }
            // Cleared after an immediate grant so a later permission result cannot replay the
            // request.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the button id; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String text,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2 and 4. Other
     * codes go to the base class, but the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestTrack, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestTrack, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingRequestTrack, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared whether permission was granted or denied, so a denial needs a new
        // request.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package.
     * onActivityResult with code 50 then continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri is "package:" followed by this app's package name,
                                // which makes the settings screen open on this app.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio190200.this.getPackageName()));
                                // Request code 50 is the only code that onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Write-settings access is a runtime grant from API 23 (M); on older versions it is always
     * treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Fills the track-info fields from a live stream's metadata and shows dialog 2. Called from
     * the metadata callback with real or empty metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTask = null;
        pendingItem = null;

        // The work is posted to the activity's handler, created with the activity, so the dialog
        // calls run on the main thread whatever thread delivered the metadata.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata counts as present unless it is null or the shared empty instance.
                    // Only then are the song title and the station lines filled.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // With a song title, the field shows the item title, a blank line, and the
                        // song; for example item "Radio One" and song "Hit" give "Radio One", an
                        // empty line, then "Hit".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else
                            trackInfoTitle = item.title;

                        // Five lines separated by the platform line separator: online status
                        // (online when metadata.status is nonzero), current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come only from file tags, so they are blanked here
                    // and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which copies these fields into the view.
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from lastInvalidUrl,
                    // which the callback sets before calling here, so an empty result is logged as
                    // invalid.
                    if (isNewTrackUrl(item.uri))
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null uri is never new. Otherwise a uri is new unless it equals the last invalid one; for
     * example, with lastInvalidUrl "a", "a" gives false and "b" gives true.
     */
    private boolean isNewTrackUrl(final String filename) {
        return filename != null && !filename.equals(lastInvalidUrl);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it loads. Managed dialogs are
     * built once per id and then reused, so onPrepareDialog fills them each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case 2:
                // A fresh view is inflated for each new dialog 2, and trackInfoView always points
                // at the latest one.
                trackInfoView = LayoutInflater.from(Audio190200.this).inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(Audio190200.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // Dialog 3 only shows progress. The fetch itself starts in onPrepareDialog, so each
            // showDialog(3) begins a new request.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio190200.this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the running task and removes the dialog,
                        // so the next request builds a new dialog and triggers onPrepareDialog
                        // again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields. For dialog 3, starts the metadata
     * fetch for pendingItem. Live streams use MetadataTask; tagged files use AssetInfoTask or
     * FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
        super.onPrepareDialog(id, d);

        // The fields are only copied while showingTrackInfo is set, so a dialog being restored
        // after it was closed keeps its old contents.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text, which are shown
                // together when the field has text and all hidden when it is null or empty.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; before that the scroll view could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // This is copied into a final local because the callbacks below capture it, while
            // pendingItem itself is cleared once the result arrives.
            final AudioItem trackInfoItem = pendingItem;
            if (trackInfoItem != null) {
                // Live streams get station metadata from the network, and other items get tag
                // metadata from the file.
                if (trackInfoItem.type.isLiveStream()) {
                    // A uri that already failed is not requested again; the dialog opens at once
                    // with empty metadata and shows only the title and description.
                    if (isNewTrackUrl(trackInfoItem.uri)) {
                        // We need to set this so that if we get destroyed while
                        // the task is executing we can still retrieve the
                        // item after it's been recreated.
                        pendingItem = trackInfoItem;

                        // Either outcome shows the dialog; an empty result also stores the uri in
                        // lastInvalidUrl, and a usable result clears it.
                        final MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            public void onMetadataDownloaded(final TrackMetadata2 metadata) {
                                if (metadata != null && metadata != TrackMetadata2.empty()) {
                                    lastInvalidUrl = null;
                                    showTrackInfo(trackInfoItem, metadata);
                                } else {
                                    lastInvalidUrl = trackInfoItem.uri;
                                    showTrackInfo(trackInfoItem, metadata);
                                }
                            }

                            public void onError(final String url, final int errorCode) {
                                // The empty result that follows an error is handled above.
                            }
                        };

                        // The task is stored before execution so that cancelling dialog 3 or
                        // destroying the activity can stop it.
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    } else
                        showTrackInfo(trackInfoItem, TrackMetadata2.empty());
                } else {
                    // We need to set this so that if we get destroyed while
                    // the task is executing we can still retrieve the
                    // item after it's been recreated.
                    pendingItem = trackInfoItem;

                    // The tags fill artist, album and year (blank without them); the title and
                    // description come from the item.
                    final MetadataListener callback = new MetadataListener() {
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                          removeDialog(3);
                          pendingTask = null;
                          pendingItem = null;
                          trackInfoScrollY = 0;
                          trackInfoTitle = trackInfoItem.title;
                          trackInfoArtist = metadata != null ? metadata.artist : "";
                          trackInfoAlbum = metadata != null ? metadata.album : "";
                          trackInfoYear = metadata != null ? metadata.year : "";
                          trackInfoShoutcast = "";
                          trackInfoDescription = trackInfoItem.description;
                          showingTrackInfo = true;
                          showDialog(2);
                          Analytics.trackEvent(getActivityType(), "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Asset uris are relative to playlist.folder when it is set. For example,
                    // folder "music" and uri "a.mp3" open "music/a.mp3". A null playlist, still
                    // loading, uses the uri as is.
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = trackInfoItem.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor asset = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{asset});
                        } catch (IOException ex) {
                            // On failure the pending state is cleared and the progress dialog is
                            // swapped for an error toast.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio190200.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read by path, using the uri as is.
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast shows on the main thread.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio190200.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Code 50 returns from the system write-settings screen. If access was granted, the flow
     * continues with the storage permission for the saved type and row; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // Both pending values must still be set, because a cancelled dialog or an earlier
            // result may already have cleared them.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device counts as a phone unless telephony reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only this check decides the answer; a SIM or network state is not considered.
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

        return result;
    }

    /**
     * type is a sound kind (1 ringtone, 2 notification, 4 alarm). The item is handed to
     * SetRingtoneService together with the playlist folder, and the service's result comes back as
     * a local broadcast.
     */
    private void setTrackAsSound(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the sound kind and nothing
        // else happens.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound. A ringtone also needs a phone-capable
                    // device, while notification and alarm sounds do not.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The folder is passed along so the service can resolve asset uris
                        // relative to it, as the track-info code does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted, and any other value throws. The callers in this activity pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * For example, title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)", and
     * a remote item adds a space and its uri. Without a title the uri alone is used. A non-empty
     * result passes through listening_to; an empty one is returned as is.
     */
    private String describeTrack(final AudioItem audioItem) {
        String shareMessage = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The parenthesis is only opened when artist, album or year is present. For
                // example, title "Song" with only year "2001" gives "Song (2001)".
                String trackInfo = hasArtist || hasAlbum || hasYear ? (trackTitle + " (") : trackTitle;
                if (hasArtist) {
                    trackInfo += trackArtist;
                    if (hasAlbum)
                        trackInfo += ", " + trackAlbum;
                    if (hasYear)
                        trackInfo += ", " + trackYear;
                } else if (hasAlbum) {
                    trackInfo += trackAlbum;
                    if (hasYear)
                        trackInfo += ", " + trackYear;
                } else if (hasYear)
                    trackInfo += trackYear;
                if (hasArtist || hasAlbum || hasYear)
                    trackInfo += ")";

                // A space separates the description from a shareable uri. trackInfo always holds
                // at least the title here, so the space is always added.
                if (audioItem.hasShareableUri()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    shareMessage = trackInfo + audioItem.uri;
                } else
                    shareMessage = trackInfo;
            } else {
                // Without a title the uri is used on its own, and an item with neither gives an
                // empty message.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    shareMessage = audioItem.uri;
            }
        }

        // An empty message is returned without going through listening_to, so callers can detect
        // it and fall back.
        if (shareMessage.length() == 0)
            return shareMessage;
        shareMessage = getString(R.string.listening_to, shareMessage);

        return shareMessage;
    }

    /**
     * Routes control buttons. Play, pause and stop go to the service as intents. Previous and next
     * go to the service when it is playing this list, and otherwise move the playlist's current
     * index. The indicators change the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            // Play hands the service this playlist first, so the index in the intent refers to the
            // list the service will use.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio190200_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio190200");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this list is not the one playing, previous only moves the current index
                // here and redraws the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // next passes AdvanceReason.MANUAL, while previous takes no reason.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the
                // matching toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists it only
     * records the request, which onCreateOptionsMenu then serves.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared even without a menu item, so a spinner that was requested but never
     * shown will not start later.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, or points the existing one at the new list. It then
     * scrolls to the saved row and serves a pending autoplay request if the service is bound.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The activity serves as both the context-menu listener and the item-click listener of the
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio190200.this, Audio190200.this, playlist, R.layout.audio_list_row_audio190200));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from the activity's own preferences, written by savePlaybackState, and
        // defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(startIndex);
        }

        // Both the playlist and the service must exist. Without the service, the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts: it only plays when the service is stopped, or paused
                // on a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrack(autoPlayTrack);
                // The request is consumed even when the service is busy, so the track is never
                // played late.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrack(0);
            } else
                return;
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio190200_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio190200");
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's list is the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    private boolean showShareAction = true;

    /**
     * The three sound flags are false and sharing is true, so the context menu only offers the
     * track-info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Every entry uses the row position as its item id and a group id for the action, which
     * onContextItemSelected then switches on.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone-capable device, matching the check in
            // setTrackAsSound.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id chooses the action. Handled groups
     * return true even when a guard skips the work, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // A position of -1 means the entry is not tied to a row, and it goes straight to the base
        // class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // The cache service downloads the item and then fires a pending PLAY intent. That
                // intent carries the index, playlist id, manager prefix, title, and a pending load
                // intent so the service can reload the saved playlist itself.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent uses a fresh request code from IdGenerator,
                                // so pending intents made for different rows are not merged into
                                // one by the system.
                                int requestCode = IdGenerator.next();

                                String audioItemToPlay = audioItem.title;

                                Intent audioIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio190200_PlaylistManager.getActionPrefix());
                                if(audioItemToPlay != null && !audioItemToPlay.isEmpty())
                                    audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", audioItemToPlay);

                                // The load intent names the same JSON file that loadPlaylist and
                                // savePlaylist use.
                                Intent loadPlaylistIntent = Audio190200_PlaylistManager.createLoadIntent(this, "Audio190200_playlist.json");
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                // The download is handed to the bound cache service when there is
                                // one, and otherwise started through a DOWNLOAD intent that
                                // carries the same autoplay pending intent.
                                if (audioPendingIntent != null) {
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri, false, true, audioPendingIntent);
                                    else {
                                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio190200_activity_title);
                                    Analytics.trackEvent(getActivityType(), "Play", "Audio190200");
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // This group only downloads the item, with autoplay set to false, for downloadable
                // items that are not live streams.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Write-settings access is checked before the storage permission; with it missing,
                // the flow first sends the user to system settings.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                // The share text comes from describeTrack, with the TrackNames fallback when that
                // is empty, and goes out as a plain-text ACTION_SEND.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMessage = describeTrack(audioItem);
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Setting pendingItem before showDialog(3) is required, because onPrepareDialog
                // reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            pendingItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Both groups play the row, just like a row click.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio190200_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio190200");
                    break;

                // Pause, stop and rewind only act when this row is the current track of the list
                // the service is playing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean playerIsPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playerIsPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playerIsPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playerIsPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // rewind to the start
                    if (audioService != null && playlist != null) {
                        // See if the player is playing this track
                        boolean playerIsPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playerIsPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else if (audioCacheService != null) {
                            // When the row is not the one playing, only its stored cache progress
                            // is reset.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // The cached file is deleted through the bound cache service, or through a DELETE
                // intent when none is bound.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Syncs the seek bar, times, title and play buttons with the service. When this list is not
     * the one playing, it resets everything to the idle no_track state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, which restores the field that onStop
        // cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playlistIsPlaying = audioService != null && isPlayingPlaylist();
            if (playlistIsPlaying) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar maximum is the service's duration, so the positions from
                    // broadcasts and polling share its units.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is only taken when no title view is cached or the title
                    // is empty or no_track, so an error message already shown is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so zero and "0:00" are shown.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    progress = audioService.getDuration();
                    if (progress != -1)
                        setTotalTimeText(TimeFormatter.format(progress));
                    else
                        setTotalTimeText("0:00");

                    // Polling starts only while the service reports playing; progressRunnable then
                    // reschedules itself every 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only while this list is playing;
                // programmatic setProgress calls have fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayControlsVisible(audioService.isPlaying());
            } else {
                // The idle branch also redraws the list, so rows lose any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayControlsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The blink state flips on each tick, so every two ticks the current time is hidden once and
     * shown once.
     */
    private boolean blinkOn = false;
    /**
     * Runs while playback is paused. It only acts on a current-time view that has already been
     * looked up, and stopBlinking makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread; the track-info callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the position once per second and stops rescheduling as soon as the service is not
     * playing or the seek bar has been cleared by onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to read the JSON file, rejecting a save older than expiration milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.action.LOAD", null, this, Audio190200_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190200_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.action.SAVE", null, this, Audio190200_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190200_playlist.json");
        Audio190200_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays, save it, and broadcast
     * PLAYLIST_EXPANDED. The spinner runs until that broadcast or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190200_PlaylistManager.class);
        // The builder carries only the path, source, modes and id; the tracks come from the array
        // ids put on the intent.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio190200/playlist_555693_214224_190200";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio190200_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190200_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190200_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190200_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190200_track_types);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190200_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner starts after the service is asked to expand; if the menu is not built yet it
        // starts when onCreateOptionsMenu runs.
        startRefreshing();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when play is true and the service
     * is playing this list.
     */
    private void setPlayControlsVisible(boolean play) {
        boolean isPlaying = play && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * An active shuffle is tinted with the primary color. SEQUENTIAL and any other mode reset the
     * shuffle drawable and use the secondary color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever drawable the button already has and only changes its
                // tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, and only the active modes get the primary tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Of the two tint calls, the later one with primaryColor is the one that stays
                // applied.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the playlist and the icon, and is stored under REPEAT_MODE so
     * that getRepeatMode returns it after a restart.
     */
    private void setRepeatMode(RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Shuffles the activity's list and sets the mode on the service's list, storing the mode under
     * PLAYLIST_MODE. Switching to SEQUENTIAL sets the mode without reordering here.
     */
    private void setShuffleMode(ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is only shuffled again when its order differs from the
            // activity's, so a list shared by both, as after onServiceConnected, is not shuffled
            // twice.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * A named preferences file, not the activity's own getPreferences file, which holds the scroll
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored REPEAT_MODE name as an enum and defaults to OFF when nothing is stored;
     * Enum.valueOf throws for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        // Otherwise fall back to the playlist, then the player
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Returns the stored PLAYLIST_MODE name as an enum and defaults to SEQUENTIAL; an unknown
     * stored name makes Enum.valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        // Otherwise fall back to the playlist, then the player
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Stores the first completely visible row, and when a playlist exists its player state name
     * and current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and it is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes index the playlist's current track and asks the service to play it. Nothing is sent
     * unless the adapter has an item at that index and the service is bound.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item is read through the adapter, so a row that is not bound to an item cancels the
        // play request.
        PlaylistAdapter adapter = (PlaylistAdapter) Audio190200.this.recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);

        // The service receives this playlist before the play intent, so the index is interpreted
        // in this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio190200.this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi take the now-playing text for the new
            // track instead of keeping the old title.
            titleView = null;
            // If the connection was lost, the play intent is reused to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Empty and null texts are ignored. The single toast is created lazily and its text is
     * replaced each time.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is cached between updates and cleared in onStop; the time views are looked up
     * on first use and then kept.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * The view is looked up lazily, and a layout without time_total ignores the call.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private TextView titleView;

    /**
     * statusText is updated even when no title view exists, so later comparisons with no_track
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Blinking is stopped only when the current-time view has been found, because the visibility
     * reset needs that view.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
