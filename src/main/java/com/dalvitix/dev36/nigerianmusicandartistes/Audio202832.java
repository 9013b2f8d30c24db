/*
 * Runs an Android screen that lists one fixed playlist of audio tracks in a RecyclerView above a
 * bar of play, pause, previous, next, shuffle, repeat and seek controls, and drives playback
 * through the bound AudioService. onStart binds that service and registers local broadcast
 * receivers, and onStop undoes both, so service-driven UI updates only happen while the screen is
 * started. The playlist comes either straight from resource arrays in onCreate or, when it is
 * expandable, from Audio202832_PlaylistManager through start intents whose results return as
 * PLAYLIST_* broadcasts; onServiceConnected and those receivers then reconcile the activity's
 * playlist with the one the service holds. Row context menus lead to sharing, a track info dialog
 * filled by background metadata tasks, cache downloads, and setting a ringtone, notification or
 * alarm sound after a write-settings then storage permission chain.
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
 * Acts as its own click listener for every control button and as both PlaylistAdapter callbacks,
 * so row taps arrive in onItemClick and row context menus in onCreateItemContextMenu. Views cached
 * in fields (seek bar, title, time labels, buttons) are looked up lazily because onStop drops some
 * of them and later calls find them again.
 */
public class Audio202832 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Marks no track in permissionRequestTrack and, as a menu item id, a context item that carries
     * no track index; onContextItemSelected hands such items straight to super. Track indices are
     * zero or more, so -1 cannot clash with a real row.
     */
    private static final int NO_CONTEXT_ITEM = -1;

    /**
     * Each pending-permission kind doubles as the request code passed to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on the code to
     * pick RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. UNDEFINED (-1) in
     * permissionRequestType means nothing is pending.
     */
    private static final int PERMISSION_REQUEST_TYPE_UNDEFINED = -1;
    private static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_TYPE_ALARM = 3;

    /**
     * Context menu items carry the track index as their item id and one of these values as their
     * group id, and onContextItemSelected dispatches on the group. onCreateItemContextMenu adds
     * the track info, ringtone, notification, alarm and share groups; the switch also handles the
     * playback, rewind and download groups, and any other group falls through to super.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_ANYWAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. Showing the
     * progress dialog is what starts a metadata fetch (in onPrepareDialog), and that fetch's
     * result in turn shows the info dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then asks
     * canWriteSettings again rather than reading the result code.
     */
    private static final int WRITER_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean sEnabled = true;
    /**
     * Static, so one resolver serves every instance of this activity; resolveTheme passes it the
     * activity and the theme name "none".
     */
    private static AndromoActivity.ThemeResolver sActivityHelper = new AndromoActivity.ThemeResolver();

    /**
     * Set from the binder's serviceRef in onServiceConnected, so it is null until the first
     * connection and also whenever that reference yields null; most callers check it. It is kept
     * after onServiceDisconnected and only cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag survives
     * recreation as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable, and without it refreshMenuItem stays null, which makes the spinner calls fall
     * back to the queued flag above.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it. It
     * survives recreation, and onCreate then loads the playlist with a max age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a second shuffle or repeat tap replaces the text of the
     * toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * audioServiceBinding is set before bindService and audioServiceBound once connected; onStart
     * binds only when both are false, and onStop unbinds when either is true, which also covers a
     * bind still in flight.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate both which context menu entries are added and whether a chosen entry is
     * acted on. With these starting values only share is offered, and the ringtone entry
     * additionally needs a telephony-capable device.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: the blinker shows the time label when this is true, hides it when false,
     * and flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it by metadata callbacks run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once both the service and the playlist are available, or -1 for none. It comes
     * from the AutoPlayTrack extra of the launch intent on first creation and from saved state
     * afterwards, and it is reset to -1 as soon as it is consumed so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * ServiceConnection callbacks arrive on the main thread, so this one updates views directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; any other binder makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Controls are refreshed first so the seek bar and buttons match the service even when
            // there is no playlist yet.
            updateControls();
            // A paused service on this activity's playlist makes the current time label blink, as
            // a Paused broadcast does.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that
            // isSamePlaylist with ours, the activity adopts the service's instance and gives it to
            // the adapter, so both share one current index and state. If the service holds nothing
            // or an empty list, ours is handed to it. A different non-empty list is left alone,
            // and isPlaylistPlaying then stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover or adoption zeroes startPosition and turns auto resume off
                        // on the service, the same pair of steps playTrack and the pause and stop
                        // menu entries use.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending, and both are
                // cleared after one use. Nothing plays here while the playlist is still null;
                // refreshAdapter tries again once a playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are updated last, when getShuffleMode and getRepeatMode can
            // also fall back to the now-connected service.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, and
            // onStop still unbinds because audioServiceBinding remains true.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheServiceBound = true;
            // switchTo runs before mergeAndDelete, so the entries merged from
            // Audio202832_cache.dat go into audio_cache.dat.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio202832_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without a time label there is nothing to toggle, and blinkVisible keeps its phase.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once a second on the seek bar's handler, first scheduled by updateControls. It
            // reposts itself only while isPlaying() is true, so a pause or stop ends the loop
            // until updateControls schedules it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition() returns -1 when there is no position; the label then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio202832.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @SuppressWarnings({"UnnecessaryThis", "RedundantSuppression"})
    @Override
    public final String[] getActivityClasses() {
        // Returns the R.array.activity_000_classes string array from resources as is.
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio202832_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean resolveTheme() {
        // Delegates to the shared ThemeResolver with the theme name "none" and returns its result.
        return sActivityHelper.resolve(this, "none");
    }

    /**
     * Asks for the first track to be played when no explicit autoPlayTrack is set. onCreate sets
     * it false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Order matters here: the controls stub is inflated before any button lookup, the RecyclerView
     * and layout manager exist before a playlist can reach refreshAdapter, and saved state is read
     * before the playlist source is chosen because it changes the load max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio202832_activity_title);

        // Inflates R.layout.music_controls into the stub. With the inflated id set to View.NO_ID,
        // the inflated root keeps the id from its own layout instead of taking the stub's.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control found is wired to this activity's onClick, which dispatches on the view id.
        // Missing buttons are skipped, so a controls layout may leave some of them out.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not
        // re-measure the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        // The LayoutManager will position the items
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a metadata fetch was in progress at save time; together with
        // showingTrackInfo it forces a max age of 0 below.
        boolean trackInfoPending = false;

        // Keys match those written in onSaveInstanceState. A restored status text is shown at
        // once, so the title holds the last status before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // On first creation the launch intent supplies the track. On recreation the saved value is
        // used instead, and because a consumed track is saved as -1, a rotation does not replay
        // it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } else if (savedInstanceState != null) {
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Chooses one of three sources. If the playlist manager is still loading or expanding,
        // nothing is requested and the result arrives later as a broadcast. If the resource
        // playlist is expandable, the manager is asked to load the saved file. Otherwise the
        // playlist is built right here from the resource arrays.
        if (Audio202832_PlaylistManager.isLoadingOrExpanding(this)) {
            // Still waiting for playlist to load from disk or to expand
            // Show a spinning refresh icon while we're waiting for it.
            if (savedInstanceState == null) {
                // Only on first creation; on recreation both flags come from saved state.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio202832_track_types, R.array.Audio202832_track_files);
            }

            if (Audio202832_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio202832_track_types, R.array.Audio202832_track_files);
            if (playlistExpandable) {
                // The playlist requires expansion to be complete.
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value onRestart passes.
                // While the info dialog is showing or a fetch was pending, 0 is passed instead.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ?
                        1000 * 60 * 60 * 24 :
                        0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Built with the same path, source, modes and id that expandPlaylist uses, so
                // playlists from both routes carry this activity's class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio202832/playlist_555693_214224_202832";
                builder = builder.addTracks(this,
                        R.array.Audio202832_track_files,
                        R.array.Audio202832_track_titles,
                        R.array.Audio202832_track_descriptions,
                        R.array.Audio202832_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // refreshAdapter may find audioService still null this early; any auto play then
                // waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private int controlsBackgroundColor;
    /**
     * Default ARGB white with alpha 0xdf (223 of 255, about 87% opaque), kept only when no toolbar
     * theme attribute is found.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private void applyThemeColors(int themeColors) {
        // -1 is the sentinel for deriving the colour from the toolbar theme. Since -1 is also
        // opaque white (0xFFFFFFFF), a caller passing that colour gets the theme path instead.
        if (themeColors == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = themeColors;
        }

        // Inactive starts equal to active and is then softened by getSecondaryColor when a toolbar
        // theme exists; without one, shuffle and repeat look the same whether on or off.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour. Play, pause, previous
        // and next use the active colour; shuffle and repeat start inactive until
        // updateShuffleButton and updateRepeatButton recolour them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public final void refreshAds() {
        // After the base refresh the banner is loaded again into the same contentAdLayout that
        // onCreate used.
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected final void applyThemeColors(int bannerColor, int themeColors) {
        // A banner colour of -1 leaves the controls background untouched; any other value is kept
        // in controlsBackgroundColor and painted on the view with id music_controls, then the
        // foreground colours are applied.
        if (bannerColor != -1) {
            controlsBackgroundColor = bannerColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColors);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Lifecycle
    //

    @Override
    protected void onStart() {
        // Binds with the START action, PLAYER_TYPE 0 and BIND_AUTO_CREATE, so the service is
        // created if needed. Receivers are registered only while their fields are null, and onStop
        // unregisters and nulls them, so each start/stop cycle registers each receiver once. The
        // closing updateControls usually runs before the connection arrives and so shows the idle
        // state until onServiceConnected refreshes it.
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onRestart() {
        // Runs only when returning from stopped. For an expandable playlist it re-reads the
        // manager's status: EXPANDED means a finished expansion was not taken up yet, so it is
        // requested again; SAVED reloads the file with a one-day max age (86,400,000 ms). Other
        // statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio202832_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Saves scroll position and player state on every pause, so refreshAdapter can restore the
        // list position after any kind of return.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // The playlist is saved here unless the manager is already saving or expanding it.
        // Unbinding and unregistering mean no service broadcast reaches this activity while
        // stopped; onStart redoes both. seekBar and trackTitleView are nulled so updateControls
        // and setTrackTitle look them up again.
        super.onStop();
        if (playlistExpandable && !Audio202832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        hideTrackTitle();
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the fetch and, by AsyncTask's contract, replaces onPostExecute
        // with onCancelled, before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // GettingTrackInfo is only written while a fetch is pending, so onCreate's null check on
        // it tells whether one was. The scroll offset is read live from the dialog's ScrollView
        // only while the dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Passed to TrackNames.getName to build the generic share message when no better text is
     * found.
     */
    int pendingTrackIndex = -1;

    //
    // Permissions
    //

    private int permissionRequestType = -1;
    /**
     * permissionRequestType and permissionRequestTrack carry one pending sound request across the
     * rationale dialog, the system settings screen and the permission callback. Every outcome,
     * granted, denied or cancelled, resets them to UNDEFINED and NO_CONTEXT_ITEM.
     */
    private int permissionRequestTrack = -1;

    //
    // Indicators
    //

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
        // that is not a RepeatMode constant. The fallbacks to the playlist, then the service, then
        // OFF run only when getPrefs() returns null, since a parsed value is never null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeStr = prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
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
        // Same pattern as getRepeatMode, with SEQUENTIAL as both the stored default and the final
        // fallback.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null){
            String shuffleModeStr = prefs.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

    private SharedPreferences getPrefs() {
        // A fixed file name, unlike getPreferences in savePlaybackState and refreshAdapter, whose
        // file is named after the activity class.
        return getSharedPreferences(PREF_NAMESPACE, MODE_PRIVATE);
    }

    //
    // Playlist mode methods
    //

    private static final String PREF_NAMESPACE = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";
    /**
     * Values are enum constant names, written by setShuffleMode and setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Both playlists get the new mode. The service's list is reshuffled only when the activity
        // has no playlist or hasSameOrder reports that the service's order differs from ours.
        // Turning shuffle off changes the mode on both lists without reordering them.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit() writes synchronously on the calling thread, so the mode is stored
                // before the toast appears.
                editor.commit();
            }
        }

        // Menu choices pass null and change the mode silently; the indicator button passes a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Unlike setShuffleMode, the service is told through setRepeatMode rather than by editing
        // its playlist's field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    //
    // Save state on pause/stop
    //

    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example with an empty list or a row taller than the screen, and 0 is stored instead.
        // Player state and current track are only stored when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar when showShareAction is set. The refresh item is kept
        // only for expandable playlists, and a spinner requested before the menu existed starts
        // now. The result comes from the base class's createOptionsMenu with the same inflater.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and ticks the radio entries that match the current modes,
        // as read through the preference-first getters.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubmenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all; anything
                // else ticks repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled decides whether super.onOptionsItemSelected also sees the item, which is how
        // Home/Up reaches the base class.
        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                // Playback state and list position are saved before the rebuild starts, so
                // refreshAdapter can scroll back once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio202832_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio202832");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The share text is tried in this order: the service's current track (title, unless it
            // is the "no track" placeholder, plus the uri when hasShareableUri()), then the activity
            // playlist's current item, then a generic message.
            case R.id.share: {
                // Starts empty so every fallback below can test length() == 0.
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {  // try the current track if there is one
                    String name = audioService.getNowPlayingText();
                    // The placeholder text shown when no track plays is excluded so it never
                    // appears as a song name.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {   // try the current track if there is one
                    // Reached when there is no service or it has no track. buildListeningText
                    // returns text already wrapped in listening_to, or "" for an item with neither
                    // title nor uri.
                    textToShare = buildListeningText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    // generic "I am listening to..." message
                    textToShare = getString(
                            R.string.listening_to,
                            TrackNames.getName(this, pendingTrackIndex)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the item is also passed to
            // super.onOptionsItemSelected after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Each repeat entry changes the mode only when a playlist exists; otherwise handled
            // stays false and super sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                // Stop is sent as a start command with the service's own stop action and class,
                // the same way the pause and stop controls reach it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item); // handle the Home/Up button
        }
        return handled;
    }

    /**
     * Despite its name, this only checks that the service holds the same playlist as the activity,
     * via isSamePlaylist; a paused or stopped service on our list still yields true.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != NO_CONTEXT_ITEM) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // The three sound entries share one chain: on API 23 and up the system
                        // write-settings permission comes first (requestSettingsPermission, then
                        // onActivityResult), then the storage permission
                        // (requestRingtonePermission), and finally setRingtone with the matching
                        // RingtoneManager type.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_RINGTONE, track);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_TYPE_RINGTONE, track);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, track);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, track);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_TYPE_ALARM, track);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_TYPE_ALARM, track);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                // buildListeningText is empty only when the item has neither title
                                // nor uri, and the generic message is used then.
                                String textToShare = buildListeningText(audioItem);
                                if (textToShare.length() == 0) {
                                    // generic "I am listening to..." message
                                    textToShare = getString(
                                            R.string.listening_to,
                                            TrackNames.getName(this, this.pendingTrackIndex)
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here; showing the progress dialog runs
                            // onPrepareDialog, which starts the metadata fetch for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrack(track);
                    getEventName();
                    getString(R.string.Audio202832_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio202832");
                    break;
                }
                case CONTEXT_MENU_GROUP_RESUME: {
                    playTrack(track);
                    getEventName();
                    getString(R.string.Audio202832_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio202832");
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Pause and stop act only on the row that is the current track of the
                    // service's copy of our playlist; on any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_REWIND: {
                    // Rewinding the current track seeks the service to 0 and also zeroes the
                    // cached progress; for any other row only the cached progress is zeroed, which
                    // needs the bound cache service. Rows are redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(track), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        // Live streams and items that are not downloadable are not queued. Without
                        // a bound cache service the download goes out as a DOWNLOAD start command
                        // with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_ANYWAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct, since with flags 0 a PendingIntent matching an earlier one
                            // in intent and request code would be returned with the earlier
                            // extras.
                            final int requestCode = IdGenerator.next();

                            final Playlist currentPlaylist = this.playlist;

                            String uri = audioItem.uri;
                            String title = audioItem.title;
                            // The PLAY intent names the track, player type, playlist id, the
                            // manager's action prefix and the title, and is delivered later as a
                            // PendingIntent once the download allows playback.
                            Intent audioIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", track);
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio202832_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }

                            final String playlistFilename = "Audio202832_playlist.json";

                            // A second PendingIntent, wrapping a playlist manager load of
                            // Audio202832_playlist.json, rides along in the PLAY intent's
                            // PLAYLIST_LOAD_INTENT extra.
                            Intent playlistManagerIntent = Audio202832_PlaylistManager.createLoadIntent(this, playlistFilename);
                            PendingIntent playlistManagerPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", playlistManagerPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            // The download starts through the bound cache service when there is
                            // one, else through a DOWNLOAD start command with AUTOPLAY true and
                            // the PLAY PendingIntent as AUTOPLAY_INTENT.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio202832_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio202832");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            // Removal goes through the bound cache service, or else a DELETE start
                            // command carrying the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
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

    /**
     * The second argument is the track index; it and the request kind are stored first so the
     * permission callback and the dialog listeners can read them later. Three outcomes: with
     * storage already granted the sound is set at once and the state reset; with a rationale due,
     * a dialog asks first; otherwise the system prompt opens directly and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(final int permissionRequestType, int removType) {
        Audio202832.this.permissionRequestType = permissionRequestType;
        this.permissionRequestTrack = removType;

        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user confirms.
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored request kind, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(
                                        Audio202832.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio202832.this.permissionRequestType);
                                break;
                            }
                            // Negative and any other button abandon the request by clearing the
                            // stored kind and track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
                                Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
                                break;
                            }
                        }
                    }
                };

                // Backing out of the dialog abandons the request the same way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
                        Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogOnClickListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestType);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestType) {
                case PERMISSION_REQUEST_TYPE_RINGTONE: {
                    setRingtone(removType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_TYPE_NOTIFICATION: {
                    setRingtone(removType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_TYPE_ALARM: {
                    setRingtone(removType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared right after acting, as every other outcome does.
            Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
            Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
        }
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message,  DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio202832.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the permission kind stored before the request; the track comes from
     * permissionRequestTrack, and an empty grantResults counts as not granted. Other codes go to
     * super. The stored request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,  permissions, grantResults);
                break;
            }
        }

        permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
        permissionRequestTrack = NO_CONTEXT_ITEM;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so there is
     * nothing to ask.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The positive button opens the system's write-settings page for this package through a
     * "package:" uri, and onActivityResult takes over afterwards. Negative, other buttons and
     * cancel drop the stored request.
     */
    private void requestSettingsPermission(final int permissionRequestType, final int removeType) {
        this.permissionRequestType = permissionRequestType;
        this.permissionRequestTrack = removeType;

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(goToSettings, WRITER_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
                        Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
                Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogOnClickListener, cancelListener);
    }

    /**
     * Fills the info fields from a stream item and its downloaded metadata, then shows the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata2 trackMetadata) {

        // The task and pending item are cleared at once, so a later progress-dialog cancel finds
        // no task. The dialog work is posted to the handler so it runs on the main thread
        // whichever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // Only the exact TrackMetadata2.empty() instance counts as no data, because it
                    // is compared with != rather than equals.
                    if (trackMetadata != null && trackMetadata != TrackMetadata2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {

                            // For example, item title Station and song title Song give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = audioItem.title + separator +
                                    separator +
                                    trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the line separator: online or offline from status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata supplies no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them; the description always comes from
                    // the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // Only the analytics label depends on whether this uri was the last one to
                    // fail.
                    if (isValidHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isValidHtml(String uri) {
        // Only one failing uri is remembered, so a failure on another uri makes the first valid
        // again. Example: after a -1 error on uri A, isValidHtml(A) is false and isValidHtml(B)
        // true; after a failure on B the values swap.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Package-private state for the info dialog: written by showTrackInfo or the file metadata
     * listener, read by onPrepareDialog, and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * volatile makes a write from any thread, such as one in a metadata callback, visible to later
     * reads in isValidHtml.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so a recreation after closing
                                // does not bring the dialog back.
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
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = ((ProgressDialog) dialog);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling only does something when a task exists; the pending item is then
                // cleared and the dialog removed, so the next showDialog creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Called on every showDialog, so the info view is refilled each time. Each section (artist,
     * album, year, stream status, description) shows its heading, divider and text only when the
     * text is non-empty, otherwise all three are GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    {
                        View section_header = trackInfoView.findViewById(R.id.artist_heading);
                        View section_divider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (section_header != null) {
                                section_header.setVisibility(View.GONE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        } else {
                            if (section_header != null) {
                                section_header.setVisibility(View.VISIBLE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View section_header = trackInfoView.findViewById(R.id.album_heading);
                        View section_divider = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (section_header != null) {
                                section_header.setVisibility(View.GONE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        } else {
                            if (section_header != null) {
                                section_header.setVisibility(View.VISIBLE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    {
                        View section_header = trackInfoView.findViewById(R.id.year_heading);
                        View section_divider = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (section_header != null) {
                                section_header.setVisibility(View.GONE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        } else {
                            if (section_header != null) {
                                section_header.setVisibility(View.VISIBLE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View section_header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View section_divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (section_header != null) {
                                section_header.setVisibility(View.GONE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        } else {
                            if (section_header != null) {
                                section_header.setVisibility(View.VISIBLE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View section_header = trackInfoView.findViewById(R.id.description_heading);
                        View section_divider = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (section_header != null) {
                                section_header.setVisibility(View.GONE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        } else {
                            if (section_header != null) {
                                section_header.setVisibility(View.VISIBLE);
                            }
                            if (section_divider != null) {
                                section_divider.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after layout, when the ScrollView
                                // has content to scroll into. The saved offset is only restored
                                // when there is a description.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // Live streams use MetadataTask on the uri, going straight to item-only info when
                // that uri failed last time. Other items read their tags with AssetInfoTask for
                // assets or FileInfoTask for anything else.
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isValidHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadataDownloaded(TrackMetadata2 trackMetadata) {
                                    showTrackInfo(audioItem, trackMetadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only a bad response (-1) or an invalid page (-3) marks the uri.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // The tags of the file give the artist, album and year.
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder songs and uri a.mp3 give songs/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the info then falls back to the item alone.
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, for example when recreation
                    // lost it; the progress dialog is removed in a posted runnable rather than
                    // during this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no useful result code, so canWriteSettings is asked again.
        // With the permission now granted and a request still stored, the chain moves on to the
        // storage permission.
        switch(requestCode) {
            case WRITER_SETTINGS_PERMISSION_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // We have permission so proceed.
                    if (permissionRequestType != PERMISSION_REQUEST_TYPE_UNDEFINED && permissionRequestTrack != NO_CONTEXT_ITEM) {
                        requestRingtonePermission(permissionRequestType, permissionRequestTrack);
                    }
                } else {
                    Audio202832.this.permissionRequestType = PERMISSION_REQUEST_TYPE_UNDEFINED;
                    Audio202832.this.permissionRequestTrack = NO_CONTEXT_ITEM;
                }
                break;
            }
        }

        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device
        // out.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int removType, int type) {
        // The first argument is the track index. Checks run in order: external storage mounted, a
        // playlist, a valid index, not a live stream, and telephony for ringtones; each failure
        // shows a toast, most naming the sound type. Success hands the item, playlist folder and
        // RingtoneManager type to SetRingtoneService, whose outcome comes back as a local
        // broadcast.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(removType)) {
                audioItem = playlist.getItem(removType);
            }
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio202832.this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Callers pass only the three RingtoneManager constants; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the text handed to R.string.listening_to. For example, title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)". The uri follows after a space when hasShareableUri() is
     * true. With no title the uri alone is used, and with neither the result is "".
     */
    private String buildListeningText(AudioItem item) {
        String textToListen = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked cases: artist "A" alone gives "Song (A)", album "Al" with year "2001"
                // gives "Song (Al, 2001)", and none of the three adds no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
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
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                textToListen = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    textToListen = item.uri;
                }
            }
        }
        // The result is already formatted with listening_to, so callers use it as is and fall back
        // to their own message only when it is empty.
        return textToListen.length() > 0 ? getString(R.string.listening_to, textToListen) : "";
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play hands our playlist to the service and starts its current
        // index, or 0 without a playlist. Previous and next go to the service only when it holds
        // our playlist; otherwise they move the local cursor and redraw the rows to match.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio202832_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio202832");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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

    //
    // Refresh action
    //

    private void showRefreshSpinner() {
        // Expanding the refresh item's action view is what shows the spinner; once that is done
        // the queued flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // The menu is not ready yet; start the spinner once it is created.
        startProgressWhenReady = true;
    }

    private void hideRefreshSpinner() {
        // Also clears the queued flag, so a menu created later does not start a spinner that is no
        // longer wanted.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //
    // Music controls (Always called from UI thread)
    //

    private void updateControls() {
        // The seek bar is looked up on every call because onStop nulls it. The live path needs the
        // service to hold our playlist; otherwise every control is reset to 0:00, the placeholder
        // title and the play button, and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar works in the same units as getCurrentPosition() and getDuration(), and
                    // TimeFormatter turns those into text. A value of -1 is shown as "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no title view is cached yet or it shows the
                    // no-track placeholder, so an error message or other status from a broadcast
                    // stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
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
                    // Starts the once-a-second progress loop only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Drags by the user seek the service
                // only while it holds our playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Shows pause while playing and play otherwise.
                setPlayButtonVisible(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTrackTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load Audio202832_playlist.json no older than maxAgeMillis;
        // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to
        // expandPlaylist.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.action.LOAD", null, this, Audio202832_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202832_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.action.SAVE", null, this, Audio202832_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202832_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent,
        // so it is in place before the command is delivered.
        Audio202832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The playlist handed to the manager has the usual path, source, modes and id but no
        // tracks; the manager gets the four resource arrays in the extras, is asked to save after
        // expanding, and answers with PLAYLIST_EXPANDED or ERROR. The spinner shows until one of
        // those arrives.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio202832_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio202832/playlist_555693_214224_202832";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio202832_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio202832_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio202832_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio202832_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio202832_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202832_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private void setPlayButtonVisible(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds our playlist.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints and keeps whatever drawable is already set; SEQUENTIAL and any
        // other value reset the plain shuffle icon and use the inactive colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS two setColorFilter calls run
            // and the later SRC_IN filter in activeColor is the one kept.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeButtons() {
        // Reads both modes through the preference-first getters, so the icons follow the stored
        // choices.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; the toast is created once with empty text and reused
        // afterwards.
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

    private void setTotalTime(String text) {
        // Like setCurrentTime, finds its view lazily and drops the text when the layout has no
        // such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, because updateControls, the
        // Stopped and text-changed branches of AudioServiceReceiver, and onSaveInstanceState all
        // read it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops blinking and leaves the current time visible
    private void hideTrackTitle() {
        // Needs both the blinker and the time label; the label ends VISIBLE whatever phase the
        // blink was in.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        // Starts the BlinkTimer around progressBlinker's runnable; hideTrackTitle stops it.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetSeekBar() {
        // Used on Stopped broadcasts; unlike updateControls it leaves the seek bar's enabled state
        // and max unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with a null or empty name; otherwise the cache
        // service maps the name to a path and the file's existence on disk decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's
     * current track position and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // In the receivers the activity field already points at newPlaylist, so this asks
                // whether the service's list already matches the new one; if it does, the index is
                // not recomputed.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist in the service is left alone and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item is the one the service
                    // plays. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri. Example: the service plays an item the new list holds
                    // at index 5, so the new list gets current index 5; if the item is found in
                    // neither form, the new list keeps its index.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the lists already matched; without a
                // service playlist the new list is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void refreshAdapter() {
        // Without the list view nothing happens, including no auto play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for the first three
            // arguments together with the playlist and the row layout; later calls only swap the
            // playlist in.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio202832);
            recyclerView.setAdapter(adapter);

        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the listIndex saved by savePlaybackState, or 0 if none was saved.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Java precedence reads this as isStopped() || (isPaused() && !sameList).
            // autoPlayTrack is consumed even when that test fails.
            if (autoPlayTrack >= 0) {
                // Auto play happens only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused from this list is not restarted.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here and autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int which) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (which < 0) {
            return;
        }

        playTrack(which);
        getEventName();
        getString(R.string.Audio202832_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio202832");
    }

    private void playTrack(int which) {
        // The local current index moves even when playback cannot start. The item is read through
        // the adapter, so a missing adapter or item means no play command is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            // Our playlist is handed to the service before the PLAY command, so the TRACK_INDEX
            // extra refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", which);
            startService(intent);

            // Nulling the title view makes updateControls replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the same PLAY intent is used to bind; the controls are then
            // refreshed by onServiceConnected instead of here.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Last text given to setTrackTitle, including "" and the no-track placeholder; saved as
     * StatusText and restored in onCreate.
     */
    private String statusText;

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Receives the service's local broadcasts while the activity is started, and ignores every one
     * of them unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateChange = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is absent.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateChange);

                switch (playbackState) {
                    // Playing runs the full updateControls, which also restarts the progress loop,
                    // then shows pause and stops blinking. Paused shows play and blinks the time.
                    // Stopped resets the seek bar and blanks the title unless it already shows the
                    // placeholder. Preparing shows the service's text and pause and resets the
                    // time to 0:00.
                    case Playing: {
                        updateControls();
                        setPlayButtonVisible(true);
                        hideTrackTitle();
                    }
                    break;
                    case Paused: {
                        setPlayButtonVisible(false);
                        blinkCurrentTime();
                    }
                    break;
                    case Stopped: {
                        resetSeekBar();
                        setPlayButtonVisible(false);
                        hideTrackTitle();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        hideTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    default: {
                        // do nothing
                    }
                }
                // Rows are redrawn after every state change, including states with no branch of
                // their own.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. When the service is stopped and the title
                // shows anything but the placeholder, the title is blanked instead, matching what
                // the Stopped branch did.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title alone.
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                    setTrackTitle(nowPlaying);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR hides the spinner after an expansion
     * failure.
     */
    @SuppressWarnings("all")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed against the previous playlist before the field is
                // replaced; it is also true when the service holds no playlist, and false without
                // a service.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the new list is installed and then written onto it, so the
                // stored preferences override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio202832_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio202832.this.playlist = playlist;
                    Audio202832.this.playlist.repeatMode = repeatMode;
                    Audio202832.this.playlist.shuffleMode = shuffleMode;
                    // Order: the service's position is carried into the new list, the adapter is
                    // refreshed (and may start auto play), icons are updated, the list is saved,
                    // then the service takes the list again and the controls are redrawn.
                    syncServicePlaylist(Audio202832.this.playlist);

                    refreshAdapter();
                    updateModeButtons();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio202832.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding, and the controls are not redrawn.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio202832_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio202832.this.playlist = playlist;
                    Audio202832.this.playlist.repeatMode = repeatMode;
                    Audio202832.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio202832.this.playlist);

                    refreshAdapter();
                    updateModeButtons();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio202832.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only an expanding error needs UI
                // work: it hides the spinner that expandPlaylist showed.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files
     * and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view the task reads; it must be set
         * before execute.
         */
        Audio202832 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds; rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and checks each tracked playlist item. A cached flag is
         * cleared when caching is off or its file is gone; a DOWNLOADED item without the flag gets
         * it back if the file exists, else drops to NONE. With a service, queued items are
         * downloaded when auto download is on, PLAYING or STREAMING rows that are not current
         * become STOPPED, and the current row takes STREAMING, PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cache_enabled = CacheSettings.isCacheEnabled();
                boolean download_enabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean current_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and current_playlist already rules out the current-row updates.
                    AudioItem current_item = current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop tests isCancelled on every item, so onStop's cancel(true) ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameAs(current_item);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cache_enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache_enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the item fetched before any setState
                                // above, so an item just moved to NONE is still judged by its old
                                // state here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (download_enabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!current_playlist || !current)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Applies whether or not the cache service tracks the uri.
                            if (current_playlist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cache_enabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache_enabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cache_service = activity.audioCacheService;
            }

            return changed;
        }
    }
}
