/*
 * Shows a playlist of audio tracks in a RecyclerView above a music control panel, and drives
 * playback through a bound AudioService. onCreate builds the playlist from resource arrays, or,
 * when it is expandable, asks Audio197834_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then swaps the result in, applies the stored shuffle and repeat modes
 * and syncs it with the service. onStart binds the service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the two must stay in step.
 * Context menu actions open a track-info dialog, set ringtones after storage and write-settings
 * permission, share text, and send download work to AudioCacheService.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio197834 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean autoRotate = true;
    /**
     * One resolver is shared by every instance of this screen. resolveTheme hands it this activity
     * and the string "none".
     */
    private static AndromoActivity.ThemeResolver sharedHelper = new AndromoActivity.ThemeResolver();

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog. The framework then calls onCreateDialog once per id and
     * onPrepareDialog on every show. For DIALOG_GETTING_TRACK_INFO, onPrepareDialog is also where
     * the metadata lookup starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected final boolean resolveTheme()
    {
        // Delegates to the shared resolver and returns its answer unchanged. The base activity
        // decides what true or false means.
        return sharedHelper.resolve(this, "none");
    }

    /**
     * Obtained in onCreate. Every receiver below is registered on it in onStart and removed in
     * onStop, so they hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null exactly while that receiver is unregistered. onStart tests the
     * field for null before registering, so a second onStart cannot register a duplicate.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Cancelled with interruption and cleared in onStop. Its doInBackground checks isCancelled
     * between tracks.
     */
    private CacheUpdateTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
     * playlists and survives recreation through the "NeedRefreshAction" bundle key.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item whose action view is expanded while the manager works. It stays null
     * until the menu is built, or when the refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was requested before refreshItem existed.
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * True when the track arrays describe a playlist that the manager must expand. It selects
     * between manager loading and building from resources, and it gates saving in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    private TrackInfoLoader trackInfo;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The URI of the last stream whose metadata fetch failed with error code -3 or -1. isNewTrack
     * compares against it so the same stream is not fetched again. It is volatile because the
     * MetadataTask error callback writes it.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background lookup that feeds the track-info dialog. It is cancelled in onDestroy and
     * when the progress dialog is cancelled, and it is cleared whenever a result or fallback is
     * shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose information is being fetched. It is saved as a parcelable under
     * "GettingTrackInfo", so after recreation onCreate knows a lookup was running and the progress
     * dialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    @Override
    public final String[] getActivityClasses()
    {
        // Returns the class list from the activity_000_classes string array resource.
        return getResources().getStringArray(com.dalvitix.dev36.nigerianmusicandartistes.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio197834_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Always returns "audio_event", because the lowercased "Audio" is joined with "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first and calls setContentLayout, so audio_main is in place
        // before any findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio197834_activity_title);

        // inflate the music panel
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control panel is a ViewStub. When it is present it is inflated with the
        // music_controls layout before the buttons are looked up.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout
            // gives it.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Configure events on the music controls
        if (playButton == null)
        {
            // The buttons are looked up only when not yet cached. setPlayPauseVisible uses the
            // same lazy lookup, so the two share the cached references.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Every control that exists sends its clicks to onClick here, which tells them apart by
        // view id. A missing view is simply skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not alter the list's own
        // dimensions, so it can skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows that a track-info lookup was in progress. This
        // forces a fresh playlist load with a maximum age of 0.
        boolean gettingInfo = false;
        // Restore last state for the Activity
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState exactly. A key that is
            // absent reads as false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelable here means the progress dialog was up when state was saved. The item is
            // kept so onPrepareDialog can run the lookup again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is pushed back to the title view at once, so the panel does not
            // flash the default text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a request to start a track immediately:
        Intent intent = getIntent();
        // The launching intent's "AutoPlayTrack" is honoured only on a fresh start. On recreation
        // the saved value is used instead, and that value is already -1 once refreshAdapter or
        // onServiceConnected has consumed the request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        else if (savedInstanceState != null)
        {
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        // Starting at index 0 by default is switched off here. Only autoPlayTrack can trigger
        // playback when the service or playlist arrives.
        startPending = false;

        // When the manager is idle, this screen decides how to get its playlist now. When it is
        // already loading or expanding, the result arrives later through PlaylistManagerReceiver.
        if (!Audio197834_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_types, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Don't allow a cached copy while the track-info dialog is being restored
                long maxCachingMSec = (showingTrackInfo || gettingInfo) ? 0 : 86400000L;
                loadPlaylist(maxCachingMSec);
            }
            else
            {
                // Load playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path and id set here are the same ones expandPlaylist uses, so playlists
                // built from resources and by the manager carry the same identity.
                builder.path = "Audio197834/playlist_555693_214224_197834";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_files, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_titles,
                        com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_descriptions, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The playlist id is the activity's class name. It is also passed as PLAYLIST_ID
                // when a download is set to play later.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }

        }
        else
        {
            // On a fresh start the expandable flag is computed while the manager is busy. After
            // recreation the value restored from the bundle is kept instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_types, com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While an expansion is already running, the refresh spinner is requested so it
            // matches the work in progress. It may be deferred until the menu exists.
            if (Audio197834_PlaylistManager.isExpanding(this))
            {
                // If it's loading at present, then show the refresh animation:
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.contentAdLayout));

        // Records the display rotation at creation. The field starts at -1 when no display is
        // returned.
        Display thisDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (thisDisplay != null) {
            lastRotation = thisDisplay.getRotation();
        }

        // -1 makes applyColors read the accent from the toolbar theme instead of using a passed
        // colour.
        this.applyColors(-1);
    }

    /**
     * Sets accentColor for the play, pause, previous and next buttons and the title and time
     * texts. It sets tintColor for the shuffle and repeat indicators. When the toolbar theme
     * attribute resolves to 0, accentColor keeps its previous value and tintColor equals it.
     */
    private void applyColors(int color)
    {
        // -1 takes the color from the toolbar theme
        if (color == -1)
        {
            // With -1 the accent is the toolbar theme's foreground colour. If there is no toolbar
            // theme, the previous accent stays.
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }
        // tintColor starts as the accent and is replaced by the theme's secondary colour when a
        // toolbar theme exists. Without one the indicators get the same colour as the other
        // controls.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Color the music buttons:
        ImageView imgView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.play);
        if (imgView != null)
        {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause);
        if (imgView != null)
        {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imgView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.prev);
        if (imgView != null)
        {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
        {
            imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle);
        if (imgView != null)
        {
            imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat);
        if (imgView != null)
        {
            imgView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor)
    {
        // A background of -1 leaves the control panel's background untouched. Any other value is
        // stored and applied to the music_controls layout when it is found.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The accent is passed on unchanged, so an accent of -1 again means "take it from the
        // toolbar theme" inside applyColors.
        this.applyColors(accentColor);
    }

    private int controlsBackgroundColor;
    /**
     * This is the starting accent until applyColors sets another. updateShuffleIcon and
     * updateRepeatIcon read it too.
     */
    private int accentColor = -536870913;  // See applyColorScheme
    private int tintColor = -536870913;  // See applyColorScheme

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from PodcastPreferences on every start, so a change made while
        // the screen was stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindStarted prevents a second bindService before the first connection arrives.
        // BIND_AUTO_CREATE creates the service when it is not already running. onStop clears both
        // flags so the next start binds again.
        if (!serviceBound && !bindStarted)
        {
            bindStarted = true;
            Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so each start and stop pair stays balanced.
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
            {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // One receiver handles all five PlaylistManager broadcasts. It tells them apart by action
        // in onReceive.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the idle "no track" state. onServiceConnected
        // calls the same method again with real data.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Runs only when returning from the stopped state, not on first creation.
        super.onRestart();

        // For an expandable playlist, the manager's status after the stop decides the next step.
        // EXPANDED starts a new expansion, SAVED reloads the saved file with the 24-hour age
        // limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio197834_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and the playlist's player state and track before the
        // screen leaves the foreground. refreshAdapter reads the list position back.
        savePosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        retainingConfig = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving when the screen stops, unless
        // the manager is already saving or expanding it.
        if (playlistExpandable)
        {
            // An expandable playlist is handed to the manager for saving, unless the manager is
            // already saving or expanding it. The stored file then reflects the shuffle and repeat
            // modes applied here.
            if (!Audio197834_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelled with interruption, because its background loop reads this activity's fields
        // and service references.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the service
        if (serviceBound || bindStarted)
        {
            // Unbinding covers both a completed bind and one still pending. Both flags are reset
            // so that onStart binds again. audioService itself is only cleared in onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindStarted = false;
        }

        // Removing the receivers here matches their registration in onStart. A broadcast sent
        // while the screen is stopped is not delivered to it.
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        stopBlinking();

        // The cached title view and seek bar are dropped. setTrackTitle and refreshPlaybackUi look
        // them up again on the next start.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressWhenReady, so no deferred animation carries
        // over into the next start.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // The pending lookup is cancelled and forgotten before the base teardown, so a late result
        // has nothing left to show.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here, and not on disconnect. onServiceDisconnected only
        // clears serviceBound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only marks that a configuration change is keeping state. The object returned is whatever
        // the base class returns.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // This bundle will be passed to onCreate if the process is killed and restarted.
        super.onSaveInstanceState(outState);
        // autoPlayTrack is saved after it has been consumed, so a recreated screen reads -1 and
        // does not replay the request.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog texts are saved even when no dialog is open, so a restored dialog shows the
        // same content without fetching again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Expand the external playlist asynchronously
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio197834_PlaylistManager.class);
        // An empty playlist with the same path, id and stored modes is placed in the manager's
        // static current-playlist slot before the EXPAND intent goes out. The manager expands into
        // it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio197834/playlist_555693_214224_197834";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // Must run before startService. The intent carries only resource ids and a file name, not
        // the playlist itself.
        Audio197834_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev36.nigerianmusicandartistes.R.array.Audio197834_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio197834_playlist.json");
        // Asks the manager to save after expanding, so the result is then available to a later
        // loadPlaylist call.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast. Both stop the refresh
        // spinner in PlaylistManagerReceiver.
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshAdapter()
    {
        // This runs from onCreate and from the loaded and expanded broadcasts. It creates the
        // adapter the first time and afterwards only swaps in the current playlist.
        if (this.recyclerView == null)
        {
            return;
        }

        // The adapter receives this activity three times, as context, context-menu listener and
        // item-click listener, plus the row layout for this screen.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.dalvitix.dev36.nigerianmusicandartistes.R.layout.audio_list_row_audio197834);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last list position:
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The index comes from per-activity preferences written by savePosition, so the list
            // reopens near where it was left. It defaults to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play is attempted only when both the playlist and the service exist. Otherwise the
        // request stays pending until onServiceConnected or a later call.
        if (playlist != null && audioService != null)
        {
            int indexToPlay = -1;

            // Auto-play a requested track
            if (autoPlayTrack >= 0)
            {
                // Example: autoPlayTrack 3 with the service paused on the same playlist starts
                // nothing, yet autoPlayTrack still drops to -1. A playing service is never
                // interrupted. A stopped service, or one paused on another playlist, gets track 3.
                boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue))
                {
                    indexToPlay = autoPlayTrack;
                }
                // Only do this once:
                autoPlayTrack = -1;
            }
            else if (startPending)
            {
                // The same rule as above, but it starts index 0. startPending is cleared after the
                // check whatever its outcome.
                boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue))
                {
                    indexToPlay = 0;
                }
            }
            else
            {
                // With neither request pending this returns early, without the playback checks
                // below.
                return;
            }
            if (indexToPlay != -1)
            {
                playTrack(indexToPlay);
            }
            // Cleared even when nothing was started, so a pending start is tried at most once per
            // refresh.
            startPending = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored. RecyclerView.NO_POSITION is -1, for example.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio197834_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio197834");
    }

    private void playTrack(int index)
    {
        // The playlist's current index moves even when the service is not ready. The list
        // highlight follows the tap either way.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The track is read from the adapter, so an index past its end gives no item and nothing
        // is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // The service's queue is replaced with this screen's playlist before the play intent,
            // so the TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            // The start position and auto-resume are reset so that an earlier position or resume
            // does not affect this explicit request.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Playback is requested through startService with the service's own play action. The
            // bound connection alone does not keep the service playing after unbinding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the binding is gone, the same play intent is used to bind again. Otherwise the
            // panel is refreshed at once from the service's state.
            if (!serviceBound)
            {
                bindStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The named preference file holding the shuffle and repeat modes. It is separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // The mode goes to the service, to this playlist, to the icon and to preferences, in that
        // order. Each part is skipped only when its target is missing.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Persisted so the next playlist gets it
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so no toast appears. The repeat button passes its message
        // text.
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        // This screen's playlist is reshuffled every time SHUFFLE is chosen, even when it was
        // already shuffled.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        // The service queue may be the very object held in this.playlist, since onServiceConnected
        // adopts it. hasSameOrder then sees the order just produced and skips a second shuffle.
        Playlist queueToShuffle = (audioService == null) ? null : audioService.getPlaylist();
        if (queueToShuffle != null)
        {
            queueToShuffle.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist == null || !queueToShuffle.hasSameOrder(this.playlist))
                {
                    queueToShuffle.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Persisted so the next playlist gets it
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * The modes are stored by enum constant name, so renaming a constant makes valueOf throw
     * IllegalArgumentException for old stored values.
     */
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

    private Playlist.RepeatMode getRepeatMode()
    {
        // If nothing has been stored, the default comes from the current playlist, otherwise from the audio service
        Playlist.RepeatMode currentMode = null;
        // When preferences are available, an unstored mode reads as OFF. The playlist, service and
        // OFF fallbacks below apply only when getPrefs returns null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String valueName = prefs.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(valueName);
        }
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getRepeatMode();
            }
            else
            {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // If nothing has been stored, the default comes from the current playlist, otherwise from the audio service
        Playlist.ShuffleMode currentMode = null;
        // Same pattern as getRepeatMode. An unstored value reads as SEQUENTIAL, and an unknown
        // stored name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String valueName = prefs.getString(PREFKEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(valueName);
        }
        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. When none is fully visible, for example in an
            // empty list, NO_POSITION becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // getPreferences keeps these values per activity. commit below writes them
            // synchronously on the calling thread.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // The player state is stored by enum name, and the current track by its index
                    // in this playlist.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev36.nigerianmusicandartistes.R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is pinned to the action bar with its share icon.
        // Otherwise it is removed from the menu.
        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.share);
        }
        // refreshItem is captured here so startRefreshAnimation can expand it. A refresh requested
        // before the menu existed starts now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh);
        }

        // Returns whatever the base class's createOptionsMenu decides for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, so the checked submenu entries always follow the modes
        // read from preferences.
        MenuItem mi;
        SubMenu sub;
        {
            mi = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode);
            if (mi != null)
            {
                sub = mi.getSubMenu();
                if (sub != null)
                {
                    Playlist.ShuffleMode currentMode = getShuffleMode();

                    // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                    int id = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_off : com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_on;
                    mi = sub.findItem(id);
                    if (mi != null)
                    {
                        mi.setChecked(true);
                    }
                }
            }
            mi = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode);
            if (mi != null)
            {
                sub = mi.getSubMenu();
                if (sub != null)
                {

                    Playlist.RepeatMode currentMode = getRepeatMode();

                    // OFF and any mode not listed below keep the "off" entry checked.
                    int id = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_off;
                    switch (currentMode)
                    {
                        case ONE_TRACK:
                            id = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    mi = sub.findItem(id);
                    if (mi != null)
                    {
                        mi.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only cases that set handled return true directly. The shuffle cases, and the repeat
        // cases without a playlist, fall through to super.
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            // This entry only shows the no_current_track message. It does not move the list.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, then an expansion runs, which shows the spinner
            // until PLAYLIST_EXPANDED or ERROR arrives.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio197834_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio197834");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The text is built in this order: the service's now-playing text wrapped in
            // listening_to, plus the current item's URI after a space; otherwise getShareText of
            // this playlist's current item; otherwise listening_to with the name from TrackNames
            // for trackIndex.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.share:
                // Share the current track:
                String postText = "";
                // Example: now-playing "Song" with a shareable URI gives the listening_to text for
                // "Song", then a space and the URI outside it. When the now-playing text equals
                // no_track, only the URI is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        postText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (postText.length() > 0)
                        {
                            postText += " ";
                        }
                        // Add the URL after a space:
                        postText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track and this playlist has a current
                    // index.
                    postText = getShareText(playlist.getCurrentItem());
                }

                // If the track information is missing, then use the title:
                if (postText.length() == 0)
                {
                    // Reached when both sources above gave an empty string.
                    postText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle entries apply the mode without a toast. The radio state is refreshed by
            // onPrepareOptionsMenu when the menu next opens.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_all:

                // The repeat entries act only when a playlist exists. Without one they count as
                // unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    // Whether the audio service is playing this screen's playlist
    private boolean isPlayingThisPlaylist()
    {
        // False when the service or the playlist is missing. Otherwise the playlist's own
        // isSamePlaylist decides.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * In the context menu, each entry's group id carries one of these actions and its item id
     * carries the list position. onContextItemSelected reads both back.
     */
    static final private int CONTEXT_MENU_RINGTONE = 1;
    static final private int CONTEXT_MENU_NOTIFICATION = 2;
    static final private int CONTEXT_MENU_ALARM = 3;
    static final private int CONTEXT_MENU_SHARE = 4;
    static final private int CONTEXT_MENU_TRACK_INFO = 6;
    static final private int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final private int CONTEXT_MENU_DOWNLOAD = 12;
    static final private int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static final private int CONTEXT_MENU_PLAY = 14;
    static final private int CONTEXT_MENU_STREAM = 15;
    static final private int CONTEXT_MENU_PAUSE = 16;
    static final private int CONTEXT_MENU_STOP = 17;
    static final private int CONTEXT_MENU_RESTART = 18;
    static final private int CONTEXT_MENU_DELETE_CACHED = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position produces no entries and no header.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added only when the position has an item, and the item's
            // title becomes the header.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_title);
        }

        // Add the items to the context menu:
        if (ringtoneAllowed)
        {
            // A ringtone can only be offered on a device with telephony. Notification and alarm
            // sounds need no phone.
            if (hasPhoneService())
            {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed)
        {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected item ID
        int idx = item.getItemId();
        // An item id of -1 carries no list position and goes to the base class.
        if (idx == -1)
        {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        // The switch is on the group id, which is the action. Unknown groups return the base
        // class's answer.
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(idx);
                    if (currentItem != null)
                    {
                        currentItem.type.isLiveStream();
                        // Storing pendingItem before showDialog is required, because
                        // onPrepareDialog reads it to start the lookup.
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Setting a sound needs two steps. With system write-settings already allowed,
                    // it goes straight to the storage permission step. Otherwise write settings is
                    // asked for first, and onActivityResult continues the chain.
                    if (canWriteSettings())
                    {
                        requestPermission(CONTEXT_MENU_RINGTONE, idx);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, idx);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestPermission(CONTEXT_MENU_NOTIFICATION, idx);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION, idx);
                    }
                }
                handled = true;
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestPermission(CONTEXT_MENU_ALARM, idx);
                    }
                    else
                    {
                        requestWriteSettings(CONTEXT_MENU_ALARM, idx);
                    }
                }
                handled = true;
                break;
            // Sharing builds its text with getShareText. When that is empty it falls back to the
            // TrackNames name for trackIndex.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(idx);
                        if (currentItem != null)
                        {
                            String postText = getShareText(currentItem);
                            if (postText.length() == 0)
                            {
                                postText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            // Only for downloadable items that are not live streams. The play request is wrapped
            // in a PendingIntent that the cache side fires once the download completes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(idx);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        // This intent plays the track once the download finishes
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = currentItem.title;
                        // The intent starts AudioService with the track index, the playlist id and
                        // the manager's action prefix. A separate request code per PendingIntent
                        // matters, because PendingIntent matching ignores extras, so two tracks
                        // would otherwise share one PendingIntent.
                        Intent intent3 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", idx);
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null)
                        {
                            intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist2.id);
                        }
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio197834_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio197834_PlaylistManager.createLoadIntent(this, "Audio197834_playlist.json");
                        // The nested PendingIntent starts the manager's load of the saved playlist
                        // file. It gets its own request code for the same matching reason.
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));
                        PendingIntent actionIntentLater = PendingIntent.getService(this, requestCode, intent3, 0);
                        if (actionIntentLater != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(currentItem.uri, false, true, actionIntentLater);
                            }
                            else
                            {
                                Intent intent2 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", currentItem.uri);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", actionIntentLater);
                                startService(intent2);
                            }
                            getEventName();
                            getString(R.string.Audio197834_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio197834");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            // A plain download follows the same routes, with AUTOPLAY false and no PendingIntent.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(idx);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(currentItem.uri);
                        }
                        else
                        {
                            Intent intent2 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", currentItem.uri);
                            intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service. No intent fallback exists for it.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem currentItem = playlist.getItem(idx);
                    if (currentItem != null)
                    {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                handled = true;
                break;
            // Deleting the cached copy uses the bound service when there is one, otherwise a
            // DELETE intent to AudioCacheService.
            case CONTEXT_MENU_DELETE_CACHED:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(idx);
                    if (currentItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(currentItem.uri);
                        }
                        else
                        {
                            Intent intent2 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", currentItem.uri);
                            startService(intent2);
                        }
                    }
                }
                handled = true;
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track. Otherwise the tap is consumed and nothing happens.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            // Streaming and playing both go through playTrack. Caching, if any, is left to the
            // service.
            case CONTEXT_MENU_STREAM:
                playTrack(idx);
                getEventName();
                getString(R.string.Audio197834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio197834");
                handled = true;
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(idx);
                getEventName();
                getString(R.string.Audio197834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio197834");
                handled = true;
                break;
            // Restart seeks the playing track to 0 when it is the chosen row. For any other row it
            // only resets the stored progress in the cache. Either way the list is redrawn.
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // Example: row 4 is current in the service's queue, so playback seeks to 0 and
                    // its cached progress becomes 0. Row 7, not current, only has its progress
                    // cleared, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(idx), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * These remember which sound action and row started the permission chain, across dialogs, the
     * settings screen and the permission callback. -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    private void requestPermission(int actionItemType, int idx)
    {
        // The action type doubles as the permission request code, so onRequestPermissionsResult
        // can switch on it to pick the sound type.
        pendingType = actionItemType;
        pendingItemId = idx;

        // Check for permission:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale should be shown, the request is made only after the user
                // confirms. Declining or cancelling clears the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests the storage permission with the pending type as
                                        // request code. The row index stays in pendingItemId for
                                        // the callback.
                                        ActivityCompat.requestPermissions(Audio197834.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionItemType);
            }
        }
        else
        {
            // With the permission already held, the sound is set at once and the pending values
            // are cleared.
            switch (actionItemType)
            {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onSelection, DialogInterface.OnCancelListener onCancel)
    {
        // Confirms the action:
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers the back key and touches outside the dialog.
        confirmDialog.setMessage(message).setPositiveButton(android.R.string.ok, onSelection).setNegativeButton(android.R.string.cancel, onSelection).setOnCancelListener(onCancel);
        confirmDialog.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 match the context-menu actions that started the request. Other
        // codes go to the base class.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case CONTEXT_MENU_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case CONTEXT_MENU_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending values are cleared after every result, granted or not.
        pendingType = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(final int actionItemType, int idx)
    {
        // The action and row are stored before the dialog, because the positive button leaves for
        // the system settings screen, and onActivityResult needs them on return.
        pendingType = actionItemType;
        pendingItemId = idx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this app's package.
                                // Request code 50 ties the return to onActivityResult.
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Check if the caller has a special permission called `WRITE_SETTINGS`.
     *
     * @return True if the runtime permission have been granted, otherwise false.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, which is why the check is
        // version-gated.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            granted = Settings.System.canWrite(this);
        }
        // For < Android M, the permission was granted upon installation.
        return granted;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata2)
    {
        // Clearing these at once stops the progress dialog's cancel listener from cancelling a
        // task that has already finished.
        infoTask = null;
        pendingItem = null;
        // The dialog work is posted to the activity's handler, so it runs on the main thread even
        // if the metadata callback does not.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result, or the shared empty instance, gives a title-only dialog with
                    // no stream section.
                    if (metadata2 == null || metadata2 == TrackMetadata2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");
                        String radioName = metadata2.getSongTitle();
                        if (radioName.length() > 0)
                        {
                            // Example: item title "Radio One" and song title "Hello" give "Radio
                            // One", two line separators, then "Hello". An empty song title leaves
                            // just "Radio One".
                            trackInfoTitle = item.title + (eol + eol) + radioName;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: the status online or offline (any
                        // nonzero status counts as online), the current and unique listeners, the
                        // peak, the maximum and the bitrate.
                        trackInfoShoutcast = getString(metadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata2.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata2.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata2.bitrate);
                    }
                    // Streams have no tag data, so artist, album and year are blanked.
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether this URI is the last one that failed.
                    if (isNewTrack(item.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrack(String trackUrl)
    {
        // True for any non-null URI other than the last failing one. Example: after a failure with
        // -1 for URI U, U gives false and the stream dialog opens without a fetch.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The framework calls this once per id until removeDialog. The track-info dialog is then
        // reused, and its contents are refreshed in onPrepareDialog.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is inflated without a parent and kept in a field, so later prepares and
                // state saves can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev36.nigerianmusicandartistes.R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertDialogBuilder.create();
                break;
            // An indeterminate progress dialog shows while the metadata is fetched. It is removed,
            // not dismissed, so the next show builds a new one.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and forgets the item. Without a task,
                        // the dialog is just dismissed by cancelling.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The track-info dialog is filled from the saved fields, so content restored from the
        // bundle appears without another fetch.
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the flag is off or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.track_has_no_title));
                    }
                }
                //..
                View headerView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_heading);
                // Each section (artist, album, year, stream info, description) has a heading, a
                // line and a text. All three are shown for a non-empty value and all three are
                // hidden for null or empty.
                View lineView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                //..
                headerView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                //..
                headerView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                //..
                headerView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                //..
                headerView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted to run after the ScrollView has laid out its
                            // new text. Scrolling earlier would have no content height to move
                            // within.
                            scrollView.post(new Runnable()
                            {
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
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // This branch runs each time the progress dialog is shown, including when a managed
            // dialog is restored after recreation with pendingItem taken from the bundle.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams take their metadata from the stream URL. Other items read tags from
                // an asset or a file.
                if (item.type.isLiveStream())
                {
                    // A stream that failed last time skips the network fetch and opens the dialog
                    // with empty metadata.
                    if (isNewTrack(item.uri))
                    {
                        // Get the stream metadata in the background, and show it via the callback:
                        pendingItem = item;

                        // The download callback hands the result to showTrackInfo. On error only
                        // the URL may be recorded, and the progress dialog stays up until
                        // cancelled.
                        MetadataTask.DownloadCallback metadataListener = new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only error codes -3 and -1 store the URL in lastBadHtml; all
                                // other errors are dropped.
                                if ((errorCode == -3) || (errorCode == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // The task is kept in infoTask so the progress dialog's cancel listener
                        // and onDestroy can stop it.
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        infoTask = metadataTask;
                        String[] urls = new String[1];
                        urls[0] = item.uri;
                        metadataTask.execute(urls);
                    }
                    else
                    {
                        // The empty metadata shows the title and description only, and the
                        // analytics label records the earlier failure.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Shared by the asset and file tasks. On load it fills artist, album and year
                    // from the tags, or blanks them for a null result, and opens the info dialog.
                    MetadataListener infoListener = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata result)
                        {
                            // The tags of the file give the artist, album and year.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            infoTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (result != null) ? result.artist : "";
                            trackInfoAlbum = (result != null) ? result.album : "";
                            trackInfoYear = (result != null) ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    // Assets are opened through the AssetManager. The descriptor is handed to the
                    // background task rather than a path.
                    if (item.isAsset())
                    {
                        // This is an asset:
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            // The asset may be in the playlist's folder:
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "track1.mp3" open
                            // "music/track1.mp3". A null or empty folder opens the URI as given.
                            if (playlistFolder != null && !"".equals(playlistFolder))
                            {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            AssetManager assetManager = getAssets();
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException e)
                        {
                            // On failure the lookup is abandoned and a title-and-description
                            // dialog is posted instead, so the spinner does not stay up.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Read the file info in the background:
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        // Other items are read by path in FileInfoTask, with the same listener.
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Error
                if (handler != null)
                {
                    // Without an item there is nothing to look up, so the spinner is removed in a
                    // posted task after this callback returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettings. The outcome is decided by
        // canWriteSettings, not by resultCode.
        if (requestCode == 50)
        {
            // When writing is now allowed and an action is pending, the chain moves on to the
            // storage permission step with the same action and row.
            if (canWriteSettings())
            {
                // The user gave permission
                if (pendingType != -1 && pendingItemId != -1)
                {
                    requestPermission(pendingType, pendingItemId);
                }
            }
            else
            {
                // The user did not give permission:
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        // Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE gives false.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    private void setRingtone(int idx, int ringtoneType)
    {
        // Check for external storage:
        String state = Environment.getExternalStorageState();
        // The sound can only be set while external storage is mounted. Otherwise a message names
        // the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index gives no item and the could-not-get-item message.
                if (playlist.isValidIndex(idx))
                {
                    item = playlist.getItem(idx);
                }
                if (item != null)
                {
                    // Make sure it's not a stream:
                    boolean isLive = item.type.isLiveStream();
                    // Live streams cannot become a sound. The message names the type through
                    // getTypeName.
                    if (isLive)
                    {
                        Toast.makeText(Audio197834.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Check for phone capability:
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start a service to handle this:
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            // SetRingtoneService receives the item, the playlist folder for asset
                            // paths and the RingtoneManager type. It reports back with
                            // RINGTONE_SET or ERROR broadcasts.
                            svcIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svcIntent);
                        }
                        else
                        {
                            Toast.makeText(Audio197834.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio197834.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio197834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio197834.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types used by the context menu are mapped. Any other
        // value throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, then adds the URL
     * after a space when the item allows sharing. For example, title "Song" with year "1999" only
     * gives "Song (1999)". Without a title the URI alone is used. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String getShareText(AudioItem item)
    {
        String postText = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    name += " (";
                    // Example: album "Live", artist "Band" and year "1999" give "Song (Live, Band,
                    // 1999)". Artist alone gives "Song (Band)". Album and year give "Song (Live,
                    // 1999)".
                    if (hasAlbum)
                    {
                        name += album;
                        if (hasArtist)
                        {
                            name += ", " + artist;
                        }
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        name += artist;
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else // if (hasYear)
                    {
                        name += year;
                    }
                    name += ")";
                }
                postText = name;
                // With a shareable URI, the link follows the title after a space, inside the
                // listening_to text.
                if (item.hasShareableUri())
                {
                    // Add the URL after a space:
                    if (postText.length() > 0)
                    {
                        postText += " ";
                    }
                    postText += item.uri;
                }
            }
            else
            {
                // Without a title the URI alone is used. When it is also empty the result stays
                // empty, and callers supply their own fallback.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    postText = item.uri;
                }
            }
        }
        // Empty input stays empty, so callers can test the length to choose a fallback.
        postText = postText.length() > 0 ? getString(R.string.listening_to, postText) : "";
        return postText;
    }

    @Override
    protected final String getActivityType()
    {
        // The type string handed to the base activity.
        return "Audio";
    }

    /**
     * Empty override. super is not called, so the base class's handling of leaving the screen is
     * skipped here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When the activity starts, it binds to an existing AudioService or starts it if needed
     */
    private boolean bindStarted;
    /**
     * True only between onServiceConnected and onStop or a disconnect. bindStarted covers the time
     * before the connection arrives.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * cacheBound and cacheService are set only by cacheConnection. While cacheService is null,
     * download and delete actions fall back to intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service switches to the shared file "audio_cache.dat", then calls
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder, and the service is read from its
            // serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio197834_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag and trackInfo are cleared. cacheService keeps its last reference.
            cacheBound = false;
            trackInfo = null;
        }
    };

    /**
     * Reconciles each playlist track's cache record with the files on disk and with the service's
     * playback state, in the background. It returns a Boolean that makes onPostExecute redraw the
     * list. The activity field must be set before execute, because doInBackground dereferences it
     * immediately.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * The screen whose playlist, cache service and audio service the task reads. It is read
         * from the background thread.
         */
        Audio197834 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean bool1 = (Boolean) result;
            // A cancelled task never redraws, even when it found changes.
            if (!isCancelled())
            {
                if (bool1)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfObject1)
        {
            boolean changed = false;
            // Both the playlist and the cache service are required. Without the cache service, no
            // record can be checked.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // With caching disabled, every cached record fails verification below and is
                // marked not cached.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, every comparison is made against
                    // AudioItem.empty() instead of that playlist's track.
                    AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            // The item's URI is the cache key for every call to the cache service.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(cacheKey))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(cacheKey);
                                // A record marked cached stays so only when caching is allowed and
                                // its file name is non-empty and exists under the cache path.
                                // Otherwise the flag is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean valid = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
                                    if (!valid)
                                    {
                                        activity.cacheService.setFlag(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is confirmed as cached when its file
                                    // exists. Otherwise the record returns to NONE. Both outcomes
                                    // count as a change.
                                    boolean verified = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
                                    if (verified)
                                    {
                                        activity.cacheService.setFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so a record just reset to NONE is still seen here with
                                // its earlier state.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued tracks start downloading only with auto-download enabled,
                                // and only when downloadable and not live.
                                if (allowDownloading && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    //  Set to stopped if not playing
                                    if (!isPlayingThisPlaylist || !isCurrentItem)
                                    {
                                        // A PLAYING or STREAMING mark left on a track that is not
                                        // the service's current one in this playlist becomes
                                        // STOPPED.
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mark the current track with the playback state
                            if (isPlayingThisPlaylist && isCurrentItem)
                            {
                                // The current track's state is set from the service whether or not
                                // it was already tracked: STREAMING or PLAYING while playing,
                                // PAUSED when paused. A stopped service leaves it alone.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run. Queued downloads and
                    // playback states are left as they are.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheKey = item.uri;
                            if (activity.cacheService.isTracked(cacheKey))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.cached)
                                {
                                    boolean verified = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
                                    if (!verified)
                                    {
                                        activity.cacheService.setFlag(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean verified = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
                                    if (verified)
                                    {
                                        activity.cacheService.setFlag(cacheKey, true);
                                    }
                                    else
                                    {
                                        //  Downloaded but no longer available
                                        activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService localCacheService = this.activity.cacheService;
            }
            // Boxed so onPostExecute can unbox it. Any change made in the loop gives true.
            return new Boolean(changed);
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install its playlist, NOT_LOADED falls
     * back to expanding, ERROR may stop the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String requestedAction = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(requestedAction))
            {
                // Must be worked out before playlist is replaced. It is true when the service has
                // no queue or its queue is the screen's old playlist, and only then is the
                // service's queue swapped for the new one.
                boolean sameQueue = false;
                if (audioService != null)
                {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSamePlaylist(playlist))
                    {
                        sameQueue = true;
                    }
                }
                // User-selected repeat and shuffle modes take over the loaded ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Reading both modes before the swap means preferences decide them, not whatever
                // the loaded file contained.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not in the
                // broadcast. A null slot leaves the screen unchanged.
                Playlist pmPlaylist = Audio197834_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null)
                {
                    playlist = pmPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the loaded copy with the track the service is on before the adapter
                    // displays it.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back with the modes just applied, so the saved file
                    // matches the screen.
                    savePlaylist();

                    // audioService is non-null here, because sameQueue can only become true inside
                    // the null check above.
                    if (sameQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the panel for the new playlist and, when the service is paused on
                    // it, starts blinking the current time.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(requestedAction))
            {
                // No usable saved copy exists, so the playlist is built again by expanding, which
                // also shows the spinner.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(requestedAction))
            {
                // Same installation as LOADED, but without savePlaylist, because the expand
                // request asked the manager to save.
                boolean sameQueue = false;
                if (audioService != null)
                {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSamePlaylist(playlist))
                    {
                        sameQueue = true;
                    }
                }

                // User-selected repeat and shuffle modes take over the loaded ones
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pmPlaylist = Audio197834_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null)
                {
                    playlist = pmPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    // Show the new settings:
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager provided a playlist.
                stopRefreshAnimation();
            }
            else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(requestedAction)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.broadcast.ERROR".equals(requestedAction))
            {
                // The status extra names a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for an unknown name.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error stops the spinner. Load and save errors leave
                        // the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Neither
     * action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String requestedAction = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(requestedAction))
            {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(requestedAction);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts in the control panel and the list, but only while the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            // Only update the screen if the service is playing this playlist
            if (!isPlayingThisPlaylist())
            {
                // Broadcasts about another playlist are dropped, so this screen keeps showing its
                // idle state.
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // The STATE extra names an AudioService.PlaybackState constant. A null or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);

                switch (playbackState)
                {
                    // Preparing shows the new title, shows the pause button and resets the seek
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar, which it looks up if needed, and the time,
                    // shows the play button, and stops blinking. The title is cleared to "" unless
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole panel, which also restarts the one-second
                    // progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time, until
                    // stopBlinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions update the panel only while the seek bar is cached. After onStop it is
                // null until refreshPlaybackUi finds it again.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while stopped blanks the title,
                // unless the title is already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);

                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(
                        getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. TRACK_CHANGED has no handling here.
                String error = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This screen's playlist. After onServiceConnected it may be the same object as the service's
     * queue, so changes to one show in the other.
     */
    private Playlist playlist;

    // View references for easy access
    private SeekBar seekBar;
    /**
     * Cached lookups that onStop resets to null. Their users look them up again when needed.
     */
    private TextView titleView;
    /**
     * The last text handed to setTrackTitle. It is saved in the bundle and compared with no_track
     * to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * Looked up in onCreate or lazily in setPlayPauseVisible. Exactly one of the two is visible
     * after each update.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Read only when building the fallback share text through TrackNames.getName.
     */
    int trackIndex = -1;

    /**
     * The current service type or one that is pending startup
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so quick repeated taps update the message instead
     * of queueing several.
     */
    private Toast toast = null;

    /**
     * These switches control which context-menu entries are added and whether their handlers act.
     * With ringtone, notification and alarm off, those entries never appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * When true, the first connection or refresh that finds both playlist and service starts track
     * 0 once. onCreate sets it false.
     */
    private boolean startPending;
    /**
     * A track index requested by the launching intent, or -1 for none. It is consumed once, by
     * refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * When the connection arrives, the panel is refreshed, blinking starts when the service is
     * paused on this playlist, and the screen and service agree on one playlist. Pending auto-play
     * then starts, and the shuffle and repeat icons are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder, and the service is read from its
            // serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // Start the blinking if the service is paused:
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            // Both must exist to reconcile playlists. Otherwise only the icons are updated.
            if (playlist != null && audioService != null)
            {
                // A non-empty queue that is this playlist is adopted. A null or empty queue
                // receives this playlist. A non-empty queue for another playlist is left alone.
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.size() != 0)
                {
                    if (playlist.isSamePlaylist(queue))
                    {
                        // Use the service's copy of the playlist
                        playlist = queue;
                        // Resetting the start position and auto-resume keeps an earlier saved
                        // position from applying to the next play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(queue);
                        }
                    }
                }
                else
                {
                    // The service's queue is empty, so give it this playlist:
                    audioService.setPlaylist(playlist);
                    // The service now holds this screen's playlist object, with no start position
                    // and no auto-resume.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track request takes precedence over a pending start at index 0. Both
                // are cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                }
                else if (startPending)
                {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Icons come from the stored modes, which may differ from the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag changes. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick of the timer flips the current-time view between visible and invisible. The timer
     * is started on pause and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Turn on or off:
                if (titleVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // titleVisible holds the state for the next tick. It starts false, so the first
                // tick hides the time.
                titleVisible = !titleVisible;
            }
        }

    });
    private boolean titleVisible = false;

    /**
     * Created during construction, so it is bound to the main thread's looper. Track-info results
     * are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once and reschedules itself every 1000 ms while the service is
     * playing. It stops on its own once playback pauses or stops. Example: position 65000 ms shows
     * the text TimeFormatter gives for 65000.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The time text then shows
                    // "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar ties the next tick to that view, and polling ends
                    // when playback is no longer running.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    @Override
    public void onClick(View target)
    {
        // A null view is ignored. The remaining views are told apart by id.
        if (target == null)
        {
            return;
        }
        int viewId = target.getId();
        if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this screen's playlist to the service first, then starts the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackToPlay = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackToPlay);
                startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getString(R.string.Audio197834_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio197834");
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.prev)
        {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the list selection moves, and nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
                Toast.makeText(Audio197834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Stepping locally passes MANUAL as the reason to the playlist.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio197834.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        // Until the menu is created, remember to start it later:
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view when the item exists. Any deferred start is cancelled in
        // either case.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        // Without one nothing in the panel is updated.
        seekBar = (SeekBar) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // With no service, or a service on another playlist, the panel shows the idle state:
        // disabled seek bar, zero times, no_track title and the play button.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // From here on audioService is non-null and playing this playlist.
        seekBar.setEnabled(true);

        // The seek bar's range is set to the track's duration, so POSITION_CHANGED values and the
        // polled positions map directly onto it.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is not yet shown or still reads no_track. An
            // error or stream title already displayed stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime != -1)
            {
                String totalTimeStr = TimeFormatter.format(totalTime);
                setTotalTime(totalTimeStr);
            }
            else
            {
                setTotalTime("0:00");
            }
            // Polling starts only while playing. Each call while playing posts one more callback.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener is set on every refresh. Only user drags seek, and only while this
        // playlist is playing, so progress set in code never seeks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        // Passes the service's playing state. setPlayPauseVisible combines it again with
        // isPlayingThisPlaylist.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the manager to read the saved playlist file. A file older than the given age counts as
     * unusable. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long fileAgeInMilliSecs)
    {
        // Asynchronously load the playlist
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.LOAD", null, this, Audio197834_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio197834_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeInMilliSecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The SAVE intent carries only the file name. The playlist itself goes through the
        // manager's static current-playlist slot, which must be set before startService.
        Intent svcIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio197834.PlaylistManager.action.SAVE", null, this, Audio197834_PlaylistManager.class);
        svcIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio197834_playlist.json");

        // Save this playlist:
        Audio197834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist loaded)
    {
        // Hands the freshly loaded playlist to the service while keeping the service's current
        // track selected in it. If the service's queue does not match the screen's playlist and is
        // also not the same as the loaded one, the method returns without touching the service.
        // Otherwise the loaded copy replaces the service's queue and start position.
        if (audioService != null && loaded != null)
        {
            // Without a service queue, the loaded playlist is simply handed over.
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null)
            {
                // Playlist.prepare runs before the queue is compared with the screen's playlist.
                Playlist.prepare();
                if (!serviceQueue.matches(playlist))
                {
                    // Example: the queue differs from both the screen's playlist and the loaded
                    // one, so the method returns and the service keeps its own queue.
                    if (!serviceQueue.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // The queue's selected index is trusted only when its item is the service's
                    // current item. Otherwise the loaded playlist is searched, first by item and
                    // then by URI.
                    int selectedIndex = serviceQueue.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(selectedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            selectedIndex = loaded.indexOf(currentItem);
                            if (selectedIndex == -1)
                            {
                                // Example: the current item is found neither as an object nor by
                                // equality, but a loaded track has the same URI, so that track's
                                // index is used.
                                selectedIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's own
                    // selection unchanged.
                    if (loaded.isValidIndex(selectedIndex))
                    {
                        loaded.setCurrentIndex(selectedIndex);
                    }
                }
                // The loaded copy takes the service's playback state, so the rows show the track
                // as playing or paused.
                loaded.playerState = audioService.getState();
            }
            // The loaded playlist always ends up as the service's queue, with start position 0,
            // unless the early return above was taken.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void setPlayPauseVisible(boolean playing)
    {
        // The pause button shows only when playing and the service is on this playlist. Example:
        // the service plays another playlist, so the play button shows here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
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
     * SEQUENTIAL uses the shuffle drawable in tintColor. SHUFFLE keeps the current drawable in
     * accentColor. Unknown modes are drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable in tintColor. ONE_TRACK uses the repeat-one drawable in
     * accentColor. ALL_TRACKS uses the repeat drawable and ends up in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The Toast is created on first use with an empty text and reused afterwards. Null or
            // empty messages are ignored.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Unlike titleView and seekBar, these cached views are kept across onStop.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Looks the view up on first use and ignores the call when the layout has no total-time view.
     */
    private void setTotalTime(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    /**
     * The view cached here is the one blinkHelper toggles and stopBlinking makes visible again.
     */
    private void setCurrentTime(String current)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(current);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so saved state and no_track
        // comparisons follow the last requested text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Only acts once the current-time view has been looked up. The timer is stopped and the time
     * is left visible.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
