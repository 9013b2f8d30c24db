/*
 * Runs a screen that lists one audio playlist in a RecyclerView above a bar of playback controls,
 * while play, pause, stop and seek requests go to AudioService, which it binds in onStart and
 * unbinds in onStop. The playlist is built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio189199_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver handles. The activity and the service share one Playlist
 * object, and onServiceConnected, syncServicePlaylist and the receivers decide which instance both
 * use and which index stays current. AudioServiceReceiver turns service broadcasts into seek bar,
 * time, title and button updates, but only while the service plays this activity's playlist. A
 * row's context menu offers track info dialogs, setting the track as a ringtone, notification or
 * alarm sound after a permission chain, sharing, and AudioCacheService downloads.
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
 * Acts as the click listener for the six control buttons wired in onCreate and as the playlist
 * adapter's item-click and context-menu listener; refreshPlaylistView passes this activity to the
 * PlaylistAdapter constructor in three argument slots.
 */
public class Audio189199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isFirstLaunch = true;
    /**
     * A single resolver shared by every instance of this activity; resolveTheme asks it to resolve
     * the theme for this activity under the name "none".
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();
    /**
     * Background color for the music controls bar, stored by applyThemeColors only when it is
     * passed a value other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and reapplied in onCreate, and updatePlaybackUi and the Stopped and now-playing
     * branches of AudioServiceReceiver compare it with the no_track string to decide whether to
     * replace or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most callers test it for
     * null, and many also check isPlayingCurrentPlaylist before acting on it.
     */
    private AudioService audioService;
    /**
     * Like the two receiver fields below, created and registered in onStart only when null and
     * unregistered and nulled in onStop, so a non-null value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the cache service connection; set and cleared by cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service obtained through cacheConnection. When it is null, the download, delete and
     * download-and-play context actions fall back to startService intents to AudioCacheService,
     * while cancelling, cached-progress resets and the CacheStateTask checks are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager obtained in onCreate and used to register and unregister all
     * three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop; while running, its background loop checks
     * isCancelled before each playlist item.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved as "TrackInfoScrollY" and applied by a
     * posted scrollTo in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by track info dialog 2, filled by setTrackInfo for live streams or by
     * TagInfoListener for files and assets, and saved under the TrackInfo keys so a recreated
     * activity can show the dialog again. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onContextItemSelected sets
     * it, onPrepareDialog reads it to start the fetch, and completion, failure or cancel clears
     * it. Saved as "GettingTrackInfo", and its presence makes onCreate load the playlist with max
     * age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, if any; the progress dialog's cancel listener and onDestroy both
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch reported an error, saved as "LastBad7Html";
     * isNewPage compares against it so that stream is not fetched again. Being volatile, a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastInvalidPageHtml;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays, saved across
     * recreation. When true the playlist comes from Audio189199_PlaylistManager, is saved in
     * onStop and is reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; onServiceConnected
     * and refreshPlaylistView consume it and reset it to false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item kept by onCreateOptionsMenu so the spinner methods can expand and
     * collapse its action view; null before the menu is built or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made while the refresh item did not exist yet; onCreateOptionsMenu starts
     * the spinner when it sees it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the refresh item stays in the options menu; follows playlistExpandable and is saved
     * as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is showing; its OK and cancel handlers clear it. It is saved,
     * and onCreate loads the playlist with max age 0 while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows; onServiceConnected may swap in the service's instance and
     * PlaylistManagerReceiver the manager's playlist.
     */
    private Playlist currentPlaylist;
    private TrackInfoLoader cacheObserver;
    /**
     * Control views found lazily with findViewById and cached; onStop nulls progressSeekBar and
     * trackTitleView so they are looked up again, and the null seek bar also ends
     * progressUpdater's loop.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is read only as the TrackNames.getName argument when share text comes out
     * empty.
     */
    int lastTrackIndex = -1;
    /**
     * Sound request (context group 1 ringtone, 2 notification, 3 alarm) and track index waiting on
     * a permission, kept across the rationale dialog, the system permission request and the
     * write-settings screen. -1 in either means nothing is pending, and the chain resets both when
     * it finishes or is refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so repeated messages update one toast.
     */
    private Toast toast = null;
    /**
     * Accent and inactive tints for the control icons and labels; applyToolbarColors overwrites
     * accentColor when a color is passed or the toolbar theme resolves, and inactiveColor whenever
     * it runs. updateShuffleIcon and updateRepeatIcon pick between the two by mode.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart does not bind twice before the connection arrives. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu and the share action: onCreateItemContextMenu
     * adds the ringtone, notification, alarm and share entries only when the matching flag is
     * true, and onContextItemSelected checks the flag again before acting. shareOptionEnabled
     * decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blink runnable applies to the current time label on its next tick; it flips
     * on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Handler bound to the thread that creates the activity; showTrackInfo and the track info
     * error paths post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView first sees both a service and a playlist plays it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection used by onStart and playTrack to bind AudioService; its callbacks arrive after
     * bindService returns, so the playlist hand-over and auto-play happen here rather than right
     * after binding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service object is taken from its serviceRef.
            Audio189199.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio189199.this.serviceBound = true;
            // Runs before the playlist hand-over below, so it compares against whatever playlist
            // the service held when it connected.
            Audio189199.this.updatePlaybackUi();
            Audio189199.isProgressLoggingEnabled();
            // A service left paused on this activity's playlist gets the blinking time label back,
            // which onStop turned off.
            if (Audio189199.this.audioService != null && Audio189199.this.isPlayingCurrentPlaylist()
                    && Audio189199.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio189199.this.startTimeBlink();
            }
            // The activity and service should share one playlist instance. If the service already
            // holds a non-empty playlist that isSamePlaylist ours, the activity adopts the service's
            // instance, keeping its index and state. If the service holds none or an empty one,
            // ours is handed to it. A non-empty playlist that is not the same is left alone, so
            // the service keeps playing it.
            if (Audio189199.this.currentPlaylist != null && Audio189199.this.audioService != null) {
                Playlist playlist = Audio189199.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio189199.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Audio189199.this.currentPlaylist = playlist;
                        // Each hand-over resets startPosition to 0 and sets auto-resume from
                        // isCacheEnabled, which returns false.
                        Audio189199.this.audioService.startPosition = 0;
                        Audio189199.this.audioService.setAutoResume(Audio189199.isCacheEnabled());
                        Audio189199.isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio189199.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio189199.this.audioService.setPlaylist(Audio189199.this.currentPlaylist);
                    Audio189199.this.audioService.startPosition = 0;
                    Audio189199.this.audioService.setAutoResume(Audio189199.isCacheEnabled());
                }
                Audio189199.isCacheEnabled();
                // The && binds tighter than ||, so the track plays when the service is stopped, or
                // paused on another playlist. Example: a service paused on this same playlist is
                // not restarted. Both auto-play requests are then cleared so they run once.
                if (Audio189199.this.autoPlayTrackIndex >= 0) {
                    if (Audio189199.this.audioService.isStopped() || Audio189199.this.audioService.isPaused()
                            && !Audio189199.this.currentPlaylist.isSamePlaylist(Audio189199.this.audioService.getPlaylist())) {
                        Audio189199.this.playTrack(Audio189199.this.autoPlayTrackIndex);
                    }
                    Audio189199.this.autoPlayTrackIndex = -1;
                    Audio189199.this.autoPlayFirstTrack = false;
                } else if (Audio189199.this.autoPlayFirstTrack) {
                    Audio189199.this.playTrack(0);
                    Audio189199.this.autoPlayFirstTrack = false;
                }
            }
            // Shuffle and repeat icons are refreshed from the stored modes.
            Audio189199.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio189199.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it records the service and makes two cache file
     * calls in a fixed order: switchTo with "audio_cache.dat", then mergeAndDelete with this
     * activity's "Audio189199_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio189199.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio189199.this.cacheServiceBound = true;
            Audio189199.this.audioCacheService.switchTo("audio_cache.dat");
            Audio189199.this.audioCacheService.mergeAndDelete("Audio189199_cache.dat");
            Audio189199.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio189199.this.cacheServiceBound = false;
            // Disconnection also drops cacheObserver.
            Audio189199.this.cacheObserver = null;
            Audio189199.isCacheEnabled();
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when timeVisible is set and hides it otherwise, then flips
            // the flag, so the label alternates tick by tick. It hides with INVISIBLE (4) rather
            // than GONE, so the controls bar keeps its layout. Nothing happens until
            // setCurrentTime has looked the view up.
            if (Audio189199.this.currentTimeView != null) {
                if (Audio189199.this.timeVisible) {
                    Audio189199.this.currentTimeView.setVisibility(0);
                } else {
                    Audio189199.this.currentTimeView.setVisibility(4);
                }
                Audio189199.this.timeVisible = !Audio189199.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second: each run copies the position to the seek bar and time
     * label. The loop ends once progressSeekBar is null, which onStop arranges, or when the
     * service is no longer playing; updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio189199.this.audioService != null) {
                if (Audio189199.this.progressSeekBar != null) {
                    int position = Audio189199.this.audioService.getCurrentPosition();
                    // A -1 position is shown as 0:00 in the label.
                    if (position != -1) {
                        Audio189199.this.progressSeekBar.setProgress(position);
                        Audio189199.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio189199.this.progressSeekBar.setProgress(position);
                        Audio189199.this.setCurrentTime("0:00");
                    }
                    if (Audio189199.this.audioService.isPlaying()) {
                        // Reposted on the seek bar only while playing, so a pause or stop ends the
                        // loop after one more update.
                        Audio189199.this.progressSeekBar.postDelayed(Audio189199.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio189199.isProgressLoggingEnabled();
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
        return getString(R.string.Audio189199_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and playlist in a fixed order: inflate the controls stub and wire the buttons,
     * create the list, restore saved state, read the auto-play extra, then pick the playlist
     * source. If the playlist manager is already loading, nothing new is requested and
     * PlaylistManagerReceiver takes its result; an expandable playlist is loaded from its saved
     * file; otherwise the playlist is built straight from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio189199_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1) as the inflated id, the inflated layout keeps the id of its own root
            // view instead of taking the stub's.
            viewStub.setInflatedId(-1);
            // When inflation yields nothing the stub is set GONE (8).
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Buttons already cached are reused; a button missing from the layout is simply left
        // unwired.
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
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when its items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastInvalidPageHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved in-flight info request counts like an open info dialog when choosing the
            // load age below.
            gettingTrackInfo = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title text goes straight back into the controls bar.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimationPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        // If the manager is mid-load, a fresh activity only computes expandability, since a
        // recreated one restored it from the bundle; the spinner is restored only while the
        // manager is expanding.
        if (Audio189199_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio189199_track_types, R.array.Audio189199_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio189199_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio189199_track_types, R.array.Audio189199_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is open or being fetched the load is
                // requested with max age 0 instead.
                long maxAge = this.showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist comes straight from the four resource arrays,
                // with the stored shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio189199/playlist_555693_214224_189199";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio189199_track_files, R.array.Audio189199_track_titles, R.array.Audio189199_track_descriptions, R.array.Audio189199_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                this.currentPlaylist = playlistBuilder.build();
                this.refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Chooses accentColor from the argument or, for -1, from the toolbar theme's foreground color,
     * and derives inactiveColor as the theme's secondary color for that accent, falling back to
     * the accent itself when no toolbar theme is set. Play, pause, previous, next, the title and
     * both time labels get the accent; shuffle and repeat start inactive and are retinted by mode
     * later. With -1 and no toolbar theme, accentColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Receives a controls background color and a toolbar color; -1 for the background leaves the
     * bar as is, and the second value goes to applyToolbarColors, where -1 again means the theme
     * color.
     */
    @Override
    protected final void applyThemeColors(int n, int n2) {
        if (n != -1) {
            this.controlsBackgroundColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyToolbarColors(n2);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, registers the three local
     * receivers that onStop removes, then refreshes the controls. The bind completes later in
     * onServiceConnected, so the updatePlaybackUi call here works with whatever audioService was
     * kept from before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binds with a START action and player type 0; flag 1 is BIND_AUTO_CREATE, which
            // creates the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // Service broadcasts about state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver reacts to state, position, text and error.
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
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager outcomes for load, failed load, save, expansion and errors, matched
            // by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // When a connection already exists this brings the controls up to date right away.
        this.updatePlaybackUi();
    }

    /**
     * Only for expandable playlists: refreshes ads, then acts on the manager's status. EXPANDED
     * runs the expansion again and SAVED reloads the file with a 24-hour max age; any other status
     * leaves the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio189199_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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
     * Stores the list scroll position and playlist state each time the activity leaves the
     * foreground, and clears the retaining flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.isRetainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving,
     * cancels the cache state task, unbinds the player, stops the time blink, unregisters the
     * three receivers, drops the cached title view and seek bar, and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio189199_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // The connection is unbound even when only a bind is pending, so both flags can be reset
        // together.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onServiceConnected starts the blink again after the next bind, when paused.
        this.stopTimeBlink();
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
        // With progressSeekBar null, progressUpdater's next run stops reposting, and after a
        // restart updatePlaybackUi and setTrackTitle look both views up again.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Cancels an in-flight track info task, forgets the pending item and drops the service
     * reference before the base class tears down.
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
     * Marks the configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll is captured only while dialog 2 is
     * showing, and otherwise no scroll key is written; the pending info item is written only when
     * present, so a missing key means no fetch was in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastInvalidPageHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it afterwards to "Audio189199_playlist.json". The playlist passed through
     * setCurrentPlaylist carries the path, modes and id but no tracks. PlaylistManagerReceiver
     * takes the result on PLAYLIST_EXPANDED, or stops the spinner on an ERROR_EXPANDING status.
     * Used by the refresh item, onRestart and a failed load.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio189199_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio189199/playlist_555693_214224_189199";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio189199_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189199_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189199_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189199_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189199_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189199_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows currentPlaylist, creating the adapter on the first call and swapping its playlist
     * afterwards, then scrolls to the "listIndex" stored by savePlaylistPosition (0 if none). With
     * a connected service it applies the auto-play rule: a requested index plays when the service
     * is stopped, or paused on another playlist, and track 0 plays under the same condition when
     * autoPlayFirstTrack is set. Without a service these requests wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio189199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int n = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean bl = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean bl = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Adapter row taps land here; a negative position is ignored, otherwise the row plays and a
     * Play analytics event is sent for this activity.
     */
    @Override
    public final void onItemClick(int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Audio189199.getEventName();
        this.getString(R.string.Audio189199_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189199");
    }

    /**
     * Marks the index on the activity's playlist first. Playback starts only when the adapter has
     * an item at that index and the service is known. Auto-resume is turned off for direct plays.
     */
    private void playTrack(int n) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(n);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The service is started with the play intent, so playback goes on after the activity
            // unbinds, and the same intent is reused to bind when no connection exists yet.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // Without a connection the UI update waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Preferences file under a fixed name holding REPEAT_MODE and PLAYLIST_MODE; the list position
     * uses the activity's own getPreferences(0) instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the activity's playlist, retints the icon, then stores
     * the mode name with a synchronous commit so getRepeatMode reads it back at once. The toast
     * appears only for a non-empty message; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string2) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, reshuffling for
     * SHUFFLE, then retints the icon and stores the mode name as PLAYLIST_MODE. Choosing SHUFFLE
     * while already shuffled shuffles again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string2) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when hasSameOrder says it does
            // not match the activity's playlist. That playlist was shuffled just above, so the
            // same tracks are not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !playlist.hasSameOrder(this.currentPlaylist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF when nothing is stored; a name matching no constant
     * makes valueOf throw IllegalArgumentException. Because valueOf never returns null, the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.currentPlaylist != null ? this.currentPlaylist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.currentPlaylist != null ? this.currentPlaylist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * turned into 0, plus the playlist's player state and current index when a playlist exists, in
     * the activity's private preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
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
     * Builds the toolbar menu: the share item is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS)
     * with the share icon, or removed when sharing is off. The refresh item is kept and remembered
     * only when needRefreshAction is set, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimationPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs each time the menu is shown and checks the submenu entries matching the stored shuffle
     * and repeat modes, so their check state follows changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int n = R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps repeat_mode_off.
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and submenu items; anything not marked handled also goes to the base
     * implementation. Repeat choices need a playlist and report unhandled without one, and both
     * shuffle choices set the mode but report unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio189199.getEventName();
                this.getString(R.string.Audio189199_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189199");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text is the service's now-playing text, unless it is the no_track
                // string, plus the URI of a remote current item. Without a current track in the
                // service, the activity's selected item is described instead. Text that stays
                // empty falls back to the TrackNames value.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.currentPlaylist.getCurrentItem());
                }
                // When no text could be built, falls back to listening_to with the TrackNames name
                // for lastTrackIndex.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackNames.getName(this, this.lastTrackIndex)) : text;
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent only when a service is known.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds a playlist that isSamePlaylist this activity's. Most
     * controls check this before acting.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row index and its group id picks
     * the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
     * index gives an empty menu, a null item gets the generic header and no info entry, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(n)) {
            AudioItem audioItem = this.currentPlaylist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id; -1 ids and unknown
     * groups go to the base class. Each handled group returns true even when its flag or a null
     * check stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info: the chosen item becomes pending and progress dialog 3 opens; onPrepareDialog then
        // starts the fetch.
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(n);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound groups need WRITE_SETTINGS first, then storage permission; without the former
            // the user goes through checkWriteSettingsPermission, and onActivityResult resumes the
            // chain.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(1, n);
                        break;
                    }
                    this.checkWriteSettingsPermission(1, n);
                }
                break;
            case 2:
                if (this.notificationSoundMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(2, n);
                        break;
                    }
                    this.checkWriteSettingsPermission(2, n);
                }
                break;
            case 3:
                if (this.alarmSoundMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(3, n);
                        break;
                    }
                    this.checkWriteSettingsPermission(3, n);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    // A missing playlist or item gives an error toast and nothing is shared.
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(n);
                        if (audioItem != null) {
                            String text = this.buildShareText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackNames.getName(this, this.lastTrackIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a downloadable, non-live track with a PendingIntent that plays
            // it: the PLAY intent carries the index, player type 0, playlist id, the manager's
            // action prefix, the title and a second PendingIntent that loads
            // "Audio189199_playlist.json". Both PendingIntents take their request codes from
            // IdGenerator.next().
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", n);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189199_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio189199_PlaylistManager.createLoadIntent(this, "Audio189199_playlist.json");
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the PendingIntent to
                            // AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio189199.getEventName();
                            this.getString(R.string.Audio189199_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio189199");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Group 12 only downloads, with AUTOPLAY false on the intent path.
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent path here.
            case 13:
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(n);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row as a tap would.
            case 14:
            case 15:
                this.playTrack(n);
                Audio189199.getEventName();
                this.getString(R.string.Audio189199_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189199");
                break;
            // Pause and stop (16, 17) act only on the row the service is currently playing from
            // this playlist, and switch auto-resume off first.
            case 16:
                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(n)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(n)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 rewinds: the playing row seeks to 0 and has its cached progress cleared,
            // another row only has cached progress cleared, and the list redraws when anything
            // changed.
            case 18:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(n)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(n), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(n), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(n);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE: if missing, it shows a rationale
     * whose OK button requests it, or requests it directly, using the sound group (1 to 3) as
     * request code so onRequestPermissionsResult can resume. With permission, group 1, 2, 3 maps
     * to sound type 1, 2, 4 for setAsSound and the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int n, int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        // 0 is PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n3) {
                        switch (n3) {
                            // -1 is BUTTON_POSITIVE; the negative button also lands in this
                            // listener and clears the request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio189199.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio189199.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio189199.this.pendingRingtoneType = -1;
                                Audio189199.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio189199.this.pendingRingtoneType = -1;
                        Audio189199.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            return;
        }
        switch (n) {
            case 1: {
                this.setAsSound(n2, 1);
                break;
            }
            case 2: {
                this.setAsSound(n2, 2);
                break;
            }
            case 3: {
                this.setAsSound(n2, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK and cancel share one click listener, which tells them apart by the button argument;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionRationale(String string2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string2).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Resumes the sound request for codes 1 to 3 when the first result is granted; an empty result
     * array, as from an interrupted request, counts as denied. The pending values are cleared
     * afterwards for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int n, String[] stringArray, int[] nArray) {
        switch (n) {
            case 1: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (nArray.length > 0 && nArray[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, stringArray, nArray);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the write-settings need and, on OK, opens the system's manage-write-settings screen
     * for this package with request code 50; onActivityResult then checks canWriteSettings rather
     * than the result code. Any other answer clears the pending request.
     */
    private void checkWriteSettingsPermission(int n, int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n3) {
                switch (n3) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        Audio189199.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio189199.this.pendingRingtoneType = -1;
                        Audio189199.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio189199.this.pendingRingtoneType = -1;
                Audio189199.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
     * install time, so they return true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Receives a stream's metadata, or TrackMetadata2.empty() for a stream that failed before. It
     * clears the fetch state at once, then through the handler swaps progress dialog 3 for info
     * dialog 2 with fresh fields and scroll 0, and logs whether the stream's page had not failed
     * before.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata2) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio189199.this.removeDialog(3);
                    Audio189199.this.setTrackInfo(audioItem, trackMetadata2);
                    Audio189199.this.trackInfoScrollY = 0;
                    Audio189199.this.showingTrackInfo = true;
                    Audio189199.this.showDialog(2);
                    if (Audio189199.this.isNewPage(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null URI other than the last failed one. Example: after stream X fails,
     * isNewPage(X) is false, so the next info request for X shows empty metadata without fetching,
     * while stream Y is still fetched.
     */
    private boolean isNewPage(String string2) {
        return string2 != null && !string2.equals(this.lastInvalidPageHtml);
    }

    /**
     * Creates the managed dialogs: 2 shows track info in the inflated layout and 3 is an
     * indeterminate progress dialog shown during a fetch. A managed dialog is created once and
     * refilled by onPrepareDialog on each showDialog until removeDialog discards it;
     * removeDialog(3) runs when a fetch ends, so the next one is created anew.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        Dialog dialog;
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n2) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        Audio189199.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio189199.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog acts only while a task is running.
                        if (Audio189199.this.trackInfoTask != null) {
                            Audio189199.this.trackInfoTask.cancel(true);
                            Audio189199.this.trackInfoTask = null;
                            Audio189199.this.pendingTrackInfoItem = null;
                            Audio189199.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields: artist, album, year, the
     * trackInfoShoutcast text and description each show heading, divider and text when non-empty
     * and set all three GONE otherwise, and an empty title shows track_has_no_title. For dialog 3
     * it starts the fetch for pendingTrackInfoItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                view2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                view2 = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (view2 != null) {
                        view2.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio189199.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                return;
            }
        } else if (n == 3) {
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get a MetadataTask unless isNewPage rejects the URI, in which case
                // empty metadata is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewPage(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        ShoutcastInfoListener shoutcastInfoListener = new ShoutcastInfoListener(audioItem);
                        MetadataTask metadataTask = new MetadataTask(shoutcastInfoListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TagInfoListener tagInfoListener = new TagInfoListener(audioItem);
                // Assets are opened as file descriptors for AssetInfoTask; other items pass their
                // URI to FileInfoTask. Both report through TagInfoListener.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio189199.this.removeDialog(3);
                                    Toast.makeText(Audio189199.this, R.string.unable_to_get_track_info, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(tagInfoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: the progress dialog is removed with a failure toast and an error
            // event.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio189199.this.removeDialog(3);
                        Toast.makeText(Audio189199.this, R.string.unable_to_get_track_info, 1).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * For request 50 the write-settings grant is checked again instead of reading the result; if
     * granted and a request is still pending, the storage step runs, and if not, the pending
     * request is dropped. Every result also goes to the base class.
     */
    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionAndSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    /**
     * 0 is PHONE_TYPE_NONE, as on a device without telephony; a missing TelephonyManager counts as
     * capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * n is the row index and n2 the sound type 1, 2 or 4. It needs mounted external storage, a
     * playlist, a valid row, a non-live item and, for ringtones, a phone-capable device, with a
     * toast for each failure; otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int n, int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if (this.currentPlaylist.isValidIndex(n)) {
                    audioItem = this.currentPlaylist.getItem(n);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), 1).show();
                        return;
                    }
                    if (!this.isPhoneCapable() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), 1).show();
    }

    /**
     * Maps sound type 4 to the alarm string, 2 to notification and 1, through the empty case that
     * falls out of the switch, to ringtone. Other values throw IllegalArgumentException;
     * setAsSound is only called with 1, 2 or 4.
     */
    private String getSoundTypeName(int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * Builds the title plus whichever of artist, album and year are set, comma-separated in
     * parentheses. Title "Song", artist "A" and album "B" give "Song (A, B)"; only a year Y gives
     * "Song (Y)". Remote items add a space and the URI, and with no title the URI alone is used.
     * A non-empty result is wrapped in listening_to.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a shareable URI is appended after one space.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute their fallback text.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Dispatches control buttons by view id. Play hands the activity's playlist to the service and
     * plays its current index (0 without a playlist); pause and stop only send actions. Previous
     * and next go through the service when it plays this playlist, otherwise they just move the
     * activity playlist's cursor and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n = view.getId();
        if (n == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio189199.getEventName();
                this.getString(R.string.Audio189199_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189199");
                return;
            }
        } else if (n == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else if (n == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else {
            if (n == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
            if (n == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
            if (n == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (n == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is only recorded
     * in refreshAnimationPending, which onCreateOptionsMenu acts on and onSaveInstanceState keeps.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimationPending = false;
            return;
        }
        this.refreshAnimationPending = true;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimationPending = false;
    }

    /**
     * Brings the controls in line with the service. When it plays this activity's playlist, the
     * seek bar is enabled and scaled to the duration, title and both times are refreshed,
     * progressUpdater is posted if playing, a drag listener is attached, and play/pause follow
     * isPlaying. Otherwise the bar is disabled and zeroed, times read 0:00, the title becomes
     * no_track, blinking stops and the list redraws. Nothing happens when the layout has no seek
     * bar.
     */
    private void updatePlaybackUi() {
        this.progressSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressSeekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.progressSeekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressSeekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached or the current text
                    // is null or no_track, so other text already showing stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.progressSeekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.progressSeekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A -1 duration shows as 0:00.
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.progressSeekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressSeekBar.setProgress(0);
                }
                this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                        // Only user drags seek; progress set from code arrives with fromUser false
                        // and is ignored. A drag updates the time label even when the service has
                        // moved to another playlist, but seeks only on this one.
                        if (bl && Audio189199.this.audioService != null) {
                            if (Audio189199.this.isPlayingCurrentPlaylist()) {
                                Audio189199.this.audioService.seekTo(n);
                            }
                            Audio189199.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.progressSeekBar.setEnabled(false);
            this.progressSeekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load "Audio189199_playlist.json" with the given max age in milliseconds;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.action.LOAD", null, this, Audio189199_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189199_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    /**
     * Saves the activity's playlist to "Audio189199_playlist.json" through the manager; called
     * from onStop and after each successful load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.action.SAVE", null, this, Audio189199_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189199_playlist.json");
        // The playlist to save is handed to the manager through setCurrentPlaylist before the SAVE intent
        // is sent.
        Audio189199_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when bl is true and the service plays this
     * playlist. Example: a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean bl) {
        boolean playing = bl && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * SHUFFLE tints with the accent and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only by tint. In the ALL_TRACKS case the later setColorFilter with accentColor is
     * the tint that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Creates one Toast on first use and afterwards only swaps its text before showing it; null or
     * empty text shows nothing.
     */
    private void showToast(String string2) {
        if (string2 != null && string2.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(string2);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the label up once and caches it; a layout without it makes the call do nothing.
     */
    private void setTotalTime(String string2) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string2);
        }
    }

    /**
     * Caching currentTimeView here also gives the blink runnable and stopTimeBlink a view to work
     * on.
     */
    private void setCurrentTime(String string2) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string2);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in the saved state even
     * when the view is absent.
     */
    private void setTrackTitle(String string2) {
        this.statusText = string2;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string2);
        }
    }

    /**
     * Stops the blinker and forces the label VISIBLE so it is not left hidden mid-blink; does
     * nothing until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title gets the stream's
     * song title after a blank line, so "Radio" and song "Tune" give "Radio", an empty line, then
     * "Tune"; trackInfoShoutcast lists online or offline (status 0 means offline), listener counts
     * and bitrate, one per line. Null or the shared TrackMetadata2.empty() instance, compared by
     * reference, gives the title alone and no status text. Artist, album and year are always
     * cleared.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata2 trackMetadata2) {
        if (trackMetadata2 != null && trackMetadata2 != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata2.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata2.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, trackMetadata2.currentListeners, trackMetadata2.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackMetadata2.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, trackMetadata2.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, trackMetadata2.bitrate)).toString();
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
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the time to 0:00.
     */
    private void resetProgress() {
        if (this.progressSeekBar == null) {
            this.progressSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.progressSeekBar != null) {
            this.progressSeekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index carry-over runs only when the service's playlist differs from the
                // activity's current one yet isSamePlaylist the loaded one. Both callers here have
                // already set the current playlist to the argument. A service playlist that
                // isSamePlaylist neither makes the method return without handing anything over.
                if (!servicePlaylist.matches((Object)this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // reports as current; otherwise that item is searched in the loaded playlist,
                    // first as an item and then by URI, and -1 results when the service has no
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the loaded playlist leaves that playlist's own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Reached when the service's playlist matches the current one or isSamePlaylist
                // the loaded one; the loaded playlist then takes the service's playback state.
                playlist.playerState = this.audioService.getState();
            }
            // When the service had no playlist, the loaded one is handed over directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reads both modes from preferences so the icons match what getShuffleMode and getRepeatMode
     * return.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // Constant flags.
    private static boolean isPlaybackUiRefreshEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Shows the Shoutcast status of a live stream, remembering streams whose status page could not be read. */
    final class ShoutcastInfoListener implements MetadataTask.DownloadCallback {
        private final AudioItem item;

        ShoutcastInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Forwards to showTrackInfo, which posts the dialog work through the handler.
         */
        @Override
        public void onMetadataDownloaded(TrackMetadata2 metadata) {
            Audio189199.this.showTrackInfo(this.item, metadata);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Recording the URI turns isNewPage false for this stream, so later info requests for
            // it show empty metadata straight away.
            Audio189199.this.lastInvalidPageHtml = this.item.uri;
            // MetadataTask then passes TrackMetadata2.empty() to onMetadataDownloaded.
        }
    }

    /** Shows the info read from an asset or file track. */
    final class TagInfoListener implements MetadataListener {
        private final AudioItem item;

        TagInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Called by AssetInfoTask or FileInfoTask; it clears the fetch state, resets the scroll
         * and fills the fields itself, then swaps progress dialog 3 for info dialog 2 without
         * going through the handler.
         */
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            // The tags fill artist, album and year; without them (null) those stay empty.
            Audio189199.this.removeDialog(3);
            Audio189199.this.trackInfoTask = null;
            Audio189199.this.pendingTrackInfoItem = null;
            Audio189199.this.trackInfoScrollY = 0;
            Audio189199.this.trackInfoTitle = this.item.title;
            Audio189199.this.trackInfoArtist = metadata != null ? metadata.artist : "";
            Audio189199.this.trackInfoAlbum = metadata != null ? metadata.album : "";
            Audio189199.this.trackInfoYear = metadata != null ? metadata.year : "";
            Audio189199.this.trackInfoShoutcast = "";
            Audio189199.this.trackInfoDescription = this.item.description;
            Audio189199.this.showingTrackInfo = true;
            Audio189199.this.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop; it only inspects the action.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager outcomes. LOADED and EXPANDED install the manager's playlist with
     * the stored modes and share it with the service; NOT_LOADED falls back to expansion; an ERROR
     * with ERROR_EXPANDING stops the spinner, while SAVED and load or save errors change nothing.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useForService = true;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old current playlist before it is replaced. The
                // service takes the loaded playlist only if it has none or its playlist isSamePlaylist
                // the old one. A null service always gives false.
                if (Audio189199.this.audioService == null || Audio189199.this.audioService.getPlaylist() != null && !Audio189199.this.audioService.getPlaylist().isSamePlaylist(Audio189199.this.currentPlaylist)) {
                    useForService = false;
                }
                // The stored modes are read before the playlist is replaced, and they override
                // whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = Audio189199.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio189199.this.getShuffleMode();
                Playlist playlist = Audio189199_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio189199.this.currentPlaylist = playlist;
                    Audio189199.this.currentPlaylist.repeatMode = repeatMode;
                    Audio189199.this.currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may move the current index before refreshPlaylistView
                    // draws the rows and runs any pending auto-play.
                    Audio189199.this.syncServicePlaylist(Audio189199.this.currentPlaylist);
                    Audio189199.this.refreshPlaylistView();
                    Audio189199.this.updateModeIcons();
                    // The freshly loaded playlist is saved straight back through the manager.
                    Audio189199.this.savePlaylist();
                    if (useForService) {
                        Audio189199.this.audioService.setPlaylist(Audio189199.this.currentPlaylist);
                        Audio189199.this.audioService.startPosition = 0;
                    }
                    Audio189199.isPlaybackUiRefreshEnabled();
                    // The controls then reflect whether the service now plays this playlist, and a
                    // paused service gets the blinking time back.
                    Audio189199.this.updatePlaybackUi();
                    Audio189199.isProgressLoggingEnabled();
                    if (Audio189199.this.audioService != null && Audio189199.this.isPlayingCurrentPlaylist() && Audio189199.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio189199.this.startTimeBlink();
                    }
                    Audio189199.isCacheEnabled();
                }
                return;
            }
            // With no usable saved playlist, the playlist is rebuilt from resources.
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio189199.this.expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio189199.this.audioService == null || Audio189199.this.audioService.getPlaylist() != null && !Audio189199.this.audioService.getPlaylist().isSamePlaylist(Audio189199.this.currentPlaylist)) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = Audio189199.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio189199.this.getShuffleMode();
                Playlist playlist = Audio189199_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio189199.this.currentPlaylist = playlist;
                    Audio189199.this.currentPlaylist.repeatMode = repeatMode;
                    Audio189199.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio189199.this.syncServicePlaylist(Audio189199.this.currentPlaylist);
                    Audio189199.this.refreshPlaylistView();
                    Audio189199.this.updateModeIcons();
                    if (useForService) {
                        Audio189199.this.audioService.setPlaylist(Audio189199.this.currentPlaylist);
                        Audio189199.this.audioService.startPosition = 0;
                    }
                    Audio189199.isCacheEnabled();
                }
                // The spinner stops even when the manager had no playlist to hand back.
                Audio189199.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR only an ERROR_EXPANDING status changes
            // anything. A missing status is ignored, and an unknown status name makes valueOf
            // throw.
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev36.nigerianmusicandartistes.Audio189199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio189199.this.stopRefreshSpinner();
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

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio189199.isCacheEnabled();
        }
    }

    /**
     * Turns service broadcasts into control updates, but drops all of them while the service is
     * absent or plays a different playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio189199.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException on an unknown name and NullPointerException on a
                // missing one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at 0:00 before any
                    // position arrives.
                    case Preparing: {
                        if (Audio189199.this.audioService != null) {
                            Audio189199.this.setTrackTitle(Audio189199.this.audioService.getNowPlayingText());
                        }
                        Audio189199.this.updatePlayPauseButtons(true);
                        Audio189199.this.stopTimeBlink();
                        if (Audio189199.this.progressSeekBar != null) {
                            Audio189199.this.progressSeekBar.setProgress(0);
                        }
                        Audio189199.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play and blanks any title other than
                    // no_track.
                    case Stopped: {
                        Audio189199.this.resetProgress();
                        Audio189199.this.updatePlayPauseButtons(false);
                        Audio189199.this.stopTimeBlink();
                        if (Audio189199.this.statusText != null && !Audio189199.this.statusText.equals(Audio189199.this.getString(R.string.no_track))) {
                            Audio189199.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        Audio189199.isPlaybackUiRefreshEnabled();
                        Audio189199.this.updatePlaybackUi();
                        Audio189199.this.updatePlayPauseButtons(true);
                        Audio189199.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Audio189199.this.updatePlayPauseButtons(false);
                        Audio189199.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = Audio189199.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio189199.this.progressSeekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; nothing is updated while the seek
                    // bar is unset.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    Audio189199.this.progressSeekBar.setProgress(position);
                    Audio189199.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                Audio189199.isProgressLoggingEnabled();
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio189199.isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; while the service is stopped and a real
                // title is showing, new text is blanked instead, matching the Stopped branch.
                if (text != null && text.length() != 0) {
                    if (Audio189199.this.audioService != null && Audio189199.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio189199.this.statusText != null && !Audio189199.this.statusText.equals(Audio189199.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio189199.this.getString(R.string.no_track);
                }
                Audio189199.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when one is
            // present.
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio189199.this.setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files on disk and the player. */
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity; it must be assigned before execute, since both callbacks dereference
         * it.
         */
        Audio189199 activity;

        /**
         * The list redraws only when the task was not cancelled and doInBackground reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean)object;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread, walking currentPlaylist item by item and stopping early
         * once cancelled. For each URI the cache service tracks, it clears the cached flag when
         * offline caching is off or the file is gone, and turns a DOWNLOADED entry into cached or
         * back to NONE by the same test. With a service it also starts queued auto-downloads,
         * stops stale PLAYING or STREAMING entries and marks the item the service is playing.
         * Returns whether it wrote a flag or state.
         */
        @Override
        protected final Object doInBackground(Object[] objectArray) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty()
                    // and isCurrent is false, so the updates for a playing row below are skipped.
                    AudioItem playingItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(offlineEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState is the state read before this iteration's setFlag and
                                // setState calls.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped service changes nothing for its item.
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
                    // Without a connected player only the cached-flag and DOWNLOADED checks run.
                    int count = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (offlineEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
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
