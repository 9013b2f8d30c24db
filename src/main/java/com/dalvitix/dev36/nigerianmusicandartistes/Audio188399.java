/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService.
 * When the track resources are expandable, Audio188399_PlaylistManager loads a saved JSON copy, or
 * expands the playlist when none loads, and reports back by local broadcast. Otherwise the
 * activity builds a fixed playlist from resource arrays at once. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters, so live service state
 * exists only between those calls. Buttons, the options menu and a per-row context menu become
 * intents to the service, shuffle and repeat choices persist in shared preferences, and context
 * items also set ringtones after permission steps or fetch track metadata into a dialog.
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

/**
 * Implementing both PlaylistAdapter callbacks lets the adapter built in refreshPlaylistView report
 * row clicks and context-menu creation straight back here, while View.OnClickListener serves every
 * transport button wired in onCreate.
 */
public class Audio188399 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the managed-dialog API (showDialog, onCreateDialog, onPrepareDialog): 2 is the
     * finished track-info dialog and 3 the indeterminate progress dialog shown while metadata is
     * fetched; onPrepareDialog keys its two branches on these values.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These codes do double duty: they are the runtime-permission request codes routed in
     * onRequestPermissionsResult and the selector that requestRingtonePermission maps to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so the three values must
     * stay distinct from each other.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Kept apart from the permission codes above so that onActivityResult can recognise the return
     * from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Obtained in onCreate; every receiver registered in onStart is registered and later
     * unregistered through this same instance, so broadcasts stay inside the process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean enabled = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; resolveTheme hands it
     * this activity and the literal "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    @Override protected final boolean resolveTheme() { return themeResolver.resolve(this, "none"); }

    /**
     * Supplies the base activity with the class-name list held in the string array
     * activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188399_activity_title);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }
    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private final static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * onCreate dereferences R.id.recycler from this layout without a null check, so audio_main
     * must contain that view; the other ids looked up here are optional.
     */
    @Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // True only on a fresh launch; it is consulted only in the branch where the playlist
        // manager is already busy, to recompute whether the refresh item is needed.
        boolean firstRun = (savedInstanceState == null);

        setActivityTitle(R.string.Audio188399_activity_title);

        // The transport controls live in a separate layout inflated into this stub; passing -1
        // (View.NO_ID) to setInflatedId leaves the inflated root with the id declared in its own
        // layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields shared with setPlayPauseVisibility, which
        // does the same lazy lookup; whichever method runs first fills them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The remaining buttons are not cached; they only need their clicks routed to onClick,
        // which tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that its own size does not depend on adapter
        // contents, so item changes need no relayout of the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores state written by onSaveInstanceState; the keys must match those used there
        // exactly. A non-null saved pendingTrackItem means a metadata lookup was under way, which
        // later forces a zero max age for the playlist load.
        boolean restore = (savedInstanceState != null);
        boolean gettingTrackInfo = false;
        if (restore) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is reapplied at once so the track title shows before the service
            // reconnects and updateSeekBar runs again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags feed onCreateOptionsMenu, which decides from them whether the refresh
            // item stays and whether its spinner must start when the menu is built.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // On a fresh launch the index comes from the launching intent's extra; after
            // recreation it comes from saved state, where it is -1 once the track has been played,
            // so a rotation does not start the same track again. -1 means no autoplay.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset here; refreshPlaylistView and onServiceConnected test it to decide whether to
        // start track 0.
        startPlayingFirst = false;
        // Only when the manager is neither loading nor expanding does this activity decide between
        // an expandable playlist, which is loaded asynchronously, and a fixed one built right
        // here; otherwise it waits for the running request's broadcast.
        if (!Audio188399_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio188399_track_types,
                    R.array.Audio188399_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 1 * 1440 * 60 * 1000 = 86,400,000 ms, one day, sent as the load request's
                // max-age extra. It is zero when a track-info dialog is open or its lookup was in
                // flight.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo)
                        ? (1 * 1440 * 60 * 1000)
                        : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed playlist is built synchronously from four parallel resource arrays.
                // Its path and id (the activity class name) are the same values expandPlaylist
                // uses, so both routes produce playlists with matching identifiers.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188399/playlist_555693_214224_188399";
                builder = builder.addTracks(this,
                        R.array.Audio188399_track_files,
                        R.array.Audio188399_track_titles,
                        R.array.Audio188399_track_descriptions,
                        R.array.Audio188399_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the persisted preferences, so the rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expand is already running, for example across a rotation, so no new
            // request is sent. On a first run the expandable flag is recomputed so the refresh
            // item appears, and a running expand gets its spinner back.
            if (firstRun) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio188399_track_types,
                        R.array.Audio188399_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio188399_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet; in that case startRefreshSpinner only records
                // startProgressPending and onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent from the toolbar theme instead of a given
        // color.
        applyToolbarColors(-1);
    }

    /**
     * -1 is the sentinel for deriving the accent from the toolbar theme's foreground color; any
     * other value is used directly. When R.attr.toolbar_theme resolves to 0, the accent keeps its
     * previous value and the inactive color equals it.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = toolbarColor;
        }
        // The inactive color starts equal to the accent and is replaced by the theme's secondary
        // color derived from the accent when a toolbar theme exists.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators start in the inactive color; updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent for active modes.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A controlBackgroundColor of -1 leaves the controls background untouched; the toolbar color,
     * including its own -1 sentinel, is passed on to applyToolbarColors unchanged.
     */
    @Override
    protected final void applyThemeColors(int controlBackgroundColor, int toolbarColor) {
        if (controlBackgroundColor != -1) {
            this.controlsBackgroundColor = controlBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start, so the field follows the current preference rather than the
        // STREAM default.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags together stop a second bindService call: binding is set before the call
        // and bound only in onServiceConnected, and onStop clears both. BIND_AUTO_CREATE creates
        // the service if it is not yet running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet at this point, so this normally shows the empty
        // no-track state; onServiceConnected calls updateSeekBar again once the binder arrives.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. The manager's stored status chooses
        // the step: EXPANDED triggers a new expand, SAVED reloads with a one-day max age
        // (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio188399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 1440 * 60 * 1000);
            }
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

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Stores the first fully visible row and the player state before the activity leaves the
     * foreground, so refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        configurationRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second request does not
        // overlap a running one.
        if (playlistExpandable && !Audio188399_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlink();

        // A bind still pending is released as well, because bindService was already called for it;
        // clearing both flags lets the next onStart bind again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // Clearing trackTitleView makes the next updateSeekBar rewrite the title from the service,
        // and a null seekBar stops progressUpdater from touching the bar after the activity stops.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressPending, so a later menu creation does not restart the spinner.
        stopRefreshSpinner();
    }

    /**
     * Cancels any in-flight metadata lookup and drops references to the pending item and the
     * service object, which onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is saved only while the info dialog is
     * open and its view exists; otherwise no offset is saved and onCreate restores its default of
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key "LastBad7Html" holds lastInvalidInfoUrl, the last stream URI whose metadata came
        // back empty.
        savedInstanceState.putString("LastBad7Html", lastInvalidInfoUrl);
        // After refreshPlaylistView or onServiceConnected has played the track this is -1, which
        // is what keeps recreation from replaying it.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean configurationRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds the refresh item; startRefreshSpinner expands its
     * action view, and when it is null the request is remembered in startProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean refreshPending;
    private boolean playlistExpandable;

    /**
     * Hands the manager an empty playlist with this activity's path, id and persisted modes
     * through setCurrentPlaylist, then passes the four resource-array ids and the JSON file name
     * so it can fill the tracks. The result returns as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio188399_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188399/playlist_555693_214224_188399";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio188399_PlaylistManager.setCurrentPlaylist(playlist);

        // Only resource ids travel in the intent; the manager reads the arrays itself.
        // SAVE_AFTER_EXPANDING asks it to write Audio188399_playlist.json once expansion finishes.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188399_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188399_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188399_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188399_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188399_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the row saved by saveListPosition. Autoplay waits until both a playlist and a connected
     * service exist; without the service the pending index stays set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio188399);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the named file from
        // getPrefs; "listIndex" defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // A requested track plays only if the service is stopped, or paused on a different
        // playlist, so an existing session is not interrupted. Example: autoPlayTrack 3 while the
        // service is paused on this same playlist plays nothing, but the index is still reset to
        // -1 so it is not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist temp = audioService.getPlaylist();
                boolean samePlaylists = playlist.isSamePlaylist(temp);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !samePlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayingFirst) {
                Playlist temp = audioService.getPlaylist();
                boolean samePlaylists = playlist.isSamePlaylist(temp);
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylists)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlayingFirst = false;
        }
    }

    private Playlist playlist;
    private boolean startPlayingFirst;

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored before anything is
     * played or tracked.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio188399_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188399");
    }

    private int autoPlayTrack = -1;

    /**
     * Moves the playlist's current index, takes the item from the adapter rather than the
     * playlist, then gives the service this playlist with a zero start position and autoresume
     * off, and sends the play action carrying the index. recyclerView must be set, because the
     * adapter is read without a check. Without a connected service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar replace the title
                // with the service's now-playing text.
                trackTitleView = null;
                // If the connection is not up yet, binding with the same intent connects it, and
                // onServiceConnected then refreshes the seek bar; otherwise the seek bar is
                // refreshed now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * A named private file, separate from getPreferences, that holds the persisted REPEAT_MODE and
     * PLAYLIST_MODE enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists its name
     * with commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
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
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * With SHUFFLE the local playlist is reshuffled. The service's playlist takes the same mode
     * and is shuffled only when hasSameOrder reports that its order differs from the local one, or
     * when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!temp.hasSameOrder(playlist)) {
                        temp.shuffle();
                    }
                } else {
                    temp.shuffle();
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
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no RepeatMode
            // constant; the default is OFF's name when nothing is stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // repeatMode is null here only when getPrefs returned null; then the local playlist, the
        // service and finally OFF are tried in that order.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode: SEQUENTIAL's name when nothing is stored, and valueOf
            // throws for an unknown stored name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The share item becomes an always-shown action, or is removed when sharing is disabled. The
     * refresh item is kept only when refreshPending is true, and is remembered so the spinner can
     * expand it; a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs every time the menu is shown, checking the submenu entry that matches the persisted
     * mode. Any shuffle mode other than SEQUENTIAL checks the "on" entry, and an unlisted repeat
     * mode leaves the "off" entry selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean dismissParent = false;

        switch (item.getItemId()) {
            // Saves the scroll position before re-expanding, so the refreshed list can scroll back
            // to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio188399_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188399");
                Analytics.trackEvent("Audio", "Refresh", null);
                dismissParent = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dismissParent = true;
                break;
            // Repeat entries act only when a playlist exists; shuffle entries below always act but
            // leave dismissParent false, so they also fall through to super.
            case R.id.repeat_mode_off:
                dismissParent = (playlist != null);
                if (dismissParent) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                dismissParent = (playlist != null);
                if (dismissParent) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                dismissParent = (playlist != null);
                if (dismissParent) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text is chosen in order: the service's now-playing text (unless it is the
            // no_track string) plus the item's URI when shareable; else the local playlist's
            // current item via formatListeningTo; else the TrackNames name for pendingTrackIndex.
            // Example: now-playing "X" with shareable URI "u" gives listening_to("X") followed by
            // " u".
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = formatListeningTo(currentItem);
                }
                if (listeningTo.length() == 0) {
                    String trackName = TrackNames.getName(this, pendingTrackIndex);
                    listeningTo = getString(R.string.listening_to,
                            trackName);
                }
                // A plain ACTION_SEND with text/plain, started without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                dismissParent = true;
                break;
            // Sends the service's own stop action to its class; nothing happens while the service
            // is not connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                dismissParent = true;
                break;
        }

        if (dismissParent) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both objects exist and the service holds this playlist by isSamePlaylist;
     * seek-bar, blink, play/pause and broadcast handling are all gated on this, so playback of a
     * different playlist does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingPlaylist;
    }

    /**
     * With these values the context menu offers only track info (group 6) and share (group 4); the
     * ringtone, notification and alarm entries need their flag set, and the ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * The group id encodes the action and the item id the row position, which
     * onContextItemSelected decodes; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row's item exists; an item-less row shows
                // the generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the position from the item id and the action from the group id. Ringtone groups 1 to
     * 3 first need write-settings access, sending the user to the system screen when it is
     * missing, then storage permission. Any group not listed goes to super, as does an item id of
     * -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                /* Ringtone */
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                /* Notification sound */
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                /* Alarm sound */
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4:
                /* Share */
                Intent intent = null;
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String listeningTo = formatListeningTo(trackItem);
                            // formatListeningTo passes only a non-empty text through the
                            // listening_to format, so an empty result falls back to the track
                            // name.
                            if (listeningTo.length() == 0) {
                                String trackName = TrackNames.getName(this, pendingTrackIndex);
                                listeningTo = getString(R.string.listening_to,
                                        trackName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                /* Playlist Track Info */
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // for DIALOG_GET_TRACK_INFO reads it to start the lookup; reversing the
                        // two lines would prepare the dialog with no item.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                /* Download and play */
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            // The service PLAY intent is wrapped as a PendingIntent for the cache
                            // service to fire after the download, carrying a second PendingIntent
                            // that reloads the JSON playlist. Each gets a fresh IdGenerator
                            // request code, since PendingIntents whose intents differ only in
                            // extras are otherwise treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            Intent loadPlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                            loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                            }
                            loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188399_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }
                            String loadFilename = "Audio188399_playlist.json";
                            Intent loadPlaylistService = Audio188399_PlaylistManager.createLoadIntent(this, loadFilename);
                            loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistService, 0));
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent1 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                    intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent1);
                                }
                                getEventName();
                                getString(R.string.Audio188399_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio188399");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                /* Download */
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri);
                            } else {
                                Intent intent1 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                }
                break;
            case 13:
                /* Cancel download */
                if (playlist != null
                        && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
                /* Play */
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio188399_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188399");
                break;
            case 15:
                /* Play */
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio188399_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio188399");
                break;
            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current track; a pause for any other row is ignored.
            case 16:
                if (audioService != null) {
                    boolean playingPlaylist = false;
                    if (playlist != null) {
                        Playlist temp = audioService.getPlaylist();
                        playingPlaylist = playlist.isSamePlaylist(temp);
                        if (playingPlaylist) {
                            playingPlaylist = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    if (playingPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean playingPlaylist = false;
                    if (playlist != null) {
                        Playlist temp = audioService.getPlaylist();
                        playingPlaylist = playlist.isSamePlaylist(temp);
                        if (playingPlaylist) {
                            playingPlaylist = playlist.isCurrentIndex(trackIndex);
                        }
                    }
                    if (playingPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            // For the track currently playing from this playlist, playback seeks to 0 and the
            // cached progress is reset; for any other track only the cached progress is reset, and
            // only when the cache service is bound. Rows are redrawn only when something was
            // reset.
            case 18:
                /* Reset playback position */
                if (audioService != null
                        && playlist != null) {
                    Playlist temp = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(temp) && playlist.isCurrentIndex(trackIndex);
                    boolean reload = false;
                    if (playingPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reload = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reload = true;
                    }
                    if (reload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // to AudioCacheService when it is not bound.
            case 19:
                /* Delete */
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent1 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                            startService(intent1);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group returns true, including ones that did nothing because a flag was off
        // or an object was missing.
        return true;
    }

    /**
     * Carry the request and row across the asynchronous permission or settings round trip; -1
     * means nothing pending, and denial, cancel or completion reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE: with a rationale dialog when the
     * platform asks for one, otherwise directly under this request code. If storage is already
     * granted, the request code is mapped to a ringtone type and applied at once.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why storage access is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio188399.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
            // same mapping onRequestPermissionsResult uses.
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers Back or an outside touch, which trigger neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog mainDialog = builder.create();
        mainDialog.show();
    }

    /**
     * Applies the ringtone type for the row stored in pendingPermissionTrack when the first result
     * is granted; an empty grantResults array, as after an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs after every branch, including codes passed to super, so pending state never
        // outlives one permission result.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * OK opens ACTION_MANAGE_WRITE_SETTINGS for this package; the return lands in onActivityResult
     * under REQUEST_WRITE_SETTINGS, which continues with the stored request and row.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so access counts as
     * allowed; Settings.System.canWrite exists from API 23 on.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = android.provider.Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Filled by showTrackInfo or by the file and asset metadata listener, read by onPrepareDialog,
     * and kept in instance state so the info dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, which
     * runs on the thread that constructed the activity. With metadata the title becomes the item
     * title, two line separators and the song title, e.g. "Radio", "", "Tune" on three lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared with !=, so only the exact object returned by
                    // TrackMetadata2.empty() counts as empty; any other instance is treated as
                    // real metadata.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSep
                                    + lineSep
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline (status not 0
                        // means online), current and unique listeners, peak listeners, max
                        // listeners and bitrate. An empty string for this field hides the section
                        // in onPrepareDialog.
                        trackInfoShoutcast = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + lineSep
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        ) + lineSep
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        ) + lineSep
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners
                        ) + lineSep
                                + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // Logged as valid when the URI differs from the last stream that returned no
                    // metadata, otherwise as invalid.
                    if (isNewTrackUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * URI of the last live stream whose lookup returned null or empty metadata; onPrepareDialog
     * skips the network lookup for it. Declared volatile, so a write is seen by reads on any other
     * thread without further locking.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * Example: lastInvalidInfoUrl "a" and uri "a" gives false, so the stream is not queried again;
     * a null uri always gives false.
     */
    private boolean isNewTrackUrl(String uri) {
        boolean valid;
        if (uri != null) {
            valid = !uri.equals(lastInvalidInfoUrl);
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Inflated in onCreateDialog each time the info dialog is created; onPrepareDialog and
     * onSaveInstanceState read child views out of it.
     */
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    /**
     * Managed dialogs are cached until removeDialog is called; every lookup path ends with
     * removeDialog(DIALOG_GET_TRACK_INFO), so the progress dialog is built fresh for the next
     * request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel clear the flag, so a later save neither restores
                                // the dialog state nor forces a zero max age on the next create.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Back during the lookup cancels the running task and clears the pending item; it
                // does nothing when no task has been stored yet.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog each optional section shows its heading, rule
     * line and text only when its string is non-empty, and an empty title falls back to
     * track_has_no_title. For the progress dialog it starts the lookup matching the pending item's
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new description text
                        // is laid out; a scroll applied earlier could be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams are queried over the network with MetadataTask unless their URI already
            // returned nothing before, in which case empty info is shown at once; other items go
            // to AssetInfoTask or FileInfoTask. Each path stores its task so cancel and onDestroy
            // can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                // Remember a stream that returned no metadata so it is reported as invalid
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastInvalidInfoUrl = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // The empty result that follows is recorded above.
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and file lookups: a null or untitled result falls back to
                // the item title, and null metadata leaves album, artist and year null, which
                // hides those sections; the shoutcast section is always hidden for these items.
                MetadataListener infoListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        trackInfoTitle = (metadata != null && metadata.title.length() > 0) ? metadata.title : item.title;
                        trackInfoAlbum = (metadata != null) ? metadata.album : null;
                        trackInfoArtist = (metadata != null) ? metadata.artist : null;
                        trackInfoYear = (metadata != null) ? metadata.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFilename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetFilename = folder + "/" + assetFilename;
                        }
                        // AssetManager.openFd throws for assets stored compressed in the package.
                        // The catch below then drops the pending lookup and closes the progress
                        // dialog. Example: folder "music" and uri "a.mp3" open "music/a.mp3". A
                        // null or empty folder, or no playlist yet, uses the uri alone.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset items are read from the path in item.uri.
                    FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
            } else {
                // Removal is posted rather than done here because this runs inside
                // onPrepareDialog, before showDialog displays the dialog; removing it
                // synchronously would let the dialog appear afterwards anyway.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings return is handled. resultCode is not consulted; canWriteSettings is
     * queried again, and when access is now granted the stored request continues to the storage
     * permission step, otherwise the pending state is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean allowed = canWriteSettings();
                if (allowed) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private boolean hasTelephony() {
        // A device without a telephony manager is treated as a phone
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-stream item; a
     * ringtone, but no other type, also needs telephony. A row index of -1 left over from cleared
     * pending state fails the index check and shows the could-not-get-item toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean ringtoneAllowed = hasTelephony();
                        if (!ringtoneAllowed
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // type; its outcome is broadcast as RINGTONE_SET or ERROR, the actions
                            // SetRingtoneReceiver listens for.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", trackItem);
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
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
     * Example: title "Song", album "A", artist "S", no year gives "Song (A, S)". A remote
     * item appends " " plus its URI. An empty title falls back to the URI. A null item or empty
     * URI gives an empty result. A non-empty result goes through listening_to.
     */
    private String formatListeningTo(AudioItem trackItem) {
        String listeningTo = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String creators = trackItem.album;
                String serie = trackItem.artist;
                String subtitle = trackItem.year;
                boolean hasCreators;
                boolean hasSerie;
                boolean hasSubtitle;
                hasCreators = creators != null && creators.length() > 0;
                hasSerie = serie != null && serie.length() > 0;
                hasSubtitle = subtitle != null && subtitle.length() > 0;
                // Present parts are joined with ", " in the fixed order album, artist, year; e.g.
                // title "Song" with only year "1999" gives "Song (1999)".
                if (hasCreators || hasSerie || hasSubtitle) {
                    trackTitle += " (";
                    if (hasCreators) {
                        trackTitle += creators;
                        if (hasSerie) {
                            trackTitle += ", " + serie;
                        }
                        if (hasSubtitle) {
                            trackTitle += ", " + subtitle;
                        }
                    } else if (hasSerie) {
                        trackTitle += serie;
                        if (hasSubtitle) {
                            trackTitle += ", " + subtitle;
                        }
                    } else if (hasSubtitle) {
                        trackTitle += subtitle;
                    }
                    trackTitle += ")";
                }
                if (trackItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                listeningTo = trackTitle;
            } else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = trackItem.uri;
                }
            }
        }
        listeningTo = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
        return listeningTo;
    }

    /**
     * Index passed to TrackNames.getName when no share text could be built from the service or the
     * playlist.
     */
    int pendingTrackIndex = -1;

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Pause and stop forward the service's own actions. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio188399_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188399");
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows redraw, and nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Any shuffle mode other than SEQUENTIAL counts as on, so pressing the button
                // turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is remembered in startProgressPending and honoured in onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    // Service connection
    private AudioService audioService;
    /**
     * Set only in cacheServiceConnection; while null the context-menu download and delete actions
     * fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false; // Avoid multiple bind calls

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private String statusText;

    private int controlsBackgroundColor;

    private int lastRotation = -1;

    /**
     * Reconciles playlists on connect: if the service already holds a non-empty playlist that
     * isSamePlaylist matches, this activity adopts the service's object and hands it to the
     * adapter; if the service holds none or an empty one, it receives ours; a different non-empty
     * playlist is left alone.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can return null, which is why audioService is checked again before
            // each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceTracks = audioService.getPlaylist();
                if (serviceTracks != null && serviceTracks.size() != 0) {
                    if (playlist.isSamePlaylist(serviceTracks)) {
                        // Adopt the service's copy of the same playlist
                        playlist = serviceTracks;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceTracks);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Covers autoplay requested before the service was connected, when
                // refreshPlaylistView had no service to use; unlike that method, this path does
                // not check first whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayingFirst = false;
                } else if (startPlayingFirst) {
                    playTrack(0);
                    startPlayingFirst = false;
                }
            }
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect the cache index is switched to audio_cache.dat and mergeAndDelete is called with
     * the per-activity file Audio188399_cache.dat; disconnect clears the bound flag and
     * playlistTask.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio188399_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
     * while the service plays this playlist; otherwise every display resets to the no-track state
     * and the rows redraw.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no title was recorded,
                    // or it still reads no_track, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position or duration is known and is shown as
                    // 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timecode = TimeFormatter.format(seekPosition);
                        setElapsedText(timecode);
                    } else {
                        seekBar.setProgress(0);
                        setElapsedText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        String totalTimecode = TimeFormatter.format(totalDuration);
                        setTotalText(totalTimecode);
                    } else {
                        setTotalText("0:00");
                    }
                    // Starts the once-per-second progress chain only while playing;
                    // progressUpdater keeps it going itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is the service's, but the elapsed text follows the drag
                // whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timecode = TimeFormatter.format(progress);
                                setElapsedText(timecode);
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null in this branch, since the enclosing condition requires
                // it.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // No track to update
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setElapsedText("0:00");
                setTotalText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Default until onStart reads the preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reposts itself every 1000 ms while the service reports playing; a pause or stop ends the
     * chain, and updateSeekBar starts a new one. A null seekBar after onStop ends the updates too.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timecode = TimeFormatter.format(currentPosition);
                        setElapsedText(timecode);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist instead. Example: onRestart passes 86,400,000 ms, one day.
     */
    private void loadPlaylist(long deleteAfterMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.action.LOAD",
                null,
                this,
                Audio188399_PlaylistManager.class);
        String filename = "Audio188399_playlist.json";
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", deleteAfterMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist just before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.action.SAVE",
                null,
                this,
                Audio188399_PlaylistManager.class);
        String filename = "Audio188399_playlist.json";
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);
        Audio188399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; with a service holding no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the local one but is the same
                // playlist as the new one, its current track is carried over; a service playlist
                // that is not the same playlist at all makes the method return, leaving the
                // service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is still what the service
                    // plays; otherwise the playing item is searched in the new list, first as an
                    // item, then by URI. Example: index 5 now holds another item, so indexOf finds
                    // its new position; -1 leaves the index unset.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Repaints both indicators from the persisted modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks on disk
     * the path the cache service builds, which CacheSyncTask calls from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Animation
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the elapsed-time view; blinkVisible starts false, so ticks go invisible,
     * visible, invisible. The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * The pause button shows only when the service is playing and it plays this playlist; exactly
     * one of play and pause is visible whenever both views exist.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying;
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it with the accent; every other mode
     * resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in color, accent versus inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Defaults used until applyToolbarColors finds a toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is reused, so quick repeated mode toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily by their setters; seekBar and trackTitleView are cleared in onStop, so they
     * are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private void setTotalText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setElapsedText(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because it is saved in instance state
     * and compared with no_track by updateSeekBar and the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once the elapsed-time view has been found; it forces the view visible, so a paused
     * blink never leaves the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Receive messages from the AudioService to update the UI.
     *
     * @see BroadcastReceiver
     * @see LocalBroadcastManager
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast unless the service plays this playlist, which includes all
         * broadcasts before the service connects; onServiceConnected's updateSeekBar catches up on
         * that state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing shows the title
                // and the pause button, Stopped resets position and play button, Playing runs a
                // full refresh that restarts the progress chain, and Paused shows play and starts
                // blinking.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        setPlayPauseVisibility(false);
                        stopBlink();
                        // A real title is blanked on stop, but a no_track title stays as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayPauseVisibility(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timecode = TimeFormatter.format(seekPosition);
                    setElapsedText(timecode);
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped and a real title is showing is blanked instead.
                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else
                if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receive messages from the playlist manager to update the UI.
     *
     * @see BroadcastReceiver
     * @see LocalBroadcastManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED adopts the manager's playlist with the persisted modes, syncs and redraws, writes
         * it back through savePlaylist, then refreshes the seek bar and blink. NOT_LOADED falls
         * back to expanding. EXPANDED does the same adoption without saving, and stops the spinner
         * even when no playlist came back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startFromCurrentTrack = true;
                // Evaluated against the old local playlist, before it is replaced below: true only
                // when a service exists and holds no playlist or the same one.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startFromCurrentTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio188399_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (startFromCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startFromCurrentTrack = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    startFromCurrentTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio188399_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (startFromCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, which this branch leaves
                // unchanged; only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receive messages from the set ringtone service.
     *
     * @see BroadcastReceiver
     * @see LocalBroadcastManager
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receive messages from the cache service.
     *
     * @see BroadcastReceiver
     * @see LocalBroadcastManager
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Synchronize the cache index with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field the task reads and changes is reached through this activity reference.
         */
        Audio188399 activity;

        /**
         * Compares each tracked cache entry with the file on disk and with the service's current
         * track, changing flags and states as needed, and returns whether any row needs redrawing.
         * With cache history disabled, cached requires storeHistory, so every cached entry loses
         * its flag.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateView = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storeHistory = CacheSettings.isCacheEnabled();
                boolean allowCellCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, active is false, so the
                    // current-track test further down is false for every row whatever isSameAs
                    // returns.
                    AudioItem currentTrack = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file is missing, or whose history is
                                // disabled, is cleared; a DOWNLOADED entry without the flag either
                                // gets the flag back when its file exists or drops to NONE.
                                if (cacheItem.cached) {
                                    boolean cached = storeHistory && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setFlag(uri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storeHistory && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        // File was deleted
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With auto-download allowed, QUEUED entries for downloadable,
                                // non-stream items are requested again.
                                if (allowCellCaching
                                        && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Keep the cache download queue filled
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else
                                if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!active
                                        || !isCurrentTrack)) {
                                    // Fix items marked as playing or streaming which have stopped
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            // The active current track takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other state skips
                            // the row without marking the view changed.
                            if (active
                                    && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updateView = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips rows that need no
                    // change, so updateView is set only after a flag or state was actually
                    // changed.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storeHistory && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storeHistory && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(updateView);
        }

        /**
         * Runs on the main thread; a cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object updateViewArg) {
            boolean updateView = ((Boolean) updateViewArg).booleanValue();
            if (!isCancelled()) {
                if (updateView) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader playlistTask;
}
