/*
 * Runs one screen that lists the tracks of a fixed playlist, drives playback through a bound
 * AudioService, and mirrors the service's state in a seek bar, time labels, a title line and
 * play/pause, shuffle and repeat controls. The playlist is either built directly from string-array
 * resources or, when Playlist.isExpandable says so, loaded, expanded and saved through
 * Audio192007_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * the binding and the receivers exist only between those two calls. Shuffle and repeat choices
 * live in a shared preferences file and are pushed both to the activity's playlist and to the
 * service's. Context-menu actions set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, manage its cached download, or fetch its metadata into a managed
 * track-info dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Implements View.OnClickListener for the transport and indicator buttons, and the two
 * PlaylistAdapter listener interfaces, so the adapter created in updatePlaylistView reports row
 * taps to onItemClick and builds row context menus through onCreateItemContextMenu.
 */
public class Audio192007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved across recreation and compared with the no_track string in several places to decide
     * whether the title line may be overwritten.
     */
    private String statusText;


    /**
     * One resolver is shared by every instance of the class; resolveTheme asks it to resolve this
     * activity with the key "none".
     */
    private static @NonNull final ThemeResolver themeResolver = new ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio192007_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it, and before
        // onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio192007_activity_title);

        // The controls bar is a ViewStub inflated with music_controls. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id its layout gives it instead of taking
        // the stub's. If inflation yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are fields that updatePlayPauseButtons also looks up lazily,
        // so the null checks avoid a second lookup. The other buttons are needed only here, to
        // attach this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view must exist before updatePlaylistView runs later in this method; several
        // methods use recyclerView without a null check. setHasFixedSize tells RecyclerView that
        // adapter changes do not change the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog fields, the last url marked bad, the refresh flags and
        // the status line after recreation. A saved trackInfoItem means metadata was still being
        // fetched when the old instance went away, which wasGettingTrackInfo records for the
        // playlist load below.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            wasGettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // setTrackTitle writes statusText back and pushes it to the title view, so the
            // restored status shows before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // EXTRA_AUTO_PLAY_TRACK carries a track index to start once both the playlist and the
            // service are ready; -1 means none. Whichever of updatePlaylistView and
            // onServiceConnected sees both ready first consumes it.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        startPlaylistPending = false;
        // When the playlist manager is idle, an expandable playlist is requested asynchronously
        // and arrives through PlaylistManagerReceiver; otherwise the playlist is built at once
        // from the track arrays. A max age of DateUtils.DAY_IN_MILLIS (86,400,000 ms) is sent
        // normally, but 0 when the track-info dialog was open or its metadata was being fetched.
        if (!Audio192007_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio192007_track_types, R.array.Audio192007_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !wasGettingTrackInfo) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Builds the fixed playlist from the parallel string arrays of files, titles,
                // descriptions and types, taking shuffle and repeat from the saved preferences.
                // The id is this class's name, which isSamePlaylist checks elsewhere can compare
                // against.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio192007/playlist_555693_214224_192007";
                builder = builder.addTracks(this, R.array.Audio192007_track_files, R.array.Audio192007_track_titles, R.array.Audio192007_track_descriptions, R.array.Audio192007_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }
        else {
            // While the manager is already loading or expanding, nothing new is requested. On a
            // fresh launch the expandability flag is still computed so the refresh menu item
            // appears, and an expansion in progress turns the refresh indicator on, or defers it
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio192007_track_types, R.array.Audio192007_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio192007_PlaylistManager.isExpanding(this))
                setRefreshing();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The banner goes into contentAdLayout; refreshAds loads it again the same way.
        AdManager.loadBanner(this, adLayout);

        // lastRotation records the display rotation at creation; if getDefaultDisplay returns null
        // it stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyColorTheme to derive the colors from the toolbar theme rather than use a
        // given color.
        applyColorTheme(-1);
    }

    /**
     * A colorTheme of -1 derives primaryColor from the toolbar theme's foreground color; if the
     * toolbar theme resolves to 0, primaryColor keeps its previous value. Any other value is used
     * as the primary color directly.
     */
    private void applyColorTheme(@ColorInt int colorTheme) {
        if (colorTheme == -1) {
            int themeResId = ThemeUtils.getThemeResId(Audio192007.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = colorTheme;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color when a toolbar theme exists. Secondary tints the shuffle and repeat indicators in
        // their off look; primary tints the transport buttons, the title and both time labels.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(Audio192007.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Every view here is optional in the layout, so each lookup is null-checked. SRC_IN paints
        // the icon in the given color while keeping the icon's own alpha shape.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(@ColorInt int backgroundColor, @ColorInt int colorTheme) {
        // A backgroundColor of -1 leaves the controls background as it is. The music_controls view
        // is cast to LinearLayout, so the inflated controls root must be one.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // colorTheme follows the same -1 rule as the call from onCreate.
        applyColorTheme(colorTheme);
    }

    private static @NonNull String getEventName() {
        // Lower-cases "Audio" and appends a suffix, giving "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made in preferences elsewhere
        // is picked up when this screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested guards against a second bindService while the first connection is still
        // pending; onStop clears both flags after unbindService. The START action and a
        // PLAYER_TYPE of 0 travel on the bind intent.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each is registered once per start/stop cycle.
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Draws the playback controls at once; until onServiceConnected sets audioService this
        // shows the stopped, no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from another screen an expandable playlist is re-synced from the manager's
        // status: EXPANDED reruns the expansion, SAVED reloads the saved file with a one-day max
        // age, and any other status leaves the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio192007_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index to this activity's preferences
        // each time it leaves the foreground.
        savePlaybackState();

        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared on every
        // pause.
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written out only when the manager is neither saving nor expanding, so no
        // second save is queued while one of those is under way.
        if (playlistExpandable) {
            if (!Audio192007_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancels any running cache sync with interruption allowed; CacheSyncTask checks
        // isCancelled before each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs whether the bind completed or is still pending; the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        clearRefreshing();

        // Stops the blinker; onServiceConnected starts it again while paused.
        stopTimeBlink();
    }

    @Override
    protected void onDestroy() {
        // A metadata fetch still running is cancelled here; the service reference is dropped here
        // rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An item whose metadata is still being fetched is saved, so onCreate can tell the
        // progress dialog was up and load the playlist with a max age of 0.
        if (trackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);

        outState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the info dialog
        // is showing. Otherwise no offset is written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private static boolean firstLaunch = true;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True when the track arrays need expanding through the playlist manager. It gates saving in
     * onStop, the re-sync in onRestart and whether a refresh action is offered.
     */
    private boolean playlistExpandable;

    /**
     * Intent extras read in onCreate; a missing auto-play extra reads as -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Requests playback of track 0 once both the playlist view and the service are ready;
     * updatePlaylistView and onServiceConnected clear it after acting.
     */
    private boolean startPlaylistPending;

    /**
     * Track-info dialog state. The trackInfo strings are filled by showTrackInfo or the file
     * metadata callback, then copied into the dialog's views by onPrepareDialog, and they survive
     * recreation through the Bundle.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * volatile so a url written by MetadataTask's onError is seen by isNewTrackInfoUrl whichever
     * thread wrote it.
     */
    volatile String lastBad7Html;
    private TrackInfoLoader trackInfoRequest;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint colors written by applyColorTheme; the initial values are in effect only until it first
     * runs in onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;

    private Toast toast = null;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Track index passed to TrackNames.getName when share text comes out empty.
     */
    int selectedTrackIndex = -1;

    /**
     * Sound type (1, 2 or 3) and track index held while a permission dialog or the system settings
     * screen is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Refresh menu item, null until the options menu is created or when no refresh action is
     * offered; setRefreshing and clearRefreshing drive the progress indicator through it.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Flags deciding which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean bindRequested = false;

    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Blink phase flipped on every progressBlinker tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Set when a refresh indicator was requested before the refresh item existed;
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set in onCreate for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent for SetRingtoneService.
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
     * Reflects playback broadcasts from the service in the controls. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so a different list playing in the
     * service never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button straight away and resets the progress to
                    // 0:00 before the new duration is known.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;
                    }

                    // Stopped may arrive after onStop nulled seekBar, so it is looked up again.
                    // The title is cleared unless it already shows no_track, so an old title does
                    // not stay on screen.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Playing rebuilds the controls through refreshPlaybackUi, which also sets the
                    // seek bar range and starts progressUpdater.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;
                    }

                    // Pause shows the play button; the blinker only runs if it exists, and
                    // stopTimeBlink ends it on the next state change.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // While paused, the elapsed time blinks. stopTimeBlink stops the blinking
                        // again in every other state.
                        if (progressBlinker != null)
                            progressBlinker.start();

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws all rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, for example after a Stopped
                // lookup failed or before refreshPlaybackUi has run.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. When the service reports Stopped, a
                // real title becomes "" unless the status already shows no_track, matching the
                // Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Gate used throughout: true only when the service is bound and holds a playlist that
     * Playlist.isSamePlaylist judges to be this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the audio service, carrying over the current track where the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service has no playlist yet,
        // the new one is handed over with no index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist = newPlaylist first, so matches compares the
                // service's list with the new one. When they do not match and are not even the
                // same playlist, the method returns and the service keeps its own list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the old current index if it still points at the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: old index 3 holds another item, the
                    // service plays X, and X sits at 5 in the new list, so 5 becomes current.
                    int position = oldPlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new list takes over the service's state, so views that read playlist.playerState
                // agree with the service.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset to 0 after every handover, as at the other places that call
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies results from Audio192007_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, reapply the saved shuffle and repeat modes, sync it to the
     * service and rebind the list; NOT_LOADED falls back to expanding the track arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no list
                // or held the list this screen showed until now; only then is the new list forced
                // onto the service below.
                boolean syncNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio192007_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back through the manager; the EXPANDED branch
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (syncNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // With the new list in place isPlayingPlaylist may now be true, so the
                    // controls are refreshed and a paused service restarts the time blink.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (progressBlinker != null)
                                progressBlinker.start();
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track arrays are expanded instead, which ends
                // in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio192007_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh indicator started by expandPlaylist, even when the manager
                // returned no playlist.
                clearRefreshing();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws if the STATUS extra names no PlaylistStatus constant. Only
                // ERROR_EXPANDING has anything on screen to undo, the refresh indicator.
                String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            clearRefreshing();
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

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks but carrying this screen's path,
        // id and modes, then asks it to expand the four track arrays into it and save the result
        // to Audio192007_playlist.json. The answer arrives as a broadcast in
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio192007_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio192007/playlist_555693_214224_192007";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio192007_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192007_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192007_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192007_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192007_track_types);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192007_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Starts the refresh indicator, or defers it until the options menu exists.
        setRefreshing();
    }

    private void updatePlaylistView() {
        // Binds the current playlist to the list, creating the adapter on the first call and
        // swapping its playlist afterwards, then restores the scroll position saved by
        // savePlaybackState.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192007);
            adapter = playlistAdapter;
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences opens the activity-private file tied to this class, separate from the
        // shared file behind getPrefs; listIndex defaults to 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play is consumed here when the service is already bound; otherwise
        // onServiceConnected consumes it. A track starts only if the service is stopped, or paused
        // on a different list. Example: service paused on this same list with autoPlayTrackIndex
        // 2, nothing starts, yet the index is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startNewPlaylist = audioService.isStopped() || ((audioService.isPaused() == true) && (sameList == false));
                if (startNewPlaylist)
                    playTrackAt(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else if (startPlaylistPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startNewPlaylist = audioService.isStopped() || ((audioService.isPaused() == true) && (sameList == false));
                if (startNewPlaylist)
                    playTrackAt(0);
            }
            else {
                return;
            }

            startPlaylistPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        Audio192007.getEventName();
        Analytics.trackEvent("Audio", "Play", "Audio192007");
    }

    private void playTrackAt(int trackIndex) {
        // Sets the list's current index first, then acts only if the adapter has an item at that
        // index and the service is bound. The service receives the whole playlist, a start
        // position of 0 and auto-resume off, then a play intent naming the index.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (null != item) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Dropping trackTitleView makes refreshPlaybackUi treat the title as unset and
                // fill it with the service's now-playing text.
                trackTitleView = null;

                // If the connection was lost, binding with the play intent reconnects and
                // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. The name is fixed, so any
        // screen opening the same name reads and writes the same settings.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and to the activity's playlist, redraws the indicator
        // and persists the enum name with commit, which writes synchronously. The toast shows only
        // for non-empty text, so menu choices pass null and stay silent.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, String toastText) {
        // Turning shuffle on reshuffles the activity's list. The service's list gets the new flag
        // as well, and is reshuffled only when its order differs from the activity's list; turning
        // shuffle off only changes the flag on both.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist, playlistChanged is true and the service's list is
                // always reshuffled.
                boolean playlistChanged = (playlist != null) ? !newPlaylist.hasSameOrder(playlist) : true;
                if (playlistChanged) {
                    newPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private @NonNull Playlist.RepeatMode getRepeatMode()
    {
        // Reads the saved name, defaulting to OFF; Enum.valueOf throws if the stored string names
        // no constant. The playlist, service and OFF fallbacks apply only when getPrefs returns
        // null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private @NonNull Playlist.ShuffleMode getShuffleMode()
    {
        // Reads the saved name, defaulting to SEQUENTIAL; Enum.valueOf throws if the stored string
        // names no constant. The fallbacks below apply only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Does nothing before the layout manager exists. playerState and currentTrack are written
        // only when a playlist exists.
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row becomes listIndex; when none is fully visible
        // (RecyclerView.NO_POSITION, -1), 0 is stored instead.
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an always-visible action when shareOptionEnabled is set and
        // removed otherwise.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set. A request made before the
        // menu existed, recorded in startProgressWhenReady, is started now that refreshMenuItem is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                setRefreshing();
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the inflater and the menu after these edits.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the saved modes every time the menu opens, so
        // changes made through the indicator buttons show up. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedShuffleModeMenuItemId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;

                MenuItem selectedShuffleModeMenuItem = subMenu.findItem(selectedShuffleModeMenuItemId);
                if (selectedShuffleModeMenuItem != null) {
                    selectedShuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off stays selected if the switch matches no case.
                int selectedRepeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        selectedRepeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        selectedRepeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        selectedRepeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem selectedRepeatModeMenuItem = subMenu.findItem(selectedRepeatModeMenuItemId);
                if (selectedRepeatModeMenuItem != null) {
                    selectedRepeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled; false passes the item on to super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio192007.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle choices apply the mode silently and leave handled false, so the base class
            // also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices apply only when a playlist exists; without one the item goes to
                // the base class.
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list, so
                // updatePlaylistView can restore it afterwards.
                savePlaybackState();

                expandPlaylist();

                Audio192007.getEventName();
                Analytics.trackEvent("Audio", "Refresh", "Audio192007");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
                break;
            }

            case R.id.share: {
                // Share text comes from the service's now-playing text plus a shareable uri when
                // the service has a track, else from the playlist's current item via
                // getNowPlayingText. Example: now playing "Song" with a shareable uri gives the
                // listening_to string filled with "Song", then a space and the uri.
                String shareText = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Still empty, for example with no track anywhere, so the TrackNames entry at
                // selectedTrackIndex fills the listening_to template.
                if (shareText.length() == 0) {
                    String trackName = TrackNames.getName(Audio192007.this, selectedTrackIndex);
                    shareText = getString(R.string.listening_to, trackName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop goes to the service as an intent; without a bound service nothing happens,
                // but the item still counts as handled.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio192007.this, audioService.getClass()));

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(@NonNull ContextMenu menu, int index) {
        // Each entry is added with the row index as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected decodes both. No playlist or an invalid index gives an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device that isPhoneCapable accepts.
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The item id is the track index and the group id picks the action. Handled groups return
        // true; an unknown group, or an id of -1, goes to super.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need write-settings access; without it
                // requestWriteSettings shows a dialog and remembers the type and index for
                // onActivityResult.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSound(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSound(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSound(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    // Shares the row's text from getNowPlayingText, falling back to the TrackNames
                    // entry at selectedTrackIndex when that text is empty; a missing item or
                    // playlist shows a toast instead.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String shareText = getNowPlayingText(item1);
                                if (shareText.length() == 0) {
                                    String trackName = TrackNames.getName(Audio192007.this, selectedTrackIndex);
                                    shareText = getString(R.string.listening_to, trackName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(Audio192007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio192007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen row and record the same play event as a
                // row tap.
                case 14:
                case 15: {
                    playTrackAt(position);

                    Audio192007.getEventName();
                    Analytics.trackEvent("Audio", "Play", "Audio192007");

                    break;
                }

                case 11: {
                    // Download-then-play for downloadable, non-live items. A play intent for the
                    // service carries the index, player type 0, playlist id, manager prefix, title
                    // and a PendingIntent that reloads Audio192007_playlist.json. It is handed to
                    // the cache service directly when bound, or through a DOWNLOAD intent with
                    // AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // does not match and replace an earlier PendingIntent built from an
                            // equal intent.
                            int requestCode = IdGenerator.next();

                            Playlist autoPlaylist = playlist;
                            String autoPlayStation = item1.title;
                            Intent autoPlayIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (autoPlaylist != null) {
                                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", autoPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio192007_PlaylistManager.getActionPrefix());
                            if ((autoPlayStation != null) && !autoPlayStation.isEmpty()) {
                                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", autoPlayStation);
                            }
                            Intent loadIntent = Audio192007_PlaylistManager.createLoadIntent(this, "Audio192007_playlist.json");
                            autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(serviceIntent);
                                }

                                Audio192007.getEventName();
                                Analytics.trackEvent("Audio", "Play", "Audio192007");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Plain download without auto-play, for downloadable non-live items, through
                    // the bound cache service or a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && (item1.isDownloadable()) && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }

                case 18: {
                    // Resets a track's progress. If it is the service's current track, the service
                    // seeks to 0 and the cached progress is zeroed; for another track only the
                    // cached progress is zeroed, which needs the cache service. The rows redraw
                    // only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean notifyDataSetChanged = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            notifyDataSetChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);

                                notifyDataSetChanged = true;
                            }
                        }

                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 16: {
                    // Pause applies only when the row is the current track of the playlist the
                    // service holds.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean currentTrackSelected = playlist.isCurrentIndex(position);
                            if (currentTrackSelected) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop applies only when the row is the current track of the playlist the
                    // service holds.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            boolean currentTrackSelected = playlist.isCurrentIndex(position);
                            if (currentTrackSelected) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Deletes the row's cached file through the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case 6: {
                    // Stores the row as trackInfoItem and shows the progress dialog;
                    // onPrepareDialog then starts the metadata fetch for that item.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();

                            trackInfoItem = item1;

                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void setSound(int ringtoneType, int position) {
        // Records the pending type and index, then needs WRITE_EXTERNAL_STORAGE. Without it a
        // rationale dialog or the system request follows, using the type as request code for
        // onRequestPermissionsResult. With it the type is translated for playRingtoneOrSound (1 to
        // 1, 2 to 2, 3 to 4) and the pending state is cleared.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionType still holds the type setSound
                                        // stored before showing the dialog, so it serves as the
                                        // request code.
                                        ActivityCompat.requestPermissions(Audio192007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1: {
                    playRingtoneOrSound(position, 1);
                    break;
                }

                case 2: {
                    playRingtoneOrSound(position, 2);
                    break;
                }

                case 3: {
                    playRingtoneOrSound(position, 4);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(@NonNull String message, @NonNull DialogInterface.OnClickListener listener, @NonNull DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument;
        // dismissing the dialog any other way goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Request codes 1 to 3 are sound types from setSound. Example: code 3 with a granted
        // result plays pendingTrackIndex as type 4, the alarm sound. Whatever the outcome, the
        // pending state is cleared afterwards.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    playRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    playRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    playRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int ringtoneType, int position) {
        // Stores the pending action and asks the user to open the system write-settings screen for
        // this package; the result comes back to onActivityResult under RESULT_WRITE_SETTINGS
        // (50), which retries setSound.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + "com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(settingsIntent, RESULT_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M); below that this check returns
        // true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private Runnable progressUpdater = new Runnable() {
        // Polls the service's position every 1000 ms while it plays, reposting itself on the seek
        // bar. Once playback stops, or the service or seek bar is gone, the chain ends until
        // refreshPlaybackUi posts it again. A position of -1 shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during construction of the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Clears the fetch state at once, then posts the dialog work to handler so it runs on the
        // main thread whichever thread delivered the metadata.
        trackInfoTask = null;
        trackInfoItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Compared by reference with TrackMetadata2.empty(), so only that exact
                    // instance counts as no stream metadata. With metadata the title gains the
                    // song title after two line breaks, and trackInfoShoutcast lists status,
                    // listeners, peak, max and bitrate on separate lines.
                    boolean isShoutcast = (metadata != null) && (metadata != TrackMetadata2.empty());
                    if (isShoutcast) {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero metadata.status reads as online, 0 as offline.
                        trackInfoShoutcast = (getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items have no artist, album or year; the description comes from the
                    // item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label depends on whether onError has marked this url as bad.
                    if (isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String htmlUrl) {
        // False for a null url or for the last url marked bad, so a stream known to fail is not
        // fetched again and the dialog opens without stream metadata.
        return (htmlUrl != null) && !htmlUrl.equals(lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id here once and reuses it, onPrepareDialog
        // fills it before each show, and removeDialog discards it so the next show creates it
        // anew.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // brought back on recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts and drops the fetch; removeDialog runs
                // only when a task existed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The info views are filled only while showingTrackInfo is set. For artist, album,
                // year, stream info and description, an empty value hides the heading, separator
                // and text together, and a non-empty value shows all three.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View separatorView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        separatorView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        separatorView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        separatorView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null)
                                headerView.setVisibility(View.VISIBLE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the dialog has laid out;
                                // trackInfoScrollY is the offset saved in onSaveInstanceState, or
                                // 0 for freshly loaded info.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                                break;
                            }
                        }
                        else {
                            if (headerView != null)
                                headerView.setVisibility(View.GONE);
                            if (separatorView != null)
                                separatorView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case PROGRESS_DIALOG: {
                // Starting the fetch here ties it to showing the progress dialog. Live streams
                // fetch stream metadata unless the url is marked bad, in which case the dialog
                // opens with TrackMetadata2.empty(); assets and other files read tag metadata
                // through AssetInfoTask or FileInfoTask. Each path with an item ends in
                // TRACK_INFO_DIALOG.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoUrl(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.DownloadCallback metadataCallback = new MetadataTask.DownloadCallback() {
                                public void onMetadataDownloaded(final TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                public void onError(final String url, final int errorCode) {
                                    // Only codes -3 and -1 mark the url as having no usable 7.html page.
                                    if ((errorCode == -3) || (errorCode == -1)) {
                                        lastBad7Html = url;
                                    }
                                }
                            };

                            // trackInfoTask is set before execute so the dialog's cancel listener
                            // and onDestroy can cancel it.
                            MetadataTask task = new MetadataTask(metadataCallback);
                            trackInfoTask = task;

                            String fileUrl = item.uri;
                            task.execute(new String[]{fileUrl});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }

                    // trackInfoItem stays set while the task runs, so onSaveInstanceState records
                    // that a fetch is in progress.
                    trackInfoItem = item;

                    // Shared by the asset and file tasks. It clears the fetch state, then on the
                    // handler fills the fields: the tag title follows the item title after two
                    // line breaks, artist and album artist are joined with a space unless equal,
                    // and genre becomes the description. Example: artist "A", album artist "B"
                    // gives "A B"; both "A" gives "A".
                    final MetadataListener fileInfoCallback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);

                                        trackInfoTitle = item.title;

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";

                                        // Null metadata leaves the item title and empty values in
                                        // every other field.
                                        if (metadata != null) {
                                            String newLine = System.getProperty("line.separator");

                                            if (metadata.title.length() > 0) {
                                                StringBuilder trackInfoTitleBuilder = new StringBuilder(trackInfoTitle);
                                                trackInfoTitleBuilder.append(newLine);
                                                trackInfoTitleBuilder.append(newLine);
                                                trackInfoTitleBuilder.append(metadata.title);
                                                trackInfoTitle = trackInfoTitleBuilder.toString();
                                            }

                                            if (metadata.artist.length() > 0) {
                                                StringBuilder trackInfoArtistBuilder = new StringBuilder(metadata.artist);
                                                if (metadata.albumArtist.length() > 0) {
                                                    if (!metadata.artist.equals(metadata.albumArtist)) {
                                                        trackInfoArtistBuilder.append(" ");
                                                        trackInfoArtistBuilder.append(metadata.albumArtist);
                                                    }
                                                }
                                                trackInfoArtist = trackInfoArtistBuilder.toString();
                                            }
                                            else {
                                                if (metadata.albumArtist.length() > 0) {
                                                    trackInfoArtist = metadata.albumArtist;
                                                }
                                                else
                                                    trackInfoArtist = "";
                                            }

                                            if (metadata.album.length() > 0)
                                                trackInfoAlbum = metadata.album;
                                            else
                                                trackInfoAlbum = "";

                                            if (metadata.year.length() > 0)
                                                trackInfoYear = metadata.year;
                                            else
                                                trackInfoYear = "";

                                            trackInfoShoutcast = "";

                                            if (metadata.genre.length() > 0)
                                                trackInfoDescription = metadata.genre;
                                            else
                                                trackInfoDescription = "";
                                        }

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);

                                        Analytics.trackEvent("Audio", "Show Track Info", "File");
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets. Example: a folder of "music"
                    // and a uri of "song.mp3" give the path "music/song.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            // Without a playlist yet the path is used as is.
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + item.uri;
                            }

                            AssetFileDescriptor[] sources = new AssetFileDescriptor[1];
                            sources[0] = getAssets().openFd(assetPath);
                            assetInfoTask.execute(sources);
                            return;
                        } catch (IOException ioException) {
                            ioException.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);

                                        Analytics.trackEvent("Audio", "Show Track Info", "Error");
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other non-live item is read by FileInfoTask from its uri.
                    FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                    trackInfoTask = fileInfoTask;

                    String fileUrl = item.uri;
                    fileInfoTask.execute(new String[]{fileUrl});
                    return;
                }
                else {
                    // With no item to fetch, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if access is now granted and an action is pending,
        // setSound continues it, which may still ask for storage permission; otherwise the pending
        // action is dropped.
        switch (requestCode) {
            case RESULT_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        setSound(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as not.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void playRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, a non-live item,
        // and for type 1 a phone-capable device; a failure shows a toast. On success
        // SetRingtoneService gets the item, the playlist folder and the type. ringtoneType must be
        // 1, 2 or 4, since getRingtoneTypeName throws for other values.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || (ringtoneType != 1)) {
                            Intent intent = new Intent(Audio192007.this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Audio192007.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio192007.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio192007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio192007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio192007.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps 1, 2 and 4 to display names, the values setSound and onRequestPermissionsResult
        // pass; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    // Extract the now-playing text for use in a share Intent
    private String getNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; an
        // album without an artist gives "Song (Album)". Without a title the uri alone is used.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = (artist != null) && (artist.length() > 0);
                boolean albumExists = (album != null) && (album.length() > 0);
                boolean yearExists = (year != null) && (year.length() > 0);

                if (artistExists || albumExists || yearExists) {
                    title += " (";
                    if (artistExists) {
                        title += artist;
                        if (albumExists) {
                            title += ", " + album;
                            if (yearExists) {
                                title += ", " + year;
                            }
                        }
                        else if (yearExists) {
                            title += ", " + year;
                        }
                    }
                    else if (albumExists) {
                        title += album;
                        if (yearExists) {
                            title += ", " + year;
                        }
                    }
                    else if (yearExists) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // Append the track URL for remote items.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                String artistTrackName = item.uri;
                if ((artistTrackName != null) && (artistTrackName.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to template; an empty one stays empty.
        String nowPlayingTemplate = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingTemplate;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", startIndex);
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    Audio192007.getEventName();
                    Analytics.trackEvent("Audio", "Play", "Audio192007");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this list; otherwise they
                // move the list's own cursor and redraw the rows without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio192007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio192007.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step
                // per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void setRefreshing() {
        // Expands the refresh item's action view as the progress indicator; if the menu has not
        // been created yet, startProgressWhenReady records the request so onCreateOptionsMenu can
        // start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void clearRefreshing() {
        // Collapses the indicator when it exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, stores the service, refreshes the controls and restarts the blink if the
            // service is paused on this list. If the service already holds a non-empty list that
            // is the same playlist, the activity adopts the service's object so both share one
            // list and current index; otherwise the activity's list is handed to the service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    if (progressBlinker != null)
                        progressBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
                    Playlist newPlaylist = playlist;
                    if (newPlaylist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Consumes the pending auto-play or start request, mirroring updatePlaylistView;
                // the auto-play index is cleared even when nothing starts.
                if (autoPlayTrackIndex >= 0) {
                    // As in updatePlaylistView, a service playing, or paused on this same list,
                    // is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    startPlaylistPending = false;
                }
                else if (startPlaylistPending) {
                    playTrackAt(0);

                    startPlaylistPending = false;
                }
            }

            // The indicators are redrawn from the saved preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the cache service, then calls switchTo with "audio_cache.dat" and
            // mergeAndDelete with this screen's "Audio192007_cache.dat", in that order.
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio192007_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // trackInfoRequest is dropped together with the cache connection.
            trackInfoRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void savePlaylist() {
        // Publishes the activity's playlist as the manager's current playlist before sending the
        // SAVE intent naming Audio192007_playlist.json.
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.action.SAVE", null, this, Audio192007_PlaylistManager.class);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192007_playlist.json");

        Audio192007_PlaylistManager.setCurrentPlaylist(playlist);

        startService(expandIntent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load Audio192007_playlist.json with the given max age in
        // milliseconds; the answer arrives in PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192007.PlaylistManager.action.LOAD", null, this, Audio192007_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192007_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Service reference and bound flag set by audioServiceConnection; playButton and pauseButton
     * are looked up lazily and cached.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * Cache service reference and bound flag set by cacheServiceConnection.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each tick flips the current-time label: with timeBlinkVisible false it hides the label and
     * sets the flag, and the next tick shows it and clears the flag. stopTimeBlink stops the ticks
     * and forces the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index to auto-play from the launching intent; -1 when none is pending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback state in the background, then redraws the list if anything changed. The
     * activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio192007 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground; rows redraw only if it is true and
            // the task was not cancelled.
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean listUpdated = false;

            // Without a playlist and a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When the cache is disabled every exists test below is false, so cached records
                // lose their flag and downloaded ones drop to NONE.
                boolean verifyFilesExistOnSync = CacheSettings.isCacheEnabled();
                boolean resumeQueuedDownloadsOnSync = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentTrack is AudioItem.empty() when the service holds another list, so no
                    // row is treated as playing.
                    boolean updateCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = updateCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean isCurrentPlayingTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(fileUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUrl);

                                // A cached record whose file is gone loses its cached flag; a
                                // DOWNLOADED record becomes cached if its file exists and drops to
                                // NONE if not.
                                if (cacheItem.cached) {
                                    boolean exists = verifyFilesExistOnSync &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setFlag(fileUrl, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = verifyFilesExistOnSync &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        activity.audioCacheService.setFlag(fileUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.NONE);
                                    }

                                    listUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads resume when auto-download is on. A PLAYING or
                                // STREAMING record that is not the service's current track is
                                // reset to STOPPED.
                                if (resumeQueuedDownloadsOnSync && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))) {
                                    boolean fix = !updateCurrentTrack || !isCurrentPlayingTrack;
                                    if (fix) {
                                        activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record unchanged.
                            if (updateCurrentTrack && isCurrentPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.PLAYING);

                                    listUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.PAUSED);

                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; continue skips
                    // listUpdated for records that are already consistent.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            if (activity.audioCacheService.isTracked(fileUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUrl);

                                if (cacheItem.cached) {
                                    boolean exists = verifyFilesExistOnSync &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setFlag(fileUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = verifyFilesExistOnSync &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                new File(
                                                        activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                        if (exists) {
                                            activity.audioCacheService.setFlag(fileUrl, true);
                                        } else {
                                            activity.audioCacheService.setState(fileUrl, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return Boolean.valueOf(listUpdated);
        }
    }

    private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unmatched mode show the shuffle icon in secondaryColor; SHUFFLE only
        // recolors the current icon in primaryColor.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(@NonNull Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, and ALL_TRACKS the repeat icon, where the second setColorFilter replaces
        // the first so primaryColor shows.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    private void showToast(String toastText) {
        // A single Toast is reused, so a new message replaces the text of the one on screen
        // instead of queueing after it.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio192007.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // Time labels are looked up once and cached; calls before the layout provides them do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so it can still be saved and
        // compared.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until setCurrentTime has found currentTimeView; then the ticks stop and the
        // label is left visible whatever the blink phase.
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // Rebuilds the controls from the service. While it plays this list, the seek bar is
        // enabled with the duration as maximum, the times and title are filled, progressUpdater
        // starts if playing, and a seek listener is attached; otherwise everything resets to 0:00
        // and no_track and the rows redraw. Nothing happens without a seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet, so an error set by the ERROR broadcast stays visible.
                    if (trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag by the user seeks the service only while it plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing is true and the
        // service holds this list.
        boolean showPauseButton = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPauseButton)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
