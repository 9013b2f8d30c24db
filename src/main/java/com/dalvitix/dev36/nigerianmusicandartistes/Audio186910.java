/*
 * Shows a track list built from resource arrays, either directly or by
 * Audio186910_PlaylistManager, a service that loads, expands and saves it and replies through
 * local broadcasts handled by PlaylistManagerReceiver. Playback runs in a bound AudioService: the
 * activity hands it currentPlaylist, sends it start, pause and stop intents, and mirrors its state
 * broadcasts into the seek bar, time labels, title and play/pause buttons. onCreate builds the
 * views and the list, onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes live in shared preferences and are reapplied to each
 * loaded list.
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
 * A list of audio files that can be played in sequence (or randomly)
 * and downloaded for offline playback.
 */
public class Audio186910 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // The user interface:
    //
    // * Action bar icons: refresh.
    //
    // * Audio player controls.
    //
    // * Content area. Has a RecyclerView listing the files to play.

    private static boolean enabledByDefault = true;

    /**
     * Static, so one resolver serves every instance of this activity; resolveTheme() passes it
     * this activity and the literal "none" and returns its answer unchanged.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    /**
     * Yields "audio_event": "Audio" lower-cased is "audio", and the suffix is appended to it.
     */
    private static String getBroadcastPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance(), which the framework calls during a
     * configuration change, and set back to false on every onPause().
     */
    private boolean retainingInstance;

    // Action bar menu:
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition() can read the first fully visible row and
     * updatePlaylistView() can scroll back to it; both go through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu(), or null when needRefresh is false or the
     * menu does not exist yet; startRefreshProgress() and stopRefreshProgress() expand and
     * collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made while refreshItem was still null, so
     * onCreateOptionsMenu() can start the progress once the item exists. Saved and restored with
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set true when Playlist.isExpandable()
     * accepts the track arrays, and saved across recreation so the menu matches afterwards.
     */
    private boolean needRefresh;

    /**
     * Currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. onServiceConnected() may replace it with the service's own
     * Playlist object, after which changes made here to the current index, modes and shuffle order
     * act on the list the service plays.
     */
    private Playlist currentPlaylist;

    /**
     * Passed to TrackNames.getName() to build share text when nothing better is available; starts
     * at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Sound request id (1 ringtone, 2 notification, 3 alarm, as the context menu groups use)
     * waiting for a permission, or -1. Set together with pendingPermissionTarget and cleared
     * together once the request ends, whether granted, denied or cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position the pending sound request applies to, or -1; read back after the permission
     * dialog or the system settings screen returns.
     */
    private int pendingPermissionTarget = -1;

    /*
     * Audio service
     */

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound playback service, taken from the binder in onServiceConnected(). Null before the first
     * connection; onStop() unbinds without clearing it, and onDestroy() sets it to null.
     */
    private AudioService audioService;

    /**
     * Cache service set by cacheServiceConnection. Where it is null, the download, delete and
     * play-after-download actions start AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart() registers only when the field is null, and onStop() unregisters
     * and nulls it, so a repeated onStart() never registers twice.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * Background cache check; onStop() cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LocalBroadcastManager for in-process broadcasts; obtained first thing in onCreate() because
     * onStart() registers all three receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by showToast(), so a new message replaces the text of the visible one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Controller:

    private int barColor;
    /**
     * Tint for active controls; applyThemeColors() overwrites it when a color is given or a
     * toolbar theme exists, otherwise this initial value stays.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; set from primaryColor or from the toolbar
     * theme in applyThemeColors().
     */
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected() and either onServiceDisconnected() or onStop().
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService() is called, before the asynchronous connection arrives, so
     * onStart() does not bind a second time; only onStop() clears it, also after the service
     * disconnected on its own.
     */
    private boolean bindStarted = false;

    /**
     * Service connection indicator for the audio cache service.
     */
    private boolean cacheBound;

    /**
     * Looked up again in every updateControls() and by resetProgress(); onStop() clears it so no
     * view reference is kept across a stop.
     */
    private SeekBar seekBar;

    /**
     * Text last given to setStatusText(), even when the title view was missing. Saved across
     * recreation and compared with the no_track string to decide whether newer service text may
     * replace it.
     */
    private String statusText;

    /**
     * These view fields are filled lazily by the setter that first needs them; a view missing from
     * the layout just makes that setter do nothing.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Asks for row 0 to start once both the list and the service are ready. onCreate() clears it;
     * updatePlaylistView() and onServiceConnected() consume it and reset it.
     */
    private boolean autoPlayPending;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onSaveInstanceState()
     * reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * The context menu offers the ringtone, notification and alarm entries only while these flags
     * are true, and onContextItemSelected() checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false the share
     * item is removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Visibility phase flipped by blinkTimer on each tick while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Stored display rotation.
     */
    private int displayRotation = -1;
    /**
     * Index of the track to play automatically, or -1 when not used.
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist can be expanded (a file URI is a folder).
     */
    private boolean playlistExpandable;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio186910_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides how the list is obtained: restored state first, then the
     * launching intent, then either waiting for a manager job already running, loading or
     * expanding a folder-based list, or building a fixed list from resources at once. The controls
     * are wired to onClick() and the colors applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Action bar.
        setActivityTitle(R.string.Audio186910_activity_title);

        // Inflate the ViewStub.
        final ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // With the stub present, the controls layout is inflated in its place; setInflatedId(-1)
        // (View.NO_ID) lets the inflated root keep its own id. When the layout has no stub this
        // step is skipped.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(-1);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Button lookups are cached in playButton and pauseButton, which updatePlayPauseButtons()
        // toggles later; all six controls send clicks to onClick(), which tells them apart by view
        // id.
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

        final ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        final ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        /*
         Set up the recycler view
          */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not change with the adapter contents,
        // which lets it skip a full layout pass when items change.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the screen state
        boolean loadingPlaylist = false;
        // A saved pendingItem means a track info fetch was in progress; it sets loadingPlaylist,
        // which makes an expandable list load below with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Repaints the title with the saved text; updateControls() may replace it later.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is a list index to start once the service is bound, or -1 for none;
        // updatePlaylistView() and onServiceConnected() act on it at most once.
        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new job is sent and its result
        // arrives through PlaylistManagerReceiver. Only on a fresh start are playlistExpandable
        // and needRefresh computed here; after recreation the restored values stand.
        if (Audio186910_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(Audio186910.this,
                        R.array.Audio186910_track_types,
                        R.array.Audio186910_track_files);
            }

            // Only an expansion shows the refresh progress; a plain load runs without it.
            if (Audio186910_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable lists go through the manager; all others are built here synchronously and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(Audio186910.this,
                    R.array.Audio186910_track_types,
                    R.array.Audio186910_track_files);

            // Expand if possible (if a file URI is a folder).
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age of the saved playlist file: one day.
                long delay = 1000L * 60L * 60L * 24L;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. After recreation with the track info dialog
                // showing or a fetch pending, the age drops to 0, sent as MAX_AGE_MILLISECS with
                // the LOAD request.
                if (showingTrackInfo || loadingPlaylist) {
                    delay = 0;
                }
                loadPlaylist(delay);
            } else {
                // Not expandable. Load once from resources.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same path as in expandPlaylist(), so a list built from resources and
                // one built by expanding carry one path.
                builder.path = "Audio186910/playlist_555693_214224_186910";
                // Tracks come from four parallel resource arrays (files, titles, descriptions,
                // types) read by addTracks(); the builder it returns is the one configured and
                // built.
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio186910_track_files,
                        R.array.Audio186910_track_titles,
                        R.array.Audio186910_track_descriptions,
                        R.array.Audio186910_track_types);
                // Modes come from shared preferences, and the id is the class name, the same id
                // expandPlaylist() gives its builder, so both ways of building yield lists with
                // matching path and id.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                // Creates the adapter for the new list and runs the autoplay check, which waits
                // for onServiceConnected() while no service is bound.
                updatePlaylistView();
            }
        }

        // Stream through the media volume control (not the ringer).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the ad banner.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation recorded at creation; displayRotation stays -1 when the WindowManager returns
        // no display.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no explicit color, so the primary tint comes from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * A color of -1 means none was given, and the primary color then comes from the toolbar theme.
     * The secondary color is used for the shuffle and repeat indicators. It is the toolbar theme's
     * secondary color, or equals the primary color when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        // Primary tint: from the toolbar theme when -1 is given and the toolbar_theme attribute
        // resolves to a nonzero resource id; with -1 and no such theme, primaryColor keeps its
        // previous value.
        if (color == -1) {
            // Not set by a custom activity: take the color from the toolbar theme.
            final int toolbarThemeResId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final Context toolbarContext = ThemeUtils.getThemedContext(this,
                        toolbarThemeResId);
                // The toolbar theme's foreground color:
                this.primaryColor = ThemeUtils
                        .getForegroundColor(toolbarContext);
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary tint starts equal to the primary one and is replaced only when a toolbar
        // theme exists; getSecondaryColor() receives the primary color as its second argument.
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeResId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            final Context toolbarContext = ThemeUtils.getThemedContext(this,
                    toolbarThemeResId);
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    toolbarContext, this.primaryColor);
        }

        // Apply the theme colors here:
        ImageView imageView;
        // Play, pause, previous, next and the title and time texts take the primary tint. The
        // shuffle and repeat indicators start in the secondary tint; showShuffleMode() and
        // showRepeatMode() retint them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(final int mainColor, final int overlayColor) {
        // The controls bar background changes only when mainColor is not -1; overlayColor then
        // goes to the one-argument version, where -1 again means the toolbar theme decides.
        if (mainColor != -1) {
            this.barColor = mainColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.barColor);
            }
        }

        // Apply the theme colors:
        this.applyThemeColors(overlayColor);
    }

    /**
     * Receiver for the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every action is ignored unless the service is bound and plays this activity's list,
            // so events of another list never overwrite these controls.
            if (!isPlaylistLoaded()) {
                // The playlist displayed here is not playing right now.
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // Enum.valueOf() requires the STATE extra to be the exact name of a PlaybackState
                // constant; a null or unknown name throws.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);

                switch (newState) {
                    // Stopped: progress zeroed, Play shown, blinking stopped, and the title
                    // blanked unless it already shows the no_track text, which is kept.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    // Playing: updateControls() reloads duration and times and schedules
                    // progressRunnable, which keeps itself running only while the service reports
                    // playing.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    // Paused: the current time starts blinking until a later state calls
                    // resetBlink().
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing: the title shows the service's now-playing text, Pause is shown
                    // while the track loads, and the position display is reset to 0 and "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Update the playlist
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int currentTime = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setStatusText(text);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }

        }
    }

    /**
     * Registered in onStart() for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
     * are accepted with no reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Turns manager replies into screen updates: LOADED and EXPANDED install the manager's active
     * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR ends the refresh
     * progress when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the broadcasts of the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // replaceServicePlaylist is true only when the service is bound and either holds no
            // list or holds the same playlist as the list shown before this broadcast, because it
            // is computed before currentPlaylist is replaced. A null service gives false, as does
            // a service playing another list.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or the same one.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Load settings from shared preferences.
                // We map the settings to the newly loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the static active playlist the manager filled; a null result leaves the
                // screen and the service untouched.
                final Playlist loadedPlaylist = Audio186910_PlaylistManager.getActivePlaylist();
                if (loadedPlaylist != null) {
                    // Loaded. Show the resulting list.
                    currentPlaylist = loadedPlaylist;
                    // Preference modes override whatever modes the loaded list carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Preserve the current track if possible.
                    syncServicePlaylist(currentPlaylist);

                    // Show this list:
                    updatePlaylistView();
                    showShuffleMode(getShuffleMode());
                    showRepeatMode(getRepeatMode());

                    // The loaded list is written back: savePlaylist() makes it the active playlist
                    // again and sends a SAVE request, answered later by PLAYLIST_SAVED.
                    savePlaylist(); // Save the new list

                    // Runs after syncServicePlaylist(), so when replaceServicePlaylist holds, the
                    // service is given this list again with start position 0 whatever the sync
                    // did.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the controls against the new list, which can switch them between
                    // the enabled and the disabled state.
                    updateControls();

                    // Blinking restarts here when the service sits paused on this list.
                    if (audioService != null && isPlaylistLoaded()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and load the playlist.
                expandPlaylist();

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Repeats the LOADED steps with three differences: no save request
                // (expandPlaylist() asked the manager to save after expanding), no
                // updateControls() or blink restart, and the refresh progress stops whether or not
                // a list was obtained.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Load settings from shared preferences.
                // We map the settings to the newly loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio186910_PlaylistManager.getActivePlaylist();
                if (loadedPlaylist != null) {
                    // Loaded. Show the resulting list.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Preserve the current track if possible.
                    syncServicePlaylist(currentPlaylist);

                    // Show this list:
                    updatePlaylistView();
                    showShuffleMode(getShuffleMode());
                    showRepeatMode(getRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the Action Bar progress indicator in any case.
                stopRefreshProgress();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action. Saved the playlist to disk.
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name for valueOf(); only
                // ERROR_EXPANDING changes the screen, by ending the refresh progress.
                final String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop the action bar progress indicator.
                            stopRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Makes the service's playlist follow the given playlist,
     * keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a bound service or a list. A service with no list simply
        // receives the new one with start position 0.
        if (audioService != null && playlist != null) {
            final Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                // prepare() is called right before matches(); keep the two calls together and
                // in this order.
                Playlist.prepare();
                // matches() compares the service's list with the field currentPlaylist, which both
                // callers have just set to the parameter. When they match, only the player state
                // is copied across; when the service holds a different playlist, the method
                // returns and the service keeps its own list.
                if (!prevPlaylist.matches((Object) currentPlaylist)) {
                    if (!prevPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Chooses the index to carry over: the service list's current index when it
                    // holds the service's current item, else that item's position in the new list,
                    // by item and then by URI. E.g. service index -1 while playing URI U, new list
                    // holding U at 5: indexOf() or indexOfUri() gives 5, which becomes the new
                    // list's current index.
                    int index = prevPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(prevPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the same track, if possible:
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Try to match by URI:
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition()
                // later stores by name.
                playlist.playerState = audioService.getState();
            }
            // Replace the playlist:
            audioService.setPlaylist(playlist);
            // Each replacement clears startPosition, as the other places that hand a list to the
            // service do.
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache service's per-track records for currentPlaylist with the files on disk
     * and with what the player is doing, off the main thread. The activity field must be assigned
     * before execute(), since doInBackground() reads everything through it; the Boolean result
     * says whether any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio186910 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * A true result redraws the rows so changed cache states appear; a cancelled task changes
         * nothing on screen.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            if (isCancelled()) {
                return;
            }

            if (result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;
            final Playlist currentPlaylist = activity.currentPlaylist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With the cache setting off, every existence check below reports missing, so
                // cached flags are cleared and DOWNLOADED entries fall back to NONE.
                final boolean keepExternalSdCard = CacheSettings.isCacheEnabled();
                final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // The service's current item counts only when the service plays this list;
                // otherwise items are compared with AudioItem.empty(), and the player state block
                // at the end of the loop is skipped because thisPlaylistIsLoaded is false.
                if (activity.audioService != null) {
                    final Playlist loadedPlaylist = activity.audioService.getPlaylist();

                    // Check against loaded playlist:
                    final boolean thisPlaylistIsLoaded = activity.currentPlaylist.isSamePlaylist(loadedPlaylist);

                    AudioItem currentPlayingItem;
                    if (thisPlaylistIsLoaded) {
                        currentPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        currentPlayingItem = AudioItem.empty();
                    }

                    // Iterate all items. Make sure they match.
                    final int size = activity.currentPlaylist.size();
                    // isCancelled() is checked before each item, so cancelling stops the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item1 = activity.currentPlaylist.getItem(i);
                        if (item1 != null) {
                            final String url1 = item1.uri;
                            final boolean thisItemIsLoaded = item1.isSameAs(currentPlayingItem);

                            // Check against the cache:
                            if (activity.audioCacheService.isTracked(url1)) {
                                final CacheItem entry = activity.audioCacheService.getCacheItem(url1);
                                // Untracked URIs skip the cache checks. A cached entry whose file
                                // is gone loses its cached flag.
                                if (entry.cached) {
                                    // Marked as cached: check that the file still exists on disk.
                                    boolean exists;
                                    if (keepExternalSdCard && activity.audioCacheService != null) {
                                        // A file counts as present only with a non-empty fileName
                                        // whose path, resolved by the cache service, exists.
                                        exists = entry.fileName != null && entry.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(entry.fileName)).exists());
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        // Does not exist (reset the cached flag)
                                        activity.audioCacheService.setFlag(url1, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not marked as cached: check the file on disk.
                                    boolean exists;
                                    if (keepExternalSdCard && activity.audioCacheService != null) {
                                        exists = entry.fileName != null && entry.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(entry.fileName)).exists());
                                    } else {
                                        exists = false;
                                    }
                                    // A DOWNLOADED entry gets the cached flag when its file exists
                                    // and drops back to NONE when not; either outcome counts as a
                                    // change.
                                    if (exists) {
                                        // Exists. Set the cached flag
                                        activity.audioCacheService.setFlag(url1, true);
                                    } else {
                                        // Does not exist (reset the download state)
                                        activity.audioCacheService.setState(url1, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.CacheState state1 = entry.state;
                                // Queued downloads are resubmitted only with auto-download on, and
                                // only for downloadable items that are not live streams;
                                // resubmitting does not set result.
                                if (downloadEnabled && state1 == CacheItem.CacheState.QUEUED) {
                                    // Queued: queue the download again.
                                    if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                        activity.audioCacheService.download(item1.uri);
                                    }
                                } else {
                                    // PLAYING or STREAMING on any item other than the service's
                                    // current one in this list is reset to STOPPED.
                                    if (state1 == CacheItem.CacheState.PLAYING
                                            || state1 == CacheItem.CacheState.STREAMING) {
                                        // Playing or streaming another item. Show as stopped.
                                        if (!thisPlaylistIsLoaded || !thisItemIsLoaded) {
                                            activity.audioCacheService.setState(url1, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // Set this item's state to reflect the current
                            // track and player state:
                            if (thisPlaylistIsLoaded && thisItemIsLoaded) {
                                // The service's current item gets STREAMING or PLAYING by
                                // isStreaming() while playing, PAUSED while paused, and keeps its
                                // state otherwise; this runs even for URIs the cache does not
                                // track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming:
                                        activity.audioCacheService.setState(url1,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Playing from the cache:
                                        activity.audioCacheService.setState(url1,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused:
                                    activity.audioCacheService.setState(url1,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check the cached files of this list.
                    final int size = activity.currentPlaylist.size();
                    // Without a service only the file checks run, by the same rules as above;
                    // player states are left alone.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item1 = activity.currentPlaylist.getItem(i);
                        if (item1 != null) {
                            final String url1 = item1.uri;
                            // Check against the cache:
                            if (activity.audioCacheService.isTracked(url1)) {
                                final CacheItem entry = activity.audioCacheService.getCacheItem(url1);
                                if (entry.cached) {
                                    // Marked as cached: check that the file still exists on disk.
                                    boolean exists;
                                    if (keepExternalSdCard && activity.audioCacheService != null) {
                                        exists = entry.fileName != null && entry.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(entry.fileName)).exists());
                                    } else {
                                        exists = false;
                                    }
                                    if (!exists) {
                                        // Does not exist (reset the cached flag)
                                        activity.audioCacheService.setFlag(url1, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not marked as cached: check the file on disk.
                                    boolean exists;
                                    if (keepExternalSdCard && activity.audioCacheService != null) {
                                        exists = entry.fileName != null && entry.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(entry.fileName)).exists());
                                    } else {
                                        exists = false;
                                    }
                                    if (exists) {
                                        // Exists. Set the cached flag
                                        activity.audioCacheService.setFlag(url1, true);
                                    } else {
                                        // Does not exist (reset the download state)
                                        activity.audioCacheService.setState(url1, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                // The cache service is not bound.
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }
    }

    /**
     * Metadata. Might be null. Check before using.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled when a fetch completes, saved and restored with the instance state,
     * and shown by onPrepareDialog(2), which hides any row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being retrieved.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, or null; cancelled when the progress dialog is cancelled and in
     * onDestroy().
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Last URL whose stream metadata fetch failed with error code -1 or -3; isNewHtml() rejects
     * that URL, so the next request shows the item's own info without fetching. Volatile makes a
     * write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service once a second: it reposts itself through seekBar.postDelayed() only while
     * the service reports playing, so pausing or stopping ends the loop after one more tick. A
     * position of -1 goes to the seek bar as is while the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Set the timer again if playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Shows the Pause button while playing the current playlist, else the Play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this list; Play is shown in every
        // other case, including while another list plays. Missing buttons are looked up first and
        // skipped if absent.
        boolean showPauseButton = isPlaying && isPlaylistLoaded();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the icon with the primary color and keeps its image; every other mode
     * resets the shuffle icon in the secondary tint.
     */
    private void showShuffleMode(Playlist.ShuffleMode mode) {
        final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the secondary tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the primary tint.
     */
    private void showRepeatMode(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; the Toast is created once with empty text and from then on
     * only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time text.
     *
     * @param time The time to be set.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current time text.
     *
     * @param time The time to be set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state and later comparisons see the
     * text even when the title view is absent.
     */
    private void setStatusText(final String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Has no effect until setCurrentTime() has looked up currentTimeView; after that it stops the
     * blink and leaves the time visible.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                // Stop the blinking timer.
                blinkTimer.stop();
                // Keep the time showing:
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Each tick flips the current time between visible and invisible, doing nothing until the view
     * has been looked up; the tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Handles the clicks on the player controls.
     *
     * @param view View button clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            if (resId == R.id.play) {
                // Play gives the service this activity's list, replacing any list it was playing,
                // then sends the play action with the list's current index (0 without a list) and
                // player type 0.
                if (audioService != null) {
                    // Start the playlist at its current track.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // Track analytics event: "Play - Audio"
                    getBroadcastPrefix();
                    getString(R.string.Audio186910_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio186910");
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (resId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they just move this list's current index and redraw, so a later Play starts from
                // there.
                if (isPlaylistLoaded()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    // Update the playlist
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlaylistLoaded()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    // Update the playlist
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the preference value, not on the
                // list's field.
                final Playlist.ShuffleMode isShuffled = getShuffleMode();
                if (isShuffled == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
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
                    default : {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Plays the clicked track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        prepareTrackForPlaying(index);

        // Track analytics event: "Play - Audio"
        getBroadcastPrefix();
        getString(R.string.Audio186910_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio186910");
    }

    /**
     * Shuffle and repeat modes are kept in this named file, while saveListPosition() uses the
     * activity's own getPreferences() file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Starts playing the given track through the audio service.
     */
    private void prepareTrackForPlaying(int index) {
        // The list's current index changes even without a service, so a later Play starts at this
        // track.
        if (currentPlaylist != null) {
            // Remember which item was last selected.
            currentPlaylist.setCurrentIndex(index);
        }

        // Starts only when the adapter has an item at this index and a service reference exists:
        // the service gets this list, start position 0 and auto-resume off, then the play intent
        // with the index.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Don't start a missing item.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service gets this activity's list, replacing any list it played. The start
            // position is reset and auto-resume cleared before the start intent is sent, as in the
            // other start paths.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropping the cached title view makes the next setStatusText() look it up again.
            titleView = null;

            // Without a live connection the same intent is used to bind, and updateControls()
            // waits for onServiceConnected().
            if (!serviceBound) {
                bindStarted = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Keep track of cache service connection state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose serviceRef leads to the cache service instance.
        // After connecting, switchTo("audio_cache.dat") runs before
        // mergeAndDelete("Audio186910_cache.dat").
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio186910_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the loader are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Connection to AudioService, used by onStart() and by prepareTrackForPlaying() when no
     * connection is live.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // serviceRef.get() may yield null, so each later step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, enabled only when the service already holds this list.
            updateControls();

            if (audioService != null && isPlaylistLoaded()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles lists: a non-empty service list that is the same playlist replaces
            // currentPlaylist, so screen and service share one object and the adapter shows it. An
            // empty or missing service list receives this list. A non-empty different list is left
            // playing untouched.
            if (currentPlaylist != null && audioService != null) {
                // If the service is already playing, take its playlist.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Don't start playing the song. We might just be stopped.
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    // Don't start playing the song. We might just be stopped.
                    audioService.setAutoResume(false);
                }

                // Playlist item to start.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack from the launching intent wins over autoPlayPending. Both are
                    // reset, so autoplay runs at most once per intent. As in the list refresh, a
                    // playing service, or this list paused, is left alone.
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                                    && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        // E.g. autoPlayTrack 2 with the service stopped starts track 2; with the
                        // service playing anything nothing starts, yet both flags are still
                        // cleared.
                        prepareTrackForPlaying(autoPlayTrack);
                    }
                    // Start this item only once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without an explicit track, a pending autoplay starts row 0.
                    prepareTrackForPlaying(0);
                    autoPlayPending = false;
                }
            }
            // Indicators show the preference modes, whatever modes the adopted list carries.
            showShuffleMode(getShuffleMode());
            showRepeatMode(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindStarted stays true here, so onStart() does not rebind until onStop() clears both
            // flags.
            serviceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Read the preference whether to stream or cache.
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service isn't bound already, bind to it.
        if (!serviceBound && !bindStarted) {
            // bindStarted is set before bindService() because the connection callback arrives
            // later. Binding with BIND_AUTO_CREATE creates the service if needed but does not
            // deliver this START intent to it as a command.
            bindStarted = true;

            final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track and error broadcasts all go to
        // AudioServiceReceiver; LocalBroadcastManager delivers them only within this process.
        if (serviceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        // All five playlist manager replies share one receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Before the connection arrives this shows the disabled state with the no_track title.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: the manager's stored status decides
        // between re-expanding (EXPANDED) and reloading with a one-day maximum age (SAVED); any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio186910_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Maximum age of the saved playlist file: one day.
                loadPlaylist(1000L * 60L * 60L * 24L);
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
        // The scroll position and player state are stored on every pause so updatePlaylistView()
        // can restore the position.
        super.onPause();

        // Remember the list position:
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Show the banner.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist:
        if (playlistExpandable) {
            // An expandable list is written to the playlist file on stop, unless a manager save or
            // expansion is already running.
            if (!Audio186910_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds also when only bindStarted is set, so a bind still pending at stop is released;
        // both flags then return to false for the next onStart().
        if (serviceBound || bindStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindStarted = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so updateControls() and the setters look them up
        // again after a restart.
        titleView = null;
        seekBar = null;

        // With the receivers unregistered no PLAYLIST_EXPANDED reply can collapse the refresh
        // progress any more, so it is collapsed here.
        stopRefreshProgress();
        // onServiceConnected() starts the blinking again after the next bind.
        resetBlink();
    }

    @Override
    protected void onDestroy() {
        // When state is saved, onSaveInstanceState() runs before onDestroy(), so the saved copy of
        // pendingItem survives the clearing below.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Keys match those read in onCreate(); GettingTrackInfo is written only while a fetch is
        // pending, so the restore reads null otherwise.
        super.onSaveInstanceState(savedState);

        // Save the state here to re-launch the track info dialog
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it shows; otherwise onCreate() reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // Publishes a list built with no tracks added but with this list's path, id and preference
        // modes as the active playlist before the EXPAND request leaves; the intent carries the
        // four resource array ids, the JSON file name and a save-after-expanding flag.
        final Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio186910_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio186910/playlist_555693_214224_186910";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio186910_PlaylistManager.setActivePlaylist(builder.build());
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186910_track_files);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186910_track_titles);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186910_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186910_track_types);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186910_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // The progress ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop().
        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
        // the latter into expandPlaylist(). The age travels in milliseconds, 86,400,000 for one
        // day.
        final Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.LOAD",
                null, this, Audio186910_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186910_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Saves the current playlist to disk.
     */
    private void savePlaylist() {
        // currentPlaylist becomes the manager's active playlist before the SAVE request is sent;
        // the request names the same file as loading and expanding.
        final Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186910.PlaylistManager.action.SAVE",
                null, this, Audio186910_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186910_playlist.json");
        Audio186910_PlaylistManager.setActivePlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Saves the list position and the player state to shared preferences.
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition() returns -1 (RecyclerView.NO_POSITION) when no
        // row is fully visible, stored as 0. The player state is saved by enum name beside the
        // list's current index, and commit() writes synchronously.
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the player state:
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Changes the repeat mode and stores it in shared preferences.
     * @param repeatMode The repeat mode. Should be off, single track, or all tracks.
     * @param message The string to show in a Toast. Can be null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the current list, the indicator and the preference file in
        // turn; getRepeatMode() reads the preference, so it also applies to the next list loaded.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        showRepeatMode(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the repeat mode:
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes the shuffle mode and stores it in shared preferences.
     * @param shuffleMode The shuffle mode. Should be shuffle or sequential.
     * @param message The string to show in a Toast. Can be null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The shown list is shuffled only when switching to SHUFFLE; returning to SEQUENTIAL only
        // changes the mode field.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no current list or
                // hasSameOrder() reports that its order differs from the current list's.
                if (currentPlaylist == null
                        || !servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        showShuffleMode(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the shuffle mode:
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show the message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Preferences default to "OFF" and Enum.valueOf() never returns null, so the fallbacks
            // below run only when getAudioPreferences() yields null; a stored name that is not a
            // RepeatMode constant throws.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Same rules as getRepeatMode(): "SEQUENTIAL" by default, fallbacks only without a
            // preferences object, and an unknown stored name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is set; a progress request made before
        // the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes menu creation with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Submenu check marks follow the preference modes each time the menu is prepared.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                // Check the saved shuffle mode.
                final Playlist.ShuffleMode isShuffled = getShuffleMode();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                final MenuItem item = sub.findItem(isShuffled
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                // Check the saved repeat mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Anything other than ONE_TRACK or ALL_TRACKS checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // Reports that there is no current track, whatever is playing.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices need a list and go to the base class without one; the shuffle choices
            // below never set handled, so the base class also receives them.
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.refresh) {
            // Expand the playlist.
            handled = true;

            // Save the position so we still return to the same track.
            saveListPosition();

            // Rebuilds the list from the resource arrays and shows progress until the manager
            // replies.
            expandPlaylist();

            // Track analytics event: "Refresh - Audio"
            getBroadcastPrefix();
            getString(R.string.Audio186910_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio186910");

            // A second Refresh event without a label follows the labelled one.
            Analytics.trackEvent("Audio", "Refresh", null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.share) {
            handled = true;

            // Share text order: the service's now-playing title when it has a track, plus the
            // item's URI when shareable; else describe() of this list's current item; else the
            // listening_to string with the TrackNames name.
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }
                // E.g. title "Song" and a shareable URI U give the listening_to text for "Song", a
                // space, then U outside the formatted string; an empty or no_track title leaves
                // just U.
                final AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (item1.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                }
            } else if (currentPlaylist != null) {
                if (currentPlaylist.getCurrentIndex() != -1) {
                    listeningTo = describe(currentPlaylist.getCurrentItem());
                }
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                        TrackNames.getName(this, currentTrackIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Whether the audio service plays this activity's playlist.
     */
    private boolean isPlaylistLoaded() {
        // The gate used throughout: true only when a service reference exists, a list exists, and
        // isSamePlaylist() accepts the service's list.
        return ((audioService != null) && (currentPlaylist != null)
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu items encode the action in the group id and the list position in the item id, and
        // onContextItemSelected() decodes both. Only valid positions get entries.
        if  (currentPlaylist != null
                && currentPlaylist.isValidIndex(position)) {

            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with phone hardware, per isPhone().
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry list positions, and -1 goes to the base class. Groups 11 to 19 are
        // handled as well, while onCreateItemContextMenu() adds only groups 1, 2, 3, 4 and 6.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // set as ringtone
                {
                    if (ringtoneEnabled) {
                        // Sound requests need two permissions in turn: writing system settings
                        // first, through the system screen when missing, then external storage
                        // through checkStoragePermission(), carrying the same request id.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            // Need to ask for permission.
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: // set as notification sound
                {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            // Need to ask for permission.
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: // set as alarm sound
                {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            // Need to ask for permission.
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        // Shares describe() of the chosen item, falling back to the TrackNames
                        // name when describe() returns empty text.
                        if (currentPlaylist != null) {
                            final AudioItem item1 = currentPlaylist.getItem(position);
                            if (item1 != null) {
                                String listeningTo = describe(item1);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            TrackNames.getName(this, currentTrackIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: // track info
                {
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Show dialog:
                            pendingItem = item1;
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // play
                {
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(position);
                        // Play-after-download applies only to downloadable items that are not live
                        // streams. The play intent carries the position, the list id, the manager
                        // prefix, the title when present and a pending LOAD intent for the
                        // playlist file.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Fresh IdGenerator request codes keep each PendingIntent distinct
                            // from earlier ones whose intents differ only in extras, which
                            // PendingIntent matching ignores.
                            int requestId = IdGenerator.next();
                            Playlist playlistToPlay = currentPlaylist;
                            String title = item1.title;
                            final Intent intent1 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                            intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (playlistToPlay != null) {
                                intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio186910_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio186910_PlaylistManager.createLoadIntent(this, "Audio186910_playlist.json");
                            intent1.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent audioIntent = PendingIntent.getService(this, requestId, intent1, 0);
                            if (audioIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the pending play intent starts the
                                // cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, audioIntent);
                                } else {
                                    // Start the cache service to download and then play:
                                    final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", audioIntent);
                                    startService(intent);
                                }

                                // Track analytics event: "Play - Audio"
                                getBroadcastPrefix();
                                getString(R.string.Audio186910_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio186910");
                            } else {
                                Toast.makeText(Audio186910.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: // cache
                {
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(position);
                        // Caching without playing uses the same download path with AUTOPLAY false.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                // Start the cache service to cache the file:
                                final Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: // stop caching
                {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (currentPlaylist != null && audioCacheService != null) {
                        final AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the track through prepareTrackForPlaying().
                case 14: // start playing
                {
                    prepareTrackForPlaying(position);

                    // Track analytics event: "Play - Audio"
                    getBroadcastPrefix();
                    getString(R.string.Audio186910_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio186910");

                    break;
                }
                case 15: // use stream
                {
                    prepareTrackForPlaying(position);

                    // Track analytics event: "Play - Audio"
                    getBroadcastPrefix();
                    getString(R.string.Audio186910_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio186910");
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only on the service's current track, and only while it
                    // plays this list; auto-resume is switched off before the action is sent.
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: // stop
                {
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: // reset
                {
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        // The current item is rewound and its saved position cleared. Any other
                        // item only has its saved position cleared, and only while the cache
                        // service is bound.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            // This is the current item: rewind it.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // seekTo(0) rewinds the playing track at once; the cache progress for
                            // its URI is zeroed too when the cache service is bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete file
                {
                    // Remove this audio file from local storage.
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            // Deleting goes through the bound cache service or, without one, a
                            // DELETE intent naming the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                // Start the cache service:
                                final Intent intent = new Intent(
                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the sound when external storage may be written, else asks for the permission.
     */
    private void checkStoragePermission(int permissionId, int position) {
        // The pending fields are set first because the rationale dialog,
        // onRequestPermissionsResult() and onActivityResult() read them later.
        pendingPermissionRequest = permissionId;
        pendingPermissionTarget = position;
        // External storage is required.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request runs from the dialog's OK button, while cancel
            // or dismissal clears the pending request. The permission request code is the sound
            // request id, 1 to 3.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio186910.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionId);
            }
        } else {
            // Permission has already been granted
            switch (permissionId) {
                // Already granted: request ids map to sound types 1 to 1, 2 to 2 and 3 to 4, the
                // values typeName() accepts.
                case 1: {
                    setAsSound(position, 1);
                    break;
                }
                case 2: {
                    setAsSound(position, 2);
                    break;
                }
                case 3: {
                    setAsSound(position, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionTarget = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both OK and Cancel and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int position;
        boolean granted;
        // Request codes 1 to 3 are the sound request ids from checkStoragePermission(); an empty
        // grantResults array, as after a cancelled request, counts as denied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                position = pendingPermissionTarget;
                if (granted) {
                    setAsSound(position, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                position = pendingPermissionTarget;
                if (granted) {
                    setAsSound(position, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                position = pendingPermissionTarget;
                if (granted) {
                    setAsSound(position, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared after any result, granted or not, including codes passed to
        // the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Asks the user to allow writing the system settings.
     */
    private void requestWriteSettings(int permissionId, int position) {
        pendingPermissionRequest = permissionId;
        pendingPermissionTarget = position;

        // OK opens the system screen for modifying system settings, for this package, with request
        // code 50, which onActivityResult() handles; cancel or dismissal clears the pending
        // request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean hasAccess;
        // Settings.System.canWrite() exists from API 23 (M); earlier versions need no runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        } else {
            // Permission is not required.
            hasAccess = true;
        }
        return hasAccess;
    }

    /**
     * Called from the stream metadata paths; clears the task and pending item at once and posts
     * the dialog work to the main thread, where progress dialog 3 is removed and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Update the track info data:
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        // Metadata is compared by reference with TrackMetadata2.empty(). E.g. item
                        // title "Radio" with song title "Live Set" gives "Radio", two line
                        // separators, then "Live Set"; an empty song title leaves "Radio".
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text is online when status is nonzero, followed by current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Null metadata or the empty placeholder leaves only the item title and no
                        // statistics.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // On this stream path artist, album and year stay empty, so those rows are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for null and for the URL last recorded as failing; any other URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        // Managed dialogs: showDialog() creates each id once through here and calls
        // onPrepareDialog() on each show, and removeDialog() discards the instance. Id 2 is track
        // info, id 3 the fetch progress.
        switch (id) {
            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so saved state no
                                // longer reports the dialog as showing.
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
            }
            case 3: {
                // Show a progress dialog.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the fetch and drops the dialog so the
                        // next request builds a fresh one; with no task running, cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each show refreshes the texts; optional rows appear only with non-empty text and are
        // hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {

                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show Artist if present.
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Show Album if present.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Show Year if present.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Show Shoutcast status if present.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Show Description if present.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Scroll back to the saved position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out; ScrollView clamps
                            // scrollTo() to the current content size.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start getting the track info while the progress dialog shows.
            final AudioItem item = pendingItem;
            // A null pendingItem ends in an error toast and removal of the progress dialog.
            if (item != null) {
                // Live streams fetch server metadata from the stream URI unless it is the last
                // failing one, which goes straight to showTrackInfo() with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Try to get the stream metadata:
                        pendingItem = item;

                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Keep the URL only for these two error codes.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog or onDestroy()
                        // can cancel it.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Files and assets read tag metadata instead: a null result shows an error
                    // toast; otherwise title and description come from the item and artist, album
                    // and year from the tags.
                    pendingItem = item;
                    // Show data from the file:
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata info) {
                            // Cleared before posting, as showTrackInfo() does.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        if (info != null) {
                                            // Show the info:
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        } else {
                                            showingTrackInfo = false;
                                            Toast.makeText(Audio186910.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened under the list's folder when it has one: folder "music"
                    // and uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
                    // "a.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask trackInfoLoadTask = new AssetInfoTask(callback);
                        trackInfoTask = trackInfoLoadTask;
                        try {
                            final String assetPath;
                            String fileUri = item.uri;
                            final String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileUri;
                            } else {
                                assetPath = fileUri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            trackInfoLoadTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // Opening the asset failed and no task runs, so the progress is
                            // removed and an error shown from the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stop showing the progress
                                        removeDialog(3);

                                        Toast.makeText(Audio186910.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items hand their URI to FileInfoTask.
                        FileInfoTask trackInfoLoadTask = new FileInfoTask(callback);
                        trackInfoTask = trackInfoLoadTask;
                        trackInfoLoadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Indicate an error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stop showing the progress
                            removeDialog(3);

                            Toast.makeText(Audio186910.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen.
        if (requestCode == 50) {
            // Back from the settings screen (request code 50): if writing is now allowed and a
            // request is pending, it continues with the storage check; otherwise the pending
            // request is dropped.
            if (canWriteSettings()) {
                // Permission is now granted.
                if (pendingPermissionRequest != -1
                        && pendingPermissionTarget != -1) {
                    checkStoragePermission(
                            pendingPermissionRequest,
                            pendingPermissionTarget);
                }
            } else {
                // Permission is not granted.
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the device is a phone (or the phone type is unknown).
     */
    private boolean isPhone() {
        boolean allowed;
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            allowed = true;
        } else {
            allowed = false;
        }
        return allowed;
    }

    private void setAsSound(final int index, final int type) {
        final AudioItem item;
        final String state = Environment.getExternalStorageState();
        // Requires mounted external storage, a list and a valid index; the item is sent whole with
        // the list's folder and the sound type to SetRingtoneService, whose replies reach
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        // A live stream can not be set as a sound.
                        Toast.makeText(Audio186910.this,
                                getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowed = true;
                        // Type 1 is refused on devices without phone hardware; notification and
                        // alarm sounds have no such limit.
                        if (!isPhone() && type == 1) {
                            allowed = false;
                        }
                        if (allowed) {
                            Intent intent = new Intent(Audio186910.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio186910.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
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
            // Can not save the file to device.
            Toast.makeText(Audio186910.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String typeName(int type) {
        // Accepts sound types 1, 2 and 4 only; any other value throws IllegalArgumentException,
        // and setAsSound() receives only these values from its callers.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds the share text from the title, with artist, album and year in parentheses where
     * present, plus the URI when the item shows it. Without a title only the URI is used. For
     * title "Song", artist "A", no album and year "1999" the name is "Song (A, 1999)". A non-empty
     * result is wrapped in the listening_to string; a null item gives an empty result.
     */
    private String describe(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                name = title;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // With a title, the URI follows after a space only when hasShareableUri() allows,
                // e.g. "Song (A, 1999) U"; without a title the URI is used with no such check.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                listeningTo = name;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // Non-empty text is wrapped once in listening_to; empty text stays empty so callers can
        // apply their own fallback.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Without the menu item yet, the request is parked in startProgressWhenReady for
     * onCreateOptionsMenu().
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a parked request, so a menu created later does not start the progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the controller views.
     * <p>
     * If this playlist is not loaded in the service, shows them disabled.
     */
    private void updateControls() {
        // The whole update is skipped when the layout has no seek bar. The lookup repeats on each
        // call because onStop() clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistLoaded()) {
                seekBar.setEnabled(true);
                // With a track: the seek range is the duration, the title is replaced only when
                // missing or at no_track, and a position or duration of -1 shows as "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)) ) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Set the timer again if playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll in progressRunnable while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener on each call; only user drags seek, and only while this list is
                // loaded, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistLoaded()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Disabled since this playlist is not playing.
                seekBar.setEnabled(false);
                // Disabled state: progress and times zeroed, Play shown, no_track as title,
                // blinking stopped and rows redrawn.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetBlink();

                // Update the playlist
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, context menu listener and
        // item click listener plus the row layout; later calls only give it the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, currentPlaylist,
                    R.layout.audio_list_row_audio186910));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls to the row saved by saveListPosition(), or row 0 when none was saved.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a bound service the autoplay is left for onServiceConnected().
        if (currentPlaylist != null && audioService != null) {
            // E.g. autoPlayTrack 4 with the service stopped, or paused on another list, starts
            // track 4; a playing service or this list paused starts nothing, but the index is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean showingIntendedList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !showingIntendedList) ) {
                    prepareTrackForPlaying(autoPlayTrack);
                }
                // Start this item only once.
                autoPlayTrack = -1;
            } else {
                // Returns early, leaving autoPlayPending false as it was, when nothing is pending;
                // a pending autoplay starts row 0 under the same service conditions.
                if (!autoPlayPending) {
                    return;
                }
                boolean showingIntendedList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !showingIntendedList) ) {
                    prepareTrackForPlaying(0);
                }
            }
            // Reached after either branch, so a track from the intent also clears any pending
            // start of row 0.
            autoPlayPending = false;
        }
    }
}
