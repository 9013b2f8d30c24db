/*
 * Runs an audio player screen: a RecyclerView of playlist tracks, with play, pause, previous,
 * next, shuffle and repeat controls bound to AudioService. When Playlist.isExpandable reports the
 * resources as expandable, the playlist is loaded, expanded and saved through
 * Audio189861_PlaylistManager, which hands each result back through its static loaded-playlist
 * slot and a local broadcast; otherwise the playlist is built at once from four resource arrays.
 * Playback state reaches the screen through the service binding and through local broadcasts to
 * the inner receivers, which act only while the bound service holds this same playlist. Shuffle
 * and repeat modes are kept in a named preferences file, while list scroll position and current
 * track go to the activity's own preferences. Track-info fetches and ringtone permission requests
 * carry their pending state across restarts through saved-instance keys and the pending request
 * fields.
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
 * Serves as the click listener for the player buttons and as both PlaylistAdapter callbacks, so
 * list taps land in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio189861
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Maximum age of a cached playlist in milliseconds: 86,400,000 = 24 × 60 × 60 × 1000, one day.
     * It is sent as MAX_AGE_MILLISECS with load requests, while 0 demands a fresh load.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL = 86400000;
    /**
     * Request codes 1 to 3 serve as permission request codes and as pendingRequestCode values.
     * requestRingtonePermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * File name sent with every load, save and expand request, so all three act on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio189861_playlist.json";
    /**
     * Path given to the playlists built here: the static one in onCreate and the empty seed handed
     * over by expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio189861/playlist_555693_214224_189861";
    /**
     * The four track arrays always travel together: into Playlist.isExpandable,
     * PlaylistBuilder.addTracks and the extras of the expand request.
     */
    private static final int TRACK_FILES_RES_ID = R.array.Audio189861_track_files;
    private static final int TRACK_TITLES_RES_ID = R.array.Audio189861_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Audio189861_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio189861_track_types;
    // Dialog IDs
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; calling
     * showDialog with DIALOG_GETTING_TRACKINFO is what starts a metadata fetch.
     */
    private static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Bundle keys are written by onSaveInstanceState and read back in onCreate; renaming a key on
     * one side only silently loses that value on rotation.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saved so that a restarted activity keeps its refresh menu decision without asking
     * Playlist.isExpandable again.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Shared by all instances of this activity; resolveTheme passes it this activity and the theme
     * name "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to TrackNames.getName to build fallback share text when a track yields no
     * description.
     */
    int currentTrackIndex = -1;
    /**
     * Scroll offset of the track-info ScrollView. It is captured in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog content. showTrackInfoDialog or the file metadata
     * callback writes them and onPrepareDialog reads them; they are saved in the bundle so the
     * dialog can be redrawn after a restart without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a parcelable so onCreate can tell a
     * fetch was under way and force a fresh playlist load, and it is cleared once results arrive
     * or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the html string passed to the stream task's onError for error codes -1 and -3. It is
     * volatile because that callback writes it while isNewTrackInfoHtml reads it to compare item
     * URIs.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open. It is set before showDialog and cleared by the
     * dialog's OK and cancel listeners, and it gates both the scroll capture and onPrepareDialog's
     * filling of the view.
     */
    boolean showingTrackInfo;
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, so it can be
     * compared with the no_track string and saved across restarts.
     */
    private String statusText;
    /**
     * Playlist shown by the adapter. On bind it is replaced by the service's instance when both
     * are the same playlist, and on load or expand broadcasts by the manager's loaded playlist.
     */
    private Playlist playlist;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * them, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reference to the bound cache service; every caller checks it for null and falls back to
     * starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private PlaylistCacheSyncTask cacheSyncTask;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Drives the blinking of the current-time label while the track is paused; each tick of its
     * runnable flips the label's visibility.
     */
    private BlinkTimer blinkHandler;
    private boolean blinkState;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor;
    private int secondaryColor;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private View trackInfoView;
    // Notifications shown when changing shuffle and repeat modes
    private Toast toast;
    /**
     * Set only when the options menu keeps its refresh item; until then startRefreshAnimation
     * defers its request through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
     * once refreshMenuItem is found, and the flag is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private boolean playlistExpandable;
    // Request codes
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private ServiceConnection audioServiceConnection;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call not
     * yet undone, so onStart does not bind twice and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private TrackInfoLoader cacheHandle;
    /**
     * Track index to start once both playlist and service exist, taken from the AutoPlayTrack
     * intent extra or the saved bundle; -1 means none. Whichever of onServiceConnected and
     * refreshPlaylistAdapter runs with both ready consumes it.
     */
    private int autoPlayTrack;
    /**
     * Feature switches for the context menu and options menu; the ringtone, notification and alarm
     * entries start disabled and the share entries enabled.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean optionsShareEnabled;
    /**
     * Requests playback of track 0 when no explicit track is set; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation seen in onCreate, or -1 when no display was returned.
     */
    private int displayRotation;
    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity;
     * metadata callbacks use it to reach the UI.
     */
    private final Handler handler;
    private Runnable progressRunnable;

    {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        primaryColor = ~0x20000000;
        secondaryColor = ~0x20000000;
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        optionsShareEnabled = true;
        playerType = PlayerType.STREAM;
        blinkState = false;
        handler = new Handler();
        autoPlayTrack = -1;
        displayRotation = -1;

        // Connection to AudioService: on connect it keeps the service, redraws the player,
        // restarts blinking if paused, then reconciles playlists. An empty service playlist
        // receives ours, while a service already holding the same playlist lends us its instance
        // so the list mirrors its current track. Pending auto-play runs last, once service and
        // playlist are both known.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and its serviceRef is dereferenced; the
                // result may be null, which each later step checks.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Drawn before reconciling playlists, so the first frame reflects whatever the
                // service already plays.
                updatePlayerUi();

                // If the track is paused and the playlist is the one currently playing, start the blinker
                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }

                // Synchronize the audio service with the playlist.
                if (playlist != null && audioService != null) {
                    // The service has no playlist or an empty one: give it ours, starting from
                    // position 0 with auto-resume off.
                    Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // Same playlist already in the service: adopt its instance rather than
                        // overwrite it, so playback is not restarted just because the activity
                        // rebound.
                        if (playlist.isSamePlaylist(asPlaylist)) {
                            playlist = asPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(asPlaylist);
                            }
                        } // Don't start playing, because we are bound again
                    }

                    // An explicit track takes precedence over autoPlayPending, and both are
                    // cleared so the request fires once. Example: AutoPlayTrack 3 in the intent
                    // plays index 3 and leaves autoPlayTrack at -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The icons follow the stored modes, which may differ from the service's own after
                // a rebind.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag changes here; audioService keeps its reference until
                // onDestroy clears it.
                serviceBound = false;
            }
        };

        // Cache service connection: on connect it switches to the shared audio_cache.dat store,
        // then merges and deletes this activity's Audio189861_cache.dat. The order matters, so the
        // old entries land in the store now in use.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio189861_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHandle = null;
            }
        };

        // == Animation ==
        blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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

        // == Player ==
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                // Both guards also end the loop: onStop sets seekBar to null, so a queued run
                // stops here.
                if (seekBar == null) {
                    return;
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        };
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the list of activity class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189861_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved fields and reads the auto-play input. It then either
     * requests a playlist load or builds the static playlist, and finally sets the volume stream,
     * ad banner, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app; the receivers registered in onStart use this same
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio189861_activity_title);

        ImageButton btn;
        Intent intent;

        // The music controls come from a ViewStub. An inflated id of -1 (View.NO_ID) keeps the id
        // given in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached, and every control found is
        // routed to onClick; missing ones are skipped.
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

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it can skip relayout on adapter
        // changes; refreshPlaylistAdapter attaches the adapter later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the bundle shows an interrupted metadata fetch; together with showingTrackInfo
        // it forces maxAge 0 so the reloaded playlist is fresh.
        boolean needRequestMetadata = false;
        // Are we restoring from a prior saveInstanceState bundle?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            // Carries the failure marker across rotation, so a stream that failed before is not
            // fetched again.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            // Might be an active task waiting to get metadata
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
            if (pendingItem != null) {
                needRequestMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY, 0);
            // Update the status text
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title at once, since the service may not be bound yet to supply it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore action bar variables
            startProgressWhenReady = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // Read the intent for values
        intent = getIntent();
        if (intent != null) {
            // On a fresh start the track comes from the intent; after a restart it comes from the
            // bundle, so the intent's request is not replayed on rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Start or restore audio
        if (!Audio189861_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a fresh load while track info is being shown or requested
                long maxAge = PLAYLIST_REFRESH_INTERVAL;
                if (showingTrackInfo || needRequestMetadata) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Build a static playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this, TRACK_FILES_RES_ID, TRACK_TITLES_RES_ID, TRACK_DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name is used as the id of the playlist
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Already started loading the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, deferred through
            // startProgressWhenReady if the menu is not built yet.
            if (Audio189861_PlaylistManager.isExpanding(this)) {
                // Start the refresh animation
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; refreshAds loads it again into the same view.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With overrideColor -1 the foreground is read from the toolbar theme; any other value is used
     * as is. Primary colors play, pause, prev, next, the title and both times; secondary, derived
     * from primary through the theme, colors shuffle and repeat. If the theme lookup returns 0,
     * primary keeps its previous value and secondary equals primary.
     */
    private void applyThemeColors(int overrideColor) {
        // Set colors for play/pause, indicator repeat, and indicator shuffle
        if (overrideColor == -1) {
            // Get the color from the toolbar theme
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = overrideColor;
        }
        // Secondary starts equal to primary, so it still has a value when no toolbar theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // 1. The play and pause button colors:
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // 2. The color of the song title and current time
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        // 3. The icons for next and prev (colored like pause and play)
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // 4. The color of the total time
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Called with explicit colors: controlsColor -1 leaves the controls background alone, and
     * themeColor is passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected final void applyThemeColors(int controlsColor, int themeColor) {
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", plus "_event".
     */
    private static String audioEventAction() {
        final String SUFFIX_EVENT = "_event";
        return "Audio".toLowerCase() + SUFFIX_EVENT;
    }

    /**
     * Binds the service, registers the three receivers and draws the player. Each step is guarded,
     * so a second onStart without onStop neither binds nor registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
                    this, AudioService.class);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed;
            // PLAYER_TYPE 0 goes with the START action.
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, keeping registrations paired with the lifecycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the player from the current state even before the service connects; that shows the
        // no_track idle state.
        updatePlayerUi();
    }

    /**
     * Returning from stopped: refresh ads, then for an expandable playlist act on the manager's
     * status. EXPANDED triggers a new expansion, SAVED a load that accepts a copy up to a day old,
     * and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio189861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_REFRESH_INTERVAL);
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

    /**
     * Saves list position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to save an expandable playlist unless it is already saving or expanding. It
     * then cancels the cache sync, unbinds, unregisters the receivers, stops blinking and forgets
     * views, so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio189861_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling with true lets the task's isCancelled checks end its loops early, and
            // onPostExecute is skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when bound or still binding; serviceBinding is reset too, so onStart can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling titleView and seekBar makes updatePlayerUi and setTrackTitle fetch them again,
        // and makes progressRunnable stop at its seekBar check.
        titleView = null;
        seekBar = null;
        // Collapses the refresh item and clears startProgressWhenReady, so no stale animation
        // starts on the next menu build.
        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished metadata fetch and drops references before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the failure marker, the auto-play
     * index, dialog state and content, the status text and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so onCreate's getParcelable returns null when no fetch was
        // pending.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACKINFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        // Uses the same literal key that onCreate reads, so a track not yet started survives
        // rotation.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACKINFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the status text, as the audio service might not be bound when restoring.
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // === Playlist ===

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The manager receives an empty playlist carrying this playlist's path, modes and id before
        // the service starts. It fills in the tracks from the resource arrays passed as extras.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio189861_PlaylistManager.class);
        // The seed carries the same path, modes and id as the static playlist, so the expanded
        // result stays recognisable as this activity's playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio189861_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the scroll
     * position saved by savePlaylistState, then consumes any pending auto-play if the service is
     * bound.
     */
    private void refreshPlaylistAdapter() {
        // Nothing to draw into until onCreate has found the list.
        if (recyclerView == null) {
            return;
        }
        // Update the adapter
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this,
                            (PlaylistAdapter.ContextMenuListener) this,
                            (PlaylistAdapter.ItemClickListener) this,
                            playlist,
                            R.layout.audio_list_row_audio189861);
            // Assign the new data set
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from the activity-private preferences written by savePlaylistState; it
        // is 0, the top, when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Playback starts when the service is stopped, or when it is paused on another
                // playlist. A paused track of this same playlist is not restarted.
                boolean same = playlist.isSamePlaylist(servicePlaylist);

                // Stopped service plays; a service paused on another playlist plays; a service
                // paused on this playlist stays paused; a playing service is left alone. Example:
                // paused at track 2 of this playlist with autoPlayTrack 5 starts nothing but still
                // clears autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called when a track in the list is tapped.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        audioEventAction();
        getString(R.string.Audio189861_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189861");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Add title and the following menu items:
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items - ringtone, notification sound, alarm sound
        if (ringtoneEnabled) {
            // Ringtones only make sense on a device with telephony
            if (hasTelephony()) {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    // == Context menu ==

    /**
     * Called when a menu item is selected from a context menu.
     *
     * @param item The selected menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID holds the position of the track in the list
        int position = item.getItemId();
        // Item id -1 is not a track position, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        AudioItem audioItem;

        switch (groupId) {
            case 1:         // Set ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs WRITE_SETTINGS first; if it is missing, the user is
                    // sent to system settings and onActivityResult resumes with the stored
                    // request.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, position);
                    } else {
                        // Need permission
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:         // Set notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        // Need permission
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:         // Set alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        // Need permission
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:         // Send song name and artist, etc. in "send text" Intent
                if (shareEnabled) {
                    String text = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeTrack(audioItem);
                            // describeTrack returns "" for an item with neither title nor URI; the
                            // fallback then names currentTrackIndex through TrackNames.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                            }
                        } else {
                            // Duration 1 is Toast.LENGTH_LONG.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (text != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:       // Track info
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Stored before showDialog, because onPrepareDialog reads pendingItem to
                    // decide what to fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACKINFO);
                }
                break;
            // Download then play: wraps a PLAY intent for the service in a PendingIntent, adds a
            // PendingIntent that can load the playlist, and hands both to the cache service with
            // the download request. Live streams and items that are not downloadable are skipped.
            case 11: {      // Download the track and play it when done
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Fresh request codes from IdGenerator keep the two PendingIntents apart, since
                // PendingIntents with equal intents and the same request code are shared.
                final int AUTO_PLAY_REQUEST_ID = IdGenerator.next();
                Playlist contextPlaylist = playlist;
                String contextTitle = audioItem.title;

                // Intent that makes the audio service play the track once downloaded
                Intent autoPlayIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
                        this, AudioService.class);
                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                if (contextPlaylist != null) {
                    autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", contextPlaylist.id);
                }
                // The manager prefix and load intent travel with the play request, so the service
                // can find and load this playlist without the activity.
                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio189861_PlaylistManager.getActionPrefix());
                if (contextTitle != null) {
                    if (!contextTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", contextTitle);
                    }
                }
                // Lets the service load the playlist if it is not loaded yet
                Intent loadIntent = Audio189861_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent receiver = PendingIntent.getService(this,
                        AUTO_PLAY_REQUEST_ID,
                        autoPlayIntent,
                        0);
                if (receiver != null) {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true starts the service and carries the same PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, receiver);
                    } else {
                        // Use the Intent API to start the service once
                        Intent handlerIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        handlerIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                audioItem.uri);
                        handlerIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                        handlerIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", receiver);
                        startService(handlerIntent);
                    }
                    audioEventAction();
                    getString(R.string.Audio189861_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189861");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same checks as group 11 but with no play request; the unbound path sends AUTOPLAY
            // false.
            case 12:        // Download the track without playing it
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                            audioItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancelling needs a bound cache service; when unbound, nothing happens and the group
            // is still reported as handled.
            case 13:
                if (playlist == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:	// Play
                playTrack(position);
                audioEventAction();
                getString(R.string.Audio189861_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189861");
                break;
            case 15:	// Play
                playTrack(position);
                audioEventAction();
                getString(R.string.Audio189861_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189861");
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise nothing happens.
            case 16:	// Pause
                if (audioService != null) {
                    boolean fileIsPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                fileIsPlaying = true;
                            }
                        }
                    }

                    if (fileIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17:	// Stop
                if (audioService != null) {
                    boolean fileIsPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                fileIsPlaying = true;
                            }
                        }
                    }

                    if (fileIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            // For the current track of the playing playlist this also seeks to 0 and turns
            // auto-resume off; for other tracks only the cached progress is zeroed, which needs
            // the cache service. The list is redrawn only when something changed.
            case 18:	// Reset playback position
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update the list view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or by starting it with a DELETE intent when
            // unbound.
            case 19:	// Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second step of setting a sound: stores the request, then checks WRITE_EXTERNAL_STORAGE. If
     * granted it sets the sound now and clears the pending fields; if not, it shows a rationale or
     * asks directly, and onRequestPermissionsResult finishes with the stored position.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int STRING_ID = R.string.file_save_permission_request;
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode equals type here, so
                                // onRequestPermissionsResult can map the request code back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio189861.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionRationale(getString(STRING_ID), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is granted
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back-press
     * dismissal goes to cancelListener.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to a sound type and uses the stored position. An empty
     * grantResults array means the request was interrupted and counts as a denial; the pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:       // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:       // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:       // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * First step of setting a sound on Android 6.0 and later: stores the request and shows the
     * rationale. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50,
     * which onActivityResult matches.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        // Need to call ACTION_MANAGE_WRITE_SETTINGS
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // Intent to manage permissions
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes");
                        manageIntent.setData(uri);
                        startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionRationale(rationale, listener, cancelListener);
    }

    /**
     * Returns whether the app may modify system settings.
     *
     * @return true on versions before Android 6.0, else whether WRITE_SETTINGS was granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from metadata callbacks as well as from the UI thread. It clears the fetch state at
     * once and posts the UI work to handler: remove the progress dialog, fill the trackInfo fields
     * and show DIALOG_TRACKINFO.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    // Compared by reference with TrackMetadata2.empty(), which callers pass to
                    // mean "no metadata".
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String newline = System.getProperty("line.separator");
                        StringBuilder data = new StringBuilder();

                        // Title
                        String title = metadata.getSongTitle();
                        // Example: item title "Radio One" and song title "Track X" give "Radio
                        // One", a blank line, then "Track X"; an empty song title leaves just
                        // "Radio One".
                        if (title.length() > 0) { // If there is a title, display it
                            trackInfoTitle = item.title + newline
                                    + newline + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // ShoutCast metadata
                        data.append(getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));

                        data.append(newline);
                        data.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));

                        data.append(newline);
                        data.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));

                        data.append(newline);
                        data.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));

                        data.append(newline);
                        data.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

                        trackInfoShoutcast = data.toString();
                    } else {
                        // No metadata - show the title only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Set the fields for the file details.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    // Logged as valid unless the URI is null or equals lastBadHtml.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows the dialog
     * without downloading.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Returns whether the cache service has a local file with the given name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Managed dialogs: the activity builds each id once and keeps it until removeDialog, while
     * onPrepareDialog runs on every showDialog. Removing the progress dialog after each fetch
     * makes the next request build and prepare it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflator = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflator
                        .inflate(R.layout.audio_track_info, null);
                int titleResId = R.string.track_info_dialog_title;
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(titleResId).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            }

            case DIALOG_GETTING_TRACKINFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and clears its pending
                // item.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts the fetch that fits the pending item: asset, file or stream.
     * For the info dialog, fills its view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACKINFO: {
                // Local copy, so the callbacks keep the item after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Local file or asset: read its details in the background

                        // Retain the item in case there is a configuration change
                        pendingItem = item;
                        // Runs when the file or asset task finishes. Null info means the file
                        // could not be read and gives a toast instead of the dialog; the UI work
                        // is posted to handler.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(final TrackMetadata info) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            if (info != null) {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                // Files give artist and album here but no year or
                                                // stream status, so those sections stay hidden.
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACKINFO);
                                                Analytics.trackEvent("Audio", "Show Track Info", "File");
                                            } else {
                                                // Couldn't open the file
                                                Toast.makeText(Audio189861.this,
                                                        R.string.error_web_request_open_file_failed,
                                                        Toast.LENGTH_SHORT).show();
                                                Analytics.trackEvent("Audio", "Show Track Info", "Failed File");
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened by path, prefixed by the playlist folder when one is
                        // set. Example: folder "songs" and uri "a.mp3" open "songs/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                if (subFolder != null && !"".equals(subFolder)) {
                                    uri = subFolder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            showTrackInfoDialog(item, TrackMetadata2.empty());
                                            Analytics.trackEvent("Audio", "Show Track Info", "Assets Failed");
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other non-stream items are read by path from item.uri.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // Otherwise download the stream's metadata
                        final AudioItem pendingInfoItem = item;
                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            @Override
                            public final void onMetadataDownloaded(TrackMetadata2 track) {
                                showTrackInfoDialog(pendingInfoItem, track);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only error codes -3 and -1 keep the page (as Audio189861$16 does).
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // An item whose URI equals lastBadHtml skips the download and shows title
                        // and description only.
                        if (!isNewTrackInfoHtml(item.uri)) {
                            showTrackInfoDialog(item, TrackMetadata2.empty());
                            return;
                        }
                        // Retain the item in case there is a screen orientation change
                        pendingItem = item;
                        MetadataTask streamTask = new MetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                return;
            }
            // The artist, album, year, stream and description sections each have a heading, a line
            // and a text view; a section shows only when its string is non-empty, else all three
            // are GONE. The title always shows, with track_has_no_title as fallback.
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        boolean hasTitle = false;
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                hasTitle = true;
                                title.setText(trackInfoTitle);
                            }
                        }
                        if (!hasTitle) {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading),
                            line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll after layout so the saved position can be restored
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    /**
     * Result of the WRITE_SETTINGS screen (code 50). The permission is checked again rather than
     * read from resultCode; if granted, the stored request resumes with the storage permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE count as having no telephony; a missing TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the selected song as a ringtone for the specified type.
     *
     * @param position The song to set
     * @param type     One of the RingtoneManager types (ringtone, notification, alarm)
     */
    private void setAsRingtone(int position, int type) {
        // Check if external storage can be written
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean valid = playlist.isValidIndex(position);
                if (valid) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be set as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            // The external storage cannot be written
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a localized name for the ringtone type.
     *
     * @param which One of the RingtoneManager types (ringtone, notification, alarm)
     * @return The name to be placed into a string.
     */
    private String getRingtoneTypeName(int which) {
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:      // ringtone
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:  // notification sound
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:         // alarm sound
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    /**
     * Creates the "listening to" text used when sharing a track.
     *
     * @param item The item to describe
     * @return The message to be shared.
     */
    private String describeTrack(AudioItem item) {
        // Builds the track text, then wraps it in the listening_to string. With neither a title
        // nor a URI, the empty text is returned as is.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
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
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }
        // listening_to wraps non-empty text; empty text stays empty, so callers can pick their own
        // fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    // == Player ==

    /**
     * Called back when a button is clicked
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int id = view.getId();

        // == Media buttons ==
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service our playlist first, then resumes at the playlist's
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);
                audioEventAction();
                getString(R.string.Audio189861_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189861");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            // == Navigation buttons ==
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // == Indicator buttons ==

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Returns whether the player reflects the current playlist.
     *
     * @return true if the player has the current playlist, else false.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                playingPlaylist = playlist.isSamePlaylist(serviceList);
            }
        }
        return playingPlaylist;
    }

    /**
     * Start playing the selected track on the local service.
     */
    private void playTrack(int position) {
        // Set the current track to be the one selected
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item to make sure it exists.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                startService(intent);

                // Make sure the title is reset
                titleView = null;

                // If the player is not bound, bind.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, 1);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Gets the shared preferences for the audio player.
     *
     * @return The shared preferences.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the repeat mode for the player and playlist and saves it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on our playlist, reshuffling it for SHUFFLE, then on the service's. The
     * service's list is reshuffled only when its order differs from ours or we have none, so a
     * shared or identically ordered list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI and the playlist's shuffle setting.
        updateShuffleIcon(mode);

        // Save the mode.
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Reads the stored name under REPEAT_MODE, defaulting to OFF. valueOf throws on a name that
     * matches no constant and never returns null, so the fallbacks below run only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Saves the scroll position, the player state and the current track.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove the share command if it's not enabled.
        MenuItem shareItem;
        if (optionsShareEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean processed = false;

        Intent intent;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Refresh saves the list state first, then asks for a new expansion that saves its
            // result.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                audioEventAction();
                getString(R.string.Audio189861_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189861");
                Analytics.trackEvent("Audio", "Refresh", null);
                processed = true;
                break;
            // Repeat changes from the menu need a playlist; without one the item falls through to
            // the superclass.
            case R.id.repeat_mode_all:
                // The option is only valid if there is a playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With a track in the service, the share text is "listening to" plus the now-playing
            // text (unless that is no_track), then any shareable URI. Otherwise it is the local
            // current item's description, and empty text falls back to the TrackNames name.
            case R.id.share:
                String text = "";

                // Generate the message and start the intent
                String statusText = "";
                String mediaTitle;
                if (audioService != null && audioService.hasTrack()) {
                    mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0) {
                        if (!mediaTitle.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, mediaTitle);
                        }
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = describeTrack(playlist.getCurrentItem());
                }
                text = statusText;

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the stop intent when bound, but counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || processed || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the refresh progress. Call this when there is a task running
     * to update the list.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the service on this playlist, it enables the seekbar, syncs max, position, times and
     * title, restarts the progress loop if playing, and installs the seek listener. Otherwise it
     * resets everything to the idle no_track state and stops blinking.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing was set, or it
                    // shows no_track, so a message set by a broadcast is kept.
                    if (this.titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the
                // programmatic setProgress calls pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Load request: maxAge 0 refuses any cached copy, and PLAYLIST_REFRESH_INTERVAL accepts one up
     * to a day old. Results come back through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Load the playlist
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.action.LOAD",
                null, this, Audio189861_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the playlist state to local storage.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.action.SAVE",
                null, this, Audio189861_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set the playlist in the static member var
        Audio189861_PlaylistManager.setLoadedPlaylist(playlist);
        // The SAVE intent carries only the file name, so the static slot must hold the playlist
        // before the service starts.
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected if it is part of the new playlist.
     */
    private void setLoadedPlaylistInternal(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = loaded.indexOf(playing);
                            if (index == -1) {
                                index = loaded.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 when the playing item is absent from loaded,
                    // leaves loaded's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Pause shows and play hides only while playing this playlist; otherwise play shows. Exactly
     * one of the two is visible whenever both exist.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean visible = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * SHUFFLE keeps the current drawable and only takes the primary color; every other mode resets
     * to the shuffle icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn == null) return;
        switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon in the primary
     * color, the second setColorFilter replacing the first; OFF and any other mode use the
     * secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) return;
        switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One toast is reused so quick toggles replace its text instead of queuing; null or empty text
     * shows nothing.
     */
    private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    // Reuse a single toast so messages replace each other
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * The views are looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, keeping later no_track comparisons and state
     * saving right.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Stops only when the time view is known, then forces it visible so a pause never leaves it
     * hidden.
     */
    private void stopBlink() {
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles local broadcasts from the service, ignored unless it holds this playlist. State
     * changes drive the buttons, blinking, seekbar and title, then redraw the list; position,
     * now-playing text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button at once and resets the time to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it shows no_track, resets the position and
                    // shows play.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();
                        if (statusText != null) {
                            String noTrackString = getString(R.string.no_track);
                            if (!statusText.equals(noTrackString)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing reruns updatePlayerUi to pick up the duration and restart the
                    // progress loop.
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Repaint the controls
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
                String statusMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (statusMessage == null || statusMessage.length() == 0) {
                    statusMessage = getString(R.string.no_track);
                } else {
                    // Don't set text while stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String needle = getString(R.string.no_track);
                                if (!statusText.equals(needle)) {
                                    statusMessage = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(statusMessage);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles results of load, expand and save requests. LOADED and EXPANDED both take the
     * playlist from the manager's static slot, reapply the stored modes, and sync the service and
     * list; LOADED also saves it and redraws the player, while EXPANDED ends the refresh
     * animation. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no
                // playlist or holds the one being replaced, so the new instance is handed over
                // below.
                boolean refreshing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist has been retrieved - update the adapter
                Playlist newPlaylist = Audio189861_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Replace the current playlist and synchronize the player
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistInternal(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the playlist for the next run
                    requestPlaylistSave();

                    if (refreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored playlist, one is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist has been retrieved - update the adapter
                Playlist newPlaylist = Audio189861_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Replace the current playlist and synchronize the player
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setLoadedPlaylistInternal(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, ending the refresh animation.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;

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
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class PlaylistCacheSyncTask
            extends AsyncTask {
        Audio189861 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after a cancel, so a stopped activity's list is not touched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateView = false;

            // Needs both a playlist and the cache service; the caching and auto-download settings
            // are read once per pass.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The playing item only counts if it belongs to this playlist
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(playingItem);

                        // Untracked URIs skip these record checks, but can still be marked by the
                        // current-item step below.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A cached record whose file is gone, or whose caching is off, loses
                            // its flag. A DOWNLOADED record without the flag gains it if the file
                            // exists, or else falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The local file is gone
                                    activity.audioCacheService.setFlag(uri, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateView = true;
                            }

                            // Queued items are downloaded when auto-download is on; PLAYING or
                            // STREAMING records that are not the current item become STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // Only the current track can be playing
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updateView = true;
                            }
                        }

                        // The current item's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused. A stopped player leaves it unchanged and
                        // does not count as a change.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updateView = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    // The file was removed since the last run
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateView = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for onPostExecute; true means at least one record changed.
            return new Boolean(updateView);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
