/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, mirroring the service's state in a seek bar, time
 * labels, a title and the play/pause, shuffle and repeat controls. Playlist objects pass to and
 * from Audio189231_PlaylistManager through its static shared-playlist slot: LOAD, SAVE and EXPAND
 * go out as service intents, and results come back as local broadcasts to PlaylistManagerReceiver.
 * Binding and the three receivers are set up in onStart and torn down in onStop, so service and
 * broadcast callbacks reach the UI only between those calls. Row context-menu choices encode the
 * action as the group id and the track index as the item id. Ringtone-type actions pass through a
 * write-settings step and then a storage-permission step, and track info is fetched by background
 * tasks and shown through two managed dialogs.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Activity;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio189231
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
////////////////////////////////////////////////////////////////////////////////////////
// AndromoActivity methods
////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final boolean resolveTheme()
    {
        // Theme resolution goes through the static activityHelper shared by every instance of this
        // class, with "none" as the argument.
        return activityHelper.resolve(this, "none");
    }

    @NonNull
    @Override
    public final String[] getActivityClasses()
    {
        Resources res = getResources();
        // The class list comes from the activity_000_classes string array resource, so it changes
        // with resources rather than with this code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @NonNull
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio189231_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @NonNull
    @Override
    protected final String getActivityType() { return "Audio"; }

    /**
     * Lowercases the activity type and appends "_event", so "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers receivers on it and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio189231_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id given in its own layout.
        // applyThemeColors finds R.id.music_controls only if that layout declares it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated once here. If inflation gives back no view, the stub is
        // hidden instead.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (null == v) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisibility toggles them on every
        // state change. The other buttons only need their click listener.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because setHasFixedSize is called on the result
        // directly and later code reads the adapter from it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // hasTrackInfo records whether a track-info lookup was in progress when the state was
        // saved. It later makes the playlist load use a max age of 0 instead of a day.
        boolean hasTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (null != pendingTrackItem);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText and pushing it to the title view keeps an error or custom
            // status across recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // On first launch the auto-play track comes from the AutoPlayTrack intent extra. After
            // recreation it comes from the bundle, where it is already -1 once refreshPlaylistView
            // or onServiceConnected has consumed it, so a consumed auto-play is not repeated.
            autoPlayIndex = (null == savedInstanceState) ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        shouldAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. The expandable check is recomputed only on a fresh
        // start, since a restored bundle already carries playlistExpandable and needRefreshAction.
        if (Audio189231_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio189231_track_types, R.array.Audio189231_track_files);
            }
            // An expansion in progress restarts the refresh animation. If the menu is not built
            // yet, startRefreshAnimation defers the request through startProgressWhenReady.
            if (Audio189231_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are loaded through the manager service. Other playlists are
            // built synchronously here from the four track resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio189231_track_types, R.array.Audio189231_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info is showing or was pending, and one day (86,400,000
                // ms) otherwise. The value travels to the manager as the MAX_AGE_MILLISECS extra.
                long maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : (DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            } else {
                // The same path and id (the class name) are also set on the playlist that
                // expandPlaylist builds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189231/playlist_555693_214224_189231";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio189231_track_files,
                        R.array.Audio189231_track_titles,
                        R.array.Audio189231_track_descriptions,
                        R.array.Audio189231_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat are read from the saved preferences, so the built playlist
                // starts in the user's last modes.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // Passing WHITE tells the one-argument applyThemeColors to take the primary color from the
        // toolbar theme rather than from an explicit accent.
        applyThemeColors(android.graphics.Color.WHITE);
    }

    /**
     * Works out primaryColor and secondaryColor and tints the controls. Primary goes to play,
     * pause, prev, next, the title and both time labels; secondary goes to the shuffle and repeat
     * indicators. WHITE means no accent was given: primary then comes from the toolbar theme's
     * foreground, and stays at its current value if no toolbar theme is set. For a red accent with
     * a toolbar theme, primary is red and secondary is getSecondaryColor(theme context, red);
     * without a theme, both are red.
     */
    private void applyThemeColors(@ColorInt int accentColor)
    {
        if (accentColor == android.graphics.Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = accentColor;
        }
        // secondaryColor defaults to primaryColor and is replaced only when a toolbar theme
        // exists.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Each lookup is null-checked because the controls layout may omit any of these ids.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (null != img) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (null != img) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (null != img) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (null != img) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != img) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != img) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * A primary color other than WHITE becomes the controls bar background, and the accent is then
     * forwarded to the one-argument overload. A WHITE primary leaves the bar background as it was.
     */
    @Override
    protected final void applyThemeColors(@ColorInt int colorPrimary, @ColorInt int colorAccent)
    {
        if (colorPrimary != android.graphics.Color.WHITE) {
            controlsBackgroundColor = colorPrimary;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(colorAccent);
    }

////////////////////////////////////////////////////////////////////////////////////////
// Activity methods
////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, since the preference can change while the
        // screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bindService call while the first connection is still
        // pending. onServiceConnected then sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null. This keeps registrations paired across
        // start/stop cycles.
        if (null == audioServiceReceiver) {
            // These five audio-service broadcasts feed AudioServiceReceiver, which updates the
            // playback controls.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist intents carry no playlist object. PlaylistManagerReceiver reads the loaded
        // or expanded playlist from the manager's shared slot.
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the bound service. Before the first connection this shows
        // the no-track state, and onServiceConnected refreshes again.
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are resynced on restart. Ads are refreshed, and the status the
        // manager last recorded decides the next step: EXPANDED starts another expansion, SAVED
        // starts a load with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio189231_PlaylistManager.readStatus(this);

            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == status) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() { super.onResume(); }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position, player state and current track are written whenever the screen
        // pauses, so refreshPlaylistView can scroll back on return.
        savePlaybackState();
        // configRetained is set by onRetainCustomNonConfigurationInstance and cleared again here.
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public final void refreshAds()
    {
        // After the base refresh, the banner is reloaded into contentAdLayout.
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, so two writes
        // of the playlist file are not started together.
        if (playlistExpandable && !Audio189231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache refresh task stops its per-item loops at the next isCancelled
        // check, and onPostExecute then skips the redraw.
        if (null != progressTask) {
            progressTask.cancel(true);
            progressTask = null;
        }

        // Unbinding also covers a bind that is still pending, because bindService was already
        // called. Both flags are reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes updateNowPlaying and setTrackTitle look the views
        // up again. A null seekBar also ends the progressUpdater loop on its next run.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped and the current time forced visible, so the time is not left hidden
        // after a pause blink.
        if (null != blinkHelper) {
            blinkHelper.stop();
        }
        if (null != currentTimeView) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Stopping the animation also clears startProgressWhenReady, so the next menu creation
        // will not restart it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Any running track-info task is cancelled and the pending item dropped before the base
        // class destroys the activity.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is in progress. onCreate treats its
        // presence as hasTrackInfo.
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the dialog's scroll view only while the
        // dialog shows. onPrepareDialog scrolls back to trackInfoScrollY.
        if (showingTrackInfo && (null != trackInfoView)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (null != v) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio189231_PlaylistManager to expand the playlist from the track resource arrays. A
     * playlist built with only path, modes and id goes into the shared slot first. The resource
     * ids, the file name and SAVE_AFTER_EXPANDING travel as extras. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs in the meantime.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio189231_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189231/playlist_555693_214224_189231";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio189231_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio189231_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio189231_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio189231_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio189231_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
            "Audio189231_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and, once the service is bound, runs any pending
     * auto-play. The first call creates the PlaylistAdapter with the row layout; later calls only
     * swap its playlist. The list then scrolls to the listIndex saved by savePlaybackState, or to
     * 0 if none was saved.
     */
    private void refreshPlaylistView()
    {
        // Returning early when the list view is missing also skips the auto-play check.
        if (null == recyclerView) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189231));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (null != settings) {
            int listIndex = settings.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. Otherwise autoPlayIndex and
        // shouldAutoPlay stay set, and onServiceConnected handles them.
        if ((null != playlist) && (null != audioService)) {
            // An explicit index plays that track only if the service is stopped, or is paused on a
            // different playlist. A service that is playing, or paused on this playlist, is left
            // alone. The index is consumed either way: for example, autoPlayIndex 3 with a stopped
            // service plays track 3 and resets the index to -1.
            if (autoPlayIndex >= 0) {
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an auto-play index, track 0 starts only when shouldAutoPlay is set,
                // under the same stopped-or-paused-elsewhere rule.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playlistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio189231_activity_title);
        // Records an analytics Play event with this screen's type and name.
        Analytics.trackEvent(getActivityType(), "Play", "Audio189231");
    }

    /**
     * Moves the local playlist cursor first, so the row highlight follows even without a bound
     * service, then sends the play action for that position. The AudioItem comes from the adapter,
     * so recyclerView must exist. Nothing is sent unless both the item and the service are
     * available.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null != playlistAdapter) ? (AudioItem) playlistAdapter.getItem(position) : null;

        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            // These are set on the service before startService, so they are already in place when
            // the service handles the play action.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing trackTitleView makes the next updateNowPlaying look up the title view and
            // reload the now-playing text.
            trackTitleView = null;

            // If the connection was lost, the play intent doubles as the bind intent. The
            // connection callback then refreshes the controls, instead of updateNowPlaying here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position lives in the
     * per-activity preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, updates the indicator,
     * stores the mode under REPEAT_MODE and shows the optional toast. commit writes synchronously,
     * so getRepeatMode reads the new value straight away. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist. SHUFFLE
     * reshuffles the local list, and reshuffles the service's list only when its order no longer
     * matches the local one. When the service holds the same instance, the list is therefore
     * shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != p) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist, the service's list counts as matched and is not
                // reshuffled.
                boolean playlistMatched = (null != playlist) ? p.hasSameOrder(playlist) : true;
                if (!playlistMatched) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default name. The stored string must be a RepeatMode
     * constant name, as setRepeatMode writes it, because valueOf throws IllegalArgumentException
     * otherwise. The playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index to the
     * activity's own preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * completely visible, for example with an empty list, and that is stored as 0. Nothing is
     * written when layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareActionEnabled is set, the share item is pinned to the action bar with the
        // share icon; otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. Its reference is kept so
        // startRefreshAnimation can expand it, and a request made before the menu existed
        // (startProgressWhenReady) is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio items that match the saved modes each time the menu opens. Shuffle maps
     * SEQUENTIAL to off and any other mode to on. Repeat maps ONE_TRACK to single, ALL_TRACKS to
     * all and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = subMenu.findItem(id);
                if (null != mode) {
                    mode.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mode = subMenu.findItem(id);
                if (null != mode) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // No lookup happens here; this item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it. Two Refresh events are logged, one labelled with the screen name and one
            // without a label.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio189231_activity_title);
                Analytics.trackEvent(getActivityType(),
                    "Refresh",
                    "Audio189231"
                );
                Analytics.trackEvent(getActivityType(),
                    "Refresh",
                    null
                );

                handled = true;
                break;
            }
            // Stop is sent as a service start command with the service's stop action. Without a
            // bound service, the item is still treated as handled.
            case R.id.stop: {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat options apply only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's current track. It is listening_to with the
            // now-playing text, unless that text is empty or the no-track string, followed by a
            // space and the URI when the URI is shareable: now-playing "Song" with shareable URI u
            // gives listening_to("Song") + " " + u. Without a service track, the local playlist's
            // current item goes through getShareText. An empty result falls back to the track name
            // for selectedIndex.
            case R.id.share: {
                String shareText = "";
                if ((null != audioService) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((null != item1) && item1.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        String uri = item1.uri;
                        shareText += uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String title = TrackNames.getName(this, selectedIndex);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist reports as this
     * screen's. Seeking, prev/next routing, play/pause visibility and every AudioServiceReceiver
     * update depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

////////////////////////////////////////////////////////////////////////////////////////
// PlaylistAdapter.ContextMenuListener methods
////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int selectedIndex)
    {
        // Builds the row context menu. Every entry uses the track index as its item id and the
        // action as its group id, which onContextItemSelected decodes. Ringtone, notification and
        // alarm entries depend on their enable flags, and the ringtone entry also needs telephony.
        // A missing playlist or an invalid index leaves the menu empty.
        if ((null != playlist) && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_GROUP_ID,
                        selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID,
                        selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID,
                        selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID,
                        selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP_ID,
                        selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context-menu choice: the item id is the track index and the group id selects the
     * action. Item id -1 and unknown groups go to the base class. Every handled group returns
     * true, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemGroupId = item.getGroupId();
        switch (menuItemGroupId) {
            case RINGTONE_GROUP_ID: {
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS access, the settings screen is requested first.
                    // onActivityResult then continues to the storage permission, which in the end
                    // calls setRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_GROUP_ID, selectedIndex);
                    } else {
                        requestWriteSettings(RINGTONE_GROUP_ID, selectedIndex);
                    }
                }
                break;
            }
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_GROUP_ID,
                                selectedIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_GROUP_ID,
                                selectedIndex);
                    }
                }
                break;
            }
            case ALARM_SOUND_GROUP_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_GROUP_ID, selectedIndex);
                    } else {
                        requestWriteSettings(ALARM_SOUND_GROUP_ID, selectedIndex);
                    }
                }
                break;
            }
            case SHARE_GROUP_ID: {
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                // The fallback name uses the activity's selectedIndex field, not
                                // the selected row.
                                String title = TrackNames.getName(this, this.selectedIndex);
                                shareText = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // The item becomes pendingTrackItem and the progress dialog is shown. onPrepareDialog
            // then starts the lookup that fills the track info.
            case TRACK_INFO_GROUP_ID: {
                AudioItem audioItem = (null != playlist) ? playlist.getItem(selectedIndex) : null;
                if (null != audioItem) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            case DOWNLOAD_GROUP_ID: {
                AudioItem audioItem = (null != playlist) ? playlist.getItem(selectedIndex) : null;
                if (null != audioItem) {
                    // Only downloadable items that are not live streams are downloaded.
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both pending intents take request codes from IdGenerator. PendingIntents
                        // with equal intents and equal request codes would resolve to the same
                        // one, and the extras are not part of that comparison, so distinct codes
                        // keep each download's play intent separate.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track by index and playlist id, and carries
                        // the manager's action prefix, the player type and, when present, the
                        // title.
                        Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                selectedIndex);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio189231_PlaylistManager.getActionPrefix());
                        if (!((null == title) || title.isEmpty())) {
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        // loadIntent asks the playlist manager to load the playlist file, and it
                        // travels inside the play intent as a PendingIntent.
                        Intent loadIntent = Audio189231_PlaylistManager.createLoadIntent(this,
                                "Audio189231_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (null != playPendingIntent) {
                            // With the cache service bound, the pending play goes to startDownload()
                            // directly. Otherwise the same pending play travels as the
                            // AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio189231_activity_title);
                            Analytics.trackEvent(getActivityType(),
                                "Play",
                                "Audio189231"
                            );

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case QUEUE_DOWNLOAD_GROUP_ID: {
                AudioItem audioItem = (null != playlist) ? playlist.getItem(selectedIndex) : null;
                if (null != audioItem) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false is started.
                        if (null != audioCacheService) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            String uri = audioItem.uri;
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Eviction needs the bound cache service; there is no intent path for it.
            case EVICT_GROUP_ID: {
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletion uses the bound cache service or, without one, a DELETE intent that carries
            // the URI.
            case DELETE_GROUP_ID: {
                AudioItem audioItem = (null != playlist) ? playlist.getItem(selectedIndex) : null;
                if (null != audioItem) {
                    if (null != audioCacheService) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent removeIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                audioItem.uri);
                        startService(removeIntent);
                    }
                }
                break;
            }
            case STOP_CURRENT_TRACK_GROUP_ID: {
                if ((null != audioService) && (null != playlist)) {
                    // The action applies only when this row is the service's current item in this
                    // same playlist; other rows are ignored.
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (currentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // The current row is seeked to 0. For any row, a bound cache service gets setProgress
            // with position 0, and the list is redrawn when something was sent.
            case RESET_TRACK_GROUP_ID: {
                boolean refresh = false;
                if ((null != audioService) && (null != playlist)) {
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (currentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }
                        refresh = true;
                    } else {
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case PAUSE_CURRENT_TRACK_GROUP_ID: {
                if ((null != audioService) && (null != playlist)) {
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (currentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Play and play-stream choices both go through playTrack and log the same Play event.
            case PLAY_TRACK_GROUP_ID: {
                this.playTrack(selectedIndex);

                getEventName();
                getString(R.string.Audio189231_activity_title);
                Analytics.trackEvent(getActivityType(),
                    "Play",
                    "Audio189231"
                );

                break;
            }
            case PLAY_STREAM_GROUP_ID: {
                this.playTrack(selectedIndex);

                getEventName();
                getString(R.string.Audio189231_activity_title);
                Analytics.trackEvent(getActivityType(),
                    "Play",
                    "Audio189231"
                );

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores type and index in pendingType and pendingTrackIndex, then runs setRingtone at once if
     * WRITE_EXTERNAL_STORAGE is already granted. Otherwise it requests the permission, showing the
     * rationale dialog first when Android asks for one. The request code is the group id (1, 2 or
     * 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermission(final int type, final int selectedIndex)
    {
        pendingType = type;
        pendingTrackIndex = selectedIndex;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio189231.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            // Declining resets both pending fields to -1, which onActivityResult
                            // reads as no pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Group ids map to RingtoneManager's ringtone, notification and alarm types; any other
            // type does nothing.
            switch (type) {
                case RINGTONE_GROUP_ID: {
                    setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_GROUP_ID: {
                    setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_GROUP_ID: {
                    setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex =-1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        confirmDialog.show();
    }

    /**
     * Handles results whose request code is a sound group id. On a grant, the pending track
     * receives the matching sound type; a denial or an empty result sets nothing. The pending
     * fields are cleared in every case, and other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_GROUP_ID: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex =-1;
    }

    /**
     * Shows a confirmation before opening the system write-settings screen for this package. The
     * pending type and index are kept while that screen is open. onActivityResult resumes the flow
     * under REQUEST_WRITE_SETTINGS (50), which differs from the group ids used as permission
     * request codes.
     */
    private void requestWriteSettings(final int type, final int selectedIndex)
    {
        pendingType = type;
        pendingTrackIndex = selectedIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the live-stream metadata path. It clears the task and the pending item, then
     * posts the dialog work to the handler: the progress dialog is removed and the track-info
     * fields are filled before DIALOG_TRACK_INFO is shown.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        // The handler is created with the activity, so the posted dialog work runs on the
        // activity's main looper.
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Song and listener details are used only when the metadata is non-null and
                    // not the instance returned by empty(), compared by reference. Otherwise the
                    // row title is used alone and the stream section stays empty.
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String separator = System.getProperty("line.separator");

                        // With a song title, the row title and the song are joined by two line
                        // separators. For example, "Radio" and "Tune" give "Radio", a blank line,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = pendingItem.title + separator +
                                    separator + metadata.getSongTitle();
                        } else {
                            trackTitle = pendingItem.title;
                        }
                        // status 0 reads as offline and any other value as online. Further
                        // lines give current, unique, peak and maximum listeners and the bitrate.
                        trackShoutcast = getString((metadata.status ==  0)
                                        ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = pendingItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pendingItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the stream URI differs from the last
                    // page recorded as bad.
                    if (isNewHtml(pendingItem.uri)) {
                        Analytics.trackEvent(getActivityType(),
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent(getActivityType(),
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. A null html is never new, and a
     * null lastBadHtml makes any non-null value new.
     */
    private boolean isNewHtml(final String html)
    {
        return (null != html) && !html.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. The track-info dialog inflates trackInfoView each time it
     * is created, and both OK and cancel clear showingTrackInfo, so the dialog is not saved as
     * open. Cancelling the progress dialog stops the running lookup and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO : {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;

                break;
            }
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString((R.string.getting_track_info)));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For track info, each of the five sections shows
     * its heading, divider and text only when its string is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog, it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out.
                        // trackInfoScrollY is 0 for a fresh lookup and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (null != audioItem) {
                // Live streams download their metadata with MetadataTask, unless the URI equals
                // lastBadHtml; in that case empty metadata is shown straight away.
                if (audioItem.type.isLiveStream()) {
                    boolean isNewHtml = isNewHtml(audioItem.uri);
                    if (isNewHtml) {
                        pendingTrackItem = audioItem;

                        MetadataTask.DownloadCallback metadataHandler = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 record the page (as Audio189231$16 does).
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                    }
                } else {
                    // Files and assets read their tags through a MetadataListener. Its callback
                    // fills the fields and shows the dialog itself rather than going through
                    // showTrackInfo.
                    pendingTrackItem = audioItem;

                    MetadataListener fileInfoHandler = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            // The file's tags fill artist, album and year (as Audio189231$17 does).
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackTitle = audioItem.title;
                            trackArtist = (metadata != null) ? metadata.artist : "";
                            trackAlbum = (metadata != null) ? metadata.album : "";
                            trackYear = (metadata != null) ? metadata.year : "";
                            trackShoutcast = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent(getActivityType(), "Show Track Info", "MediaMetadata");
                        }
                    };
                    // Assets need a file descriptor from the AssetManager; other URIs go to
                    // FileInfoTask as strings.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String basePath = (null != playlist) ? playlist.folder : null;
                            String uriPath = uri;
                            // The asset path is the playlist folder joined to the item URI. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3". A null
                            // or empty folder uses the URI alone.
                            if ((null != basePath) && !"".equals(basePath)) {
                                uriPath = basePath + "/" + uriPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uriPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackTitle = audioItem.title;
                                        trackDescription = getString(R.string.file_not_found) + " "
                                                + audioItem.uri;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoHandler);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, an error dialog is posted and an error event is logged.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackTitle = getString(R.string.error);
                            trackDescription = getString(R.string.error_no_playlist);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }

                Analytics.trackEvent(getActivityType(),
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    /**
     * On return from the write-settings screen, a grant continues to the storage step, but only
     * when both pending values are set. Without the grant, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device has a phone radio. A missing TelephonyManager is treated as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (null == tm) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failed check shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and it answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int selectedIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (null != playlist) {
                AudioItem audioItem = (playlist.isValidIndex(selectedIndex))
                        ? playlist.getItem(selectedIndex) : null;
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio189231.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio189231.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio189231.this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio189231.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio189231.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio189231.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types used in this class, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The title is followed by the non-empty fields in brackets. For example, title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". Streams add a space and the URI. Without a title
     * the URI alone is used. A non-empty result goes through listening_to.
     */
    private String getShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if ((null != title) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Without an artist, album "Hits" and year "2001" give "Song (Hits, 2001)"; a year
                // alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a shareable URI is always appended
                // after a space.
                shareText = audioItem.hasShareableUri()
                        ? (((title.length() > 0) ? title + " " : title) + audioItem.uri)
                        : title;
            } else {
                // Without a title, the URI alone is used. An empty URI leaves the text empty, and
                // the method then returns "".
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

////////////////////////////////////////////////////////////////////////////////////////
// View.OnClickListener methods
////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v)
    {
        if (null != v) {
            int id = v.getId();
            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio189231_activity_title);
                    Analytics.trackEvent(getActivityType(),
                        "Play",
                        "Audio189231"
                    );
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // only the local cursor moves, and the list is redrawn to show the new current
                // row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio189231.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio189231.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////////////////////////////
    private void startRefreshAnimation()
    {
        // If the menu item is not built yet, the request is remembered in startProgressWhenReady,
        // and onCreateOptionsMenu starts the animation later.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause with the service. When the service is
     * playing this playlist, the seek bar is enabled, sized to the duration and set to the
     * position, and progressUpdater is scheduled one second later while playback runs. Otherwise
     * every control resets to the no-track state and the list is redrawn.
     */
    private void updateNowPlaying()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the title view has not been looked up, no
                    // status exists, or the status is the no-track text. An error shown by the
                    // receiver is therefore not overwritten.
                    if ((null == trackTitleView) || (null == statusText) || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00, and a duration of -1 is handled the same way
                    // below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored. The time label
                        // follows the drag even when the service plays a different playlist.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD for the playlist file with the given max age. The manager answers with
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expandPlaylist) or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.LOAD",
                null, this, Audio189231_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio189231_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's shared slot before SAVE is sent, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.action.SAVE",
                null, this, Audio189231_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio189231_playlist.json");
        Audio189231_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when isPlaying is true and the
     * service holds this playlist. The buttons are looked up when they are not cached yet.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode resets
     * the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; the other modes use the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS are tinted with primaryColor, while OFF and anything else use
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatModeIndicator) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatModeIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so ALL_TRACKS shows
                    // primaryColor.
                    repeatModeIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A single Toast is reused and only its text changes. Null or empty text shows nothing.
     */
    private void showToast(String current)
    {
        if ((current != null) && (current.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(current);
                toast.show();
            }
        }
    }

    /**
     * The time labels are found on first use and cached. When a view is absent, these setters do
     * nothing.
     */
    private void setTotalTime(String time)
    {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Every title change also sets statusText, which is saved in the bundle and compared with the
     * no-track string in updateNowPlaying and in the receivers.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The blink is stopped only when the current time view is known, and that view is then made
     * visible.
     */
    private void stopTitleBlink()
    {
        if ((null != blinkHelper) && (null != currentTimeView)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache service has a file on disk for the given cache path.
    private boolean isCached(String path)
    {
        return (null != audioCacheService) && (null != path) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is still there.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already assigned newPlaylist to the playlist field, so matches(playlist)
        // asks whether the service already holds the new list. If it does, no index is carried
        // over. A different service playlist that does not match newPlaylist leaves the service
        // untouched.
        if ((null != audioService) && (null != newPlaylist)) {
            // The service's current index is kept only if it points at the item the service is
            // playing. Otherwise that item is looked up in newPlaylist, first by equality and then
            // by URI. For example, if the service plays b.mp3 and b.mp3 sits at index 5 in the new
            // list, the new list's current index becomes 5.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
// Public classes
////////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies audio-service broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver(){ }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name for valueOf.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // While preparing, pause is already shown and the position is reset,
                            // before playback actually starts.
                            setPlayPauseVisibility(true);
                            stopTitleBlink();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing runs updateNowPlaying, which also reschedules
                            // progressUpdater.
                            updateNowPlaying();
                            setPlayPauseVisibility(true);
                            stopTitleBlink();
                            break;
                        }
                        case Paused: {
                            // Paused starts the blink timer, which flashes the current time.
                            setPlayPauseVisibility(false);
                            if (null != blinkHelper) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (null == seekBar) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setPlayPauseVisibility(false);
                            stopTitleBlink();
                            // Stopped clears the title unless it already shows no_track.
                            if ((null != statusText) && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After any state change, the list is redrawn so the row states follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. New text that arrives while the service is
                    // stopped and a non-no_track status is shown blanks the title instead.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((null != audioService) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (null != statusText) && !statusText
                                .equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver(){ }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results and installs the shared playlist whenever one is
     * delivered.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver(){ }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatched is computed before the field is replaced. It is true when the
                // service has no playlist, or holds one that isSamePlaylist reports as the old
                // local list.
                boolean playlistMatched = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the shared slot and takes the saved repeat and
                // shuffle modes before it reaches the service and the list.
                Playlist p = Audio189231_PlaylistManager.getSharedPlaylist();
                if (null != p) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back at once.
                    savePlaylist();

                    // A matched service is handed the new list even after updateServicePlaylist,
                    // with startPosition reset.
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateNowPlaying();

                    // If the service is paused on this playlist, the blink restarts on the
                    // refreshed controls.
                    if (null != audioService) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (null != blinkHelper) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asked for a save after expanding. The refresh animation
                // stops whether or not a playlist arrived.
                boolean playlistMatched = (null != audioService) &&
                        ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio189231_PlaylistManager.getSharedPlaylist();
                if (null != p) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh animation. The STATUS
                // extra must be a PlaylistStatus constant name.
                String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache-service entries with the playlist on a background thread and returns
     * whether anything changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, because doInBackground reads the playlist and both services through it.
     */
    final class CacheRefreshTask
        extends AsyncTask<Void, Void, Boolean>
    {
        Audio189231 activity;

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean refresh = false;
            // Nothing runs without both a playlist and a bound cache service, and the result is
            // then false.
            if ((null != activity.playlist) && (null != activity.audioCacheService)) {
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean playlistMatched =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With a different playlist on the service, the player item is
                    // AudioItem.empty(), and itemMatched is computed against it.
                    AudioItem playerItem = playlistMatched
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i=0; (i<count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;

                            boolean itemMatched = audioItem.isSameAs(playerItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry stays cached only while caching is
                                // enabled and its file exists on disk.
                                if (cacheItem.cached) {
                                    boolean cached = downloadEnabled
                                            && activity.isCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = downloadEnabled
                                            && activity.isCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is passed to download() only when queueing is
                                // enabled and the item is downloadable and not a live stream.
                                if (queueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still PLAYING or STREAMING that is no longer the
                                    // service's current item is set to STOPPED. For example, if
                                    // row 2 was STREAMING and the service now plays row 4, row 2
                                    // becomes STOPPED here and row 4 gets its state below.
                                    if (!playlistMatched || !itemMatched) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current row becomes STREAMING or PLAYING while
                            // playing, chosen by isStreaming, or PAUSED while paused. Any other
                            // player state leaves the row unchanged.
                            if (playlistMatched && itemMatched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached and downloaded
                    // reconciliation runs; play states are left alone.
                    int count = activity.playlist.size();
                    for (int i=0; (i<count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            CacheItem cacheItem;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = downloadEnabled
                                        && activity.isCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = downloadEnabled
                                        && activity.isCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The redraw is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && changed.booleanValue()) {
                RecyclerView recyclerView = activity.recyclerView;
                if (null != recyclerView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
// Instance variables.
////////////////////////////////////////////////////////////////////////////////////////
    private static AndromoActivity.ThemeResolver activityHelper =
            new AndromoActivity.ThemeResolver();

    /**
     * Set in onCreate and used for every receiver registration and unregistration.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * startProgressWhenReady records a refresh-animation request made before the menu existed, and
     * needRefreshAction keeps the refresh item in the menu. Both survive recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean configRetained;

    /**
     * Request code for the write-settings screen. It differs from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - booleans
////////////////////////////////////////////////////////////////////////////////////////
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the context-menu entries and the share action. The notification and alarm
     * entries start disabled, as does the ringtone entry declared just above.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * blinkVisible alternates on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * shouldAutoPlay is cleared in onCreate and after any auto-play. refreshPlaylistView and
     * onServiceConnected start track 0 only while it is true.
     */
    private boolean shouldAutoPlay;
    private boolean playlistExpandable;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested marks a bindService call that has not been undone by onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Both colors start with the same value until applyThemeColors replaces them.
     */
    @ColorInt private int primaryColor = -536870913;
    @ColorInt private int secondaryColor = -536870913;
    @ColorInt private int controlsBackgroundColor;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - strings
////////////////////////////////////////////////////////////////////////////////////////
    private String statusText;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - ints
////////////////////////////////////////////////////////////////////////////////////////
    int selectedIndex = -1;
    /**
     * -1 means no pending auto-play. refreshPlaylistView or onServiceConnected consumes the index.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - handler
////////////////////////////////////////////////////////////////////////////////////////
    private final Handler handler = new Handler();
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - asyncTask
////////////////////////////////////////////////////////////////////////////////////////
    private CacheRefreshTask progressTask;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - views
////////////////////////////////////////////////////////////////////////////////////////
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - services
////////////////////////////////////////////////////////////////////////////////////////
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader taskMap;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - receivers
////////////////////////////////////////////////////////////////////////////////////////
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
////////////////////////////////////////////////////////////////////////////////////////
// Instance variables - menu
////////////////////////////////////////////////////////////////////////////////////////
    public final static int RINGTONE_GROUP_ID =         1;
    /**
     * Group ids select the action in onContextItemSelected. The ids 1 to 3 also serve as
     * permission request codes.
     */
    public final static int NOTIFICATION_SOUND_GROUP_ID = 2;
    public final static int ALARM_SOUND_GROUP_ID = 3;
    public final static int SHARE_GROUP_ID = 4;
    public final static int TRACK_INFO_GROUP_ID =       6;
    public final static int DOWNLOAD_GROUP_ID =         11;
    public final static int QUEUE_DOWNLOAD_GROUP_ID =   12;
    public final static int EVICT_GROUP_ID =            13;
    public final static int PLAY_TRACK_GROUP_ID =       14;
    public final static int PLAY_STREAM_GROUP_ID =      15;
    public final static int PAUSE_CURRENT_TRACK_GROUP_ID = 16;
    public final static int STOP_CURRENT_TRACK_GROUP_ID = 17;
    public final static int RESET_TRACK_GROUP_ID =      18;
    public final static int DELETE_GROUP_ID =           19;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The row whose track info is being fetched, or null when no lookup is pending. It is saved in
     * the bundle so a pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    TrackInfoTask trackInfoTask;

    /**
     * Track-info dialog contents: filled by the lookup callbacks, saved in the bundle and read by
     * onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDescription;
    String trackShoutcast;

    private View trackInfoView;
    /**
     * Written in the metadata error callback and read by isNewHtml. volatile makes a write visible
     * to reads on other threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

////////////////////////////////////////////////////////////////////////////////////////
// Timers.
////////////////////////////////////////////////////////////////////////////////////////
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Advances the seek bar and the current time once a second while the service plays,
            // and stops rescheduling when playback stops. It also exits when the service or
            // seekBar is null; onStop nulls seekBar to end the loop.
            if (null == audioService) {
                return;
            }
            if (null == seekBar) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Each BlinkTimer tick toggles the current time between visible and invisible, which makes it
     * blink while paused. stopTitleBlink and onStop end the blink with the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (null != currentTimeView) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

////////////////////////////////////////////////////////////////////////////////////////
// Service connections.
////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder baseBinder) {

            // On connect, the service reference comes from the binder, the controls are refreshed,
            // and the blink restarts if the service is paused on this playlist. A non-empty
            // service playlist that isSamePlaylist reports as this one replaces the local
            // playlist, so the service's instance and position drive the list. An empty or missing
            // service playlist is replaced by the local one, while a different non-empty playlist
            // stays on the service.
            ServiceBinder binder = (ServiceBinder)baseBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if ((null != audioService) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkHelper) {
                        blinkHelper.start();
                    }
                }
            }

            if ((null != playlist) && (null != audioService)) {
                boolean playlistMatched = true;
                Playlist p = audioService.getPlaylist();
                if (null != p) {
                    if (p.size() != 0) {
                        playlistMatched = playlist.isSamePlaylist(p);
                        if (playlistMatched) {
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoPlayIndex takes priority over shouldAutoPlay, and both are
                // cleared after a single play.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }

            }

            // The icons reflect the saved modes after every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder baseBinder) {

            ServiceBinder binder = (ServiceBinder)baseBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheServiceBound = true;

            // switchTo runs before mergeAndDelete, with the shared audio_cache.dat name first and
            // this screen's Audio189231_cache.dat second.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio189231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops taskMap.
            cacheServiceBound = false;
            taskMap = null;
        }
    };
}
