/*
 * Plays a list of audio tracks and keeps the on-screen controls, the track list and the bound
 * AudioService in agreement. When the track arrays cannot be used as they are, the playlist comes
 * from the Audio190231_PlaylistManager service, which loads, expands or saves a JSON file and
 * reports back through local broadcasts that PlaylistManagerReceiver handles; otherwise the
 * playlist is built straight from the arrays in onCreate. Binding in onStart and unbinding in
 * onStop bracket all contact with AudioService, and AudioServiceReceiver only reacts while the
 * service holds this activity's playlist. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the local and the service playlist. Long-pressing a row can set a ringtone,
 * notification or alarm sound through a two-step permission flow, share the track, or show its
 * details through progress dialog 3 followed by info dialog 2.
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
 * Listens for clicks on the control buttons and for the adapter's item-click and context-menu
 * callbacks, so a tap on a row arrives in onItemClick and a long press in onCreateItemContextMenu.
 * The lifecycle drives the wiring: onCreate builds the views and starts getting a playlist,
 * onStart binds AudioService and registers three local receivers, and onStop undoes both. Each new
 * bind re-syncs the controls through playerConnection.
 */
public class Audio190231 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultEnabled = true;
    /**
     * One resolver is shared by every instance and used only by resolveTheme with the argument
     * "none".
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();
    private int backgroundColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why nearly every use checks it first or goes through
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in and cleared only by cacheConnection's callbacks. When it is null, the download and
     * delete menu actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a cache scan never outlives the visible activity.
     */
    private CacheStateTask activeCacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into info dialog 2.
     * showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across recreation
     * so a dialog that was open comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details progress dialog 3 is fetching. It is saved under "GettingTrackInfo",
     * and a restored non-null value marks the info dialog as in progress during onCreate.
     */
    AudioItem pendingAudioItem;
    /**
     * Cancelled from the progress dialog's cancel listener and from onDestroy; showTrackInfo
     * clears it once a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared by isNewHtml against an item's uri. On a match, live-stream metadata is not fetched
     * and analytics logs the "Invalid" label. volatile makes a value written on one thread visible
     * on every other thread.
     */
    volatile String lastBadHtml;
    /**
     * Chooses how the playlist is obtained: true sends loading, expanding and saving through
     * Audio190231_PlaylistManager, false builds it straight from the resource arrays. It is also
     * saved as "PlaylistIsExpandable" and governs the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready.
     * onServiceConnected or refreshAdapter consumes it and sets it back to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * honours it once the item is available, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be visible. The dialog's OK and cancel listeners reset
     * it, and onPrepareDialog refuses to fill the dialog when it is false.
     */
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private TrackInfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackNames.getName when the share text comes out empty; it starts at -1.
     */
    int currentIndex = -1;
    /**
     * Together with pendingTrackIndex, remembers which ringtone type and track a context-menu
     * request asked for while permission dialogs or the settings screen are open. -1 means nothing
     * is pending, and every path that ends the request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read fresh from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only once the connection arrives. bindRequested marks a
     * bindService call that has not yet been undone, so onStart does not bind twice and onStop
     * still unbinds a bind whose connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the current-time label that titleBlinker flips on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created together with the activity, so it is tied to the main looper and runnables posted
     * from background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index to start automatically, taken from the launching intent's "AutoPlayTrack" extra
     * or from saved state. It is reset to -1 once used, so a recreated activity does not replay
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects this activity to AudioService; the system calls these methods on the main thread
     * after bindService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The later null checks cover the case where serviceRef.get() returns null.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service on this playlist starts the time label blinking.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (currentPlaylist == null || audioService == null) {
                // continue
            } else {
                // Reconciles the two playlists. A service with no playlist, or an empty one, gets
                // this activity's playlist. A service on the same playlist keeps its own instance,
                // and the activity and adapter switch to that instance so both sides share one
                // current index and state. A service busy with a different playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from autoPlayTrack wins over the generic start at track 0. Both
                // flags are cleared so that refreshAdapter, which runs the same logic, does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored preferences, since the service playlist just adopted may
            // carry other modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy or
            // the next connect.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Casts the binder to ServiceBinder like playerConnection does, then calls switchTo
            // before mergeAndDelete, with the file names passed as they stand.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio190231_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // infoLoader is dropped along with the cache connection.
            infoLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label, which is named by currentTimeView. Starting from
     * titleBlinkOn false, the first tick hides the label and the second shows it again.
     * onServiceConnected and the Paused broadcast start the blinker, and stopTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label once, then posts itself to run again 1000 ms later for
     * as long as the service reports that it is playing. Because onStop clears seekBar, the null
     * check ends the loop once the activity stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    // A -1 position is passed straight to setProgress, which clamps it to the
                    // bar's minimum, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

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
        return getString(R.string.Audio190231_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the control stub has to be inflated before the button lookups, and
        // the playlist has to be obtained after the saved flags are restored, because the load
        // delay depends on them.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This local copy of the saved flag is also forced to true when an info fetch was in
        // progress. Together with the field, it picks the maximum age passed to loadPlaylistAfter
        // further down.
        boolean showingTrackInfo = false;
        setActivityTitle(R.string.Audio190231_activity_title);
        ViewStub playbackStub = (ViewStub) findViewById(R.id.music_controls);
        if (playbackStub != null) {
            playbackStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            playbackStub.setInflatedId(View.NO_ID);
            View playbackControls = playbackStub.inflate();
            if (playbackControls == null) {
                playbackStub.setVisibility(View.GONE);
            }
        }
        // Button lookups are cached in fields; setPlayPauseVisible reuses them and looks them up
        // again if they are still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler; setHasFixedSize tells RecyclerView that
        // adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The keys mirror onSaveInstanceState exactly, including the spelling "LastBad7Html";
        // renaming one side without the other silently loses that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            String lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.lastBadHtml = lastBadHtml;
            AudioItem pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingAudioItem = pendingAudioItem;
            if (pendingAudioItem != null) {
                showingTrackInfo = true;
            }
            String trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoTitle = trackInfoTitle;
            String trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoAlbum = trackInfoAlbum;
            String trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoArtist = trackInfoArtist;
            String trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoYear = trackInfoYear;
            String trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoShoutcast = trackInfoShoutcast;
            String trackInfoDesc = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoDescription = trackInfoDesc;
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String statusText = savedInstanceState.getString("StatusText");
            this.statusText = statusText;
            // The saved status line is written back at once, so the title does not flash the
            // default text before the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            boolean pending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressPending = pending;
            boolean refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefreshAction = refresh;
            boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The first creation reads the launching intent, and a recreation reads the bundle.
            // Because the value is saved after it has been reset to -1, a track requested once
            // does not start again after a rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio190231_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio190231_track_types, R.array.Audio190231_track_files);
            playlistExpandable = expandable;
            if (playlistExpandable) {
                needRefreshAction = true;
                long delayMillis = 0L;
                // A delay of 0 is chosen when the info dialog was showing or being fetched;
                // otherwise a saved playlist up to one day old is accepted.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // accept a saved playlist up to one day old
                    delayMillis = 86400000L;
                }
                loadPlaylistAfter(delayMillis);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays. The id is the class name, as in expandPlaylist, so playlists from either
                // path carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio190231/playlist_555693_214224_190231";
                Playlist.PlaylistBuilder pb = builder.addTracks(this, R.array.Audio190231_track_files, R.array.Audio190231_track_titles, R.array.Audio190231_track_descriptions, R.array.Audio190231_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.id = getClass().getName();
                currentPlaylist = pb.build();
                refreshAdapter();
            }

        } else {
            // During recreation the flags restored from the bundle are kept. Only a first creation
            // computes them, and it then ties the refresh action to expandability.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio190231_track_types, R.array.Audio190231_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio190231_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            this.rotation = rotation;
        }
        // -1 asks updateIconColors to take colours from the toolbar theme.
        updateIconColors(-1);
    }

    /**
     * Sets primaryColor either from the toolbar theme's foreground (when color is -1) or from the
     * argument. secondaryColor is derived from the theme and primaryColor, falling back to
     * primaryColor itself. Transport buttons, title and times get primaryColor; the shuffle and
     * repeat indicators get secondaryColor until their update methods retint them by mode. An
     * opaque white argument equals -1 as an int, so it is treated as a request for the theme
     * colour.
     */
    private void updateIconColors(int color) {
        int resId;
        if (color == -1) {
            resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme attribute; primaryColor then
            // keeps its previous value.
            if (resId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, resId);
                primaryColor = ThemeUtils.getForegroundColor(theme);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, resId);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img1 = (ImageView) findViewById(R.id.pause);
        if (img1 != null) {
            img1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        TextView startTime = (TextView) findViewById(R.id.time_current);
        if (startTime != null) {
            startTime.setTextColor(primaryColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int color, int textColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(backgroundColor);
            }
        }
        updateIconColors(textColor);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased to "audio", then "_event" appended.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            // The player type sent here is fixed at 0 rather than the playerType field read above.
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio190231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAfter(86400000L);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list scroll position and player state whenever the activity loses focus, before it
     * can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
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
        boolean saving = false;
        if (playlistExpandable) {
            // A new save is skipped while the manager is already saving or expanding.
            saving = Audio190231_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (activeCacheTask != null) {
            activeCacheTask.cancel(true);
            activeCacheTask = null;
        }
        // bindRequested alone also counts, so a bind still waiting for its connection is released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these cached views makes the next updatePlaybackUi and setTrackTitle look them
        // up again, and a null seekBar stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blink again after the next bind.
        stopTitleBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled before super.onDestroy so its callback does not post into a
        // destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change; onPause resets the flag to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; onCreate treats its presence as an
        // info dialog in progress.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up. Otherwise the key is
        // left out, and onCreate reads it back as 0 through its default.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The builder gets path, source, modes and id but no tracks, and the manager receives it
     * through the static setCurrentPlaylist before the intent is sent. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190231_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio190231/playlist_555693_214224_190231";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio190231_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190231_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190231_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190231_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190231_track_types);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190231_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, so the view
     * keeps one adapter. The scroll position comes from getPreferences, the activity-private store
     * savePosition writes, which is a different store from getPrefs.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio190231);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            boolean matchingPlaylist;
            // Example: with autoPlayTrack 2 and the service paused on this same playlist, nothing
            // is played, yet autoPlayTrack is still reset to -1, so the request is used up either
            // way.
            if (autoPlayTrack >= 0) {
                matchingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // By Java precedence this plays when the service is stopped, or when it is paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either request, the method returns here and autoPlayPending keeps its
                // value.
                if (!autoPlayPending) {
                    return;
                }
                matchingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        eventName();
        getString(R.string.Audio190231_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio190231");
    }

    /**
     * Moves the local current index even when nothing else can be done. It plays only when the
     * adapter has an item at that position and a service reference exists: the service gets the
     * playlist and a play intent carrying TRACK_INDEX. When the reference is left over from an
     * earlier connection that has since dropped, it binds again with the same intent and leaves
     * the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Named store shared by the shuffle and repeat preferences; it is separate from the
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the "REPEAT_MODE"
     * preference, in that order. commit writes synchronously on the calling thread. The menu
     * passes a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it each time SHUFFLE is chosen;
     * SEQUENTIAL only records the mode. The icon, the "PLAYLIST_MODE" preference and the optional
     * toast follow, as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // The service's list is reshuffled only when there is no local list or the two lists do
        // not share one order.
        Playlist playlist = audioService == null ? null : audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Whenever getPrefs returns a store, the stored name decides, with OFF's name as the default
     * when the key is absent. The playlist, then the service, then OFF are consulted only when
     * mode is still null. A stored name that is not a RepeatMode constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", name);
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default name and the
     * "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", name);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row fits
        // entirely on screen; position 0 is stored in that case.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // Player state and current track are written only when a playlist exists;
                // otherwise only "listIndex" changes.
                if (currentPlaylist != null) {
                    String state = currentPlaylist.playerState.name();
                    editor.putString("playerState", state);
                    int index = currentPlaylist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item == null) {
                    // no ops
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshMenuItem = item;
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            // Clearing refreshMenuItem makes later startRefreshSpinner calls only set
            // progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem item;
        MenuItem item1;
        int itemId;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item1 = submenu.findItem(itemId);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu submenu1 = item2.getSubMenu();
            if (submenu1 != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item3 = submenu1.findItem(itemId);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        String text;
        AudioItem audioItem;
        String title;
        switch (id) {
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                result = true;
                text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion so refreshAdapter can restore
                // it once the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio190231_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio190231");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no-track string) followed by the item's shareable uri; otherwise the local
                // current item through buildShareText; otherwise a track name from TrackNames.
                // Example: now-playing "Song A" with shareable uri "u" gives the listening_to
                // string formatted with "Song A", a space, then "u".
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    audioItem = currentPlaylist.getCurrentItem();
                    text = buildShareText(audioItem);
                }
                if (text.length() == 0) {
                    String trackName = TrackNames.getName(this, currentIndex);
                    text = getString(R.string.listening_to, trackName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes to the service as an intent, not as a direct call, so the service
                // handles it through its own start-command path.
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist with this activity's. Most
     * service-driven UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) {
            return;
        }
        if (!currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            String trackName = item.title;
            menu.setHeaderTitle(trackName);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // For the three sound types, WRITE_SETTINGS is checked first. setRingtone then
                // checks storage permission, so a user may pass through both requests before
                // SetRingtoneService is started.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // When buildShareText returns nothing, for an item with neither a
                            // title nor a uri, the text falls back to a TrackNames name.
                            if (shareText.length() == 0) {
                                String trackName = TrackNames.getName(this, currentIndex);
                                shareText = getString(R.string.listening_to, trackName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Only the item is recorded here; showDialog(3) causes onPrepareDialog to start
                // the matching fetch task.
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    // Download-then-play path for non-live downloadable items. A PLAY intent for
                    // AudioService carries the track index, player type, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the playlist file. It is
                    // wrapped in another PendingIntent and handed to the cache service, directly
                    // when bound, otherwise through a DOWNLOAD intent with AUTOPLAY set.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct
                        // from earlier ones, since PendingIntents with matching intents and
                        // request codes are treated as the same one regardless of extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            String playlistId = playlist.id;
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlistId);
                        }
                        String actionPrefix = Audio190231_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio190231_PlaylistManager.createLoadIntent(this, "Audio190231_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent callback = PendingIntent.getService(this, requestCode, intent, 0);
                        if (callback != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, callback);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", callback);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio190231_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio190231");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    // Same eligibility as the download-and-play group, but the download starts
                    // without playback afterwards.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; with none bound the pick is ignored.
                if (currentPlaylist != null && cacheService != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 do the same as tapping the row.
                playTrackAt(itemId);
                eventName();
                getString(R.string.Audio190231_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190231");
                break;
            case 15:
                playTrackAt(itemId);
                eventName();
                getString(R.string.Audio190231_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190231");
                break;
            case 16:
                // Pause and stop apply only when this row is the service's current track on this
                // same playlist; otherwise the pick does nothing.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    String pauseAction = audioService.getPauseAction();
                    startService(new Intent(pauseAction, null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    String stopAction = audioService.getStopAction();
                    startService(new Intent(stopAction, null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resetting progress on the track the service is on also seeks it to 0; any other
                // row only resets its stored cache progress, which needs a bound cache service.
                // The list is redrawn only when something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

    /**
     * Second permission step: storage access. When it is missing, either an explanation dialog or
     * a direct request is shown, with the menu type (1, 2 or 3) as request code so
     * onRequestPermissionsResult can tell them apart. When granted, menu type 3 becomes type 4 for
     * setRingtoneIntent, while 1 and 2 pass through unchanged, matching the names in
     * getRingtoneTypeName. The pending fields are cleared once the intent is sent.
     */
    private void setRingtone(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, writePermission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                String permissionReason = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                // pendingPermissionType still holds the ringtoneType recorded
                                // above, so the request code is the same one the direct path uses.
                                ActivityCompat.requestPermissions(Audio190231.this, permissions, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permissionReason, buttonListener, dismissListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writePermission}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneIntent(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneIntent(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneIntent(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * with back or a touch outside goes to cancelListener, which clears the pending request.
     */
    private void showPermissionDialog(String permissionReason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionReason).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneIntent(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneIntent(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneIntent(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step: explains why the app needs to modify system settings. The positive
     * button opens this app's modify-system-settings screen; the negative button or a dismissal
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String permissionReason = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes");
                        intent.setData(uri);
                        // the result is handled in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionReason, buttonListener, dismissListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) onward.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // earlier Android versions always allowed access
            result = true;
        }
        return result;
    }

    /**
     * Callable from a background callback: the pending task and item are cleared at once, and the
     * UI work is posted to handler so it runs on the main thread. Non-empty metadata adds the
     * stream's song title and a status block; example: title "Radio" with song "Live Set" becomes
     * "Radio", two line separators, "Live Set". Artist, album and year are cleared, so those
     * sections are hidden, and dialog 3 is removed before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // metadata is compared by identity with TrackMetadata2.empty(), the same
                    // object onPrepareDialog passes when it skips the fetch.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String trackTitle = item.title;
                        String trackDesc = metadata.getSongTitle();
                        if (trackDesc.length() > 0) {
                            trackInfoTitle = trackTitle + separator + separator + trackDesc;
                        } else {
                            trackInfoTitle = trackTitle;
                        }
                        // Any non-zero status counts as online; each count is boxed with
                        // Integer.valueOf to fill the format arguments.
                        int onlineStatus = metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(onlineStatus)).append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate))).toString();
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
                    showDialog(2);
                    // The analytics label depends on whether the item's uri still differs from
                    // lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastBadHtml; any other uri counts
     * as new.
     */
    private boolean isNewHtml(String htmlFile) {
        return htmlFile != null && !htmlFile.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        switch (dialogType) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears the flag so it is neither saved nor shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String gettingInfo = getString(R.string.getting_track_info);
                progressDialog.setMessage(gettingInfo);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Preparing is skipped when the dialog is no longer meant to be visible or its view
            // was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitleText != null) {
                // An empty title shows the no-title string in its place.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitleText.setText(trackInfoTitle);
                } else {
                    trackTitleText.setText(getString(R.string.track_has_no_title));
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
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position saved with the instance state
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
        } else if (id == 3) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams fetch metadata from the uri, unless it equals lastBadHtml; in that
                // case the info dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        Audio190231_MetadataCallback callback = new Audio190231_MetadataCallback(this, audioItem);
                        MetadataTask task = new MetadataTask(callback);
                        pendingInfoTask = task;
                        String htmlFile = audioItem.uri;
                        task.execute(new String[]{htmlFile});
                        return;
                    }
                    TrackMetadata2 empty = TrackMetadata2.empty();
                    showTrackInfo(audioItem, empty);
                    return;
                }
                pendingAudioItem = audioItem;
                Audio190231_InfoCallback callback = new Audio190231_InfoCallback(this, audioItem);
                // Assets are opened as descriptors, so a compressed asset makes openFd throw and
                // takes the reset path below. The path is prefixed with the playlist folder when
                // it is non-empty; example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingInfoTask = task;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio190231_ResetTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item is read from its uri as a file path.
                FileInfoTask task = new FileInfoTask(callback);
                pendingInfoTask = task;
                String filePath = audioItem.uri;
                task.execute(new String[]{filePath});
                return;
            }
            // A missing item posts Audio190231_MissingTrackInfoRunnable and logs the error.
            if (handler != null) {
                handler.post(new Audio190231_MissingTrackInfoRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // to find if the device has a phone radio
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and telephony for type 1 only. Example: an alarm
     * sound (type 4) on a device without a phone radio still passes. The item, the playlist folder
     * and the type then go to SetRingtoneService.
     */
    private void setRingtoneIntent(int trackIndex, int ringtoneType) {
        String externalStorage = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorage);
        if (!mounted) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        boolean validIndex = currentPlaylist.isValidIndex(trackIndex);
        if (validIndex) {
            item = currentPlaylist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        boolean liveStream = item.type.isLiveStream();
        if (liveStream) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        boolean telephony = hasTelephony();
        if (!telephony) {
            boolean isRingtone = ringtoneType == 1;
            if (isRingtone) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Takes the mapped values 1, 2 and 4, not the menu group numbers; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Appends the details that exist in parentheses after a non-empty title, then the uri if it is
     * shareable. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". Without a
     * title it uses the uri, when non-empty. An empty result is returned unformatted so callers
     * can detect it and choose a fallback; anything else is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        if (title.length() == 0) {
            return title;
        }
        String shareText = getString(R.string.listening_to, title);
        return shareText;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        String stopAction = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                int trackIndex = 0;
                if (currentPlaylist != null) {
                    trackIndex = currentPlaylist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio190231_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190231");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // The variable is reused for every action string, not only stop.
                stopAction = audioService.getPauseAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                stopAction = audioService.getStopAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                stopAction = audioService.getPreviousAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                stopAction = audioService.getNextAction();
                Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                currentPlaylist.next(reason);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            String message;
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a refresh menu item, the request is only recorded in progressPending;
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner that was never shown does not start when the
     * menu is built later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. With the service on this
     * playlist and holding a track, it sets max, title, position and total time, and starts
     * progressUpdater while playing. Each call installs a fresh listener that seeks only for user
     * drags and only while this playlist is playing, though the time label follows the drag either
     * way.
     */
    private void updatePlaybackUi() {
        String format;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The controls are live only while the service plays this playlist. Otherwise they reset
        // to 0:00, show the no-track title and stop blinking.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                // The seek bar uses the same units as getCurrentPosition and getDuration, so progress
                // values go straight to seekTo.
                seekBar.setMax(duration);
                // The title is rewritten only when there is no cached view, no status, or the
                // no-track text, so a status such as an error message set by a broadcast is not
                // overwritten here.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    format = TimeFormatter.format(position);
                    setCurrentTime(format);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of -1 shows 0:00 as the total time.
                duration = audioService.getDuration();
                if (duration != -1) {
                    format = TimeFormatter.format(duration);
                    setTotalTime(format);
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a track, only the progress is reset; max and the time labels keep their
                // earlier values.
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {

                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        format = getString(R.string.no_track);
        setTrackTitle(format);
        stopTitleBlink();
        // The list is redrawn so rows drop any playing marks once the service no longer plays this
        // playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the JSON playlist file if it is not older than maxAgeMillis;
     * onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while track info is
     * showing. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylistAfter(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.action.LOAD", null, this, Audio190231_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190231_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setCurrentPlaylist call made just before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.action.SAVE", null, this, Audio190231_PlaylistManager.class);
        String playlistFile = "Audio190231_playlist.json";
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", playlistFile);
        Audio190231_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * The pause button shows only when asked for and the service plays this playlist; otherwise
     * play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void setPlayPauseVisible(boolean showPause) {
        boolean playing = showPause && isPlayingPlaylist();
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
     * SHUFFLE only retints the button in primaryColor and keeps the current drawable; SEQUENTIAL
     * and any other mode restore the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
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
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    // An ImageView keeps a single color filter, so the following call decides the
                    // tint: primaryColor.
                    repeatButton.setColorFilter(primary);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the visible message instead of queueing
     * several.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Both time setters cache their view on first use and quietly do nothing when the layout lacks
     * it.
     */
    private void setTotalTime(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up the label, so the blinker is only stopped
     * once that view exists.
     */
    private void stopTitleBlink() {
        if (titleBlinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        // The label is set visible right after stopping, so it does not stay hidden.
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when the cache service is not bound or the name is empty; otherwise it checks
     * for the file at the path cacheService.getPath resolves.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
    private void applyServicePlaylist(Playlist playlist) {
        // Returns without touching the service when the service holds a different playlist.
        // Otherwise the service's current index is kept if the item at that index still equals the
        // service's current item; if not, the new playlist is searched for that item, then for its
        // uri. Example: service index -1, current item uri "U" at position 2 of the new list gives
        // index 2. An index that fails isValidIndex leaves the new playlist's own index.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(currentPlaylist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int selectedPlaylistIndex = servicePlaylist.getCurrentIndex();
                if (selectedPlaylistIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(selectedPlaylistIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        selectedPlaylistIndex = playlist.indexOf(serviceItem);
                        if (selectedPlaylistIndex == -1) {
                            selectedPlaylistIndex = playlist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        selectedPlaylistIndex = -1;
                    }
                }
                if (playlist.isValidIndex(selectedPlaylistIndex)) {
                    playlist.setCurrentIndex(selectedPlaylistIndex);
                }
            }
            // The player state is copied whenever the service has a playlist, even when the index
            // was kept unchanged.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; neither branch changes
     * activity state.
     */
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
     * A load or expansion replaces currentPlaylist with the manager's playlist, reapplies the
     * stored modes, merges the service's position through applyServicePlaylist, and refreshes the
     * list and icons. Only a load also saves the file again and refreshes the controls; only an
     * expansion stops the spinner. NOT_LOADED falls back to expandPlaylist, and of the errors only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed against the old playlist before it is replaced. Example: a
                // service playing the old list gets the new one below; a null service gives false;
                // a service with no playlist keeps true.
                boolean matchingPlaylist = true;
                if (audioService == null) {
                    matchingPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        matchingPlaylist = servicePlaylist.isSamePlaylist(currentPlaylist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio190231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The stored preferences override whatever modes the loaded file carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (matchingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean matchingPlaylist = true;
                if (audioService == null) {
                    matchingPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        matchingPlaylist = servicePlaylist.isSamePlaylist(currentPlaylist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio190231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (matchingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                // nothing to update
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190231.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // A status string that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    /* not used */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * maps each playback state to the controls and then redraws the list. Position, now-playing
     * text and error broadcasts update the bar, the time label and the title line; TRACK_CHANGED
     * changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
                switch (serviceState) {
                    case Preparing:
                        // Preparing already shows pause, so the controls look busy before playback
                        // actually starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no-track text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking label; Playing and Preparing
                        // stop it again.
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // service is stopped and a real title is already shown, which matches how the
                // Stopped state clears the title.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    songTitle = "";
                }
                setTrackTitle(songTitle);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, off the main thread, and returns whether any record changed.
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     * activity must be assigned before execute, since both methods dereference it.
     */
    final class CacheStateTask extends AsyncTask {
        Audio190231 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop checks isCancelled on each pass, so the cancel from onStop ends the scan
            // early.
            Playlist playlist = activity.currentPlaylist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // cleanupEnabled holds the auto-download setting, not a cleanup flag.
                boolean cleanupEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // rather than the service's item.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem record = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached keeps its flag only while caching is
                                // enabled and its file exists. A DOWNLOADED record without the
                                // flag gets the flag when the file is there, or drops to NONE when
                                // it is not. Example: caching disabled with the file present
                                // clears the flag.
                                if (record.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(record.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(record.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = record.state;
                                // With auto-download on, queued downloads of cacheable, non-live items
                                // are queued again.
                                if (cleanupEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !sameTrack)) {
                                    // reset states of tracks that are no longer current
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused. In any other state, continue skips it without
                            // marking a change.
                            if (matchingPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file and flag checks run; playback states
                    // are left as they are.
                    int size = activity.currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem record = activity.cacheService.getCacheItem(uri);
                                if (record.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(record.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(record.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boxed flag is what onPostExecute unboxes as its result.
            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
