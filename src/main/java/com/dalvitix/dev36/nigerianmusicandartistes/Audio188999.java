/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService and mirrors
 * the player's progress and state in a controls bar. onCreate either builds the playlist straight
 * from resource arrays or asks Audio188999_PlaylistManager to load or expand it, and the result
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers; onStop undoes both and saves an expandable playlist. Taps, control
 * buttons and menus update the shared playlist and audioService fields and send action intents to
 * the service, whose broadcasts AudioServiceReceiver turns into seek bar, title and play or pause
 * changes. Context menu entries also open a track info dialog and set a track as ringtone,
 * notification or alarm sound after a chain of permission checks.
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so those callbacks all reach the methods below.
 */
public class Audio188999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	@Override
	protected final boolean resolveTheme()
	{
		return themeResolver.resolve(this, DEFAULT_THEME);
	}
	
	@Override
	public final String[] getActivityClasses()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio188999_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	private final static String DEFAULT_THEME = "none";
	
	private static boolean firstLaunch = true;
	
	/**
	 * Static, so every instance of this activity resolves its theme through the same resolver
	 * object.
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
	
	/**
	 * Builds the lower-cased type name plus a suffix: "Audio" becomes "audio", giving
	 * "audio_event".
	 */
	private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Set only when applyThemeColors receives a primary color other than -1, and then used as the
	 * controls bar background.
	 */
	private int controlsColor;
	
	/**
	 * START is the action of the intent used to bind the service in onStart; PLAY is put into the
	 * pending intent that the cache service fires once a download for playback is ready.
	 */
	private static final String ACTION_TRACK_START				= "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START";
	private static final String ACTION_TRACK_PLAY					= "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY";
	
	/**
	 * Actions the audio service broadcasts; AudioServiceReceiver's filter is built from these
	 * five, so each must match the string the service sends exactly or the update is never
	 * received.
	 */
	private static final String BROADCAST_STATE_CHANGED				= "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED			= "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED	= "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED				= "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR						= "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR";

	/**
	 * Result actions from SetRingtoneService, both received by SetRingtoneReceiver.
	 */
	private static final String BROADCAST_RINGTONE_SET				= "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR			= "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR";

	/**
	 * Result actions from the playlist manager service; PlaylistManagerReceiver reacts to LOADED,
	 * NOT_LOADED, EXPANDED and ERROR, and ignores SAVED.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED			= "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED		= "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED			= "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED			= "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR			= "com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared with the audio service: the activity puts TRACK_INDEX, PLAYER_TYPE, TITLE,
	 * PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX and PLAYLIST_LOAD_INTENT into its intents, and reads
	 * STATE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE from broadcasts.
	 */
	private static final String EXTRA_TRACK_INDEX					= "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE					= "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE";
	private static final String EXTRA_TITLE							= "com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE";
	private static final String EXTRA_PLAYLIST_ID					= "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX		= "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT			= "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE							= "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE";
	private static final String EXTRA_SEEK_POSITION					= "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT				= "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE					= "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE";
		
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a running sync cannot outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Ids passed to showDialog; the progress dialog is shown first and its onPrepareDialog starts
	 * the lookup that later opens the info dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved with the instance state and reapplied after the
	 * description text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog. They must be set before showDialog(TRACK_INFO_DIALOG),
	 * because onPrepareDialog reads them, and any null or empty one hides its whole section. All
	 * of them are saved and restored across recreation.
	 */
	String trackInfoTitle,
		   trackInfoAlbum,
		   trackInfoArtist,
		   trackInfoYear,
		   trackInfoShoutcast,
		   trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog's lookup is pending.
	 * Saved as a Parcelable so a restored activity counts the lookup as pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata lookup; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose last stream metadata download failed with one of two error codes. It is written
	 * from the download's error callback, so it is volatile so that the write is visible to the
	 * thread that reads it in isNewTrackInfo.
	 */
	volatile String lastBad7Html;
	/* package */ boolean showingTrackInfo;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the manager service; such
	 * a playlist is loaded, refreshed and saved through that service rather than built in place.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;		// if true, start playing first track once the service and playlist are ready
	private boolean retainingInstance;	// used to keep track of whether we're changing configurations
	protected RecyclerView recycler;	// scrolling list where playlist items are displayed
	protected LinearLayoutManager layoutManager;	// needed to restore playlist scroll position
	/**
	 * The refresh menu item, or null before the menu exists or when the refresh action was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshing call made before refreshItem existed, so onCreateOptionsMenu can
	 * start the progress once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved with the
	 * instance state.
	 */
	private boolean needRefreshAction;
		
	private AudioService audioService;	// The service that manages all audio playback
	private Playlist playlist;			// List of tracks and other metadata
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader trackInfoLoader;
	/* package */ int currentTrackIndex = -1;

	/**
	 * Menu group and track index carried across the permission dialogs, the settings screen and
	 * the permission callback; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;										
		
	/**
	 * View references looked up lazily; onStop drops seekBar and titleView so the next lookup
	 * finds the views again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused for all short messages, so repeated taps replace the text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Tints for the controls, replaced by applyColors: accentColor marks active controls and
	 * secondaryColor inactive shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set by cacheConnection when that connection is bound; several menu actions fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
	 * bindService is called. Checking both keeps onStart from binding twice and lets onStop unbind
	 * even when the connection callback has not arrived yet.
	 */
	private boolean serviceBound = false, bindRequested = false;

	/**
	 * Feature switches that decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Last text passed to setTitle; saved with the instance state and compared against the
	 * no-track string to decide when to overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * Visibility phase of the blink: each blink tick shows the time when this is true, hides it
	 * when false, then flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it from lookup
	 * callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, either in updateAdapter or in onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Sets up the controls, restores saved state, then picks the playlist source. The order
	 * matters: the saved flags must be read before the playlist decision, because a pending track
	 * info lookup changes how old a stored playlist may be.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio188999_activity_title);
		
		// Show music player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Passing -1 (View.NO_ID) to setInflatedId leaves the inflated root with the id it has in
        // its own layout; if inflation returns nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because setPlayPauseVisible toggles them
        // often; the other buttons only need their click listener.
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
				
		// The recycler is used without null checks by later methods, so the layout must contain
		// R.id.recycler.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);	
		
		// True when the info dialog was showing or a lookup was still running at save time; either
		// case disables the one-day age limit on reloading the playlist.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means the lookup was interrupted, so it counts as pending even when
			// ShowingTrackInfo was false.
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the status text here puts the last title back before the service has
			// reconnected.
			if (statusText != null) {
				setTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Reset on every create, so a first-track autoplay never carries over from an earlier
		// instance.
		autoPlayFirst = false;
		// When the manager is already loading or expanding, for example after a rotation, no
		// second request is started; the running one will deliver its broadcast to this instance.
		if (!Audio188999_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188999_track_types, R.array.Audio188999_track_files);
			if (playlistExpandable) {
				// We need to load, and possibly expand, the playlist
				// Don't reload before 1 day has elapsed since the last load, unless track info is being restored
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Load the built-in playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same path and id that expandPlaylist uses, so a built-in list and an
				// expanded one describe the same playlist. The four resource arrays are read in
				// parallel, one entry per track.
				builder.path = "Audio188999/playlist_555693_214224_188999";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio188999_track_files, R.array.Audio188999_track_titles, R.array.Audio188999_track_descriptions, R.array.Audio188999_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				// The service may not be bound yet, so any autoplay here is skipped and handled
				// again in onServiceConnected.
				updateAdapter();
			}
		} else {
			// On a fresh start the flags are computed here; when restoring, the saved
			// playlistExpandable and needRefreshAction values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio188999_track_types, R.array.Audio188999_track_files);
				needRefreshAction = playlistExpandable;
			} 
			// Before the menu exists this only records startProgressWhenReady; onCreateOptionsMenu
			// then shows the progress.
			if (Audio188999_PlaylistManager.isExpanding(this)) {
				showRefreshing();				
			}
		}
		
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ad);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
		
		// -1 asks applyColors to derive the accent from the toolbar theme instead of using a given
		// color.
		applyColors(-1);
	}
	
	/**
	 * With -1 the accent comes from the toolbar theme's foreground color, and stays at its
	 * previous value if no toolbar theme is set; any other value is used as given. Opaque white
	 * has the int value -1, so it is read as a request for the theme color. The secondary color
	 * starts equal to the accent and is derived from it when a toolbar theme exists.
	 */
	private void applyColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.accentColor = accentColor;
		}
		this.secondaryColor = this.accentColor;
		int secondaryColorBaseId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (secondaryColorBaseId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, secondaryColorBaseId), this.accentColor);
		}

		// Color some of the controls bar elements
		final ImageView play = (ImageView) findViewById(R.id.play);
		// Play, pause, previous, next, title and both times take the accent; shuffle and repeat
		// take the secondary color until their indicators are updated.
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Called by the base activity with theme colors; a primary color of -1 leaves the controls bar
	 * background as it is, while the accent always goes through applyColors.
	 */
	@Override
	protected final void applyThemeColors(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			// Color the controls bar
			this.controlsColor = primaryColor;
			final LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(this.controlsColor);
			}
		}
		// The accent may itself be -1, in which case applyColors falls back to the toolbar theme.
		applyColors(accentColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
				
		// Bind to the AudioService
		playerType = PodcastPreferences.getPlayerType(this);
		// The intent carries ACTION_TRACK_START and player type 0; BIND_AUTO_CREATE creates the
		// service if it is not running, and the result arrives in serviceConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(ACTION_TRACK_START,
					null, this, AudioService.class); 
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	
		// Set up broadcast receivers
		if (audioServiceReceiver == null) {
			// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
			// process reach them.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}   
		// This runs before the bind completes, so it shows the disabled state unless audioService
		// is still set from an earlier bind; onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Check whether the playlist needs to be expanded or reloaded
		if (playlistExpandable) {
			// Runs on each return to the screen for an expandable playlist, before the manager's
			// status is checked.
			AdManager.refresh();
		
			// EXPANDED triggers a new expand request; SAVED triggers a load that reuses a stored
			// file younger than a day. Any other status starts nothing.
			PlaylistStatus status = Audio188999_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();									
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground, so
		// updateAdapter can scroll back on the next show.
		savePreferences();
		// Reset on every pause, so it only reflects an onRetainCustomNonConfigurationInstance call
		// made after that pause.
		retainingInstance = false;
	}

	@Override
    public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
        super.onStop();
		
        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are not started at once.
        if (playlistExpandable && !Audio188999_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        
		// Cancellation makes the sync loop stop at its next isCancelled check and keeps
		// onPostExecute from redrawing the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	    
		// Calling unbindService for a connection that was never bound throws
		// IllegalArgumentException, so the call is guarded by both flags, which are cleared so
		// onStart binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onServiceConnected starts the blink again after the next bind, when paused.
		stopBlink();
		// Unregistering while stopped means no state, position or playlist broadcasts reach this
		// activity until onStart registers again.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // Dropped so setTitle and updateSeekBar look the views up again after the restart.
        titleView = null;
        seekBar = null;
        
		// Collapses the refresh progress and clears startProgressWhenReady so it is not replayed
		// in the next menu.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels the running metadata lookup so its callback does not open a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only written while a lookup is pending; onCreate treats its presence as a pending
		// lookup.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0.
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
		// These flags let the menu and refresh progress come back in the same state after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Asks the playlist manager to expand the playlist and save it afterwards
	private void expandPlaylist() {
		// The playlist handed over with setCurrentPlaylist must be set before startService,
		// because the manager works on that static playlist; it carries path, id and modes, and
		// the intent supplies the track resource arrays, the file name and the request to save
		// after expanding. Completion arrives as BROADCAST_PLAYLIST_EXPANDED, whose handler hides
		// the refresh progress.
		Intent expand = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio188999_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio188999/playlist_555693_214224_188999";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio188999_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188999_track_files);
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188999_track_titles);
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188999_track_descriptions);
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188999_track_types);
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188999_playlist.json");
		expand.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshing();
	}

	/*
	 * Shows the current playlist in the list, restores the list position and,
	 * if requested, starts playing a track.
	 */
	private void updateAdapter() {
		// Without a recycler there is nothing to show, and autoplay is skipped as well.
		if (recycler == null) {
			return;
		}

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the playlist so the adapter and its listeners stay the
		// same.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188999));
		} else {
	        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
	        if (playlistAdapter != null) {	
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Reads the position written by savePreferences, 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);		
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);				
			}			
		}
		
		// Autoplay needs both the playlist and the bound service; if either is missing the request
		// stays set and onServiceConnected handles it.
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		// autoPlayTrack is cleared even when nothing is started, so one launch intent plays at
		// most once.
		if (autoPlayTrack >= 0) {
			boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			// Example: with the service stopped, track 3 starts; paused on another playlist, it
			// starts; paused on this playlist or playing anything, playback is left alone.
			if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistPlaying)) {
				playTrack(autoPlayTrack);
			} 
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			// Only start from the beginning if nothing from this playlist is playing
			boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistPlaying)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached only after one of the two autoplay branches ran; the early return above keeps
		// the flag when neither applied.
		autoPlayFirst = false;
	}
	
	/**
	 * Runs when the bind from onStart or playTrack completes; it reconciles this activity's
	 * playlist with the service's, handles pending autoplay and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The service is reached through the binder's serviceRef; the checks below allow
			// audioService to come back null.
			ServiceBinder audioServiceBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioServiceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}
			
			// If the service holds a non-empty copy of this same playlist, the activity adopts
			// that object so both share one current index and state. If the service has no or an
			// empty playlist, it gets this one. If it plays a different playlist, that one is left
			// untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of this playlist
						playlist = servicePlaylist;
						// Resets the start position and turns off auto resume whenever the service
						// is given or keeps this playlist.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}						
					}
				} else {
					// service does not know what to play yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// This follows the same autoplay rule as updateAdapter.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
		
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Receives the cache service through the same binder type as the audio service, then
			// calls switchTo with the shared cache file name before mergeAndDelete with this
			// activity's own file name.
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio188999_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The loader is dropped together with the cache binding.
			cacheBound = false;
			trackInfoLoader = null;
		}
		
	};

	/**
	 * Each tick flips the current time between visible and invisible; stopBlink resets the timer
	 * and leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime, so ticks before the first time
			// update do nothing. Example from blinkOn false: first tick hides the time and sets
			// true, second tick shows it and sets false.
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

	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			// Stops silently when the service or the seek bar is gone, for example after onStop
			// has dropped the seek bar.
			if (audioService == null) return;
			if (seekBar == null) return;
			int pos = audioService.getCurrentPosition();
			// A -1 position from the service shows "0:00"; passing -1 to setProgress is clamped to
			// 0 by the SeekBar.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			// The runnable re-posts itself every 1000 ms only while the service plays, so pausing
			// or stopping ends the loop until updateSeekBar starts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		
	};
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getString(R.string.Audio188999_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio188999");		
	}

	private void playTrack(int position) {
		// The local current index is set first, so the list highlights the tapped row even when
		// the service is not ready and nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        // The item comes from the adapter, so the position must be valid there; without an item or
        // a service the method returns after moving the index.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
        	audioItem = (AudioItem) playlistAdapter.getItem(position);
		}
        if (audioItem == null || audioService == null) {
        	return;
        }
		
		// The service is always given this activity's playlist before the play action, so it plays
		// the tapped list rather than whatever it held before.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        // Started before any bind, so the service keeps playing after this activity unbinds in
        // onStop.
        startService(intent);

		// Clear the cached title view so that the next title is redrawn
        titleView = null;
        // When not yet bound, the same play intent is used to bind, and onServiceConnected then
        // refreshes the controls; otherwise the seek bar is refreshed at once.
        if (!serviceBound) {
        	bindRequested = true;
        	bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
        	updateSeekBar();
        }
	}
	
	/**
	 * A named file shared under a fixed name, separate from the activity's own getPreferences
	 * file; it holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with
	 * commit, which writes synchronously. A null or empty toast text shows nothing, which is how
	 * the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {		
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;	
			// Switching to SHUFFLE reorders the local list; switching to SEQUENTIAL only changes
			// the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist can be a separate object from this one, so its mode is set
		// separately.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder reports it differs from
				// ours, because ours was already shuffled above.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Stored under PLAYLIST_MODE, which getShuffleMode reads back.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Nothing stored gives "OFF"; a stored name that is not a RepeatMode constant makes
			// valueOf throw IllegalArgumentException. Since valueOf never returns null, the
			// fallbacks below are reached only when prefs is null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));			
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default; an unknown stored
	 * name throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} 
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private void savePreferences() {
		if (layoutManager == null) {
			return;
		}
		// NO_POSITION (-1) is returned when no row is fully visible, for example in an empty list,
		// and is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		// The activity's own preferences, read back by updateAdapter, not the shared file from
		// getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {	
				editor.putInt("listIndex", listIndex);	
				// playerState and the current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}			
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its own icon; otherwise it is removed
        // from the menu.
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
		// Without a refresh action the item is removed and refreshItem cleared, so showRefreshing
		// only records the request.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a showRefreshing call made before the menu existed, such as one from
			// onCreate while expanding.
			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.createOptionsMenu(inflater, menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
    	MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    	if (shuffle != null) {
	    	SubMenu shuffleMenu = shuffle.getSubMenu();
	    	if (shuffleMenu != null) {
	    		// Any mode other than SEQUENTIAL checks the "on" entry.
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		int id = R.id.shuffle_mode_off;
	    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			id = R.id.shuffle_mode_off;
	    		} else {
	    			id = R.id.shuffle_mode_on;
	    		}
	    		MenuItem item = shuffleMenu.findItem(id);
	    		if (item != null) {
	    			item.setChecked(true);
	    		}
	    	}
    	}
    	
    	MenuItem repeat = menu.findItem(R.id.repeat_mode);
    	if (repeat != null) {
	    	SubMenu repeatMenu = repeat.getSubMenu();
	    	if (repeatMenu != null) {
	    		// Checks the submenu entry that matches the stored repeat mode; OFF and unknown
	    		// modes check the "off" entry.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		int id = R.id.repeat_mode_off;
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
	    		MenuItem item = repeatMenu.findItem(id);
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
    	switch (item.getItemId()) {
        // Always shows the no-current-track message and changes nothing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
            break;
        // The list position is saved first so the list can be scrolled back after the expanded
        // playlist replaces the adapter contents.
        case R.id.refresh:
        		savePreferences();
        		expandPlaylist();
        		eventName();
        		getString(R.string.Audio188999_activity_title);
        		Analytics.trackEvent("Audio", "Refresh", "Audio188999");
        		Analytics.trackEvent("Audio", "Refresh", null);
        		handled = true;
            break;
        // Neither shuffle entry sets handled, so the item is also passed to the superclass after
        // the mode is changed.
        case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        // Repeat entries do nothing without a playlist and then fall through to the superclass.
        case R.id.repeat_mode_all:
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
        // Sends the stop action only with a bound service, but counts as handled either way.
        case R.id.stop:
        		if (audioService != null) {
	    	        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
	    	        startService(intent);
        		}
        		handled = true;
        		break;
        case R.id.share: {
        		// The text comes from the first source that yields something: the service's
        		// now-playing text plus a shareable URI, then the local playlist's current item,
        		// then a name from TrackNames for currentTrackIndex.
        		String nowPlayingText = "";
        		// Example: a now-playing title "Song" and a shareable uri u give
        		// listening_to("Song") followed by " u", so the URI here sits outside the
        		// formatted string, unlike in nowPlayingText.
        		if ((audioService != null) && audioService.hasTrack()) {
            		String title = audioService.getNowPlayingText();
	        		if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
	    				nowPlayingText = getString(R.string.listening_to, title);
	        		}
	        		AudioItem audioItem = audioService.getCurrentItem();
	        		if ((audioItem != null) && audioItem.hasShareableUri()) {
	        			if (nowPlayingText.length() > 0) {
	        				nowPlayingText = nowPlayingText + " ";
	        			}
	        			nowPlayingText = nowPlayingText + audioItem.uri;
	        		}
        		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
           			// Used when the service has no track; the current item is formatted with
           			// nowPlayingText.
           			nowPlayingText = nowPlayingText(playlist.getCurrentItem());
        		}
        		// An empty text still produces a share, built from the track name lookup.
        		if (nowPlayingText.length() == 0) {
        			String trackTitle = TrackNames.getName(this, currentTrackIndex);
        			nowPlayingText = getString(R.string.listening_to, trackTitle);
        		}
        		Intent share = new Intent(Intent.ACTION_SEND);
        		share.setType("text/plain");
        		share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        		startActivity(share);
        		handled = true;
        		break;
        	}
    	}
        if (handled) {
        		return true;
        } else {
        		return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * True only when the service is bound, a playlist exists and the service plays that same list;
	 * seeking, previous and next actions, broadcasts and the pause button all depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected recovers both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		// Invalid positions add nothing, so no menu entries appear.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry appears only when the item exists; a missing item just gets a
			// generic header.
			menu.add(MENU_GROUP_METADATA, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is added only on devices with a phone radio, as reported by isPhone.
		if (ringtoneEnabled) {
		    if (isPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); 	
            }
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound); 	
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound); 	
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share); 	
		}
	}

    /**
     * Menu group ids for row actions. The three sound groups are also reused as permission request
     * codes, which onRequestPermissionsResult maps back to a ringtone type.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_METADATA = 6;
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 marks an entry not built by onCreateItemContextMenu
		// and goes to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case MENU_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				// The write settings permission is obtained first through the system screen;
				// onActivityResult then continues with the storage check.
				if (canWriteSettings()) {
					ensureStoragePermission(MENU_GROUP_SET_RINGTONE, position);
				} else {
                    ensureSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                }
			}
			break;
		case MENU_GROUP_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(MENU_GROUP_SET_NOTIFICATION, position);
				} else {
                    ensureSettingsPermission(MENU_GROUP_SET_NOTIFICATION, position);
                }
			}
			break;
		case MENU_GROUP_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(MENU_GROUP_SET_ALARM, position);
				} else {
                    ensureSettingsPermission(MENU_GROUP_SET_ALARM, position);
                }
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent share = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String nowPlayingText = nowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							String trackTitle = TrackNames.getName(this, currentTrackIndex);
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;
		case MENU_GROUP_METADATA:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The lookup starts in onPrepareDialog of the progress dialog, which reads
					// this field, so it must be set before showDialog.
					gettingTrackInfo = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Builds an intent to play the track in the service, wraps it in a PendingIntent and hands
		// that to the cache service, which fires it once the download allows playback.
		case MENU_GROUP_PLAY:
			// Download the track to the cache and play it once it is available
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Only items that can be downloaded and are not live streams are handled; others
				// do nothing.
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// PendingIntents that differ only in extras are treated as the same one, so
					// fresh request codes keep each play and load intent separate.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent play = new Intent(ACTION_TRACK_PLAY, null, this, AudioService.class);
					play.putExtra(EXTRA_TRACK_INDEX, position);
					play.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						play.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					}
					play.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio188999_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						play.putExtra(EXTRA_TITLE, title);
					}
					// The load intent lets the service reload the saved playlist file when it
					// plays this track without the activity.
					Intent load = Audio188999_PlaylistManager.createLoadIntent(this, "Audio188999_playlist.json");
					play.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), load, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
					if (service != null) {
						// With a bound cache service the download starts directly; otherwise a
						// DOWNLOAD intent with the same URI and autoplay target starts the
						// service.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, service);
						} else {
							Intent download = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
							download.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", service);
							startService(download);
						}
						eventName();
						getString(R.string.Audio188999_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio188999");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent download = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
						download.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
						startService(download);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY_TRACK:
			playTrack(position);
			eventName();
			getString(R.string.Audio188999_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio188999");
			break;
		case MENU_GROUP_RESUME_TRACK:
			playTrack(position);
			eventName();
			getString(R.string.Audio188999_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio188999");
			break;
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case MENU_GROUP_STOP:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// For the current track the service seeks to 0 and the stored cache progress is reset; for
		// another track only the cache progress is reset, which needs the cache service. The list
		// is redrawn after either change.
		case MENU_GROUP_RESET_POSITION:
			if ((audioService != null) && (playlist != null)) {
				boolean invalidate = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					invalidate = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					invalidate = true;
				}
				if (invalidate) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes through the bound cache service or, without one, through a DELETE intent to it.
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent delete = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
						startService(delete);
					}
				}
			}				
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every matched group returns true, including those whose conditions stopped the action.
		return true;
	}
	
	/**
	 * Records the pending action, then either runs it at once when storage access is granted or
	 * asks for the permission; the answer comes back in onRequestPermissionsResult with the same
	 * request code.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a dialog explains first and its OK button makes
			// the request; cancel or the negative button clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
				            // Uses pendingRequestCode because the listener runs later, when the
				            // field still holds the requested group.
				            ActivityCompat.requestPermissions(Audio188999.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}							
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {								
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
							
				};
				
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);

			} else {
	            // Requests directly when no rationale is needed; the result arrives
	            // asynchronously.
	            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);			
			}			
			
		} else {
			// Already granted: each sound group maps to its RingtoneManager type; other codes do
			// nothing and the pending state is cleared.
			switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}		
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog calls the cancel listener.
	 */
	private void showPermissionDialog (String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// Use Support Library AlertDialog
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();		
	}

	/**
	 * The callback carries no track, so the stored pendingTrackIndex supplies it; the ringtone is
	 * set only when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_GROUP_SET_RINGTONE:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        } 
	        break;
		case MENU_GROUP_SET_NOTIFICATION:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        } 
	        break;
		case MENU_GROUP_SET_ALARM:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        } 
	        break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending state is cleared after every result, including denials and codes handed to
		// the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Shows an explanation and, on OK, opens the system screen for this package's write settings
	 * permission with request code 50, which onActivityResult handles.
	 */
	private void ensureSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
					startActivityForResult(i, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}							
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {								
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
					
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write settings permission is granted at install, so the check only
		// applies on Marshmallow and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * May be called from a lookup callback, so the dialog work is posted to the main thread
	 * handler; the task and pending item are cleared at once so a cancel does not act on a
	 * finished lookup.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// set track info values
					String eol = System.getProperty("line.separator");
					// Null or the shared empty metadata shows only the item title and hides the
					// stream statistics section.
					if ((trackMetadata == null) || (trackMetadata == TrackMetadata2.empty())) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item "Radio" with song title "Tune" gives "Radio", two line
						// separators, then "Tune".
						if (trackMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + eol + eol + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines of stream statistics; a status of 0 reads as offline and any
						// other value as online.
						trackInfoShoutcast = 
							(trackMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
							getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + eol +
				    		getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + eol +
				    		getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + eol +
				    		getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The values must be set before showing the dialog, because onPrepareDialog fills it from them
					showDialog(TRACK_INFO_DIALOG);

					// Reports whether the item's URL differs from the last URL that failed.
					if (isNewTrackInfo(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}		
	}

	/**
	 * False for a null URL and for the URL last recorded as failing, true otherwise.
	 */
	private boolean isNewTrackInfo(String href) {
		return ((href != null) && !href.equals(lastBad7Html));
	}
	
	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog runs before every show
	 * and fills in the current values.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// Closing the dialog either way clears the flag so it is not reopened after
					// recreation.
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
		// The progress dialog's cancel aborts a running lookup and removes the dialog, so the next
		// showDialog creates a fresh one; with no task running, cancel does nothing extra.
		case GETTING_TRACK_INFO_DIALOG:
	    	ProgressDialog progress = new ProgressDialog(this);
	    	progress.setMessage(getString(R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
		    	public final void onCancel(DialogInterface dialog) {
		    		if (trackInfoTask != null) {
		    			trackInfoTask.cancel(true);
		    			trackInfoTask = null;
		    			gettingTrackInfo = null;
		    			removeDialog(GETTING_TRACK_INFO_DIALOG);
		    		}
		    	}
		    });
	    	return progress;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			TextView textView;
	    	// Fills the view only while track info should be visible; each section's heading,
	    	// divider and text are shown together or hidden together.
	    	if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (textView != null) {
	    			// An empty title shows a placeholder instead of hiding the title.
	    			if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	    				textView.setText(trackInfoTitle);
	    			} else {
	    				textView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		
	    		View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null)  {
	    				textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null)  {
	    				textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null)  {
	    				textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}		    		
	    		
	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null)  {
	    				textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null)  {
	    				textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);
	    				// The scroll is posted because the text must be laid out first; scrolling
	    				// earlier would be limited by the old content height.
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
	    					// restore the scroll position once the text has been laid out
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
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
	    	}
			break;
		// Starting the lookup here means it runs whenever the progress dialog is prepared, using
		// the item stored in gettingTrackInfo.
		case GETTING_TRACK_INFO_DIALOG: {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams fetch stream metadata from the network; files and assets read their
				// own tags.
				if (item.type.isLiveStream()) {
					// A URL that failed before is not downloaded again; the dialog opens with
					// empty statistics instead.
					if (isNewTrackInfo(item.uri)) {
						gettingTrackInfo = item;
						MetadataTask.DownloadCallback streamCallback = new MetadataTask.DownloadCallback() {
							@Override
							public void onMetadataDownloaded(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Remember this stream URL as bad for these two failure codes.
								if (errorCode == -3 || errorCode == -1) {
									lastBad7Html = url;
								}
							}
						};
						// Kept in trackInfoTask so cancelling the progress dialog or destroying
						// the activity can stop it.
						MetadataTask streamTask = new MetadataTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				// The listener fills the dialog from the file's tags; null metadata gives empty
				// artist, album and year, which hides those sections.
				gettingTrackInfo = item;
				MetadataListener fileCallback = new MetadataListener() {
					@Override
					public void onMetadataLoaded(TrackMetadata metadata) {
						// The tags of the file or asset are shown; the stream statistics stay empty.
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						trackInfoTask = null;
						gettingTrackInfo = null;
						trackInfoTitle = item.title;
						trackInfoArtist = (metadata != null) ? metadata.artist : "";
						trackInfoAlbum = (metadata != null) ? metadata.album : "";
						trackInfoYear = (metadata != null) ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
					}
				};
				// Asset paths are joined with the playlist folder: folder "music" and uri "a.mp3"
				// give "music/a.mp3"; an empty or missing folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				// Any item that is not an asset is read by URI.
				FileInfoTask fileTask = new FileInfoTask(fileCallback);
				trackInfoTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}
			// No stored item means there is nothing to look up, so the progress dialog is removed
			// right after showing.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		switch (requestCode) {
		// Request code 50 comes from the write settings screen. Its resultCode is not used; the
		// permission is checked again instead, and the pending ringtone action continues with the
		// storage step or is dropped.
		case 50:
			if (canWriteSettings()) {
		    	if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
		    		ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
		    	}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			
		    break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for the ringtone type a phone device. Each failure shows its own toast; on
	 * success SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){

        		if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        			return;
				}
        		AudioItem audioItem = null;
        		// An invalid index, including the -1 pending default, leads to the
        		// could-not-get-item toast.
        		if (playlist.isValidIndex(position)) {
        			audioItem = playlist.getItem(position);
        		}
        		if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			return;
        		}

				if (audioItem.type.isLiveStream()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream, typeName(type));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

        		// The work runs in SetRingtoneService, which reports back through the broadcasts
        		// SetRingtoneReceiver listens for.
        		Intent ringtone = new Intent(this, SetRingtoneService.class);
        		ringtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
        		ringtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        		ringtone.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
        		startService(ringtone);

        } else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, so
	 * callers must pass one of those constants.
	 */
	private String typeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while
	 * only an album "B" gives "Song (B)". A missing title falls back to the URL. A non-empty result
	 * is wrapped in listening_to; with no text, also when the item is null, it is empty.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title == null) || (title.length() == 0)) {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = audioItem.uri; 
				}
			} else {
				// Format: "Title (Artist, Album, Year)", leaving out missing parts
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Separators are added only between present parts, so the result never has a
				// leading comma or empty parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}
				// The shareable URI is appended after the closing parenthesis and ends up inside
				// the listening_to text, for example "Song (A)" plus " " plus the item's uri.
				if (audioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;									
				}
			}
		}
		// A URL-only fallback is wrapped too, and a missing title with no URL yields the empty
		// string.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
    	// Play gives the service this playlist and starts at its current index, or 0 without a
    	// playlist.
    	if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
			    i.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
			    i.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(i);
				eventName();
				getString(R.string.Audio188999_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio188999");
			}
    	} else if (id == R.id.pause) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); 
                startService(intent);
			}
    	} else if (id == R.id.stop) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
                startService(intent);
			}
    	} else if (id == R.id.prev) {
			// When the service plays this list, previous and next go to the service; otherwise
			// only the local index moves and the list is redrawn, without starting playback.
			if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); 
                startService(intent);
			} else if (playlist != null) {				
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); 
                startService(intent);
			} else if (playlist != null) {				
				// MANUAL tells the playlist that the user advanced it rather than playback
				// reaching the end of a track.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else if (id == R.id.indicator_shuffle) {
    		// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
    		// new state.
    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    		default:
    			break;
    		}
    	}
	}
	
	/**
	 * Without a refresh item the request is only recorded in startProgressWhenReady, for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without a refresh item, so a recorded request is not replayed
	 * later.
	 */
	private void hideRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updateSeekBar() {
        // Looked up on every call, because onStop drops the seek bar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
	        // The controls are live only when the service plays this playlist; otherwise
	        // everything is reset and disabled.
	        if ((audioService != null) && isPlaylistPlaying()) {
	            seekBar.setEnabled(true);
	            if (audioService.hasTrack()) {
		            // The seek bar range is the track duration, so progress values are positions
		            // in the same units the service reports.
		            seekBar.setMax(audioService.getDuration());
		            // Example: after playTrack has cleared titleView, the title is refreshed from
		            // the service even when statusText holds an older title.
		            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
			            setTitle(audioService.getNowPlayingText());
		            }
		            int progress = audioService.getCurrentPosition();
		            // -1 from the service means no position is known and is shown as 0.
		            if (progress != -1) {
		                seekBar.setProgress(progress);
		                setCurrentTime(TimeFormatter.format(progress));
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
		            // Starts the one-second progress loop only while the service is playing.
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressRunnable, 1000L);
		            }
	            } else {
	                seekBar.setProgress(0);
	            }
	            // The listener is replaced on every call; only user drags seek, and only while
	            // this playlist is the one playing.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        			@Override
	        			public final void onProgressChanged(SeekBar seekBar,
	        					int progress, boolean fromUser) {
	        				if (fromUser) {
	    	    				if (audioService != null) {
	    				            // Seeking only applies while this playlist is the one being played
	    				        	if (isPlaylistPlaying()) {
	    				        		audioService.seekTo(progress);
	    				        	}
				    	        	setCurrentTime(TimeFormatter.format(progress));
	    				        }
	        				}
	        			}

	        			@Override
	        			public final void onStartTrackingTouch(SeekBar seekBar) {}

	        			@Override
	        			public final void onStopTrackingTouch(SeekBar seekBar) {}
		                
		            });
	            // Hands the service's playing flag to setPlayPauseVisible, which narrows it
	            // further to this playlist.
	            setPlayPauseVisible(audioService.isPlaying());
	        } else {
	            // The no-track title and a redrawn list replace any state left from the previous
	            // playlist.
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);	                
	            setPlayPauseVisible(false);
	            setCurrentTime("0:00");
	            setTotalTime("0:00");
	            setTitle(getString(R.string.no_track));
	            stopBlink();
	    		RecyclerView.Adapter adapter = recycler.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	        }        
        }
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than maxAgeMillis, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent load = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.action.LOAD", null, this, Audio188999_PlaylistManager.class);
		load.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188999_playlist.json");
		load.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}
	
	/**
	 * The playlist must be set on the manager before startService, because the save reads the
	 * static current playlist; the resulting SAVED broadcast is ignored.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188999.PlaylistManager.action.SAVE", null, this, Audio188999_PlaylistManager.class);
		save.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188999_playlist.json");
		Audio188999_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}
	
	private void setPlayPauseVisible(boolean visible) {
		// The flag means "playing": pause shows and play hides. It is forced to false when the
		// service plays another playlist, so the play button appears even if the service is
		// playing.
		visible = visible && isPlaylistPlaying();
		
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
	 * SHUFFLE keeps the current icon with the accent tint; SEQUENTIAL and unknown modes reset the
	 * icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
    /**
     * OFF and unknown modes use the plain icon with the secondary tint, ONE_TRACK the repeat-one
     * icon with the accent tint, and ALL_TRACKS the plain icon with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	    	case ONE_TRACK:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
	    	case ALL_TRACKS:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
			    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }
	
	/**
	 * Empty text shows nothing; otherwise the shared Toast's text is replaced and shown again.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() == 0)) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	private void setTotalTime(String text) {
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

	/**
	 * statusText is recorded even when the view is missing, so saved state and the no-track checks
	 * still see the latest title.
	 */
	private void setTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	private void stopBlink() {
		// Only acts once the time view is known; the time is forced visible so stopping mid-blink
		// never leaves it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused
	private void blinkCurrentTime() {
		// Started when the service is paused on this playlist, from onServiceConnected, the Paused
		// broadcast or a loaded playlist.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Unlike updateSeekBar, this keeps an existing seek bar reference and only looks it up when
	 * none is held.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise checks that the file at
	 * the cache service's path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getPath(fileName)).exists();
	}

	// Hands the given playlist to the audio service, keeping the current track if the service plays the same list
	private void syncPlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service plays a different
		// playlist, it is left alone and nothing is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the activity's playlist field but is the
				// same playlist, the current track is carried over to the new copy.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the item the service is
					// playing; otherwise the item is searched in the new list, first by equality,
					// then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, including -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
       
    }

	/**
	 * Registered so ringtone results are received, but both outcomes are currently ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    		String action = intent.getAction();
	    		if (BROADCAST_RINGTONE_SET.equals(action)) {
	    			// Nothing to do
	    		} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
	    			// Nothing to do
	    		}
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Turns the audio service's broadcasts into controls updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a different playlist are ignored, so another list playing in the
			// service never changes these controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf requires the state extra to name a PlaybackState constant; a missing or
				// unknown name throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and resets the time, before
					// playback actually starts.
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped clears the title unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						setPlayPauseVisible(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					// Playing goes through updateSeekBar, which also restarts the one-second
					// progress loop.
					case Playing:
						updateSeekBar();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						setPlayPauseVisible(false);
						blinkCurrentTime();
						break;
					default:
						break;
				}
	    		// Every state change redraws the list so rows can show the new playback state.
	    		RecyclerView.Adapter adapter = recycler.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// The position defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty text becomes the no-track text. Example: a stopped service that sends a
				// title while "Song" is shown gets a blank title instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Don't show an old title once playback has stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTitle(nowPlayingText);				
			} else if (BROADCAST_ERROR.equals(action)) {
				// Errors replace the title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTitle(errorMessage);
				}
			}
		}
		
	}

	/**
	 * Receives the manager's results and installs the loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {	
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
   			    // Computed before the playlist field is replaced, so it compares against the old
   			    // list: true when the service has no playlist or plays this same one.
   			    boolean isActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list replaces the activity's, but the stored repeat and shuffle
				// modes override whatever the loaded file held.
				Playlist loadedPlaylist = Audio188999_PlaylistManager.getCurrentPlaylist(); 
				if (loadedPlaylist != null) {
			        playlist = loadedPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;

					// Syncing before the adapter update lets the new list take over the service's
					// current track and state first.
					syncPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved right after loading so the stored file matches the modes and index
					// just applied.
					savePlaylist();

					// audioService cannot be null here, because isActivePlaylist is false without
					// it.
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

                    if (audioService != null) {
						if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							blinkCurrentTime();
						}
					}
				} 
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// A missing or too old file falls back to building the playlist from scratch.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as the load branch, without saving, since the expand request already
                // asked the manager to save; the refresh progress is hidden even when no playlist
                // came back.
                boolean isActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio188999_PlaylistManager.getCurrentPlaylist(); 
				if (expandedPlaylist != null) {
			        playlist = expandedPlaylist;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshing();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
    		} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
    			// valueOf throws for a status that is not a PlaylistStatus name; only an expand
    			// error changes the screen, by hiding the refresh progress.
    			String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
    			if (status != null) {
    				switch (PlaylistStatus.valueOf(status)) {
    				case ERROR_SAVING:
        				break;
    				case ERROR_LOADING:
    					break;
    				case ERROR_EXPANDING:
    					hideRefreshing();
        				break;
    				default:
    					break;
    				}
    			}
    		}
		}
		
	}

	// Brings the cache state of the playlist items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose fields are read; it must be set before execute, because
		 * doInBackground reads it without a null check.
		 */
		Audio188999 owner;
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changed = false;
			// Needs both a playlist and the cache service; otherwise it reports no change.
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				// For a tracked item, a cached flag is cleared when caching is off or the file is
				// gone, and a DOWNLOADED item is flagged when its file exists or reset to NONE
				// otherwise. Example: cached item with caching disabled gets its flag cleared and
				// marks the list as changed.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null) {
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another playlist plays, the empty item stands in as current, so no row
					// here is treated as playing.
					AudioItem current = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(current);
							if (owner.cacheService.isTracked(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setFlag(url, true);
									} else {
										owner.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED items that can be downloaded and
								// are not live streams are downloaded; rows still marked PLAYING
								// or STREAMING but not current become STOPPED.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.download(audioItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!isPlaylistPlaying || !isCurrentItem)) {
									owner.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the playing list gets STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if (isPlaylistPlaying && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {	
										owner.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {									
										owner.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {	
									owner.cacheService.setState(url, CacheItem.CacheState.PAUSED);	
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are reconciled; play states stay as
					// they are.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) { 
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (owner.cacheService.isTracked(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setFlag(url, true);
									} else {
										owner.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changed && (owner.recycler != null)) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
