/*
 * Drives an audio playlist screen: it lists tracks, mirrors an AudioService in the buttons, seek
 * bar, time labels and title, and sends play, pause, stop, skip and seek commands to that service
 * as intents. The playlist comes from resource arrays or, when expandable, from
 * Audio189178_PlaylistManager, which loads, expands and saves it and answers by local broadcast.
 * Binding and the three receivers start in onStart and end in onStop, so audioService may be null
 * or left from an earlier bind. Long-press menus show track info in dialogs, or set the track as a
 * device sound after permission checks.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio189178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isFirstRun = true;
    private static AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();
    /**
     * Created while the framework constructs the activity on the main thread, so work posted
     * through it runs there; the metadata callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Set by onCreateOptionsMenu only while needRefreshAction is true and null otherwise;
     * showRefreshAction falls back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved bundle.
     */
    private boolean progressPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and restored
     * from the bundle after recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, after which changes made here also change the object the
     * service holds.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio189178.CacheSyncTask cacheSyncTask;
    /**
     * URL of the last stream whose metadata request failed with error -3 or -1; isTrackInfoChanged
     * compares against it. Declared volatile because it is written from a task callback and read
     * elsewhere.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while the track info detail dialog is meant to be open; cleared by its OK button or by
     * cancelling, saved across recreation, and used in onCreate to pick the playlist load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the detail dialog shows; onPrepareDialog hides any row whose
     * field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the detail dialog, captured in onSaveInstanceState and reapplied
     * after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The row whose info is being fetched. Non-null while progress dialog 3 is up; it is saved as
     * a parcelable so that, after recreation, the restored dialog starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * When true, track 0 starts once both the service and the playlist exist; onServiceConnected
     * and refreshPlaylistAdapter clear it after acting on it.
     */
    private boolean startPlaybackPending;
    /**
     * Index passed to TrackNames.getName for the fallback share text; -1 until set.
     */
    int selectedIndex;
    /**
     * Track to start automatically, taken from the launching intent's AutoPlayTrack extra; -1
     * means none, and the value is consumed once the service and playlist are both present.
     */
    private int autoPlayIndex;
    private TrackInfoLoader cacheHandler;
    /**
     * Set when the instance is retained for a configuration change and cleared on every onPause.
     */
    private boolean configChanging;
    private int controlsBackgroundColor;
    /**
     * A sound request waiting on a permission: the context menu group (1 ringtone, 2 notification,
     * 3 alarm) and the playlist index. -1 in both means nothing is pending; the paths that finish
     * or abandon the request reset both to -1.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionItem;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint colors for the controls: primary for play, pause, skip, title and times, accent for the
     * shuffle and repeat icons in their off state; recomputed by applyThemeColors.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks that bindService has
     * been called. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which long-press entries are added and whether their actions run; they
     * are set in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Null until the first bind completes and again after onDestroy; onStop does not clear it, so
     * between onStop and the next bind it still refers to the earlier service.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation;
    /**
     * Which visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible;
    private BlinkTimer blinker;
    /**
     * Self-rescheduling task that refreshes the seek bar and time label once a second while the
     * service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets -1 for the index fields, the default feature flags, and builds the service connections,
     * the blink tick and the progress loop. No view is touched here; views exist only after
     * onCreate sets the content layout.
     */
    public Audio189178() {
        this.selectedIndex = -1;
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Expects the service's binder to be a ServiceBinder and takes the service from
                // its serviceRef.
                Audio189178.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio189178.this.serviceBound = true;
                // Brings the controls up to date now that the service is known.
                Audio189178.this.updateSeekBar();
                // onStop stops the blinking, so it is restarted here when the service is paused on
                // this screen's playlist.
                if (Audio189178.this.audioService != null && Audio189178.this.isPlayingPlaylist() && Audio189178.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio189178.this.startBlinking();
                }

                // Reconciles playlists: if the service holds a non-empty playlist that
                // isSamePlaylist says is ours, the screen adopts the service's instance so the
                // shown index and state match playback; if the service holds none or an empty one,
                // ours is handed over. A different, non-empty service playlist is left alone.
                if (Audio189178.this.currentPlaylist != null && Audio189178.this.audioService != null) {
                    Playlist servicePlaylist = Audio189178.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio189178.this.currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            Audio189178.this.currentPlaylist = servicePlaylist;
                            Audio189178.this.audioService.startPosition = 0;
                            Audio189178.this.audioService.setAutoResume(false);
                            // The adapter exists only after refreshPlaylistAdapter has run, which
                            // on the manager-busy path of onCreate waits for the manager's
                            // broadcast.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio189178.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service gets our playlist here, but nothing starts playing unless
                        // one of the requests below asks for it.
                        Audio189178.this.audioService.setPlaylist(Audio189178.this.currentPlaylist);
                        Audio189178.this.audioService.startPosition = 0;
                        Audio189178.this.audioService.setAutoResume(false);
                    }

                    // && binds tighter than ||, so the auto-play track starts when the service is
                    // stopped, or when it is paused on another playlist; a playing service, or one
                    // paused on this playlist, is left as is. Example: autoPlayIndex 2 with the
                    // service paused on this same playlist plays nothing, and the index still
                    // drops to -1.
                    if (Audio189178.this.autoPlayIndex >= 0) {
                        if (Audio189178.this.audioService.isStopped() || Audio189178.this.audioService.isPaused()
                                && !Audio189178.this.currentPlaylist.isSamePlaylist(Audio189178.this.audioService.getPlaylist())) {
                            Audio189178.this.playTrack(Audio189178.this.autoPlayIndex);
                        }
                        // The request is consumed either way, so a later reconnect does not replay
                        // it.
                        Audio189178.this.autoPlayIndex = -1;
                        Audio189178.this.startPlaybackPending = false;
                    } else if (Audio189178.this.startPlaybackPending) {
                        // Unlike auto-play, a pending start of track 0 ignores the service's
                        // current state.
                        Audio189178.this.playTrack(0);
                        Audio189178.this.startPlaybackPending = false;
                    }
                }

                // Icons are set from the stored preferences, not from the service.
                Audio189178.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag drops; audioService keeps its reference.
                Audio189178.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder contract as the audio connection. switchTo selects the shared cache
                // file before mergeAndDelete is given the per-screen file name.
                Audio189178.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio189178.this.cacheServiceBound = true;
                Audio189178.this.audioCacheService.switchTo("audio_cache.dat");
                Audio189178.this.audioCacheService.mergeAndDelete("Audio189178_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio189178.this.cacheServiceBound = false;
                Audio189178.this.cacheHandler = null;
            }
        };
        // Makes the current time text blink while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio189178.this.currentTimeView != null) {
                    // Each tick applies the stored visibility and then flips it, so two ticks make
                    // one on-off cycle; the tick rate is BlinkTimer's.
                    if (Audio189178.this.blinkVisible) {
                        Audio189178.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio189178.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio189178.this.blinkVisible = !Audio189178.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Reads the service's position; -1 means it has none and the label shows 0:00. The
                // task re-posts itself only while isPlaying is true, so pausing or stopping ends
                // the loop without an explicit cancel.
                if (Audio189178.this.audioService != null) {
                    if (Audio189178.this.seekBar != null) {
                        int pos = Audio189178.this.audioService.getCurrentPosition();
                        if (pos != -1) {
                            Audio189178.this.seekBar.setProgress(pos);
                            Audio189178.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio189178.this.seekBar.setProgress(pos);
                            Audio189178.this.setCurrentTimeText("0:00");
                        }

                        if (Audio189178.this.audioService.isPlaying()) {
                            // After onStop sets seekBar to null, the next run skips everything,
                            // including this re-post, so the loop also ends when the screen stops.
                            Audio189178.this.seekBar.postDelayed(Audio189178.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    @Override
    protected final boolean resolveTheme() {
        return activityHelper.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio189178_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from a recreation bundle,
     * reads any auto-play request, and then decides how the playlist is obtained. Binding to the
     * service is left to onStart, so playback decisions that need the service wait for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio189178_activity_title);
        // The controls bar is a ViewStub swapped for music_controls. -1 is View.NO_ID, which makes
        // the inflated layout keep its own root id instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayingControls switches their visibility;
        // the other buttons only need this activity as click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: unlike the buttons it is used without a null check, here
        // and in several handlers.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // A non-null bundle means recreation; every key read here is written by
        // onSaveInstanceState, and both sides must use the same names.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was cut off by recreation; this also selects a zero
            // load age further down.
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; setTrackTitle looks up the view itself.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        boolean loadPlaylist;
        // Three cases. Manager idle and list expandable: ask it to load the saved JSON. Manager
        // idle and not expandable: build the playlist from the resource arrays right here. Manager
        // busy: wait for its broadcast, and on a fresh start only recompute the flags, since a
        // recreation restored them from the bundle.
        if (!Audio189178_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio189178_track_types, R.array.Audio189178_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist = !this.showingTrackInfo && !gettingTrackInfo;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist. While
                // a track info dialog is shown or being fetched, 0 is passed instead.
                this.loadPlaylist(loadPlaylist ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This path must match the one in expandPlaylist. The isSamePlaylist comparisons between
                // this screen, the manager and the service depend on the id.
                builder.path = "Audio189178/playlist_555693_214224_189178";
                builder = builder.addTracks(this, R.array.Audio189178_track_files, R.array.Audio189178_track_titles, R.array.Audio189178_track_descriptions, R.array.Audio189178_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.currentPlaylist = builder.build();
                // audioService is still null in onCreate, so refreshPlaylistAdapter only fills the
                // list here; auto-play waits for onServiceConnected.
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                loadPlaylist = Playlist.isExpandable(this, R.array.Audio189178_track_types, R.array.Audio189178_track_files);
                this.playlistExpandable = loadPlaylist;
                this.needRefreshAction = loadPlaylist;
            }

            // A running expansion shows the refresh spinner now, or as soon as the menu exists.
            if (Audio189178_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is the platform's music stream, so the hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * arrowColor -1 means "use the toolbar theme's foreground color"; any other value is used as
     * given, so opaque white, whose int value is -1, cannot be passed directly. If the theme
     * attribute resolves to 0 the previous primaryColor stays. The accent comes from the theme's
     * secondary color with primary as fallback, or equals primary without a theme.
     */
    private void applyThemeColors(int arrowColor) {
        if (arrowColor == -1) {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            this.primaryColor = arrowColor;
        }

        this.accentColor = this.primaryColor;
        int accentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentThemeResId), this.primaryColor);
        }

        // Primary tints the transport icons and texts; accent goes to shuffle and repeat below,
        // and updateShuffleIcon and updateRepeatIcon retint those later.
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }

    }

    /**
     * bgColor -1 leaves the controls background unchanged; the arrow color is forwarded to the
     * one-argument overload.
     */
    @Override
    protected final void applyThemeColors(int bgColor, int arrowColor) {
        if (bgColor != -1) {
            this.controlsBackgroundColor = bgColor;
            LinearLayout controlsBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(arrowColor);
    }

    /**
     * Returns "audio_event", as "Audio".toLowerCase() is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rereads the player type and binds the audio service only when neither bound nor a bind is in
     * flight, so repeated starts do not stack bindings. Flag 1 is Context.BIND_AUTO_CREATE, which
     * creates the service if it isn't running. Each receiver is registered only while its field is
     * null, and onStop unregisters and nulls it, so the pairs stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver; they go through
            // LocalBroadcastManager, so they are delivered only within this process.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Outcomes of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Answers from the playlist manager to load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // audioService is null on a fresh start or left over from the last bind here;
        // onServiceConnected calls updateSeekBar again once the bind completes.
        this.updateSeekBar();
    }

    /**
     * Runs when the screen comes back from stopped. For an expandable playlist it asks the manager
     * where things stand: EXPANDED starts another expansion and SAVED reloads the file with the
     * 24-hour age limit; other states do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (this.playlistExpandable) {
            AdManager.refresh();
            status = Audio189178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Stores scroll position and player state on every pause, so refreshPlaylistAdapter can
     * restore the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, then releases the bind and the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio189178_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens after a connection or a pending bind request.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onServiceConnected starts the blink again after the next bind, when paused.
        this.stopBlinking();

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these makes setTrackTitle and updateSeekBar look the views up again; with
        // seekBar null the progress loop stops rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressPending, so no spinner is replayed from a request made before
        // stopping.
        this.hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch and drops references to the pending item and the service
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is going away for a configuration change; the base class's object
     * is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is written only while the
     * detail dialog is shown and its scroll view is found; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays named by id and to
     * save it as Audio189178_playlist.json afterwards. The intent carries only ids and flags, so
     * the playlist's path, source, modes and id travel through the static setCurrentPlaylist. The
     * answer arrives on PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio189178_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189178/playlist_555693_214224_189178";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio189178_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189178_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189178_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189178_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189178_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189178_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, passing this activity for its first three arguments, and
     * afterwards only swaps in currentPlaylist. It then scrolls to the row saved by
     * savePlaylistState and, when audioService is set, consumes an auto-play or pending-start
     * request using the same rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio189178));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int i = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }

            if (this.currentPlaylist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    boolean begin = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    // Parsed as stopped, or paused on another playlist. Example: a service paused
                    // on this same playlist with autoPlayIndex 4 keeps its pause, and the index is
                    // still cleared.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !begin) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    // Nothing requested: return without touching startPlaybackPending.
                    if (!this.startPlaybackPending) {
                        return;
                    }

                    boolean begin = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !begin) {
                        this.playTrack(0);
                    }
                }

                // Reached after either request, so both are spent even when no track was started.
                this.startPlaybackPending = false;
            }

        }
    }

    /**
     * Negative indices are ignored; otherwise the track starts and a Play event is logged with the
     * screen name as label.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            this.playTrack(itemIndex);
            Audio189178.getEventName();
            this.getString(R.string.Audio189178_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189178");
        }
    }

    /**
     * Marks the index as current in our playlist before the playlist is handed to the service, so
     * the service receives it with the right current track. Nothing is sent unless the adapter has
     * an item at idx and the service reference is set. Playback starts through startService with
     * the play action and TRACK_INDEX; a started service keeps running after unbind, so playback
     * outlives this screen's binding.
     */
    private void playTrack(int idx) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(idx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            // Playback of the chosen track starts from position 0 with auto-resume off; the play
            // intent starts it explicitly.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", idx);
            this.startService(intent);
            // Clearing the cached view makes updateSeekBar treat the title as unset and write the
            // now-playing text.
            this.trackTitleView = null;
            // A service reference without an active bind, as after onStop or a disconnect, is
            // rebound with the same intent; onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updateSeekBar();
            }

        }
    }

    /**
     * A named preference file, unlike getPreferences(0) used for the list position, which is tied
     * to this activity class. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and to our playlist, retints the icon, stores the mode's
     * name under REPEAT_MODE with a synchronous commit, and shows the message when one is given:
     * menu picks pass null, icon taps pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Records the mode on our playlist and on the service's and shuffles each when switching to
     * SHUFFLE. The service's list is reshuffled only if there is no screen playlist or
     * hasSameOrder reports a different order. Choosing SEQUENTIAL only records the mode; nothing
     * here restores an order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(playlistMode);
        SharedPreferences prefs = this.getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf returns a constant or throws
     * IllegalArgumentException for a name with no constant, so the fallbacks below are reached
     * when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.currentPlaylist != null) {
                playlistMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index in this activity's own preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible, as with an
            // empty list; it is stored as 0.
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the action bar rather than the
     * overflow. The refresh item is kept and remembered only for expandable playlists, and a
     * spinner requested before the menu existed is replayed now. The same inflater is passed to
     * the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the icons show up. Repeat maps ONE_TRACK to repeat_mode_single, ALL_TRACKS to
     * repeat_mode_all and OFF or anything else to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = submenu.findItem(repeatModeResourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and passes the rest to the base class. The repeat items count
     * as handled only when a playlist exists; the shuffle items change the mode but leave handled
     * false, so the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows no_current_track whenever chosen; 1 is Toast.LENGTH_LONG.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistAdapter can restore it afterwards.
                this.savePlaylistState();
                this.expandPlaylist();
                Audio189178.getEventName();
                this.getString(R.string.Audio189178_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189178");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text in order of preference: the service's now-playing text unless
            // empty or no_track, followed by the current item's uri when shareable; else our
            // playlist's current item through describeTrack; else a listening_to line with the
            // name TrackNames gives for selectedIndex. Example: now playing "X" with shareable uri
            // u yields listening_to("X") + " " + u.
            case R.id.share:
                String trackInfo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackInfo = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + trackItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    // Reached only when the service reference is missing or it has no track.
                    trackInfo = this.describeTrack(this.currentPlaylist.getCurrentItem());
                }

                // Also covers a service track with neither usable text nor a shareable uri.
                if (trackInfo.length() == 0) {
                    trackInfo = this.getString(R.string.listening_to, TrackNames.getName(this, this.selectedIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Without a service reference nothing is sent, yet the item still counts as
                // handled.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service reference is set and holds our playlist by isSamePlaylist.
     * Service-driven UI updates are skipped when this is false, so the controls do not follow
     * another screen's playback.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the playlist index, which onContextItemSelected reads back: 6 track info, 1 ringtone
     * (only with telephony), 2 notification sound, 3 alarm sound, 4 share. An invalid index adds
     * nothing; a null item at a valid index gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = this.currentPlaylist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 carries no row and goes to the base class. Otherwise the group id picks the
     * action and the item id is the playlist index; each handled group returns true, while unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean refreshList = false;
                AudioItem audioItem;
                switch (groupId) {
                    // Sound groups first need permission to change system settings; without it the
                    // user is sent to the settings page, and onActivityResult resumes the request.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetSound(1, position);
                            } else {
                                this.requestWriteSettings(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetSound(2, position);
                            } else {
                                this.requestWriteSettings(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetSound(3, position);
                            } else {
                                this.requestWriteSettings(3, position);
                            }
                        }
                        break;
                    // Share text for the long-pressed row, with the TrackNames line as fallback
                    // when describeTrack returns an empty string.
                    case 4:
                        if (this.shareEnabled) {
                            if (this.currentPlaylist != null) {
                                AudioItem shareItem = this.currentPlaylist.getItem(position);
                                if (shareItem != null) {
                                    String shareText = this.describeTrack(shareItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, TrackNames.getName(this, this.selectedIndex));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play. A PendingIntent that starts AudioService's play
                            // action for this row, carrying the playlist id, manager prefix, title
                            // and a nested PendingIntent that reloads the saved playlist, goes to
                            // the cache service, or in a DOWNLOAD intent with AUTOPLAY. With flags
                            // 0, getService returns an existing token when action, data, component
                            // and request code match, ignoring extras, so each PendingIntent gets
                            // its own request code from IdGenerator.next().
                            case 11:
                                if (this.currentPlaylist != null) {
                                    audioItem = this.currentPlaylist.getItem(position);
                                    // Live streams and items that aren't downloadable are skipped
                                    // without a message.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist = this.currentPlaylist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                                        }

                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189178_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio189178_PlaylistManager.createLoadIntent(this, "Audio189178_playlist.json");
                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                                this.startService(downloadIntent);
                                            }

                                            Audio189178.getEventName();
                                            this.getString(R.string.Audio189178_activity_title);
                                            Analytics.trackEvent("Audio", "Play", "Audio189178");
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        }
                                    }
                                }
                                break;
                            // Download only, with AUTOPLAY false when the cache service isn't
                            // bound.
                            case 12:
                                if (this.currentPlaylist != null) {
                                    audioItem = this.currentPlaylist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            // Cancelling needs the cache service reference; without it nothing
                            // happens.
                            case 13:
                                if (this.currentPlaylist != null && this.audioCacheService != null) {
                                    audioItem = this.currentPlaylist.getItem(position);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            // Both groups play the row, like a tap on it.
                            case 14:
                                this.playTrack(position);
                                Audio189178.getEventName();
                                this.getString(R.string.Audio189178_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio189178");
                                break;
                            case 15:
                                this.playTrack(position);
                                Audio189178.getEventName();
                                this.getString(R.string.Audio189178_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio189178");
                                break;
                            // Pause, and stop in group 17, act only when the long-pressed row is
                            // the current track of the playlist the service holds.
                            case 16:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.currentPlaylist != null
                                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                                }
                                break;
                            // Restart from the beginning. For the row playing in the service,
                            // playback seeks to 0 and its stored cache progress is reset; for any
                            // other row only the stored progress is reset, which needs the cache
                            // service. The list is redrawn when anything changed.
                            case 18:
                                if (this.audioService != null && this.currentPlaylist != null) {
                                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                                        }

                                        refreshList = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                                        refreshList = true;
                                    }

                                    if (refreshList) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached copy, directly or through a DELETE intent when
                            // the cache service isn't bound.
                            case 19:
                                if (this.currentPlaylist != null) {
                                    audioItem = this.currentPlaylist.getItem(position);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.currentPlaylist != null) {
                // Track info: the row becomes the pending item and progress dialog 3 is shown;
                // onPrepareDialog then starts the fetch.
                AudioItem audioItem = this.currentPlaylist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * requestId is the menu group (1 to 3) and soundId the playlist index. Both are stored first
     * because a grant arrives later in onRequestPermissionsResult, which reads the index from
     * pendingPermissionItem. checkSelfPermission returns 0 when granted; then group 3 is
     * translated to sound type 4 and the sound is set at once. When a rationale should be shown,
     * the request is made only after the user confirms.
     */
    private void checkPermissionAndSetSound(int requestId, int soundId) {
        this.pendingPermissionGroup = requestId;
        this.pendingPermissionItem = soundId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int item) {
                        // -2 is the negative button and -1 the positive one; any other value also
                        // abandons the request.
                        switch (item) {
                            case -2:
                                Audio189178.this.pendingPermissionGroup = -1;
                                Audio189178.this.pendingPermissionItem = -1;
                                break;
                            case -1:
                                // The group doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound was meant.
                                ActivityCompat.requestPermissions(Audio189178.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio189178.this.pendingPermissionGroup);
                                break;
                            default:
                                Audio189178.this.pendingPermissionGroup = -1;
                                Audio189178.this.pendingPermissionItem = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio189178.this.pendingPermissionGroup = -1;
                        Audio189178.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // Without a rationale the system permission prompt is shown at once, again with
                // the group as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
            }
        } else {
            switch (requestId) {
                case 1:
                    this.setAsSound(soundId, 1);
                    break;
                case 2:
                    this.setAsSound(soundId, 2);
                    break;
                case 3:
                    this.setAsSound(soundId, 4);
                    break;
                default:
                    break;
            }

            // The sound was handled synchronously, so nothing is left pending.
            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back or
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * requestCode is the menu group that requestPermissions was given; a grant (result 0) maps it
     * to sound type 1, 2 or 4. Other codes go to the base class. The pending fields are cleared in
     * every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Records the pending request and, after the user confirms, opens the system page for this
     * package's write-settings permission with request code 50; onActivityResult continues from
     * there.
     */
    private void requestWriteSettings(final int requestId, final int itemId) {
        this.pendingPermissionGroup = requestId;
        this.pendingPermissionItem = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case -2:
                        Audio189178.this.pendingPermissionGroup = -1;
                        Audio189178.this.pendingPermissionItem = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        Audio189178.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio189178.this.pendingPermissionGroup = -1;
                        Audio189178.this.pendingPermissionItem = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio189178.this.pendingPermissionGroup = -1;
                Audio189178.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task and pending item at once, then, posted through the handler, replaces
     * progress dialog 3 with detail dialog 2 scrolled to the top. The analytics label depends on
     * whether this url is the last one whose status request failed.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio189178.this.removeDialog(3);
                    Audio189178.this.fillTrackInfo(audioItem, metadata);
                    Audio189178.this.trackInfoScrollY = 0;
                    Audio189178.this.showingTrackInfo = true;
                    Audio189178.this.showDialog(2);
                    if (Audio189178.this.isTrackInfoChanged(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }

    }

    // True unless the address is the one whose status page last failed.
    private boolean isTrackInfoChanged(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(this.lastTrackInfoHtml);
    }

    /**
     * Managed dialogs. 2 is the detail view, whose inflated layout is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; its OK and cancel both clear showingTrackInfo. 3 is
     * an indeterminate progress dialog whose cancel stops the fetch. After recreation the
     * framework restores shown managed dialogs and calls onPrepareDialog again, so the item and
     * fields they depend on are saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int item) {
                        Audio189178.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio189178.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio189178.this.trackInfoTask != null) {
                            Audio189178.this.trackInfoTask.cancel(true);
                            Audio189178.this.trackInfoTask = null;
                            Audio189178.this.pendingTrackInfoItem = null;
                            // removeDialog discards the instance, so the next showDialog(3) builds
                            // a fresh one.
                            Audio189178.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For dialog 2, fills the title, falling back to track_has_no_title, and shows artist, album,
     * year, stream status and description each only when non-empty, hiding heading, divider and
     * text together otherwise. For dialog 3, starts the fetch: live streams go to MetadataTask,
     * asset items to AssetInfoTask and other items to FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View dividerLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                dividerLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                dividerLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                dividerLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; the saved offset is applied
                            // only here, when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio189178.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (dividerLine != null) {
                        dividerLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Null means there is no item to describe; the dialog is dismissed through the handler
            // with a short toast and the failure is logged.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A url that failed last time skips the network and shows title and
                    // description only.
                    if (this.isTrackInfoChanged(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask.DownloadCallback shoutcastListener = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                Audio189178.this.showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Codes -3 and -1 mark this status page as bad; isTrackInfoChanged reads it.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio189178.this.lastTrackInfoHtml = url;
                                }
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // fillTrackInfo compares against TrackMetadata2.empty() by reference, so
                    // passing it selects the title-only branch.
                    this.showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;
                // Tag path for files: title and description come from the item, artist, album and
                // year from the tags or empty when there are none, and the stream status row is
                // cleared.
                MetadataListener tagListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata tags) {
                        Audio189178.this.trackInfoTask = null;
                        Audio189178.this.pendingTrackInfoItem = null;
                        if (Audio189178.this.handler != null) {
                            Audio189178.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio189178.this.removeDialog(3);
                                    Audio189178.this.trackInfoTitle = audioItem.title;
                                    if (tags != null) {
                                        Audio189178.this.trackInfoArtist = tags.artist;
                                        Audio189178.this.trackInfoAlbum = tags.album;
                                        Audio189178.this.trackInfoYear = tags.year;
                                    } else {
                                        Audio189178.this.trackInfoArtist = "";
                                        Audio189178.this.trackInfoAlbum = "";
                                        Audio189178.this.trackInfoYear = "";
                                    }

                                    Audio189178.this.trackInfoShoutcast = "";
                                    Audio189178.this.trackInfoDescription = audioItem.description;
                                    Audio189178.this.trackInfoScrollY = 0;
                                    Audio189178.this.showingTrackInfo = true;
                                    Audio189178.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for instance when it is missing or stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failure still opens the detail dialog, with title and description
                        // only.
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio189178.this.showTrackInfo(audioItem, TrackMetadata2.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // Every other item is read by its uri.
                FileInfoTask remoteTask = new FileInfoTask(tagListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio189178.this.removeDialog(3);
                        Toast.makeText(Audio189178.this, R.string.error_could_not_get_selected_item, 0).show();
                    }
                });
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    /**
     * Request 50 is the write-settings page. Its result code is ignored and canWriteSettings is
     * checked again instead; when allowed and a request is pending, it continues with the storage
     * permission step, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still be set; a cancel or dismissal earlier reset them to -1.
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionItem != -1) {
                    this.checkPermissionAndSetSound(this.pendingPermissionGroup, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            result = false;
        }

        return result;
    }

    /**
     * soundType is 1, 2 or 4 (ringtone, notification, alarm, per getSoundTypeName). Checks run in
     * order, each with a long toast on failure: external storage mounted ("mounted" is
     * Environment.MEDIA_MOUNTED), a playlist, a valid item, not a live stream, and telephony for
     * ringtones. On success SetRingtoneService gets the item, folder and type.
     */
    private void setAsSound(int fileIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.isValidIndex(fileIndex) ? this.currentPlaylist.getItem(fileIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check.
                        if (this.hasTelephony() || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
        }

    }

    /**
     * Any other value throws IllegalArgumentException, so callers must already have mapped group 3
     * to 4.
     */
    private String getSoundTypeName(int soundType) {
        String desc;
        switch (soundType) {
            case 1:
                desc = this.getString(R.string.ringtone);
                break;
            case 2:
                desc = this.getString(R.string.notification_sound);
                break;
            case 4:
                desc = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return desc;
    }

    /**
     * Builds the share line: the title, then album, artist and year in brackets separated by
     * commas, then the web uri after a space. Title "Song" with album "Album" and artist "Artist"
     * gives "Song (Album, Artist)"; with only an artist it gives "Song (Artist)". Without a title,
     * only the uri is used. A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More cases: only a year "1999" gives "Song (1999)"; album and year without
                // artist give "Song (Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                // With a shareable uri u, "Song (Artist)" becomes "Song (Artist) u"; other uris
                // are left out.
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle += audioItem.uri;
                }

                trackDescription = trackTitle;
            } else {
                // Untitled items use the uri even when hasShareableUri is false; an empty or null
                // uri leaves the result empty, which both callers replace with a TrackNames line.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return trackDescription.length() > 0 ? this.getString(R.string.listening_to, trackDescription) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts its current index, or 0 without a
            // playlist. Unlike playTrack it leaves auto-resume alone and tries no bind, so nothing
            // happens while audioService is null.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio189178.getEventName();
                    this.getString(R.string.Audio189178_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189178");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                Intent intent;
                // Prev and next go to the service when it plays our playlist. Otherwise only our
                // playlist's current index moves and the list is redrawn to show the new
                // highlight; nothing starts playing.
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.currentPlaylist != null) {
                        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, records progressPending
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops it. When the service plays our
     * playlist the bar is enabled, scaled to the duration and set to the position, the title is
     * filled if unset, the one-second loop starts if playing, and play and pause are synced.
     * Otherwise the idle state returns: disabled bar, 0:00 times, no_track title, no blinking, and
     * a redrawn list.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when no view is cached, no text is stored or the
                    // stored text is no_track, so a specific title or error already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check keeps the loop's own setProgress calls from seeking;
                        // a drag seeks only when the service plays our playlist, but the label
                        // follows it either way.
                        if (fromUser && Audio189178.this.audioService != null) {
                            if (Audio189178.this.isPlayingPlaylist()) {
                                Audio189178.this.audioService.seekTo(progress);
                            }

                            Audio189178.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // setPlayingControls repeats the isPlayingPlaylist check, which holds on this
                // branch.
                this.setPlayingControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayingControls(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the manager to read Audio189178_playlist.json, passing playlistMaxAge in milliseconds
     * as the maximum age. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long playlistMaxAge) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.action.LOAD", (Uri)null, this, Audio189178_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189178_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
        this.startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, which is filled before the SAVE
     * intent is sent so it is in place when the service handles it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.action.SAVE", (Uri)null, this, Audio189178_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189178_playlist.json");
        Audio189178_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * A report of playing counts only when the service plays our playlist. Pause is then shown and
     * play hidden, otherwise the reverse, so exactly one of the two is visible.
     */
    private void setPlayingControls(boolean playing) {
        playing = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (!playing) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and anything else
     * restore the shuffle drawable tinted accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both tinted primary;
     * OFF uses the plain drawable tinted accent, so OFF and ALL_TRACKS differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * The toast is created once with empty text; later calls only replace the text and show it
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * The view is found lazily and cached; nothing is shown if the layout lacks it.
     */
    private void setTotalTimeText(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Also forces the label visible, so stopping between ticks does not leave it hidden. Does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Resolves the cache file name to a path through the cache service; false without the service
     * or with an empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from stream metadata. TrackMetadata2.empty() is compared by
     * reference and selects the title-only branch. With metadata, the stream's song title follows
     * the item title after a blank line: "Radio" and "Song" give "Radio", two line separators,
     * "Song". The status block has five lines: online or offline (status 0 is offline), current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared in both
     * branches.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String crlf = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + crlf + crlf + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            this.trackInfoShoutcast = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf
                    + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
                    + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Like the idle part of updateSeekBar, but leaves the total time and title alone.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When matches reports a difference but the ids match, the service's current
                // track is looked up in the new list, first by item and then by uri. This keeps
                // the highlighted row on the same track after a reload.
                if (!servicePlaylist.matches((Object) this.currentPlaylist)) {
                    // A different playlist in the service is left untouched: its state is not
                    // copied and setPlaylist is not called.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // being played. Example: a reload inserts a track at the top, the playing
                    // track moves from 3 to 4, indexOf finds 4 and that row becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            // If the item is not found, the uri is tried next; -1 from both leaves
                            // the list's index unchanged.
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied onto the new list whether or not the
                // index had to be realigned.
                playlist.playerState = this.audioService.getState();
            }

            // Also runs when the service has no playlist yet, which hands the list over for the
            // first time.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getPlaylistMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the repeat and shuffle modes
     * read from preferences, align it with the service, refresh the list and icons, and hand it to
     * the service when the check below allows. LOADED also saves it back and refreshes the seek
     * bar and blinking; EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasPlaylist;
            Playlist.RepeatMode repeatState;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service reference is
                // set and holds either no playlist or the old one, so the new list may take its
                // place.
                serviceHasPlaylist = Audio189178.this.audioService != null && (Audio189178.this.audioService.getPlaylist() == null || Audio189178.this.audioService.getPlaylist().isSamePlaylist(Audio189178.this.currentPlaylist));
                repeatState = Audio189178.this.getRepeatMode();
                shuffleMode = Audio189178.this.getPlaylistMode();
                playlist = Audio189178_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (playlist != null) {
                    Audio189178.this.currentPlaylist = playlist;
                    Audio189178.this.currentPlaylist.repeatMode = repeatState;
                    Audio189178.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio189178.this.syncServicePlaylist(Audio189178.this.currentPlaylist);
                    Audio189178.this.refreshPlaylistAdapter();
                    Audio189178.this.updateModeIcons();
                    Audio189178.this.savePlaylist();
                    // Hands the list over again for the case captured above; syncServicePlaylist
                    // returns early when isSamePlaylist fails.
                    if (serviceHasPlaylist) {
                        Audio189178.this.audioService.setPlaylist(Audio189178.this.currentPlaylist);
                        Audio189178.this.audioService.startPosition = 0;
                    }

                    Audio189178.this.updateSeekBar();
                    if (Audio189178.this.audioService != null && Audio189178.this.isPlayingPlaylist() && Audio189178.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio189178.this.startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: an expansion is started, and its answer comes back as
                // PLAYLIST_EXPANDED.
                Audio189178.this.expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHasPlaylist = Audio189178.this.audioService != null && (Audio189178.this.audioService.getPlaylist() == null || Audio189178.this.audioService.getPlaylist().isSamePlaylist(Audio189178.this.currentPlaylist));
                repeatState = Audio189178.this.getRepeatMode();
                shuffleMode = Audio189178.this.getPlaylistMode();
                playlist = Audio189178_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio189178.this.currentPlaylist = playlist;
                    Audio189178.this.currentPlaylist.repeatMode = repeatState;
                    Audio189178.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio189178.this.syncServicePlaylist(Audio189178.this.currentPlaylist);
                    Audio189178.this.refreshPlaylistAdapter();
                    Audio189178.this.updateModeIcons();
                    if (serviceHasPlaylist) {
                        Audio189178.this.audioService.setPlaylist(Audio189178.this.currentPlaylist);
                        Audio189178.this.audioService.startPosition = 0;
                    }
                }

                // The spinner ends even when the manager returned no playlist.
                Audio189178.this.hideRefreshAction();
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names must match PlaylistStatus constants; only ERROR_EXPANDING ends the
                // spinner, while loading and saving errors change nothing here.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio189178.this.hideRefreshAction();
                            break;
                        default:
                            break;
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
     * Ignored unless the service plays our playlist, so another screen's playback leaves these
     * controls alone. STATE_CHANGED updates buttons, progress, title and blinking and then redraws
     * the list for its row highlights; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * replaces the title; ERROR shows the error message as title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio189178.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause and resets progress, so the previous track's position
                    // doesn't linger.
                    case Preparing:
                        if (Audio189178.this.audioService != null) {
                            Audio189178.this.setTrackTitle(Audio189178.this.audioService.getNowPlayingText());
                        }

                        Audio189178.this.setPlayingControls(true);
                        Audio189178.this.stopBlinking();
                        if (Audio189178.this.seekBar != null) {
                            Audio189178.this.seekBar.setProgress(0);
                        }

                        Audio189178.this.setCurrentTimeText("0:00");
                        break;
                    // A real title is blanked on stop; the no_track text is kept.
                    case Stopped:
                        Audio189178.this.resetProgress();
                        Audio189178.this.setPlayingControls(false);
                        Audio189178.this.stopBlinking();
                        if (Audio189178.this.statusText != null && !Audio189178.this.statusText.equals(Audio189178.this.getString(R.string.no_track))) {
                            Audio189178.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads duration and position and restarts the one-second
                    // loop.
                    case Playing:
                        Audio189178.this.updateSeekBar();
                        Audio189178.this.setPlayingControls(true);
                        Audio189178.this.stopBlinking();
                        break;
                    // The loop stops on its own once isPlaying is false; the time label blinks
                    // instead.
                    case Paused:
                        Audio189178.this.setPlayingControls(false);
                        Audio189178.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio189178.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio189178.this.seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    Audio189178.this.seekBar.setProgress(position);
                    Audio189178.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Empty text becomes no_track; non-empty text is blanked while the service is
                    // stopped and a real title is shown, matching the blank title set on Stopped.
                    if (Audio189178.this.audioService != null && Audio189178.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio189178.this.statusText != null && !Audio189178.this.statusText.equals(Audio189178.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio189178.this.getString(R.string.no_track);
                }

                Audio189178.this.setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio189178.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step dereferences it.
         */
        Audio189178 activity;

        /**
         * Redraws the list only when the pass changed something and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean sync = (Boolean)result;
            if (!this.isCancelled() && sync && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Runs off the main thread and checks isCancelled on each row, so onStop's cancel ends the
         * walk early. For tracked uris, a cached flag whose file is gone, or whose caching is
         * disabled, is cleared; a DOWNLOADED entry without the flag is flagged if its file exists,
         * else reset to NONE. QUEUED entries download when auto-download is on. PLAYING or
         * STREAMING marks move to STOPPED except on the service's current item, which gets
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared, and
                    // the isServicePlaylist checks below keep any item from receiving a playback
                    // state.
                    AudioItem playingItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live items are queued for download;
                                // others stay QUEUED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
                                    // A stale playback mark on a row that is no longer playing in
                                    // the service becomes STOPPED.
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isServicePlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A service neither playing nor paused leaves the item's state
                                    // alone and doesn't set changed.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only cached flags and downloaded files are
                    // reconciled; playback states are left as they are.
                    int count = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.currentPlaylist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
