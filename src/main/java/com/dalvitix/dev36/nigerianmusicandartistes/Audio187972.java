/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons and a seek bar, and context menus for track info,
 * sharing and setting a track as ringtone, notification or alarm sound. Playback is delegated to
 * AudioService, which the screen binds in onStart and unbinds in onStop. Three local broadcast
 * receivers registered over the same span carry state, position and text updates from the service,
 * ringtone results, and load, expand and error results from Audio187972_PlaylistManager. The
 * playlist either comes straight from resource arrays or, when Playlist.isExpandable says so, is
 * expanded, saved and reloaded by the manager through one JSON file name and the manager's static
 * current playlist. The playlist field is the shared state: onServiceConnected may swap it for the
 * service's instance, manager broadcasts replace it, and the controls, menus and adapter all read
 * it.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the context-menu and item-click
 * listener of PlaylistAdapter, which is why refreshPlaylistView passes this activity three times
 * to the adapter constructor. Most state lives in the fields declared at the end of the class and
 * is shared between lifecycle callbacks, service callbacks, dialogs and broadcast receivers.
 */
public class Audio187972 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Returns the fixed category "Audio", the same string passed as the category to every
     * Analytics.trackEvent call in this class.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Reads the activity class names from the activity_000_classes string-array resource on each
     * call; nothing is cached.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio187972_activity_title);
    }

    /**
     * Asks the static ThemeResolver, shared by all instances, to resolve the theme with the value
     * "none" and returns its answer to the base class unchanged.
     */
    @Override
    protected final boolean resolveTheme()
    {
        return activityHelper.resolve(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A backgroundColor of -1 means no override: controlsBackgroundColor and the music_controls
     * view keep their current color and only the foreground step runs.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The foreground color is passed on in every case; in the one-argument overload -1 again
        // means the color is taken from the toolbar theme.
        applyThemeColors(foregroundColor);
    }

    /**
     * Wires the views, restores saved UI state and then picks one of three playlist paths:
     * expansion through the playlist manager, a playlist built directly from resource arrays, or,
     * when the manager is already busy, waiting for its broadcast. The service is bound only in
     * onStart, so on a fresh instance audioService is still null here and any auto-play request
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it, and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio187972_activity_title);

        // The music_controls ViewStub is swapped for the music_controls layout. Passing -1, which
        // is View.NO_ID, keeps whatever id that layout gives its root instead of stamping the
        // stub's id onto the inflated view.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            // If inflation yields no view, the stub is set to GONE so the placeholder takes no
            // space.
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // on every state change; the other buttons are looked up here only to attach this activity
        // as their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain a RecyclerView with id recycler, since this line and several
        // later methods dereference recyclerView directly. setHasFixedSize tells RecyclerView that
        // content changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoNeedsRefresh = false;
        // Restores the values written by onSaveInstanceState; every key read here must match the
        // key used there, e.g. "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup that was under way when the old instance went away is
            // remembered, so the playlist load below is requested with a maximum age of 0 instead
            // of one day.
            if (pendingAudioItem != null) trackInfoNeedsRefresh = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed into the title view at once; setTitleText also
            // writes it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // These three flags shape the refresh action of the options menu, which is built after
            // onCreate, so they are restored here for it to read.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A value of 0 or more is consumed, and reset to -1,
            // by refreshPlaylistView or onServiceConnected, whichever first finds both a playlist
            // and a known service.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Only when the manager is neither loading nor expanding does the screen choose between
        // the two playlist sources here; otherwise it waits for the manager's broadcast.
        if (!Audio187972_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays; the result also
            // gates the onRestart reload, the save in onStop and whether the refresh menu item
            // survives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187972_track_types, R.array.Audio187972_track_files);
            if (playlistExpandable)
            {
                // It's a 7.html playlist, must be expanded, saved to a file, and loaded from the file (or requested to be re-expanded if out of date)
                needRefreshAction = true;

                // The maximum age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. When a
                // track-info dialog is showing or was being fetched before a restart, 0 is passed
                // instead; e.g. showingTrackInfo true gives 0L.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoNeedsRefresh ? 86400000L : 0L);
            }
            else
            {
                // It's a playlist with fixed files, may be used directly
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This path must match the one used in expandPlaylist.
                playlistBuilder.path = "Audio187972/playlist_555693_214224_187972";
                // addTracks returns the builder that is configured and built below;
                // playlistBuilder itself supplies only the path. Tracks come from the files,
                // titles, descriptions and types arrays, in that argument order.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio187972_track_files, R.array.Audio187972_track_titles, R.array.Audio187972_track_descriptions, R.array.Audio187972_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the player preferences, so a fixed playlist starts
                // in the modes the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name serves as playlist id here and in expandPlaylist, so both paths
                // produce playlists with the same id and path.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter. On a fresh instance audioService is still null, so
                // refreshPlaylistView skips its auto-play step and leaves autoPlayIndex for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // With no saved state the flags are computed fresh; after a restart the restored
            // playlistExpandable and needRefreshAction are kept as they were.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187972_track_types, R.array.Audio187972_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress starts now or, when the menu does
            // not exist yet, is deferred through startProgressWhenReady to onCreateOptionsMenu.
            if (Audio187972_PlaylistManager.isExpanding(this))
            {
                // PlaylistManager is currently expanding the playlist
                beginRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; refreshAds reloads into the same container.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Records the display rotation at creation; -1 remains when no default display is
            // returned.
            displayRotation = display.getRotation();
        }

        // Runs after the controls stub has been inflated, so the buttons and time views exist; -1
        // takes the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies the foreground colors to the music controls.
     * @param color the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // When the toolbar_theme attribute resolves to 0, defaultColorAccent keeps its
            // previous value, which on the first call is the field's initial value.
            int toolbarRootThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarRootThemeId != 0)
            {
                defaultColorAccent = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarRootThemeId));
            }
        }
        else
        {
            defaultColorAccent = color;
        }

        // secondaryColor starts as the accent and is replaced only when a toolbar theme exists;
        // getSecondaryColor receives the accent as its fallback argument.
        secondaryColor = defaultColorAccent;
        int toolbarRootThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarRootThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarRootThemeId), defaultColorAccent);
        }

        // These locals shadow the playButton and pauseButton fields, so the cached fields are
        // neither read nor changed here.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(defaultColorAccent);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(defaultColorAccent);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is active.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(defaultColorAccent);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService, registers the three local receivers and refreshes the controls. Each
     * step is guarded by its own field, so a second onStart without an onStop in between neither
     * binds nor registers twice; onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read from the podcast preferences on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true after a connection as well, since onServiceConnected only sets
        // serviceBound, so both flags block another bind until onStop clears them.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind to AudioService
            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running. audioService stays null until onServiceConnected.
            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only while the field is null; onStop unregisters and nulls it, so each start
        // registers a fresh receiver.
        if (audioServiceReceiver == null)
        {
            // Register a broadcast receiver to update play/pause button
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            // AudioServiceReceiver reacts to STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
            // POSITION_CHANGED and ERROR from this set of actions.
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Register a broadcast receiver for SetRingtoneService
            IntentFilter filterStc = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            // Results of SetRingtoneService, which setAsSound starts, arrive as RINGTONE_SET or
            // ERROR.
            filterStc.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filterStc.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterStc);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Register a broadcast receiver for Audio187972_PlaylistManager
            IntentFilter filterStc = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // PlaylistManagerReceiver acts on LOADED, NOT_LOADED, EXPANDED and ERROR; a SAVED
            // broadcast is received but changes nothing on screen.
            filterStc.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterStc.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterStc.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterStc.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.ERROR");
            filterStc.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterStc);
            }
        }

        // On the first start audioService is still null, so this shows the stopped, no-track
        // state; onServiceConnected calls updateControls again once the service is known.
        updateControls();
    }

    /**
     * Runs when the screen comes back from stopped, before onStart. Only expandable playlists
     * react: status EXPANDED re-runs the expansion, SAVED asks for a load accepting a file up to
     * one day old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio187972_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Persists the scroll position and playback index each time the screen leaves the foreground,
     * so refreshPlaylistView can restore the position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
        // change.
        retainingInstance = false;
    }

    /**
     * Runs the base refresh, then reloads the banner into contentAdLayout as onCreate did.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves the expandable playlist, cancels the cache task, unbinds the service,
     * unregisters the receivers, drops cached views and stops the progress and blinking.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved before the screen stops, unless the manager is already saving or
        // expanding it, so onRestart or a later start can load it.
        if (playlistExpandable && !Audio187972_PlaylistManager.isSavingOrExpanding(this))
        {
            requestPlaylistSave();
        }

        // cancel(true) may interrupt the background work; the task also checks isCancelled before
        // each row and in onPostExecute.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // The bind flags are reset whenever a bind was requested, completed or still pending.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled, so the next onStart registers a new one and a
        // second onStop finds nothing to unregister.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached seek bar stops progressUpdater from rescheduling, since it needs a
        // non-null seekBar, and makes the next updateControls and setTitleText look the views up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action, because the receiver that would end it after an expansion
        // has just been unregistered.
        endRefresh();
        // onServiceConnected starts the blinking again after the next bind.
        stopBlinking();
    }

    /**
     * Cancels a running track-info task and drops the pending item and service reference before
     * the base class destroys the activity; the service was already unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a lookup is
     * pending, so its absence on restore means there is nothing to resume.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollParentView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollParentView != null)
            {
                trackInfoScrollY = scrollParentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The saved status text reappears as the title when onCreate passes it to setTitleText.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expansion by the manager service. A shell playlist with the same path, id and
     * modes is handed over statically, and the intent names the four track arrays plus the JSON
     * file, with SAVE_AFTER_EXPANDING set. The outcome arrives later as PLAYLIST_EXPANDED or ERROR
     * in PlaylistManagerReceiver, which ends the progress started at the bottom of this method.
     */
    private void expandPlaylist()
    {
        // Built with the application context, unlike requestPlaylistLoad and requestPlaylistSave,
        // which use the activity.
        Intent expandPlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187972_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same path as the fixed-playlist branch of onCreate.
        playlistBuilder.path = "Audio187972/playlist_555693_214224_187972";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // setCurrentPlaylist comes before startService so the shell is in place when the EXPAND
        // action is handled.
        Audio187972_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187972_track_files);
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187972_track_titles);
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187972_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187972_track_types);
        // The same file name is used by requestPlaylistLoad, requestPlaylistSave and the
        // download-and-play load intent, so all of them refer to one saved playlist file.
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187972_playlist.json");
        expandPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // Show progress indicator in options menu
        beginRefresh();
    }

    /**
     * Attaches or updates the list adapter, restores the saved scroll row and then carries out a
     * pending auto-play request. It returns at once without a recycler, and the auto-play step
     * needs both a playlist and a known service.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // Construct or refresh the RecyclerView adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once per recycler; later calls only swap its playlist,
            // keeping the adapter instance and its listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio187972));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is written by savePlaybackState into this activity's own preferences; 0 is
            // used when none was saved, so on a first launch the list opens at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or when
                // it is paused on a different playlist. Example: autoPlayIndex 3 while the service
                // plays another playlist fits neither case, so nothing starts, yet the index is
                // still reset to -1 below.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else
            {
                if (!pendingAutoPlay) return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Ignores negative indices such as -1; otherwise plays the tapped row and records a Play
     * event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) return;

        playTrackAt(index);

        buildEventName();
        getString(R.string.Audio187972_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio187972");
    }

    /**
     * Moves the local playlist to index first, even when nothing can be started. Playback starts
     * only if the adapter has an item at that index and the service is known; the service then
     * gets our playlist, start position 0 and auto-resume off before the play intent with
     * TRACK_INDEX is sent.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            // Pass our playlist to the AudioService when we start it
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateControls treat the title as
            // stale and fetch the service's now-playing text.
            trackTitleView = null;

            // If the connection was lost, the same play intent is reused to bind again;
            // onServiceConnected then refreshes the controls, so updateControls is skipped here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Receives the AudioService instance, refreshes the controls and reconciles the service's
     * playlist with ours, then serves any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; get() can yield null, which every
            // later step here checks before using audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // Restarts the blinking time display that onStop stopped, when the service sits paused
            // on our playlist.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist counts only when it exists and is non-empty; otherwise
                // the else branch hands it ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds the same playlist, the local field adopts the
                    // service's instance, so index, order and player state are shared from then on
                    // and the adapter shows that copy. A non-empty different playlist on the
                    // service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Refresh our RecyclerView as well
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Pass our playlist to the AudioService now that we have it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Start playing a requested track
                if (autoPlayIndex >= 0)
                {
                    // An explicit index takes priority over pendingAutoPlay, and both requests are
                    // cleared. As in refreshPlaylistView, a playing service, or one paused on
                    // this playlist, is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed from the persisted modes once the playlist is settled.
            updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its last value and serviceBinding is
        // left for onStop to reset.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named preferences file, separate from
     * getPreferences, which is keyed by this activity's class and holds the list position, player
     * state and track index.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * persists the mode name with a synchronous commit and toasts info when it is non-empty; menu
     * selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * Sets the mode on the local playlist, reshuffling it each time SHUFFLE is chosen, then on the
     * service's playlist, then updates the indicator, persists the name under PLAYLIST_MODE and
     * toasts info when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        // When there is no local playlist to compare with, the service playlist is shuffled
        // without the order check.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's playlist when it isn't already in the local order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) showToast(info);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null and throws for an
     * unknown name, so the fallbacks to the playlist, the service and OFF below run only when
     * preferences is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and default SEQUENTIAL; e.g. a stored
     * "SHUFFLE" yields ShuffleMode.SHUFFLE whatever the playlist itself holds.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            String shuffleName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index to
     * this activity's preferences. Nothing is saved without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, e.g. an empty list or a single row
            // taller than the screen, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Save the scroll position of the current audio list
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk when this returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu, then removes the entries this screen
     * does not want before handing the menu to the base class.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOptionEnabled the share item is forced into the action bar with the share
        // icon; otherwise it is removed.
        if (shareOptionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A refresh started before the
        // menu existed set startProgressWhenReady, so its progress starts now that refreshMenuItem
        // is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                beginRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            // If refresh action is not needed, then don't show this menu item
            menu.removeItem(R.id.refresh);
        }

        // The base createOptionsMenu receives the same inflater and decides the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on; for repeat, ONE_TRACK checks
     * repeat_mode_single, ALL_TRACKS checks repeat_mode_all and every other mode checks
     * repeat_mode_off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuOption = shuffleModeSubMenu.findItem(shuffleItemId);
                if (shuffleModeMenuOption != null) shuffleModeMenuOption.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem repeatModeMenuOption = repeatModeSubMenu.findItem(repeatItemId);
                if (repeatModeMenuOption != null) repeatModeMenuOption.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; items reported as unhandled fall through to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // goto_current_track shows the no_current_track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row and track index are saved before expansion starts, so
                // refreshPlaylistView can restore the position when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getString(R.string.Audio187972_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio187972");
                Analytics.trackEvent("Audio", "Refresh", null);
                isHandled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat choices need a playlist; without one the item is reported unhandled and
                // passed to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                    break;
                }
                isHandled = false;
                break;
            }
            case R.id.share:
            {
                String trackTitle = "";
                // Share text prefers the service: its now-playing text wrapped in listening_to
                // unless it equals no_track, followed by the current item's uri when shareable.
                // Without a track on the service, the local current item is described instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String mediaInfo = audioService.getNowPlayingText();
                    if (mediaInfo != null && mediaInfo.length() > 0 && !mediaInfo.equals(getString(R.string.no_track))) trackTitle = getString(R.string.listening_to, mediaInfo);

                    AudioItem streamingItem = audioService.getCurrentItem();
                    if (streamingItem != null && streamingItem.hasShareableUri())
                    {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += streamingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the name TrackNames gives for
                // trackIndex.
                String shareText = trackTitle.length() == 0 ? getString(R.string.listening_to, TrackNames.getName(this, trackIndex)) : trackTitle;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle choices are applied but reported as unhandled, so the base class also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through the service's own stop action; the item counts as handled
                    // even without a service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            }
            default:
            {
                isHandled = false;
                break;
            }
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with ours, whether it is
     * playing, paused or stopped; false when either side is missing.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds entries for the long-pressed row, using the row position as item id so
     * onContextItemSelected knows the track. Groups: 6 track info (only when the item exists), 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. With the default flags only track
     * info and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0 /*order*/, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; isPhoneCapable is false for PHONE_TYPE_NONE.
            if (ringtoneEnabled && isPhoneCapable()) menu.add(1, position, 0 /*order*/, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled) menu.add(2, position, 0 /*order*/, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) menu.add(3, position, 0 /*order*/, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0 /*order*/, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context Menu for Audio List
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an item
        // without a position and goes to the base class.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            // Groups 1 to 3 share one path: if this app may already write system settings, it
            // continues with the storage permission; otherwise it asks for write-settings access
            // first and onActivityResult resumes with the storage step. The group number travels
            // on as the sound type.
            case 1:  // Ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, id);
                        break;
                    }
                    requestWriteSettingsPermission(1, id);
                }
                break;
            }
            case 2:  // Notification Sound
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                        break;
                    }
                    requestWriteSettingsPermission(2, id);
                }
                break;
            }
            case 3:  // Alarm Sound
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, id);
                        break;
                    }
                    requestWriteSettingsPermission(3, id);
                }
                break;
            }
            case 4:  // Share
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        // The selected row is described as in the toolbar share; an empty
                        // description falls back to the TrackNames text.
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null)
                        {
                            String trackDescription = describeTrack(item1);
                            String trackTitle = trackDescription.length() == 0 ? getString(R.string.listening_to, TrackNames.getName(this, trackIndex)) : trackDescription;

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            }
            // Downloads the track and plays it when done; live streams and items that are not
            // downloadable are skipped silently.
            case 11:  // Download and play
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator, so
                        // PendingIntents that differ only in their extras stay distinct instead of
                        // replacing one another.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = this.playlist;
                        String title = item1.title;

                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when non-empty and a nested
                        // PendingIntent for the manager's load intent on the saved JSON file.
                        Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio187972_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);

                        Intent loadIntent = Audio187972_PlaylistManager.createLoadIntent(this, "Audio187972_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A known cache service starts the download directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries it to AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getString(R.string.Audio187972_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio187972");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same checks as download-and-play, but the download starts with AUTOPLAY false and no
            // play intent.
            case 12:  // Download
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item1.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the cache service to be known; without it nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case 14:  // Play
            {
                playTrackAt(id);

                buildEventName();
                getString(R.string.Audio187972_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio187972");
                break;
            }
            case 15:  // Play
            {
                playTrackAt(id);

                buildEventName();
                getString(R.string.Audio187972_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio187972");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case 16:  // Pause
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:  // Stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the current track the service seeks to 0 and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed, which needs the cache service.
            // Rows are redrawn when something was reset.
            case 18:  // Restart from the beginning
            {
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        positionReset = true;
                    }

                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the downloaded file through the cache service when it is known, or by a
            // DELETE intent otherwise.
            case 19:  // Delete downloaded file
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item1.uri);
                        }
                        else
                        {
                            Intent deleteFileIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                            startService(deleteFileIntent);
                        }
                    }
                }
                break;
            }
            // Stores the item and shows dialog 3, the progress spinner; onPrepareDialog(3) starts
            // the actual lookup from pendingAudioItem.
            case 6:  // Track Info
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();
                        pendingAudioItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // This item has been handled
        return true;
    }

    /**
     * Keeps sound type and track in fields, because the permission result arrives in a later
     * callback. The sound type (1, 2 or 3) doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. If WRITE_EXTERNAL_STORAGE is
     * already granted, the sound is set at once and the fields are cleared.
     */
    private void requestStoragePermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains first; OK requests the
            // permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog wires this listener to both buttons, so which
                                // tells OK from Cancel.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio187972.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        switch (soundType)
        {
            // Example: soundType 2 with track 5 calls setAsSound(5, TYPE_NOTIFICATION).
            case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener serves both buttons and must branch on
     * which; the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnCancelListener cancelCallback)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, positiveCallback).
                setNegativeButton(android.R.string.cancel, positiveCallback).
                setOnCancelListener(cancelCallback).
                create().show();
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone, notification and alarm and applies the track
     * stored in permissionTrackIndex. An empty grantResults array or a denial sets nothing. The
     * pending fields are cleared for every code, including codes forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system Write Settings screen for this app's package with RC_WRITE_SETTINGS and
     * onActivityResult continues; Cancel or dismissing clears the fields.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M (API 23) writing settings needs no runtime grant, so this returns true;
     * from M on it reports Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this)) return false;
        }
        return true;
    }

    /**
     * Clears the pending lookup, then on the main thread closes spinner dialog 3, fills the
     * track-info fields, resets the scroll and shows dialog 2. The analytics label tells whether
     * the item's uri is the one last marked bad.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 icyDesc)
    {
        pendingInfoTask = null;
        pendingAudioItem = null;

        // Transition to the ui thread and show the track info dialog
        if (handler != null)
        {
            // handler was created with the activity, so the runnable runs on the main thread even
            // when this method is called from a task callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, icyDesc);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (hasNewTrackInfo(audioItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for null or for the uri last recorded as giving no info. Example: lastBadHtml "u" and
     * info "u" gives false, so onPrepareDialog skips the download and shows empty metadata.
     */
    private boolean hasNewTrackInfo(String info)
    {
        return info != null && !info.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate spinner
     * shown while info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing by OK or by cancelling clears showingTrackInfo, so
                                // onSaveInstanceState then saves it as false.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the spinner stops the task and removes dialog 3, so the next
                    // showDialog(3) builds a new one. Without a pending task the cancel does
                    // nothing more.
                    @Override public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title and five optional
     * sections; for dialog 3 it starts the lookup for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each optional section, artist, album, year, shoutcast and description, shows its
            // heading, line and text only when its value is non-empty; otherwise all three are
            // GONE. The title always shows, with track_has_no_title as the fallback.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackInfoTitleView.setText(trackInfoTitle);
                    else
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                }
                View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistIconView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (trackInfoArtistHeadingView != null) trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    if (trackInfoArtistIconView != null) trackInfoArtistIconView.setVisibility(View.VISIBLE);
                    if (trackInfoArtistView != null)
                    {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoArtistHeadingView != null) trackInfoArtistHeadingView.setVisibility(View.GONE);
                    if (trackInfoArtistIconView != null) trackInfoArtistIconView.setVisibility(View.GONE);
                    if (trackInfoArtistView != null) trackInfoArtistView.setVisibility(View.GONE);
                }
                View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumIconView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (trackInfoAlbumHeadingView != null) trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumIconView != null) trackInfoAlbumIconView.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumView != null)
                    {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoAlbumHeadingView != null) trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    if (trackInfoAlbumIconView != null) trackInfoAlbumIconView.setVisibility(View.GONE);
                    if (trackInfoAlbumView != null) trackInfoAlbumView.setVisibility(View.GONE);
                }
                View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearIconView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (trackInfoYearHeadingView != null) trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    if (trackInfoYearIconView != null) trackInfoYearIconView.setVisibility(View.VISIBLE);
                    if (trackInfoYearView != null)
                    {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoYearHeadingView != null) trackInfoYearHeadingView.setVisibility(View.GONE);
                    if (trackInfoYearIconView != null) trackInfoYearIconView.setVisibility(View.GONE);
                    if (trackInfoYearView != null) trackInfoYearView.setVisibility(View.GONE);
                }
                View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastIconView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (trackInfoShoutcastHeadingView != null) trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastIconView != null) trackInfoShoutcastIconView.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastView != null)
                    {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoShoutcastHeadingView != null) trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    if (trackInfoShoutcastIconView != null) trackInfoShoutcastIconView.setVisibility(View.GONE);
                    if (trackInfoShoutcastView != null) trackInfoShoutcastView.setVisibility(View.GONE);
                }
                View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionIconView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (trackInfoDescriptionHeadingView != null) trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionIconView != null) trackInfoDescriptionIconView.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionView != null)
                    {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text is laid out, so the restored offset can
                            // reach beyond the first screen of text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (trackInfoDescriptionHeadingView != null) trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                    if (trackInfoDescriptionIconView != null) trackInfoDescriptionIconView.setVisibility(View.GONE);
                    if (trackInfoDescriptionView != null) trackInfoDescriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null)
            {
                // Live streams ask for their status info unless the uri is already known to give
                // none; in that case empty metadata is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewTrackInfo(audioItem.uri))
                    {
                        // Set again so onSaveInstanceState still sees the lookup as pending.
                        pendingAudioItem = audioItem;
                        MetadataTask infoTask = new MetadataTask(new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 icyDesc)
                            {
                                showTrackInfo(audioItem, icyDesc);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only codes -3 and -1 mark the uri as giving no 7.html info.
                                if (errorCode == -3 || errorCode == -1) lastBadHtml = url;
                            }
                        });
                        // Kept so cancelling the spinner or onDestroy can cancel the download.
                        pendingInfoTask = infoTask;
                        infoTask.execute(new String[] {audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }

                // Other tracks read their tags. The listener clears the pending state and posts
                // the result to the main thread.
                pendingAudioItem = audioItem;
                MetadataListener infoListener = new MetadataListener()
                {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata id3)
                    {
                        pendingInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    // A null result means the tags could not be read. In that case
                                    // the spinner just closes and dialog 2 is not shown.
                                    if (id3 != null)
                                    {
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = id3.artist;
                                        trackInfoAlbum = id3.album;
                                        trackInfoYear = id3.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        Analytics.trackEvent("Audio", "Show FileID3Info", "Valid");
                                    }
                                    else
                                    {
                                        Analytics.trackEvent("Audio", "Show FileID3Info", "Error");
                                    }
                                }
                            });
                        }
                    }
                };

                // Asset tracks open through AssetManager.openFd; an IOException, e.g. for a
                // missing path, closes the spinner and records an error instead of showing dialog
                // 2.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingInfoTask = assetTask;
                    try
                    {
                        String relUri = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". A null or empty folder opens the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + relUri : relUri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();

                        pendingInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    removeDialog(3);
                                    Analytics.trackEvent("Audio", "Show Track Info", "Error (IOException)");
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset tracks pass their uri to FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(infoListener);
                pendingInfoTask = fileTask;
                fileTask.execute(new String[] {audioItem.uri});
                return;
            }

            // Without a pending item there is nothing to look up, so the spinner is removed and an
            // error event is recorded.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Continues the write-settings path. Example: ringtone on row 4 runs
     * requestWriteSettingsPermission(1, 4), the user grants access in Settings, and on return
     * requestStoragePermission(1, 4) ends in setAsSound(4, TYPE_RINGTONE). If access is still
     * missing, the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // In response to the request to start Settings.ACTION_MANAGE_WRITE_SETTINGS
            case RC_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // The base class sees every result, including RC_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty override: the base onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable()
    {
        boolean isPhoneCapable = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) isPhoneCapable = false;
        }

        return isPhoneCapable;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused with
     * the sound type name, a ringtone is refused on devices without telephony, and otherwise
     * SetRingtoneService receives the item, the playlist folder and the type; its result arrives
     * as a broadcast.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // isValidIndex is checked first, so an out-of-range index gives the
                // could-not-get-item message instead of reaching getItem.
                AudioItem item1 = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item1 != null)
                {
                    if (item1.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item1);
                        startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers here pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = null;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return soundTypeName;
    }

    /**
     * Builds the share text, with album, artist and year in parentheses after the title. Title
     * "T", album "A", artist "B" and year "Y" give "T (A, B, Y)", and year alone gives "T (Y)". A
     * shareable uri follows after a space, a missing title leaves the uri alone, and a non-empty
     * result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String trackInfo = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) hasAlbum = true;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) hasArtist = true;
                boolean hasYear = false;
                if (year != null && year.length() > 0) hasYear = true;
                // Album, artist and year are joined with ", " in that order, skipping empty ones;
                // e.g. album "A" and year "Y" without an artist give "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    // Append the web URL
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                trackInfo = title;
            }
            else
            {
                // Without a title the uri is used alone, even when hasShareableUri is false.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackInfo = item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Dispatches taps on the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist; unlike playTrackAt it leaves auto-resume as
                    // it is.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getString(R.string.Audio187972_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio187972");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds our playlist, it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn, without starting
                // playback. Next works the same way.
                if (isServicePlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator. When the menu is not built
     * yet, the request is remembered in startProgressWhenReady and onCreateOptionsMenu starts it.
     */
    private void beginRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu isn't created yet, start the progress once it is
        startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred start, so a refresh that
     * ends before the menu exists never shows progress.
     */
    private void endRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and brings the controls in line with the service. The active branch
     * applies only when the service holds our playlist; otherwise the bar is disabled, both times
     * read 0:00, the title shows no_track, blinking stops and the rows are redrawn. Without a seek
     * bar in the layout nothing is updated at all.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when no title view is cached, no
                    // status was set or the status still reads no_track; any other status, e.g. an
                    // error message, is left in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows as progress 0 and 0:00; the duration
                    // below is handled the same way.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Keep the seek bar moving while playing
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second ticker that keeps moving the bar while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek, and only while the service holds our playlist; the
                        // time label follows the drag either way. Progress set from code arrives
                        // with fromTouch false and is ignored.
                        if (fromTouch && audioService != null)
                        {
                            if (isServicePlayingPlaylist()) audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Pause is shown when the service is playing; setPlayPauseVisible checks the
                // playlist once more.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the bar and current time once a second and re-posts itself only while the service is
     * playing and a seek bar exists, so the chain stops after a pause, a stop or onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver start an expansion.
        Intent loadPlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.action.LOAD", null, this, Audio187972_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187972_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void requestPlaylistSave()
    {
        Intent savePlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.action.SAVE", null, this, Audio187972_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187972_playlist.json");
        // The playlist is handed over through the manager's static field before the SAVE intent is
        // sent.
        Audio187972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds our playlist; e.g. playing true with another playlist on the service shows play.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean shouldPlay = playing && isServicePlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (shouldPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (shouldPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, shows the shuffle icon in the secondary color; SHUFFLE
     * keeps the current drawable and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unlisted modes use the plain repeat icon in the secondary color, ONE_TRACK the
     * repeat-one icon in the accent, and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultColorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast object, created on first use, and changes its text before each show; null
     * or empty text shows nothing.
     */
    private void showToast(String info)
    {
        if (info != null && info.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * The time and title setters look their view up once and cache it; a missing view makes the
     * call a no-op.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when no title view exists; statusText is saved across
     * restarts and compared with no_track by updateControls and the service receiver.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Stops the blink timer and forces the time visible, so a stop during the hidden phase does
     * not leave it invisible. Needs currentTimeView, which setCurrentTimeText finds on first use.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Zeroes the bar and the current-time label, finding the bar first if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a known cache service, a non-empty name and an existing file at the path the
     * service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields for a live stream; the empty() instance is compared by reference and
     * counts as no metadata. With real metadata the song title follows the item title after two
     * line breaks, e.g. "Radio" and "Song" give "Radio", a blank line, "Song", and the status
     * block lists online or offline, listeners, peak, maximum and bitrate on five lines. Artist,
     * album and year are cleared.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 icyDesc)
    {
        if (icyDesc != null && icyDesc != TrackMetadata2.empty())
        {
            String newline = System.getProperty("line.separator");
            if (icyDesc.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + newline + newline + icyDesc.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // A status of 0 reads as offline and any other value as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(icyDesc.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(icyDesc.currentListeners), Integer.valueOf(icyDesc.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(icyDesc.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(icyDesc.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(icyDesc.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Both callers set playlist to newPlaylist first, so this compares the service
                // playlist with the new one. When they match, the index reconciliation below is
                // skipped.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that neither matches nor is the same playlist is left on
                    // the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Make sure both lists agree on the currently playing track
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri, giving -1 when the service has no current item.
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            playIndex = newPlaylist.indexOf(audioItem);
                            if (playIndex == -1) playIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            playIndex = -1;
                        }
                    }
                    // An index of -1, or one not present in the new list, leaves the new
                    // playlist's current index as loaded.
                    if (newPlaylist.isValidIndex(playIndex))
                    {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The player state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is zeroed here as at every other setPlaylist call in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators follow the persisted modes, not the playlist's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context intentContext, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED both install the manager's current
     * playlist with the stored modes, reconcile it with the service and refresh the list and
     * indicators; LOADED also saves again and refreshes the controls, while EXPANDED ends the
     * refresh progress. NOT_LOADED starts an expansion and ERROR reads a status extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context intentContext, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it is playing ours (or nothing)
                boolean updateService = true;
                // Decided before the playlist is replaced, so it compares the service with the old
                // local playlist; true means the service has no playlist or the same one, and
                // audioService is then non-null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                // Keep settings from the previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static field, not from the intent;
                // when it is null nothing changes.
                Playlist newPlaylist = Audio187972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The freshly loaded playlist is handed back through the static field and
                    // saved again.
                    requestPlaylistSave();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist was found, expand it now
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio187972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress started by expandPlaylist or onCreate ends even when no playlist
                // arrived.
                endRefresh();
                return;
            }
            // Only ERROR actions reach the status switch; SAVED does nothing. The STATUS extra
            // must name a PlaylistStatus, since valueOf throws otherwise, and only ERROR_EXPANDING
            // changes the screen by ending the refresh.
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio187972.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        {
                            return;
                        }
                        case ERROR_LOADING:
                        {
                            return;
                        }
                        case ERROR_EXPANDING:
                        {
                            endRefresh();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context intentContext, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into control updates: state changes toggle play and pause, reset or
     * restart the time display and the blinking, position changes move the bar, text changes set
     * the title and errors replace it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context intentContext, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist
            if (!isServicePlayingPlaylist()) return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());

                        // Preparing already shows pause and zeroes the time before playback
                        // actually starts.
                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();

                        setPlayPauseVisible(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");

                        break;
                    }
                    case Playing:
                    {
                        // Playing runs updateControls, which sets the duration and starts the
                        // one-second ticker.
                        updateControls();

                        setPlayPauseVisible(true);
                        stopBlinking();

                        break;
                    }
                    case Paused:
                    {
                        setPlayPauseVisible(false);

                        // Paused shows play and starts blinking the current time.
                        startBlinking();

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION counts as 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title holds something other than no_track.
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) trackTitle = "";
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }

                setTitleText(trackTitle);
                return;
            }
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
                // ERROR shows the message as the title, where updateControls leaves it because it
                // no longer equals no_track.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track flags and states with the playlist in the
     * background, then redraws the rows on the main thread if anything changed. activity must be
     * assigned before execute, since every step reads through it.
     */
    final class CacheStateUpdateTask extends AsyncTask
    {
        Audio187972 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the views, matching the cancel in onStop.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // keepDownloadedFiles decides whether a finished file may stay marked cached;
                // downloadQueued allows starting QUEUED downloads here.
                boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String rowUri = trackItem.uri;
                            boolean isTrackItemCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(rowUri))
                            {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(rowUri);
                                // A row flagged cached loses the flag when files are not kept or
                                // the file is gone. A DOWNLOADED row without the flag gains it if
                                // the file is kept and present, and drops to NONE otherwise.
                                // Example: cached true with caching disabled gives setFlag(false)
                                // and changed becomes true.
                                if (cacheInfo.cached)
                                {
                                    // The downloaded file is gone or shouldn't be kept
                                    if (!(keepDownloadedFiles && activity.isCachedFileAvailable(cacheInfo.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(rowUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepDownloadedFiles && activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setFlag(rowUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(rowUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // QUEUED rows start downloading when auto-download is on, for
                                // downloadable non-live tracks; starting a download does not set
                                // changed.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isTrackItemCurrent))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of the active playlist becomes STOPPED.
                                    activity.audioCacheService.setState(rowUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update with the current playing state
                            if (isActivePlaylist && isTrackItemCurrent)
                            {
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves its state as it
                                // was.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(rowUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(rowUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(rowUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached-flag and DOWNLOADED rules apply; continue
                    // skips rows that need no change, so changed is set only for rows that were
                    // updated.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String rowUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(rowUri))
                            {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(rowUri);
                                if (cacheInfo.cached)
                                {
                                    if (keepDownloadedFiles && activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(rowUri, false);
                                }
                                else
                                {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepDownloadedFiles && activity.isCachedFileAvailable(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setFlag(rowUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(rowUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Takes the cache service from the binder, switches it to audio_cache.dat and then calls
     * mergeAndDelete with Audio187972_cache.dat, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio187972_cache.dat");
        }

        // Disconnect clears the bound flag and the pending loader; audioCacheService keeps its
        // last value.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingPlaylistLoader = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies blinkVisible and then flips it, so with the initial false the
            // first tick hides the time and the next shows it again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Request code for the system Write Settings screen, matched in onActivityResult; permission
     * requests use the sound types 1 to 3 as their codes instead.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * Static, so one resolver serves every instance of this screen.
     */
    private static AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();
    /**
     * Set only when applyThemeColors receives a background other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Last text given to setTitleText; saved in the instance state and compared with the no_track
     * string.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it keeps its value after onStop unbinds,
     * so a non-null value alone does not mean a live binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned only by cacheServiceConnection; each use outside that connection checks it for null
     * first.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Inflated in onCreateDialog(2); null until that dialog is first built.
     */
    private View trackInfoView;

    /**
     * Content of track-info dialog 2, filled by fillTrackInfo or the tag listener and kept across
     * restarts through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the spinner dialog 3 is loading; saved as GettingTrackInfo so a restart
     * knows a lookup was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Running lookup task, cancelled when the spinner is cancelled or in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Uri whose status lookup last failed with code -1 or -3; volatile makes a write from a task
     * callback visible to later reads on another thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the tracks must be expanded by the manager; gates the onRestart reload and the
     * onStop save.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    /**
     * Also read by CacheStateUpdateTask through its activity field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null before the menu exists or when refresh was
     * removed.
     */
    private MenuItem refreshMenuItem;
    // Start the refresh progress once the options menu exists
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; saved so a restarted onCreate requests the playlist load with
     * maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; it may be replaced by the service's instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingPlaylistLoader;

    /**
     * Re-found by updateControls and nulled in onStop; progressUpdater reschedules only while it
     * is set.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * null makes the next updateControls refresh the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackNames.getName for the fallback share text; no method in this class assigns
     * it.
     */
    int trackIndex = -1;
    /**
     * -1 in both means no permission request is pending; they are set together and cleared
     * together.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Replaced in onStart from the podcast preferences.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial colors, kept until applyThemeColors finds a toolbar theme or receives an explicit
     * color.
     */
    private int defaultColorAccent = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when a bind is requested and serviceBound when it completes; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Configurable activity properties
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled adds the context-menu share entry, while shareOptionEnabled keeps the toolbar
     * share action.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the current-time blink, flipped by blinkController on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and so tied to the main thread's looper; track-info callbacks post
     * through it to reach the views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 when no track was requested through the AutoPlayTrack extra, and again after a request
     * has been handled.
     */
    private int autoPlayIndex = -1;
}
