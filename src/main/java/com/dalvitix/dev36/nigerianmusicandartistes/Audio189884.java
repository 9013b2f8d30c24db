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
import android.os.Bundle;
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
 * The adapter reports row taps through onItemClick and asks for row context menus through
 * onCreateItemContextMenu, both with the row's position in the playlist; the transport and mode
 * buttons route to onClick.
 */
public class Audio189884 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Ids for the two managed dialogs: showing DIALOG_GET_TRACK_INFO puts up an indeterminate
     * progress dialog whose onPrepareDialog starts the lookup, and the lookup's result opens
     * DIALOG_SHOW_TRACK_INFO filled from the trackInfo fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Group ids for context menu items, where each item's id is the row position. The three sound
     * groups also serve as permission request codes in requestSoundPermission and
     * onRequestPermissionsResult, so their values must not collide with request codes the
     * superclass handles.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_AS_PLAYLIST = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * rechecks canWriteSettings instead of reading the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	protected final boolean resolveTheme() {
		return sActivityHelper.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio189884_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// audio_main must contain the recycler view, which onCreate uses without a null check; the
		// other views looked up later are all null-checked.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every receiver of this activity is registered on this local manager, so they receive only
	 * broadcasts sent inside the app through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private static boolean sEnabled = true;
    /**
     * Last toolbar background other than -1 passed to applyThemeColors; painted behind the
     * music_controls layout.
     */
    private int controlsBackgroundColor;
	private static AndromoActivity.ThemeResolver sActivityHelper = new AndromoActivity.ThemeResolver();
	/**
	 * Bound playback service, taken from the binder in onServiceConnected and cleared only in
	 * onDestroy; it stays set after onStop, so code running before the next connection sees the
	 * earlier instance. Every use is null-checked because it is null until the first connection.
	 */
	private AudioService audioService;
	/**
	 * On connect this syncs the UI, reconciles the local playlist with whatever the service
	 * already holds and then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The binder is cast to ServiceBinder and the service read from its serviceRef; the
			// checks below still test audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation so the seek bar, times and title show the
			// service's current track as soon as the binding exists.
			refreshPlaybackUi();

            // A track of this playlist left paused makes the elapsed-time label blink, matching
            // the Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: a service with no tracks gets this playlist; a service holding the same
            // playlist supplies its own instance, which the activity and adapter then share so the
            // current index and shuffle order agree; a service on another playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A specific track from the AutoPlayTrack extra wins over needsAutoPlay, which
                // starts track 0; both are cleared after use so a later reconnection does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Both getters read the stored preferences first, so the indicators show the saved
            // modes even when the service's playlist carries other ones.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference, and playTrack
			// binds again when it finds serviceBound false.
			serviceBound = false;
		}
	};

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader metadataCache;
    /**
     * On connect, switchTo runs before mergeAndDelete, so the file named after this activity is
     * merged only once the service has been pointed at audio_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio189884_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataCache = null;
        }
    };

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh entry of the options menu, kept only while needRefresh is true; null before the menu
     * exists or after the entry was removed.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh spinner was asked for while refreshMenuItem was null;
	 * onCreateOptionsMenu starts the spinner once the entry exists. Saved across recreation.
	 */
	private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
	/**
	 * True when the track arrays describe a playlist that Audio189884_PlaylistManager must load or
	 * expand; decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Content of the track info dialog. Each value is written to the saved state and read back in
	 * onCreate so the managed dialog can be refilled after recreation; showingTrackInfo is cleared
	 * when the dialog is dismissed.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose info is being looked up. Saved under GettingTrackInfo; a restored non-null value
     * sets dataAvailable in onCreate, which requests the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
	/**
	 * Uri recorded by the MetadataTask error callback; hasNewMetadata treats an item with this uri
	 * as having nothing new, so its info is shown without another lookup. Saved across recreation.
	 */
	volatile String lastFetchedHtml;
    private boolean needsAutoPlay;
    /**
     * Index passed to TrackNames.getName for the fallback share text when no other text could be
     * built; starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
	/**
	 * Sound request waiting on a permission: the menu group, which is also the permission request
	 * code, and the row position, both -1 when nothing waits. Every decline, cancel and result
	 * path resets both.
	 */
	private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace its text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, replaced in applyToolbarColors from the toolbar theme; primary marks
     * the transport buttons, times and active indicators, secondary the inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; bindingInProgress is set
	 * before each bindService. onStart binds only when both are false, and onStop unbinds when
	 * either is set, which also covers a bind still waiting for its connection.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Running lookup, a MetadataTask, AssetInfoTask or FileInfoTask started in onPrepareDialog.
	 * Cancelled when the progress dialog is cancelled and in onDestroy, and cleared once a result
	 * arrives.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Feature switches read when the row context menu is built and again when an entry is chosen;
     * each sound entry stays hidden while its flag is false, and showShareAction decides whether
     * share sits on the action bar or is removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase of the blinking elapsed-time label, flipped on each tick of blinkHandler.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so its posted runnables run on the main thread;
     * lookup results use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, -1 for none. Read from the
     * AutoPlayTrack extra on a fresh start and from the saved state after recreation; consumed by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio189884_activity_title);

        // The controls are inflated into the music_controls stub; NO_ID as inflated id leaves the
        // inflated root with the id from its own layout rather than replacing it. The stub is
        // hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already have been found by updatePlayPauseButtons, so they are
        // looked up only when null; any control missing from the layout is skipped.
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

        // setHasFixedSize tells the recycler that adapter changes do not alter its own size, so it
        // can skip a full relayout on item updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info lookup was running at save time; together with showingTrackInfo it
        // lowers the playlist load's maximum age to 0.
        boolean dataAvailable = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here is written under the same name in onSaveInstanceState; a missing key
            // reads back as null, false or the given default.
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                dataAvailable = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back into the title view and statusText before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // On a fresh start the index comes from the launching intent; after recreation it
            // comes from the saved state, where a request already consumed was saved as -1, so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay  = false;


        // When the playlist manager is idle, an expandable playlist is requested from it and
        // arrives later by broadcast, while a plain one is built here from the four track arrays.
        // When the manager is busy, only the flags and the spinner are restored and its pending
        // broadcast delivers the playlist.
        if (!Audio189884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio189884_track_types, R.array.Audio189884_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the age drops to 0 when track info
                // was showing or being looked up at save time.
                long maxAge = (showingTrackInfo || dataAvailable) ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189884/playlist_555693_214224_189884";
                // addTracks returns the builder that receives the remaining settings and builds
                // the playlist.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio189884_track_files,
                        R.array.Audio189884_track_titles, R.array.Audio189884_track_descriptions,
                        R.array.Audio189884_track_types);
                // Shuffle and repeat modes come from the stored preferences; the id is this
                // class's name, the same id expandPlaylist gives its playlist.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // With the playlist set, this creates the adapter and may run a pending auto-play
                // if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the saved ones stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio189884_track_types, R.array.Audio189884_track_files);
                needRefresh = playlistExpandable;
            }

            // The manager is mid-expansion, so the spinner resumes; before the menu exists this
            // only sets progressWhenReady.
            if (Audio189884_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * -1 derives the primary color from the toolbar theme's foreground and any other value is used
     * as is; with -1 and no toolbar theme, primaryColor keeps its earlier value. The secondary
     * color is derived from the primary through the theme, or equals the primary when there is no
     * theme.
     */
    private void applyToolbarColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = backgroundColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Transport buttons and time texts get the primary tint, the shuffle and repeat indicators
        // the secondary one; updateShuffleIcon and updateRepeatIcon later switch an active
        // indicator to the primary tint.
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        i = (ImageView) findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyThemeColors(int toolbarBackgroundColor, int toolbarTextColor) {
        // -1 leaves the controls background as it was; the text color goes on to
        // applyToolbarColors, where -1 again means take it from the theme.
        if (toolbarBackgroundColor != -1) {
            controlsBackgroundColor = toolbarBackgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Lowercases the word Audio and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        String prefix = "Audio".toLowerCase();
        return prefix + "_event";
    }

	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 is bound with BIND_AUTO_CREATE, which creates the
        // service if it is not running; bindingInProgress is set first so a second onStart before
        // the connection arrives does not bind again.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // resets the field, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            // State, now-playing text, seek position, track change and error broadcasts from the
            // playback service.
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
			// Results of the playlist manager's load, save and expand actions, plus its errors.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // Before the connection arrives this runs with whatever audioService holds, which is null
        // on the first start and gives the stopped display.
        refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return: a status of EXPANDED runs the
		// expansion again, SAVED reloads the file with a one-day maximum age, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio189884_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge);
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

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position, player state and current index in the activity's
		// preferences; refreshPlaylistView scrolls back to the stored row.
		savePosition();
 		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding; an
		// expansion saves on its own through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio189884_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding also happens when the connection has not arrived yet, since bindingInProgress
		// alone is enough.
		if (serviceBound || bindingInProgress) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// The cached title and seek bar views are dropped; refreshPlaybackUi looks the seek bar up
		// again, and a null title view makes it reload the title from the service.
		trackTitleView = null;
		seekBar = null;

        // A pause may have left the elapsed-time label invisible mid-blink, so the timer stops and
        // the label is made visible.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
	}

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, and the pending item and service reference are dropped
        // before the superclass tears the activity down.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The pending item is saved only when set; its absence reads back as null in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Publishes a playlist shell through setCurrentPlaylist with the path, id and modes used in
     * onCreate but built without addTracks, then asks the manager to expand it from the four track
     * arrays and, with SAVE_AFTER_EXPANDING, to save it to Audio189884_playlist.json. The result
     * comes as PLAYLIST_EXPANDED, and the spinner started here stops on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio189884_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189884/playlist_555693_214224_189884";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio189884_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189884_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189884_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189884_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189884_track_types);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189884_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and menu
     * listener, and afterwards only swaps in the current playlist; it then scrolls to the row
     * stored by savePosition, or row 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189884);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Pending auto-play starts only if audioService.isStopped(), or the service is paused on a
        // different playlist, so a track from this playlist paused by the user is not restarted.
        // The request is dropped either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

	@Override
    public final void onItemClick(int index) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio189884_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio189884");
    }

    /**
     * The local current index changes first, even when the item or the service turns out to be
     * missing and nothing plays. The item is read from the adapter, so index must be a position in
     * the adapter's list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track == null || audioService == null) {
            return;
        }

        // The service gets this playlist, a start position of 0 and auto-resume off before the
        // PLAY intent names the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the title view makes the next refreshPlaybackUi take the title from the
        // service.
        trackTitleView = null;

        // If the binding was lost, the same PLAY intent is used to bind again and
        // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity's own getPreferences file, which keeps the list position and player state.
	 */
	private SharedPreferences getPreferences6() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with a
     * synchronous commit. A null or empty message shows no toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences6();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reorders the local playlist; switching to SEQUENTIAL only records the
     * mode on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports it differs from
                // the local list; with no local list it is always reshuffled.
                boolean needsShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences6();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Returns the stored REPEAT_MODE, or OFF when nothing is stored; the playlist, service and OFF
	 * fallbacks apply only if the preferences object is null. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPreferences6();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default when nothing
	 * is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPreferences6();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Records the first fully visible row, or 0 when none is, as with an empty list, plus the
	 * playlist's player state and current index when a playlist exists; commit writes
	 * synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	// OPTIONS MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced onto the action bar with its icon when showShareAction is set, otherwise
		// removed. The refresh entry stays only while needRefresh is set, and a spinner requested
		// earlier through progressWhenReady starts now that the entry exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens: any shuffle
	 * mode other than SEQUENTIAL checks the on entry, and a repeat mode other than ALL_TRACKS or
	 * ONE_TRACK checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkMe = shuffleMenu.findItem(id);
				if (checkMe != null) {
					checkMe.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem checkMe = repeatMenu.findItem(id);
				if (checkMe != null) {
					checkMe.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only cases that set didItem are reported as handled; the shuffle cases leave it false,
		// so their result comes from the superclass.
		boolean didItem = false;

		switch (item.getItemId()) {
            case (R.id.goto_current_track):
                didItem = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			// The scroll position is stored before expanding so refreshPlaylistView can return to
			// it when the new playlist arrives.
			case (R.id.refresh):
				didItem = true;

                savePosition();

				expandPlaylist();

                getEventName();
                getString(R.string.Audio189884_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio189884");
                Analytics.trackEvent("Audio", "Refresh", null);
				break;
			// Share text is chosen in order: the service's now-playing text unless it is the
			// no_track placeholder, followed by the current item's shareable uri; else the local
			// current item through buildShareText; else a name from TrackNames. For now-playing
			// text X and uri U the text is listening_to applied to X, then a space and U. The
			// service branch is taken whenever it has a track, whichever playlist that track is
			// from.
			case (R.id.share):
				didItem = true;

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }

			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, shareText);
			    startActivity(intent);
				break;
            case (R.id.stop):
                didItem = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case (R.id.shuffle_mode_off):
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case (R.id.shuffle_mode_on):
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes are applied and reported as handled only when a playlist exists.
			case (R.id.repeat_mode_off):
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didItem = true;
				}
				break;
			case (R.id.repeat_mode_single):
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didItem = true;
				}
				break;
			case (R.id.repeat_mode_all):
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didItem = true;
				}
				break;
		}

		return didItem || super.onOptionsItemSelected(item);
	}

    /**
     * True only when audioService is set and holds a playlist that isSamePlaylist matches with the
     * local one; most playback controls and every service broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Builds the menu only for a valid row, giving each entry the row position as item id so
	 * onContextItemSelected can find the item again. The info entry needs a non-null item, and the
	 * ringtone entry also needs a phone radio according to hasPhoneService.
	 */
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
        }
    }

	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position written by onCreateItemContextMenu. NO_POSITION (-1) is not
        // one of ours and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroup = menuItem.getGroupId();
        if (menuGroup == MENU_GROUP_TRACK_INFO) {

            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();

                    // The item is stored before showDialog because onPrepareDialog reads
                    // pendingTrackInfoItem to start the lookup.
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
		} else if (menuGroup == MENU_GROUP_SET_RINGTONE) {

            if (ringtoneEnabled) {
                // Sound requests pass two permission steps: write-settings access first, then
                // storage access in requestSoundPermission; after the settings screen,
                // onActivityResult continues the flow.
                if (canWriteSettings()) {
                    requestSoundPermission(MENU_GROUP_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                }
            }
		} else if (menuGroup == MENU_GROUP_SET_NOTIFICATION_SOUND) {

            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                }
            }
		} else if (menuGroup == MENU_GROUP_SET_ALARM_SOUND) {

            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                }
            }
		} else if (menuGroup == MENU_GROUP_SHARE) {

            if (shareEnabled) {
				String text = "";
				if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // buildShareText returns an empty string when the item has neither a title
                        // nor a uri, and the TrackNames name is used then.
                        text = buildShareText(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(intent);
                    }
                    else {
                        String errorString = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorString = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
				}
			}
        } else if (menuGroup == MENU_GROUP_CACHE_AND_PLAY) {
            // Builds a PLAY intent with the track index, player type, playlist id, manager prefix,
            // optional title and a PendingIntent that reloads Audio189884_playlist.json, wraps it
            // in its own PendingIntent and hands that to the cache service as the download's
            // autoplay intent, either through the bound service or through a DOWNLOAD intent with
            // AUTOPLAY set.
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a new request code from IdGenerator; PendingIntents
                    // whose intents differ only in extras and share a request code are otherwise
                    // reused, so two tracks would end up with one set of extras.
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;

                    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio189884_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Audio189884_PlaylistManager.createLoadIntent(this, "Audio189884_playlist.json");
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    PendingIntent requestIntent = PendingIntent.getService(this, requestId, intent, 0);

                    // Without a PendingIntent nothing could start playback later, so a toast
                    // reports the failure instead of downloading.
                    if (requestIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, requestIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", requestIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio189884_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio189884");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (menuGroup == MENU_GROUP_CACHE) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent starts
                    // the service with AUTOPLAY off.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (menuGroup == MENU_GROUP_STOP_CACHING) {
            // Cancelling needs the bound cache service; without it this entry does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
        } else if (menuGroup == MENU_GROUP_PLAY || menuGroup == MENU_GROUP_PLAY_AS_PLAYLIST) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio189884_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio189884");
        } else if (menuGroup == MENU_GROUP_PAUSE) {
            // Pause and stop act only on the track the service is on, and only when that service
            // holds this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (menuGroup == MENU_GROUP_STOP) {
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (menuGroup == MENU_GROUP_RESET_POSITION) {
            // For the service's current track, playback seeks to 0 and the stored progress is
            // cleared; for any other row only the stored progress is cleared, which needs the
            // bound cache service. Rows redraw only after a reset took place.
            if (audioService != null && playlist != null) {
                boolean positionReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (menuGroup == MENU_GROUP_DELETE_FROM_CACHE) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            // Unknown groups go to the superclass; every handled group returns true even when its
            // checks stopped it from acting.
            return super.onContextItemSelected(menuItem);
        }
		return true;
	}

	/**
	 * Records the request, then runs it at once when storage write permission is already granted,
	 * or asks for it, showing a rationale dialog first when the platform says one is due. The
	 * request code is the sound group, which onRequestPermissionsResult switches on; on the direct
	 * path the pending fields are cleared right after setAsSound.
	 */
	private void requestSoundPermission(int soundType, final int itemIndex) {
		pendingPermissionType = soundType;
		pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case (DialogInterface.BUTTON_POSITIVE):
								ActivityCompat.requestPermissions(Audio189884.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
								break;
							case (DialogInterface.BUTTON_NEGATIVE):
							default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
								break;
						}
					}
				};

                String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
							}
						});

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
		} else {
			// Maps the menu group to its RingtoneManager type; an unknown group sets nothing.
			switch(soundType) {
				case MENU_GROUP_SET_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
				case MENU_GROUP_SET_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

            pendingPermissionType = -1;
            pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which; dismissing with back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		final AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {

		// An empty grantResults counts as a refusal. The pending fields are cleared after every
		// result, including codes handed to the superclass.
		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		pendingPermissionType = -1;
        pendingItemIndex = -1;
	}

    /**
     * Asks the user first; OK opens the system screen where this app can be allowed to modify
     * settings, and the flow resumes in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int menuGroupId, final int itemIndex) {
        pendingPermissionType = menuGroupId;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case (DialogInterface.BUTTON_POSITIVE):
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        permissionIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case (DialogInterface.BUTTON_NEGATIVE):
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 this access is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Receives stream metadata for item. The task and pending item are cleared at once and the
     * dialog work is posted to the main-thread handler. TrackMetadata2.empty() is compared by
     * identity, so only that instance or null counts as no data.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
					final Context c = Audio189884.this;
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title goes under the item title after two line separators;
                            // item title Radio and song title News give Radio, a blank line, then
                            // News.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = c.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                c.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                c.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                c.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                c.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream metadata carries no artist, album or year here, and the empty strings
                    // make onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The analytics label depends on whether the item's uri differs from
                    // lastFetchedHtml.
                    if (hasNewMetadata(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }

    }

    /**
     * True for a non-null uri that differs from lastFetchedHtml; a null uri gives false. While
     * lastFetchedHtml is null, any non-null uri counts as new.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastFetchedHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them;
     * onPrepareDialog runs before each showing.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case (DIALOG_SHOW_TRACK_INFO):
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // text fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlgInterface, int which) {
						// Dismissing by OK or by cancel clears showingTrackInfo so the saved state
						// no longer treats the dialog as open.
						showingTrackInfo = false;
					}
				})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
			break;
		case (DIALOG_GET_TRACK_INFO):
			ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
            // While a lookup runs, cancelling stops it and discards this dialog, so the next
            // request builds and prepares a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Chooses the lookup for the pending item. Live streams query stream metadata unless the
		// uri matches lastFetchedHtml. Assets are opened from the playlist folder. Other items are
		// read as files. Stream results arrive in showTrackInfo.
		case (DIALOG_GET_TRACK_INFO):
            if (pendingTrackInfoItem != null) {
                // The item goes into a final local so the callbacks below keep it after
                // pendingTrackInfoItem has been cleared.
                final AudioItem item = pendingTrackInfoItem;

                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        // A downloaded result goes to showTrackInfo, which removes the progress
                        // dialog and opens the info dialog.
                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                            @Override
                            public final void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL; other codes are ignored.
                                if (code == -3 || code == -1) {
                                    lastFetchedHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A uri already recorded by the error callback is shown at once with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public final void onMetadataLoaded(TrackMetadata metadata) {
                            // The tags of a file or asset are shown with its title and description.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            // A null metadata result leaves artist, album and year empty, which
                            // hides their rows.
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        trackInfoTask = loader;
                        try {
                            String assetFilename = item.uri;
                            // The asset path joins the playlist folder and the uri: folder songs
                            // and uri a.mp3 open songs/a.mp3, while a null or empty folder opens
                            // the uri alone.
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir != null && !"".equals(assetDir)) {
                                assetFilename = assetDir + "/" + assetFilename;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(assetFilename);
                            loader.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                        FileInfoTask loader = new FileInfoTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed on a later pass of the
                // message loop and the case is logged.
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
			break;
		case (DIALOG_SHOW_TRACK_INFO):
            // Fills the dialog only while showingTrackInfo is set. Artist, album, year, stream
            // status and description each have a heading, a divider and a text, all shown when the
            // value is non-empty and hidden otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = (View) trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headerView = (View) trackInfoView.findViewById(R.id.year_heading);
                lineView = (View) trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headerView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                headerView = (View) trackInfoView.findViewById(R.id.description_heading);
                lineView = (View) trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; it is restored only when a description is
                        // present.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0,  trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
			break;
		}
	}

	/**
	 * After the settings screen only canWriteSettings is checked: if access is now granted and a
	 * request waits, the flow moves on to the storage permission, otherwise the request is
	 * dropped. The superclass always sees the result.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {

			if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(pendingPermissionType, pendingItemIndex);
				}
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
	 * without a cellular radio, gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index with an item, not a
	 * live stream and, for ringtones, a phone radio, each failure with its own toast. On success
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type, and reports back through the actions SetRingtoneReceiver is registered for.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		String extState = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
					if (isStream) {
						String errorString = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
							soundType == RingtoneManager.TYPE_RINGTONE) {
						String errorString = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
					} else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					String errorString = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
				}
			} else {
				String errorString = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errorString = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the sound entries are valid; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Example: title T, album A, artist R, year Y and uri U give "T (A, R, Y) U"; without an
	 * album, "T (R, Y) U"; with no title, only the uri. A non-empty result is passed through
	 * listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (title != null && title.length() > 0) {
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only when hasShareableUri is true, so title T with no album,
                // artist, year or shareable uri gives just T.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the uri is used whether or not it is shareable; an empty uri
                // leaves the text empty.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

		return text;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the local playlist to the service and starts at its current index, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getString(R.string.Audio189884_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio189884");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist the command goes to it; otherwise only the
                // local selection moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
	}

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop drops it, and returns when there is none.
     * For a service on this playlist it shows duration, position, total time and title and
     * installs the seek listener; otherwise it shows the stopped state with 0:00 times and the
     * no_track placeholder.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when no title view is cached, no status
                // text exists or the status is the placeholder, so while the view is cached an
                // error message or restored title stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getCurrentPosition();
                // -1 from the service means no known position and is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                    String time = "0:00";
                    setCurrentTime(time);
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    String time = TimeFormatter.format(duration);
                    setTotalTime(time);
                } else {
                    String time = "0:00";
                    setTotalTime(time);
                }
                // While the service plays, progressUpdater starts a one-second refresh cycle.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still holds this playlist;
                    // the time label follows the drag in both cases.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Asks the manager to load Audio189884_playlist.json, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.action.LOAD", null, this,
                Audio189884_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189884_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent is sent, so it is in place when the manager handles the action; the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.action.SAVE", null, this,
                Audio189884_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189884_playlist.json");
        Audio189884_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Updates position and elapsed time, then reschedules itself after 1000 ms while the service
	 * plays; the cycle ends once playback stops, onStop drops the seek bar or the service
	 * reference is gone. A -1 position goes to the seek bar, which clamps it to 0, and the label
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posString = TimeFormatter.format(position);
                        setCurrentTime(posString);
                    } else {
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
     * Where both buttons exist exactly one is visible: pause only while a track of this playlist
     * plays, play otherwise. The fields are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL or any other mode resets
     * the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode)
            {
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
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode)
            {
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
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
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
	 * Each tick hides or shows the elapsed-time label, alternating through blinkState; nothing
	 * happens until the label has been looked up. startBlinking and stopBlinking drive the timer.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Empty messages are ignored; the single toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
		}

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

		if (toast != null) {
            toast.setText(message);
            toast.show();
		}
	}

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * placeholder to decide whether the title may be replaced.
     */
    private String statusText;
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Stops the timer and restores the label only when the label has already been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getPath exists on
     * disk.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getPath(filePath)).exists();
    }

    // Keeps the service on the track it is playing when a new copy of its playlist arrives.
    private void onPlaylistChanged(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a list,
        // Playlist.prepare runs and, if that list no longer matches the activity's previous one,
        // the new list is taken only if isSamePlaylist says it is the same playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. With no current index and a current item whose uri
                    // sits at position 2 of the new list, the new list's index becomes 2.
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
                // The new list takes the service's playback state before replacing the service's
                // list with start position 0; a service without a list simply receives the new
                // one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

	/**
	 * Brings the cache service's records in line with the files on disk and with the playback
	 * service, item by item through the activity's playlist, and returns whether anything changed.
	 * Its loops stop once the task is cancelled, and it reaches playlist and both services through
	 * the activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio189884 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
            boolean cacheSyncedWithPlaylist = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, a placeholder from AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean matches = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone; an unflagged DOWNLOADED record regains the
                                // flag when the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean isCached = isCacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                    if (!isCached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        cacheSyncedWithPlaylist = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = isCacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                        if (isCached) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheSyncedWithPlaylist = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams are downloaded; a record still PLAYING or
                                // STREAMING that is not the service's current item of this
                                // playlist is set to STOPPED.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !matches)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheSyncedWithPlaylist = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; any other state leaves its record as
                            // is.
                            if (playingThisPlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheSyncedWithPlaylist = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheSyncedWithPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are reconciled.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = isCacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                    if (!isCached) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        cacheSyncedWithPlaylist = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = isCacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                        if (isCached) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        cacheSyncedWithPlaylist = true;
                                    }
                                }
                            }
                        }
                    }
                }
			} else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

			return cacheSyncedWithPlaylist;
		}

		@Override
		protected final void onCancelled() {
        }

		@Override
		protected final void onPostExecute(Boolean cacheSyncedWithPlaylist) {
			// Rows redraw only when the task finished without cancellation and changed something.
			if (!isCancelled() && cacheSyncedWithPlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Turns playback broadcasts into UI changes; every broadcast is ignored unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The state extra must hold an AudioService.PlaybackState name; valueOf throws for
				// anything else.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the service's title, puts up the pause button, stops blinking
				// and resets progress to 0:00.
				case Preparing:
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
                // Stopped resets progress, shows play, stops blinking and blanks the title unless
                // it is already the placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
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
				case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
					break;
				default:
					break;
				}

                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a non-empty one arriving while the service
                // is Stopped and the title holds something else blanks it, so Stopped with title
                // Song A and new text Song B gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
			}
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no list or
                // holds the one being replaced, and false without a service, which also keeps the
                // setPlaylist call below from running on a null service.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list gets the stored modes, is reconciled with the service, shown,
                // and saved back through savePlaylist.
                Playlist newPlaylist = Audio189884_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is expanded from the resources instead.
                expandPlaylist();
            }
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as a load except that nothing is saved here, since expandPlaylist
                // asked for SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist came
                // back.
                Playlist newPlaylist = Audio189884_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner; a status string
                // that names no PlaylistStatus makes valueOf throw.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
                        stopRefreshAnimation();
						return;
					default:
						return;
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
}
