/*
 * Drives a playlist screen for audio tracks: it lists them in a RecyclerView, plays them through a
 * bound AudioService and reflects playback in a seek bar, time labels, play/pause buttons and
 * shuffle and repeat indicators. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, loaded or expanded by the Audio189865_PlaylistManager
 * service, which hands the result back through its static current playlist and a local broadcast.
 * onStart binds the service and registers three local broadcast receivers, onStop undoes both, and
 * onServiceConnected reconciles this screen's playlist with the service's and runs any pending
 * auto-play. Shuffle and repeat modes persist in a named preferences file, while the list position
 * persists in the activity's own preferences. A per-track context menu drives caching, playback,
 * sharing, track info dialogs and ringtone setting with their permission flows.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on buttons all arrive in this activity's methods.
 */
public class Audio189865 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance; resolveTheme passes it this activity and the theme key "none".
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();
    /**
     * Starts at -1; it is read only as the index given to TrackNames.getName when share text comes
     * out empty.
     */
    int selectedIndex;
    /**
     * Track whose info is being fetched for the progress dialog; set before showDialog(3) and
     * cleared when the info arrives or the lookup fails or is cancelled. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate load an expandable playlist
     * with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Text for the track info dialog (id 2), filled by updateTrackInfoFields and read by
     * onPrepareDialog. All six are saved and restored with the instance state, so onPrepareDialog
     * can fill a recreated dialog without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view: captured in onSaveInstanceState,
     * reset to 0 whenever new info is shown, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Background lookup started by onPrepareDialog for dialog 3; cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may swap it for the service's own instance when
     * both are the same playlist, and the playlist manager receiver swaps it for each loaded or
     * expanded result.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several branches
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Runs the blink runnable built in the constructor; started when our playlist is paused and
     * stopped by stopBlinking, which a Playing or Stopped state calls, or by onStop.
     */
    private BlinkTimer blinkTimer;
    /**
     * Visibility the blink runnable applies on its next run: true shows the current-time view,
     * false hides it.
     */
    private boolean blinkOn;
    private boolean configRetained;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the animation later; saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; true only for an expandable playlist, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Pending auto-play requests: autoPlayTrack holds a track index or -1, autoPlayFirst asks for
     * track 0. Either is consumed once, by onServiceConnected or updateAdapter, whichever first
     * finds both a playlist and a service.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack;
    /**
     * Display rotation read in onCreate; stays -1 if no default display was returned.
     */
    private int lastRotation;
    /**
     * Whether the track list comes from the playlist manager service, loaded from file or
     * expanded, instead of being built directly from the resource arrays; decided by
     * Playlist.isExpandable and saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) and track index held
     * while a permission is requested; -1 in both means nothing is pending. pendingType also
     * serves as the runtime permission request code.
     */
    private int pendingType;
    private int pendingTrackIndex;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoad;
    /**
     * URI compared by isNewPageUrl; saved and restored under the key "LastBad7Html". Being
     * volatile, a write from another thread is visible to the next read.
     */
    volatile String lastBadPageUrl;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background of the controls bar, set only when applyThemeColors(int, int) receives a value
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for the main controls and time labels; applyThemeColors replaces the constructor's
     * default from the toolbar theme when one resolves. secondaryColor is derived from it and
     * tints the shuffle and repeat indicators when they are off.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * Feature switches for the per-track context menu; the three sound entries start disabled and
     * share starts enabled, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so each mode change updates the text of the same toast.
     */
    private Toast toast;
    /**
     * Cancelled with interruption in onStop and then cleared.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Refresh menu item, or null before the menu is built or when the item was removed;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set from the binder on connection and cleared in onDestroy; nearly every playback action
     * checks it for null first and does nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the failure paths of onPrepareDialog post dialog work through it.
     */
    private final Handler handler;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Refreshes the seek bar and current time once a second while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the service connections and runnables. They are anonymous inner
     * objects that read the activity's fields when they run, so they see the current values rather
     * than those at construction.
     */
    public Audio189865() {
        this.selectedIndex = -1;
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Unwraps the service from the binder's serviceRef, then redraws the controls now
                // that playback state can be read.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                // While this playlist is paused, the blink timer is started, the same as on a
                // Paused broadcast.
                if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Reconciles playlists: a non-empty service playlist that is the same playlist as
                // ours replaces our instance and is shown by the adapter, so indexes and state
                // match what the service plays. An empty or missing service playlist is replaced
                // with ours. A non-empty but different one is left as it is.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // Runs a pending auto-play once; an explicit track wins over autoPlayFirst and
                    // both are cleared. Example: an intent with AutoPlayTrack 3 plays track 3,
                    // then autoPlayTrack becomes -1 so a later reconnect does not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                // The indicators follow the stored modes, whichever branch ran above.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is reset; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Unwraps the cache service, calls switchTo with "audio_cache.dat", then
                // mergeAndDelete with this screen's "Audio189865_cache.dat".
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio189865_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                // pendingLoad is dropped along with the connection.
                pendingLoad = null;
            }
        };
        // Each run flips the current-time view's visibility and blinkOn records the state for the
        // next run. Example: blinkOn false hides the view and becomes true, so the next run shows
        // it again. Runs do nothing before the view has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        // A position of -1 from the service shows "0:00". The runnable reposts itself only while
        // the service reports playing, so the loop ends once playback pauses or stops; onStop
        // nulls seekBar, which also ends it at the next run.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Resolves the theme through the shared helper, with "none" as the key.
     */
    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }
    
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio189865_activity_title);
    }
    
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the screen, restores saved state, then picks how the playlist is obtained. Playback
     * itself waits for onStart to bind the service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for registering and unregistering the receivers in
        // onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio189865_activity_title);
        // Inflates the player controls into the stub; setInflatedId(-1) leaves the inflated layout
        // with its own id. If inflation gives null, the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and null-checked on its own, so a controls layout lacking any
        // of these ids still works; every one routes taps to onClick.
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
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // Fixed-size recycler with a vertical linear layout; the adapter is attached later by
        // updateAdapter once a playlist exists.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Becomes true when a track-info lookup was pending before recreation; it then forces a
        // fresh playlist load with max age 0.
        boolean b = false;
        // Restores what onSaveInstanceState wrote; the keys here must match the ones written
        // there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                b = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The requested track comes from the intent only on first creation and from saved
            // state afterwards. Once consumed it is -1, and that value is what gets saved, so
            // recreation after an auto-play does not play the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Three paths: an expandable playlist is loaded through the manager with a max age of 0
        // when track info was open or pending, otherwise 86400000 ms (24 hours); a plain playlist
        // is built here at once; and while the manager is already loading, nothing is requested
        // and its PLAYLIST_LOADED broadcast delivers the result.
        if (!Audio189865_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio189865_track_types, R.array.Audio189865_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist((this.showingTrackInfo || b) ? 0L : 86400000L);
            }
            else {
                // Builds the playlist straight from the four resource arrays, with the stored
                // modes and the class name as id; expandPlaylist uses the same path and id.
                final Playlist.PlaylistBuilder path = new Playlist.PlaylistBuilder(this);
                path.path = "Audio189865/playlist_555693_214224_189865";
                final Playlist.PlaylistBuilder builder = path.addTracks(this, R.array.Audio189865_track_files, R.array.Audio189865_track_titles, R.array.Audio189865_track_descriptions, R.array.Audio189865_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.updateAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; a restored activity keeps the
            // saved flags. If the manager is expanding, the refresh animation starts, or is
            // deferred until the menu exists.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio189865_track_types, R.array.Audio189865_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio189865_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        final LinearLayout contentAdHolder = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdHolder);
        // Records the display rotation; "window" is the WindowManager service.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Tints the controls. An argument of -1 resolves the accent from the toolbar theme, keeping
     * the current value if no theme id resolves; any other value is used as is. The secondary
     * color starts equal to the accent and is then derived from it through the theme. Play, pause,
     * previous, next and the time and title texts get the accent; shuffle and repeat get the
     * secondary color, which the indicator methods later change with the mode.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int resolveThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveThemeId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resolveThemeId));
            }
        }
        else {
            this.accentColor = n;
        }
        this.secondaryColor = this.accentColor;
        final int resolveThemeId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolveThemeId2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveThemeId2), this.accentColor);
        }
        final ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        final ImageView previousButton = (ImageView)this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }
    
    /**
     * Base-class hook: a background of -1 leaves the controls bar unchanged; n goes to
     * applyThemeColors(int), where -1 again means resolve from the theme.
     */
    @Override
    protected final void applyThemeColors(final int controlsBackgroundColor, final int n) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(n);
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds the audio service and registers the three receivers. Each receiver is created and
     * registered only while its field is null; onStop unregisters and nulls it, so start and stop
     * stay paired and no receiver is registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind in flight, so a second onStart does not bind again before
        // onServiceConnected arrives. onStop unbinds and resets both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; onServiceConnected
            // completes the setup.
            final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        // Playback events: state, now-playing text, position, track change and errors.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService.
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        // Load, save, expand and error results from this screen's playlist manager.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Without a connected service this shows the idle controls; onServiceConnected refreshes
        // again once it connects.
        this.refreshPlayerUi();
    }
    
    /**
     * On return from the background, an expandable playlist follows the manager's last status:
     * EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio189865_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
     * Saves the scroll position and player state, and clears the retained-configuration mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.configRetained = false;
    }
    
    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, linearLayout);
    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager reports saving or
     * expanding. Unbinding happens when bound or only binding, and both flags are reset so the
     * next onStart binds anew.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio189865_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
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
        // Nulling these makes the next lookups fresh and stops the progress loop at its next run,
        // since the runnable needs seekBar.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the blink and forces the current time visible, so it is not left hidden while the
        // screen is stopped.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }
    
    /**
     * Cancels any track-info lookup and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog and player text state that onCreate reads back. The scroll offset is
     * written only while the info dialog is showing, so otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadPageUrl);
        bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The manager's
     * current playlist is first set to one built with only path, source, modes and id, no tracks
     * added here, and the intent names the arrays and "Audio189865_playlist.json" and asks for
     * saving after expanding. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or an ERROR broadcast, either of which can stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio189865_PlaylistManager.class);
        final Playlist.PlaylistBuilder path = new Playlist.PlaylistBuilder(this);
        path.path = "Audio189865/playlist_555693_214224_189865";
        path.source = Playlist.PlaylistSource.AUTOMATIC;
        path.shuffleMode = this.getShuffleMode();
        path.repeatMode = this.getRepeatMode();
        path.id = this.getClass().getName();
        Audio189865_PlaylistManager.setCurrentPlaylist(path.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189865_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189865_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189865_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189865_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189865_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Shows this.playlist in the list, scrolls to the saved position and runs a pending auto-play.
     * The adapter is created once; later calls only swap its playlist. Does nothing before
     * onCreate has set the recycler.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio189865));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaylistPosition, 0 when none was
        // saved.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on some other playlist, so
        // a paused track of this playlist is not restarted. Both requests are consumed whether or
        // not playback starts.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean b2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !b2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    /**
     * Negative positions are ignored; any other row plays through playTrack and logs a Play
     * analytics event.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAudioEventName();
        this.getString(R.string.Audio189865_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189865");
    }
    
    /**
     * Plays the track at the given index. The index is set on our playlist first, then the item is
     * fetched from the adapter; with no adapter or no item nothing else happens. Without a
     * connected service only the index changes and no play request is sent. Otherwise the service
     * gets our playlist, starts from position 0 without auto-resume, and receives the play action
     * with the track index.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(currentIndex)) : null;
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the title view makes refreshPlayerUi take the title from the service's
            // now-playing text and makes setTrackTitle look the view up again.
            this.trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent; otherwise the
            // controls are redrawn at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }
    
    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position instead goes
     * to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
    }
    
    /**
     * Applies a repeat mode to the service, our playlist and the indicator, stores its enum name
     * with a synchronous commit, and shows the message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode currentRepeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(currentRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = currentRepeatMode;
        }
        this.updateRepeatIndicator(currentRepeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", currentRepeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, updates the indicator,
     * stores the enum name and shows the message. Choosing SHUFFLE reshuffles our playlist every
     * time; the service's playlist is reshuffled only when hasSameOrder reports it differs from
     * ours or we have none. When the service holds the very same instance, as after
     * onServiceConnected adopts it, hasSameOrder compares that instance with itself.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!playlist.hasSameOrder(this.playlist)) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Returns the stored repeat mode, OFF when none is stored. The fallbacks to the playlist, the
     * service and OFF apply only when no preferences object was returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException. Example: stored
     * "ONE_TRACK" gives ONE_TRACK whatever the playlist holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                value = this.audioService.getRepeatMode();
            }
            else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }
    
    /**
     * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist and
     * service are consulted only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode value = null;
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                value = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                value = this.audioService.getShuffleMode();
            }
            else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }
    
    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's preferences. When no row is fully visible, findFirstCompletelyVisibleItemPosition
     * gives -1 and 0 is stored, so updateAdapter scrolls to the top.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The share item is pinned to the action bar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a refresh animation requested before the menu
     * existed starts now. The base class's createOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    /**
     * Checks the submenu items matching the stored modes each time the menu opens; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * b marks the item as handled here. The shuffle cases, and the repeat cases without a
     * playlist, leave it false, so the item also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            // Saves the list position, then rebuilds the playlist through the manager and logs two
            // Refresh events.
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                b = true;
                getAudioEventName();
                this.getString(R.string.Audio189865_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189865");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            // Stop goes to the service as its stop action; nothing is sent without a connected
            // service, but the item still counts as handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            // Share text tries three sources in turn: the service's now-playing text, ignored when
            // empty or equal to no_track, followed by the current item's shareable URI; else our
            // playlist's current item through buildShareText; else listening_to with the name for
            // selectedIndex. Example: now playing "Song" with shareable URI u gives
            // listening_to("Song"), a space and u.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildShareText(this.playlist.getCurrentItem());
                }
                String string2;
                if (string.length() == 0) {
                    string2 = this.getString(R.string.listening_to, new Object[] { TrackNames.getName(this, this.selectedIndex) });
                }
                else {
                    string2 = string;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string2);
                this.startActivity(intent);
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * True only when both exist and the service holds this same playlist; most control updates and
     * service broadcasts are ignored otherwise.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action and its
     * item id carries the row index n, which onContextItemSelected reads back. The info entry
     * needs an item; each sound entry needs its enabled flag, and the ringtone also needs voice
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasVoiceTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    // Group ids: 1-3 ringtone types, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 is not one of these rows, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        Intent intent = null;
        boolean b = false;
        switch (groupId) {
            case 1:
            case 2:
            // Groups 1 to 3 share one flow: if the feature is enabled, a settings-writable check
            // decides between starting at once and first asking for the write-settings grant. The
            // group id is kept as the pending type and later mapped to ringtone types 1, 2 and 4.
            case 3: {
                final int ringtoneType = groupId;
                switch (ringtoneType) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.startSetRingtone(ringtoneType, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(ringtoneType, itemId);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.startSetRingtone(ringtoneType, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(ringtoneType, itemId);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.startSetRingtone(ringtoneType, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(ringtoneType, itemId);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Shares one row; an empty buildShareText result falls back to listening_to with the
            // name for selectedIndex. A missing playlist or item shows an error toast instead.
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String string = this.buildShareText(item);
                            if (string.length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { TrackNames.getName(this, this.selectedIndex) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Stores the row's item and opens progress dialog 3; onPrepareDialog then starts the
            // lookup for pendingItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        this.pendingItem = item2;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly through the bound cache service or else by
            // starting AudioCacheService with the DELETE action and the URI.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item3.uri);
                            break;
                        }
                        final Intent intent2 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item3.uri);
                        this.startService(intent2);
                        break;
                    }
                    break;
                }
                break;
            }
            // Resets saved progress to 0. When the row is the service's current track of our
            // playlist, playback also seeks to the start; otherwise only the cache record changes,
            // and only with a bound cache service. The list is redrawn when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        b = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Cancels the row's download; needs a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Downloads without playing, only for downloadable items that are not live streams;
            // without a bound cache service the request goes out as a started-service intent with
            // AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item5.uri);
                            break;
                        }
                        final Intent intent3 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item5.uri);
                        intent3.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                        this.startService(intent3);
                        break;
                    }
                    break;
                }
                break;
            }
            // Downloads and then plays. A PendingIntent wraps an AudioService PLAY intent carrying
            // the track index, player type 0, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
            // request code from IdGenerator.next(), so it does not match an earlier one built from
            // an equal Intent. The cache service then gets the download with that intent, directly
            // when bound or through a DOWNLOAD intent with AUTOPLAY true.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null && item6.isDownloadable() && !item6.type.isLiveStream()) {
                        final int nextId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item6.title;
                        final Intent intent4 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                        intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189865_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio189865_PlaylistManager.createLoadIntent(this, "Audio189865_playlist.json");
                        intent4.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service2 = PendingIntent.getService(this, nextId, intent4, 0);
                        if (service2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item6.uri, false, true, service2);
                            }
                            else {
                                final Intent intent5 = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item6.uri);
                                intent5.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent5.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", service2);
                                this.startService(intent5);
                            }
                            getAudioEventName();
                            this.getString(R.string.Audio189865_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio189865");
                            break;
                        }
                        // Without a PendingIntent nothing is downloaded and an error toast is
                        // shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    break;
                }
                break;
            }
            // Stops playback only when the row is the service's current track of our playlist.
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            // Pauses under the same condition as group 17.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            // Groups 15 and 14 both play the row and log a Play event.
            case 15: {
                this.playTrack(itemId);
                getAudioEventName();
                this.getString(R.string.Audio189865_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189865");
                break;
            }
            case 14: {
                this.playTrack(itemId);
                getAudioEventName();
                this.getString(R.string.Audio189865_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189865");
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports the item as consumed.
        return true;
    }
    
    /**
     * Records the request, then makes sure external storage may be written before setting the
     * sound. Without the grant it shows a rationale dialog or asks directly, using pendingType as
     * the request code, and leaves the rest to onRequestPermissionsResult. With the grant it maps
     * groups 1, 2, 3 to ringtone types 1, 2, 4 and clears the pending request.
     */
    private void startSetRingtone(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive (OK) button, which asks for the permission; the
                        // negative button and any other value drop the pending request.
                        switch (n) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio189865.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio189865.this.pendingType);
                                break;
                            }
                            default: {
                                Audio189865.this.pendingType = -1;
                                Audio189865.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Audio189865.this.pendingType = -1;
                                Audio189865.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button drops the request as well.
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio189865.this.pendingType = -1;
                        Audio189865.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
            }
            return;
        }
        switch (pendingType) {
            case 1: {
                this.setRingtone(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(pendingTrackIndex, 4);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by its which argument; backing out of
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Request codes 1 to 3 are the pending types set by startSetRingtone. A first result of 0
     * (granted) sets the sound for pendingTrackIndex as ringtone type 1, 2 or 4; a denial does
     * nothing. Other codes go to the base class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Records the request and asks to open the system write-settings screen for this package;
     * onActivityResult with request code 50 resumes the flow, while the negative button, any other
     * button value or a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        Audio189865.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio189865.this.pendingType = -1;
                        Audio189865.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Audio189865.this.pendingType = -1;
                        Audio189865.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio189865.this.pendingType = -1;
                Audio189865.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Before API level 23 there is no runtime grant for system settings, so writing is taken as
     * allowed; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        if (Build.VERSION.SDK_INT >= 23) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }
    
    /**
     * Ends a lookup; also called directly for a live stream whose URI is not new. It clears the
     * task and pending item, then posts the dialog work to the handler: the progress dialog is
     * removed, the fields are filled from the item and metadata, the scroll offset is reset and
     * dialog 2 is shown. The analytics label depends on isNewPageUrl for the item's URI.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio189865.this.removeDialog(3);
                    updateTrackInfoFields(Audio189865.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewPageUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * True for a non-null URI that differs from lastBadPageUrl; while lastBadPageUrl is null,
     * every non-null URI counts as new.
     */
    private boolean isNewPageUrl(final String s) {
        return s != null && !s.equals(this.lastBadPageUrl);
    }
    
    /**
     * Dialog 2 is the track info dialog, whose content view is kept in trackInfoView; its OK
     * button and a cancel both end showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops a running lookup, clears the pending item and removes the dialog so it is
     * built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog create = null;
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                create = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                create = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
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
                create = super.onCreateDialog(n);
                break;
            }
        }
        return create;
    }
    
    /**
     * Fills dialog 2 from the stored fields, or starts the lookup for dialog 3. onPrepareDialog
     * runs each time a managed dialog is shown, so a lookup starts on each showDialog(3).
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, shoutcast and description each have a heading, a rule and a
                // text view; a null or empty value hides all three with GONE so no blank section
                // is left.
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // Restoring the scroll is deferred with post, so it runs after this call
                        // returns and the text just set is in place; only the description branch
                        // does it.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Picks the lookup for the pending item. A live stream whose URI is new gets a
            // MetadataTask on its URI; a live stream whose URI equals lastBadPageUrl is shown at
            // once with empty metadata. Other items are read from assets or as a file.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewPageUrl(item.uri)) {
                        this.pendingItem = item;
                        final Audio189865_TrackMetadataCallback metadataCallback = new Audio189865_TrackMetadataCallback(this, item);
                        final MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                this.pendingItem = item;
                final Audio189865_TrackInfoCallback trackInfoCallback = new Audio189865_TrackInfoCallback(this, item);
                // The asset path is the playlist folder, "/" and the URI, or the URI alone when
                // the folder is null or empty. Example: folder "music" and URI "a.mp3" open
                // "music/a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened clears the lookup state and posts the
                        // failure runnable for the item.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio189865_AssetFailureRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, a runnable reports it and an error event is logged.
            if (this.handler != null) {
                this.handler.post(new Audio189865_NoItemRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending,
     * startSetRingtone resumes it, which may still ask for storage permission; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.startSetRingtone(this.pendingType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    /**
     * Reports voice capability: a missing telephony manager counts as capable, and phone type 0
     * (none) as not capable.
     */
    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtone type 1, voice telephony, showing a toast and stopping at the first failure.
     * Then SetRingtoneService receives the item, the playlist folder and the type; its result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int n, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!"mounted".equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = this.playlist.isValidIndex(n) ? this.playlist.getItem(n) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasVoiceTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }
    
    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        switch (n) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
    }
    
    /**
     * Example: title "Song", album "Live" and artist "Band" give "Song (Live, Band)"; with only
     * the artist, "Song (Band)". A display URI is appended after a space. An item without a title
     * yields just its URI. A non-empty result is wrapped in the listening_to string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean b = album != null && album.length() > 0;
                final boolean b2 = artist != null && artist.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                String s = title;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty; the year follows the others after a comma or stands alone, so title
                // "Song" with only a year y gives "Song (y)".
                if (b || b2 || b3) {
                    s = title + " (";
                    if (b) {
                        s = s + album;
                        if (b2) {
                            s = s + ", " + artist;
                        }
                        if (b3) {
                            s = s + ", " + year;
                        }
                    }
                    else if (b2) {
                        s = s + artist;
                        if (b3) {
                            s = s + ", " + year;
                        }
                    }
                    else if (b3) {
                        s += year;
                    }
                    s += ")";
                }
                // A shareable URI is appended after a space.
                if (audioItem.hasShareableUri()) {
                    String s2 = s;
                    if (s2.length() > 0) {
                        s2 += " ";
                    }
                    s = s2 + audioItem.uri;
                }
                string = s;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        // An empty result stays empty so each caller can apply its own fallback.
        return string.length() > 0 ? this.getString(R.string.listening_to, new Object[] { string }) : "";
    }
    
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    /**
     * Routes every control button. Play sends the play action for the playlist's current index, or
     * 0 without a playlist; pause and stop send their actions; all three need a connected service.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAudioEventName();
                this.getString(R.string.Audio189865_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio189865");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays our playlist; otherwise the
            // playlist's current index moves locally and the list is redrawn without any playback.
            if (this.isPlayingOurPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingOurPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view, or records the request until onCreateOptionsMenu
     * supplies the item.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the refresh item if there is one and always clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws the controls from the service. The seek bar is looked up on each call because onStop
     * nulls it; without one nothing is drawn. With no service, or a service playing another
     * playlist, the controls show the idle state and no_track.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingOurPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // The seek bar's range is the track duration. The title is replaced by the now-playing
        // text only when the title view has not been looked up or the status is null or no_track,
        // so a title or error set by a broadcast survives the refresh.
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getCurrentPosition();
            // A position or duration of -1 shows "0:00". While playing, the progress loop is
            // scheduled to start a second later.
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // Each refresh installs a new listener. Only changes made by the user act: they seek the
        // service when it plays our playlist and always update the time label.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }
            
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                if (b && audioService != null) {
                    if (isPlayingOurPlaylist()) {
                        audioService.seekTo(n);
                    }
                    setCurrentTime(TimeFormatter.format(n));
                }
            }
            
            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The final button state follows the service's playing flag, which updatePlayPauseButtons
        // gates again on our playlist.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
    
    /**
     * Asks the manager to load the saved file with the given max age in milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.action.LOAD", null, this, Audio189865_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189865_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * The playlist is set as the manager's current playlist before the SAVE request is started;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.action.SAVE", null, this, Audio189865_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189865_playlist.json");
        Audio189865_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Exactly one of play and pause is visible: pause only when the argument is true and the
     * service plays our playlist. The buttons are looked up lazily, as in onCreate.
     */
    private void updatePlayPauseButtons(boolean b) {
        if (b && this.isPlayingOurPlaylist()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE tints the current icon with the accent; SEQUENTIAL and any other mode set the plain
     * shuffle icon tinted with the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the accent,
     * while OFF and anything else use the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Null or empty text is not shown; otherwise the shared toast shows it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Each of these setters finds its view on first use and keeps it; a missing view makes the
     * call do nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * The status text is recorded before the view check, so statusText stays current even without
     * a title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void stopBlinking() {
        // Ends the blinking (BlinkTimer blinks while paused) and leaves the view visible. Does
        // nothing until the current-time view has been looked up.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service maps that name to.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * Fills the activity's track info fields for dialog 2. Null metadata, or the shared empty
     * instance compared by identity, gives the item's title and an empty stream section. Artist,
     * album and year are always cleared and the description always comes from the item.
     */
    static void updateTrackInfoFields(final Audio189865 audio189865, final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
        if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
            audio189865.trackInfoTitle = audioItem.title;
            audio189865.trackInfoShoutcast = "";
        }
        else {
            final String property = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                // Example: title "Song" with song title "Live set" gives "Song", a blank line,
                // then "Live set", using the platform line separator.
                audio189865.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
            }
            else {
                audio189865.trackInfoTitle = audioItem.title;
            }
            // The stream section is five lines joined by the platform line separator: online or
            // offline from a non-zero status, current and unique listeners, peak, maximum and
            // bitrate, each formatted by its string resource.
            audio189865.trackInfoShoutcast = audio189865.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + audio189865.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners }) + property + audio189865.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners }) + property + audio189865.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners }) + property + audio189865.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
        }
        audio189865.trackInfoArtist = "";
        audio189865.trackInfoAlbum = "";
        audio189865.trackInfoYear = "";
        audio189865.trackInfoDescription = audioItem.description;
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours but is the same playlist as the
                // new one, the current track is carried over: the service's index is kept if its
                // item equals the service's current item, else the current item is searched in the
                // new playlist by item, then by URI. Example: a current item found at 2 in the new
                // list sets index 2. A different playlist returns early and nothing is handed
                // over.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Reflects service broadcasts in the controls, only while the service plays our playlist;
     * anything else is dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf throws for a missing or
                // unknown name. Preparing shows the new title and a reset position with the pause
                // button; Stopped resets the position, shows play and clears the title unless it
                // already reads no_track; Playing redraws all controls, restarting the progress
                // loop; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the broadcast position, 0 when the extra is
                // missing.
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Otherwise, while the service is stopped and the
                // title is not no_track, the title is blanked instead of showing the text.
                String stringExtra = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    stringExtra = "";
                }
                setTrackTitle(stringExtra);
            }
            else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a track change needs nothing here.
                final String stringExtra2 = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles the cache service's record for every playlist item with the
     * cache setting, the files on disk and current playback, returning whether any record changed.
     * isCancelled is checked before each item, so cancel(true) from onStop ends the loop early,
     * and onPostExecute then skips the redraw.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio189865 owner;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean b = false;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // With the service present: outside our playlist the current item is
                    // AudioItem.empty(), so each item is compared with the empty item.
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    final AudioItem current = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // File checks for a tracked item: a cached flag is cleared when
                                // caching is off or its file is gone; a DOWNLOADED record without
                                // the flag gets the flag when the file exists, else its state
                                // becomes NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                // With auto-download on, a QUEUED downloadable non-live item
                                // starts downloading. A PLAYING or STREAMING record for anything
                                // but the service's current item of our playlist becomes STOPPED.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item of our playlist is marked STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone otherwise.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run; a cached item whose file still
                    // exists with caching on is skipped unchanged.
                    final int size = this.owner.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            // Boxed result read by onPostExecute.
            return new Boolean(b);
        }
        
        /**
         * Redraws the list only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Applies playlist manager results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as the old one, so the new list is handed to it again
                // below.
                final boolean b = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist keeps the stored repeat and shuffle modes, is synced with
                // the service and shown, then saved back through the manager; finally the controls
                // are redrawn and blinking restarts if our playlist is paused.
                final Playlist currentPlaylist = Audio189865_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (b) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt by expanding.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the result is not saved again here, since
                // expandPlaylist asked for saving after expanding, and the refresh animation stops
                // even when no playlist was delivered.
                final boolean b2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                final Playlist currentPlaylist2 = Audio189865_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (b2) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved results need nothing. Errors carry a PlaylistStatus name; only
                // ERROR_EXPANDING has an effect, stopping the refresh animation.
                if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189865.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }
                            case ERROR_SAVING: {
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
    }
}
