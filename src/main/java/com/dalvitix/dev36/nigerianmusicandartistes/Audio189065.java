/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService. User actions become startService intents, and the service's state comes back
 * as local broadcasts that AudioServiceReceiver turns into view updates. The playlist is either
 * built at once from four parallel resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio189065_PlaylistManager. The manager's results arrive at
 * PlaylistManagerReceiver and are read from that manager's static current playlist. The playlist,
 * audioService and the bind flags are shared by all of these paths, and onStart binds the service
 * and registers the receivers while onStop undoes both, so service-driven updates happen only
 * between those calls. A per-row context menu adds track info dialogs, sharing, cache actions and
 * setting a track as a system sound after permission prompts.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu callback, so row taps and long presses route back into playTrack and the menu
 * handlers below.
 */
public class Audio189065 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialFlag = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; resolveTheme passes it
     * the key "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventPrefix() {
    	return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Ids for the managed dialogs. showDialog(2) builds the track info sheet, and showDialog(3)
     * builds the progress dialog whose onPrepareDialog starts the metadata or file info lookup.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Tint for active controls. It starts as a translucent white and is replaced by
	 * applyToolbarColors once the toolbar theme is read.
	 */
	private int primaryColor = 0xDFFFFFFF; 
	/**
	 * Tint for inactive shuffle and repeat indicators. applyToolbarColors sets it equal to
	 * primaryColor unless the toolbar theme yields a separate secondary colour.
	 */
	private int secondaryColor = 0xDFFFFFFF; 
	/**
	 * Only set when applyThemeColors receives a primary colour other than white.
	 */
	private int controlsBackgroundColor; 
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirror of the text last passed to setTrackTitle. It is kept even when the title view is
     * missing and saved in the bundle. It is compared with the no_track string to decide whether a
     * new now-playing text may overwrite it.
     */
    private String statusText;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; start/stopRefreshAnimation
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist can be expanded, which keeps the refresh entry in the options menu;
     * saved and restored with the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed, so it posts to the UI thread. showTrackInfo and
     * the asset error path use it to move results from background tasks onto that thread.
     */
    private final Handler handler = new Handler();
    private TrackInfoLoader playlistLoadTask;
    
    
    /**
     * Connection for the playback service. onServiceConnected reconciles the activity's playlist
     * with whatever the service already holds before any auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			// The binder only carries a reference to the service, so audioService can come back
			// null, and the code below checks it before use.
			audioService = (AudioService)binder.serviceRef.get();
			// The flag is set before updatePlaybackViews so that refresh sees the bound service.
			serviceBound = true;
			
			updatePlaybackViews();
			
			// The time display blinks only while this same playlist is paused in the service; any
			// other state leaves it steady.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinkTask != null) { titleBlinkTask.start(); }
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty or absent service playlist takes ours, with the start position reset
				// and auto-resume off, so nothing starts playing by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// If the service already holds an equivalent playlist, the activity adopts the
					// service's instance so both share one current index and state, and the
					// adapter is pointed at it as well. A different playlist in the service is
					// left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// An index from the AutoPlayTrack extra only starts playback when the service is
				// stopped, or paused on another playlist, so it never interrupts this playlist.
				// Either way the index is cleared, so a later reconnect does not replay it.
				// Example: extra 3 with a stopped service plays track 3 and leaves
				// autoPlayTrackIndex at -1.
				if (autoPlayTrackIndex >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) { playTrack(autoPlayTrackIndex); }
					autoPlayTrackIndex = -1;
					autoPlayFirstPending = false;
				}
				else if (autoPlayFirstPending) {
					playTrack(0);
					autoPlayFirstPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared here; audioService keeps its last value until onDestroy nulls
		// it.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			// Keeps a direct reference to the cache service. The cache actions in the context menu
			// use it when set, and fall back to sending intents to AudioCacheService when it is
			// null.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at the shared audio_cache.dat store first, then has it
			// merge and delete the file named after this activity.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio189065_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};
    
    /**
     * Each tick of the BlinkTimer flips the current-time view between visible and invisible,
     * flashing the time while playback is paused. stopTitleBlink ends it and forces the view
     * visible.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() { 
			public final void run() {
				if (currentTimeView != null) {
					if (titleBlinkVisible) { currentTimeView.setVisibility(View.VISIBLE); }
					else { currentTimeView.setVisibility(View.INVISIBLE); }
					
					titleBlinkVisible = !titleBlinkVisible;
				}
			} } );
    /**
     * Starts false, so the first tick hides the time and the second shows it again: tick 1
     * INVISIBLE, tick 2 VISIBLE, and so on.
     */
    private boolean titleBlinkVisible = false;
    
    /**
     * Once-a-second refresh of the seek bar and elapsed time. It re-posts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop and is restarted by
     * updatePlaybackViews.
     */
    private Runnable progressUpdater = new Runnable() {
			public final void run() {
				// seekBar is nulled in onStop, so a callback still queued after the activity stops
				// returns here instead of touching views.
				if (audioService == null || seekBar == null) { return; }
				
		    	int playerPos = audioService.getCurrentPosition();
		    	
		    	// -1 means the player has no position. The time then reads 0:00, and the seek
		    	// bar's own range clamping turns the -1 progress into 0.
		    	if (playerPos != -1) {
		    		seekBar.setProgress(playerPos);
		    		setCurrentTimeText(TimeFormatter.format(playerPos));
		    	} else {
		    		seekBar.setProgress(playerPos);
		    		setCurrentTimeText("0:00");
		    	}
		    	
		    	if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
		  }
		};
		
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. onStop unbinds when either is set, so a bind still waiting for its
	 * callback is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the per-row context menu. With these values the ringtone, notification
	 * and alarm entries are not added, and only share is.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Makes the share entry of the options menu show as an always-visible toolbar action.
	 */
	private boolean shareActionEnabled = true;
	private boolean playlistExpandable;
	private boolean autoPlayFirstPending;
	/**
	 * Track index requested by the launching intent. -1 means none, and the value is consumed by
	 * the first auto-play check that runs.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Records a refresh animation requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Passed to TrackNames.getName for the fallback share text when no other title is available.
	 */
	int playingIndex = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row position of a set-as-sound request
	 * that is waiting on a permission dialog or the settings screen. Both return to -1 when the
	 * flow ends in any way.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced on every onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean retainingInstance;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int lastRotation = -1;
	
	@Override
	protected final String getActivityType() { return "Audio"; }

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio189065_activity_title); }

	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_main); }
	
	/**
	 * Theme selection is delegated to the shared static resolver with the key "none".
	 */
	@Override
	protected final boolean resolveTheme() {
		return themeResolver.resolve(this, "none");
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio189065_activity_title);
		
		boolean ranCheck = false;
		// The controls bar is a ViewStub. Inflating it with NO_ID as the inflated id leaves the
		// inflated root with the id from its own layout, and applyThemeColors later looks up
		// R.id.music_controls as a LinearLayout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			
			View inflatedView = musicControls.inflate();
			
			if (inflatedView == null) { musicControls.setVisibility(View.GONE); }
		}
		
		// Buttons are looked up only when not already cached, and each is null-checked, so a
		// layout without one of them just has no listener for it.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		
		if (playButton != null) { playButton.setOnClickListener(this); }
		
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if (nextButton != null) { nextButton.setOnClickListener(this); }
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) { repeatButton.setOnClickListener(this); }
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes never resize the RecyclerView itself, so it can skip full
		// relayouts on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		    
		// Restores the track info dialog's contents and the control-bar state after recreation.
		// ranCheck records whether a track info lookup was in progress when the state was saved.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackInfoItem != null) { ranCheck = true; }
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is written back into the bar straight away.
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// -1 when the extra is absent, which means no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirstPending = false;
		
		// If the playlist manager is not already busy, an expandable playlist is requested from
		// its saved file; otherwise a fixed playlist is built here from the resource arrays. The
		// maximum age is 0 while a track info dialog is showing or pending, else one day: 24 × 60
		// × 60 × 1000 = 86,400,000 ms.
		if (!Audio189065_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio189065_track_types, R.array.Audio189065_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile((showingTrackInfo || ranCheck ? 0 : 24L * 60L * 60L * 1000L));
			} else {
				// Builds the fixed playlist from the parallel files, titles, descriptions and
				// types arrays. It takes the stored shuffle and repeat modes and uses this class's
				// name as its id, the same id expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio189065/playlist_555693_214224_189065";
				builder = builder.addTracks(this, R.array.Audio189065_track_files, R.array.Audio189065_track_titles, R.array.Audio189065_track_descriptions, R.array.Audio189065_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// Shows the list at once; if the service is already bound, this also runs the
				// auto-play check.
				updateTrackList();
			}
		} else {
			// While the manager is busy, the playlist arrives later through
			// PlaylistManagerReceiver. The expandable flag is recomputed only on a fresh start,
			// because a recreated activity has it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio189065_track_types, R.array.Audio189065_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The menu may not exist yet, in which case startRefreshAnimation only sets
			// startProgressWhenReady.
			if (Audio189065_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Rotation is stored, or stays -1 when no display is returned.
		if (display != null) { lastRotation = display.getRotation(); }
		
		// White is the value applyToolbarColors treats as "take the colour from the toolbar
		// theme".
		applyToolbarColors(Color.WHITE);
	}
	
	/**
	 * White is a sentinel: it makes primaryColor come from the toolbar theme's foreground, and if
	 * the theme attribute is missing the previous primaryColor stays. Any other colour is used as
	 * it is. secondaryColor defaults to primaryColor and is replaced by the theme's secondary
	 * colour when the theme exists. Play, pause, prev, next, title and both times get
	 * primaryColor. The shuffle and repeat indicators get secondaryColor, which the icon updaters
	 * later switch to primary for active modes.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == Color.WHITE) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeRes != 0) { primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,  toolbarThemeRes)); }
		}
		else {
			primaryColor = toolbarColor;
		}
		
		secondaryColor = primaryColor;
		
		int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeRes != 0) { secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,  toolbarThemeRes), primaryColor); }
		
		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleText != null) {
			trackTitleText.setTextColor(primaryColor);
		}
		
		TextView curTimeText = (TextView)findViewById(R.id.time_current);
		
		if (curTimeText != null) {
			curTimeText.setTextColor(primaryColor);
		}
		
		ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
		
		if (prevButtonImage != null) {
			prevButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
		
		if (nextButtonImage != null) {
			nextButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicatorImage = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicatorImage != null) {
			shuffleIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicatorImage != null) {
			repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}
	
	/**
	 * A white primary colour leaves the controls background as it is; the toolbar colour is always
	 * passed on to applyToolbarColors.
	 */
	@Override protected final void applyThemeColors(int primaryColor, int toolbarColor) {
		if (primaryColor != Color.WHITE) {
			controlsBackgroundColor = primaryColor;
			
			// Finds the inflated controls bar by the stub's id; a missing bar is skipped.
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		
		Intent serviceStartIntent = null;
		
		// Binds only once per start: after this, bindRequested blocks a second bindService until
		// onStop clears it. BIND_AUTO_CREATE creates the service if it is not running, and the
		// intent carries the START action with player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			serviceStartIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The three receivers are registered with LocalBroadcastManager, so they only hear
		// broadcasts sent inside this app's process. Each is guarded by a null check so a repeated
		// onStart does not register it twice; onStop unregisters and nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// The service is usually not connected yet, so this first pass shows the idle state;
		// onServiceConnected refreshes again.
		updatePlaybackViews();
	}
	
	/**
	 * Only expandable playlists are refreshed on return: the banner is refreshed, then the
	 * manager's saved status decides the next step. EXPANDED triggers a fresh expansion, SAVED
	 * reloads the file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio189065_PlaylistManager.getSavedStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24L * 60L * 60L * 1000L);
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
    protected void onUserLeaveHint() { return; }

	/**
	 * The list position and the playlist's current track and player state are written on every
	 * pause, so updateTrackList can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override public final void refreshAds() {
		super.refreshAds();
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable playlists are written back to file on stop, unless the manager is already
		// saving or expanding, so two writes are not started together.
		if (playlistExpandable && !Audio189065_PlaylistManager.isSavingOrExpanding(this))        { savePlaylistToFile(); }
		
		// A running cache sync is cancelled; its loop checks isCancelled before each item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onServiceConnected starts the blink again after the next bind, when paused.
		stopTitleBlink();
		
		// After the receivers are removed, no service or manager broadcast reaches the views until
		// onStart registers them again.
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
		
		// Dropping these views makes setTrackTitle and updatePlaybackViews look them up again next
		// time, and makes a queued progressUpdater return early.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override protected void onDestroy() {
		// A running track info task is cancelled and the pending item and service reference
		// dropped before the base teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance(); 
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is stored only when present, so after restore getParcelable returns
		// null for it and ranCheck stays false.
		if (pendingTrackInfoItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); }
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// absent and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Starts a fresh expansion in the playlist manager. The builder gets path, source, modes and
	 * id but no tracks, and is handed over through the manager's static setCurrentPlaylist. The
	 * intent carries the resource ids of the four track arrays, the JSON file name and a request
	 * to save after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, where the
	 * refresh animation started here is stopped.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio189065_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio189065/playlist_555693_214224_189065";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio189065_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189065_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189065_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189065_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189065_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189065_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * list position saved by savePlaybackState, defaulting to 0.
	 */
	private void updateTrackList() {
		if (recyclerView == null) { return; }
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audio189065));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		
		if (myPrefs != null) {
			int listIndex = myPrefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// The pending auto-play runs here only when both playlist and service exist; if the
		// service binds later, onServiceConnected runs the same check. Here the first-track
		// request is also limited to a stopped service or one paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) { playTrack(autoPlayTrackIndex); }
					
				autoPlayTrackIndex = -1;
				autoPlayFirstPending = false;
			}
			else if (autoPlayFirstPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) { playTrack(0); }
				
				autoPlayFirstPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) { return; }

		playTrack(position);
		
		Analytics.trackEvent(getActivityType(), "Play", "Audio189065");
	}
	
	/**
	 * Moves the local current index first, so the choice is recorded even without a bound service.
	 * With an item and a service, the playlist is handed over with start position 0 and
	 * auto-resume off, and a play intent names the track index. trackTitleView is dropped so
	 * updatePlaybackViews takes the title from the service. If not bound, binding is requested
	 * with the same intent and onServiceConnected refreshes the views.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackViews();
			}
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity
	 * preferences that hold listIndex and the playback state.
	 */
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, and stores
	 * the mode name under REPEAT_MODE with a synchronous commit. The toast appears only for a
	 * non-empty message; the options menu passes null, so those changes are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }
		
		updateRepeatIcon(mode);
		
		SharedPreferences myPrefs = getPlaylistPreferences();
		
		if (myPrefs != null) {
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) { showToast(message); }
	}
	
	/**
	 * Shuffling reorders the local playlist. The service playlist is shuffled only when
	 * hasSameOrder says its order differs from the local one, so a list whose order already
	 * matches is not shuffled a second time. Switching to SEQUENTIAL only changes the mode fields
	 * and does not reorder anything here. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) { servicePlaylist.shuffle(); }
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences myPrefs = getPlaylistPreferences();
		
		if (myPrefs != null) {
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) { showToast(message); }
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF, and converts it with Enum.valueOf, which throws
	 * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist, service
	 * and OFF fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode currentMode;
		SharedPreferences myPrefs = getPlaylistPreferences();
		
		if (myPrefs != null) {
			currentMode = Playlist.RepeatMode.valueOf(myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			currentMode = null;
		}
		
		if (currentMode == null) {
			if (playlist != null) { currentMode = playlist.repeatMode; }
			else if (audioService != null) { currentMode = audioService.getRepeatMode(); }
			else { currentMode = Playlist.RepeatMode.OFF; }
		}
		
		return currentMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode currentMode;
		SharedPreferences myPrefs = getPlaylistPreferences();
		
		if (myPrefs != null) {
			currentMode = Playlist.ShuffleMode.valueOf(myPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			currentMode = null;
		}
		
		if (currentMode == null) {
			if (playlist != null) { currentMode = playlist.shuffleMode; }
			else if (audioService != null) { currentMode = audioService.getShuffleMode(); }
			else { currentMode = Playlist.ShuffleMode.SEQUENTIAL; }
		}
		
		return currentMode;
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * with an empty list, so 0 is stored instead. Playback keys are written only when a playlist
	 * exists, and all keys are committed together.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == -1) { firstVisible = 0; }

			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);

			if (myPrefs != null) {
				SharedPreferences.Editor prefsEditor = myPrefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The share entry is forced onto the toolbar with its icon when enabled, otherwise removed.
	 * The refresh entry is kept only for expandable playlists, and a refresh animation requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) { 
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) { startRefreshAnimation(); }
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		// Finishing goes through the base class's createOptionsMenu with the same inflater and
		// menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes: any shuffle mode other than
	 * SEQUENTIAL checks "on", and repeat OFF or any unlisted mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			
			if (submenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int selectedId = R.id.shuffle_mode_off;
				
				if (currentMode != Playlist.ShuffleMode.SEQUENTIAL) { selectedId = R.id.shuffle_mode_on; }
				
				MenuItem selectedItem = submenu.findItem(selectedId);
				
				if (selectedItem != null) { selectedItem.setChecked(true); }
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			
			if (submenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				
				switch (currentMode) {
					case ONE_TRACK: { selectedId = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { selectedId = R.id.repeat_mode_all; break; }
					default: break;
				}
				
				MenuItem selectedItem = submenu.findItem(selectedId);
				
				if (selectedItem != null) { selectedItem.setChecked(true); }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();		
		boolean handled = false;
		
		switch (itemId) {
			// This entry only shows a toast.
			case R.id.goto_current_track: { 
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true; 
				break; 
			}
			// Repeat entries act only when a playlist exists; otherwise handled stays false and
			// the base class gets the item.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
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
			// Share text prefers what the service is playing: the now-playing text, unless it is
			// empty or the no_track string, plus the item's location when shareable. Example: text
			// "Song A" with shareable location "L" gives listening_to("Song A") + " L". Without a
			// service track it uses the local current item, and as a last resort the name for
			// playingIndex.
			case R.id.share: {
				String baseTitle = "";
				
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						baseTitle = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem curItem = audioService.getCurrentItem();
					
					if (curItem != null && curItem.hasShareableUri()) {
						if (baseTitle.length() > 0) { baseTitle += " "; }
						
						baseTitle += curItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						baseTitle = buildShareText(playlist.getCurrentItem());
					}
				}
								
				if (baseTitle.length() == 0) {
					baseTitle = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, baseTitle);
				startActivity(sendIntent);
				
				handled = true;
				break;
			}
			// Shuffle entries leave handled false, so after the mode is set the result comes from
			// the base class.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// Refresh saves the list position first, then starts a new expansion and logs it
			// twice, once with this screen's label and once without.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				Analytics.trackEvent(getActivityType(), "Refresh", "Audio189065");
				Analytics.trackEvent(getActivityType(), "Refresh", null);
				handled = true;
				break;
			}
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * True only when the service is set and holds an equivalent of this activity's playlist. The
	 * controls use it to choose between commanding the service and just moving the local index.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Each entry's item id is the row position and its group id selects the action: 6 track info,
	 * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The ringtone entry also needs
	 * telephony, and an invalid position gets no entries at all.
	 */
	@Override 
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Decodes the menu item back into group (action) and item id (row position); a position of -1
	 * goes straight to the base class.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		
		if (position == -1) { return super.onContextItemSelected(item); }
		
		boolean handled = false;
		AudioItem playlistItem = null;
		
		switch (item.getGroupId()) {
			// Sound entries first need the system write-settings grant on Android 6.0 and later,
			// then storage permission, and only then reach setAsSound.
			case 1: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) { requestStoragePermissionThenSet(1, position); }
					else { requestWriteSettingsThenSet(1, position); }
				}
				handled = true;
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) { requestStoragePermissionThenSet(2, position); }
					else { requestWriteSettingsThenSet(2, position); }
				}
				handled = true;
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) { requestStoragePermissionThenSet(3, position); }
					else { requestWriteSettingsThenSet(3, position); }
				}
				handled = true;
				break;
			}
			// Share text comes from buildShareText, falling back to the playingIndex name when it
			// is empty. A missing item or playlist shows an error toast instead of sharing.
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						playlistItem = playlist.getItem(position);
						
						if (playlistItem != null) {
							String shareText = buildShareText(playlistItem);
							
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackNames.getName(this, playingIndex));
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
					
					if (intent != null) { startActivity(intent); }
				}
				handled = true;
				break;
			}
			// Only records the row and shows the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case 6: {
				if (playlist != null) {
					playlistItem = playlist.getItem(position);
					
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						pendingTrackInfoItem = playlistItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			}
			// Download-and-play, for downloadable items that are not live streams. The play intent
			// carries track index, player type 0, playlist id, manager prefix, title and a
			// PendingIntent that reloads the saved playlist JSON. Each PendingIntent gets its own
			// IdGenerator request code, since the system treats PendingIntents with equal intents
			// and request codes as one. The bound cache service gets the pending intent directly;
			// otherwise it goes in a DOWNLOAD intent with AUTOPLAY true.
			case 11: {
				if (playlist != null) {
					playlistItem = playlist.getItem(position);
					
					if (playlistItem != null && playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
						int requestID = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = playlistItem.title;
						Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
						
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null) {
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189065_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
						}
						
						Intent loadIntent = Audio189065_PlaylistManager.createLoadIntent(this, "Audio189065_playlist.json");
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestID, intent, 0);
						
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
								cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheServiceIntent);
							}
							
							Analytics.trackEvent(getActivityType(), "Play", "Audio189065");
						}
						else { 
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
						}
					}
				}
				handled = true;
				break;
			}
			// Download only: same eligibility as above, but the fallback intent sets AUTOPLAY
			// false and carries no play intent.
			case 12: {
				if (playlist != null) {
					playlistItem = playlist.getItem(position);
					
					if (playlistItem != null && playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(playlistItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
							cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				handled = true;
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					playlistItem = playlist.getItem(position);
					
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				handled = true;
				break;
			}
			case 14: {
				playTrack(position);
				Analytics.trackEvent(getActivityType(), "Play", "Audio189065");
				handled = true;
				break;
			}
			case 15: {
				playTrack(position);
				Analytics.trackEvent(getActivityType(), "Play", "Audio189065");
				handled = true;
				break;
			}
			// Pause and stop act only on the row that is the current track of this playlist inside
			// the service; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
				}
				
				handled = true;
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
				}
				
				handled = true;
				break;
			}
			// Resets saved progress to 0. For the current track of this playlist in the service it
			// also seeks the player to 0. For other rows only the cache progress is reset, which
			// needs the bound cache service. Rows are redrawn only when something was reset.
			case 18: {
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
						
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				
				handled = true;
				break;
			}
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// to AudioCacheService when unbound.
			case 19: {
				if (playlist != null) {
					playlistItem = playlist.getItem(position);
					
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlistItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							cacheServiceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				
				handled = true;
				break;
			}
			default: break;
		}
		
		return (handled || super.onContextItemSelected(item));
	}
	
	/**
	 * The menu group doubles as the permission request code, so onRequestPermissionsResult can map
	 * the answer back to a sound type; the position is kept in pendingItemIndex. When the system
	 * asks for a rationale, a confirm dialog comes first, and only OK sends the request.
	 */
	private void requestStoragePermissionThenSet(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingItemIndex = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { 
					public final void onClick(DialogInterface dialogInterface, int buttonPressed) {
						switch (buttonPressed) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio189065.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: { pendingPermissionRequest = -1; pendingItemIndex = -1; break; }
						}
					} 
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					} } );
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Sound types: 1 ringtone, 2 notification, 4 alarm
			switch (type) {
				case 1: { setAsSound(position, 1); break; }
				case 2: { setAsSound(position, 2); break; }
				// Group 3 maps to sound type 4, so an alarm request for row 5 calls setAsSound(5,
				// 4).
				case 3: { setAsSound(position, 4); break; }
				default: break;
			}
			
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button constant; dismissing
	 * the dialog runs the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonClickListener)
			.setNegativeButton(android.R.string.cancel, buttonClickListener)
			.setOnCancelListener(cancelListener)
			.create()
				.show(); 
	}
	
	/**
	 * Request codes 1 to 3 are the menu groups used by requestStoragePermissionThenSet and map to
	 * sound types 1, 2 and 4. An empty grantResults array counts as a refusal. The pending request
	 * is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(pendingItemIndex, 1);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(pendingItemIndex, 2);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsSound(pendingItemIndex, 4);
	            }
	            break;
	        }
	        // Other request codes go to the base class.
	        default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
		}
		
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Explains the need first. OK opens the system's write-settings page for this package, and
	 * onActivityResult continues on REQUEST_CODE_WRITE_SETTINGS. Cancel or dismiss clears the
	 * pending request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingItemIndex = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() { 
			public final void onClick(DialogInterface dialogInterface, int buttonPressed) {
				switch (buttonPressed) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: { pendingPermissionRequest = -1; pendingItemIndex = -1; break; }
				}
			} }, new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				} } );
	}
	
	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings grant to check, so this
	 * returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * State of the track info dialog: the running lookup, the item being looked up, and the texts
	 * and scroll offset shown. All texts are saved in the bundle so the dialog can be rebuilt
	 * after recreation.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * volatile, so a value written on another thread is seen by isNewHtml, which compares it with
	 * a stream item's uri.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while the info dialog is up; cleared by its OK button or by cancelling.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Receives the lookup result. The task and pending item are cleared right away, and all view
	 * work is posted to the UI-thread handler. Null or empty metadata gives just the item title
	 * and no stream section. Otherwise a non-empty song title follows two line separators, e.g.
	 * "Radio" and "Tune" give "Radio", a blank line, then "Tune". The stream section lists status,
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					
					if (metadata == null || metadata == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) { trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle(); }
						else { trackInfoTitle = item.title; }
						
						trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep
													+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
													+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
													+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
													+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					// Artist, album and year are set empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					// The progress dialog has already been removed; onPrepareDialog fills the info
					// dialog from the fields set above.
					showDialog(DIALOG_ID_TRACK_INFO);
					
					if (isNewHtml(item.uri)) { Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html"); }
					else { Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html"); }
				} } );
		}
	}
	
	/**
	 * A null uri is never new; otherwise any uri different from lastBadHtml counts as new,
	 * including when lastBadHtml is null.
	 */
	private boolean isNewHtml(String html) {
		if (html == null) { return false; }
		
		return html.equals(lastBadHtml) == false;
	}
	
	/**
	 * These are managed dialogs: each is created once per id and reused, and onPrepareDialog runs
	 * before every show. The info dialog's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						public final void onClick(DialogInterface dialogInterface, int button) { showingTrackInfo = false; } })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; } } )
					.create();
				break;
			}
			case DIALOG_ID_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling cancels the running lookup and removes the dialog, so the next
				// showDialog builds a new one and onPrepareDialog starts a fresh lookup. With no
				// task set, only the default dismissal happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public final void onCancel(DialogInterface dialogInterface) {
		            	if (trackInfoTask != null) {
		            		trackInfoTask.cancel(true);
		            		trackInfoTask = null;
		            		pendingTrackInfoItem = null;
		            		removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
		            	}
		            }
		        });
				break;
			}
			default: { dialog = super.onCreateDialog(id); break; }
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each optional section (artist, album, year, stream details, description) shows its
		// heading, divider and text only for non-empty text, and hides all three otherwise. An
		// empty title shows the track_has_no_title string.
		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) { titleText.setText(trackInfoTitle); }
					else { titleText.setText(getString(R.string.track_has_no_title)); }
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }

					if (albumLine != null) { albumLine.setVisibility(View.GONE); }

					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }

					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }

					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The saved scroll offset is applied in a posted runnable, after the new
						// text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) { 
							scrollView.post(new Runnable() {
								public final void run() {
						            scrollView.scrollTo(0, Audio189065.this.trackInfoScrollY);
								} } );
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }

					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the lookup for pendingTrackInfoItem.
			AudioItem ti = pendingTrackInfoItem;
			
			if (ti != null) {
				// Live streams: a uri other than lastBadHtml gets a MetadataTask, while a uri
				// equal to it skips the fetch and shows the dialog with empty metadata.
				if (ti.type.isLiveStream()) {
					if (isNewHtml(ti.uri)) {
						pendingTrackInfoItem = ti;
						Audio189065_MetadataCallback callback = new Audio189065_MetadataCallback(this, ti);
						MetadataTask streamCallback = new MetadataTask(callback);
						trackInfoTask = streamCallback;
						streamCallback.execute(new String[] { ti.uri });
					} else {
						showTrackInfo(ti, TrackMetadata2.empty());
					}
				} else {
					pendingTrackInfoItem = ti;
					Audio189065_FileInfoCallback callback = new Audio189065_FileInfoCallback(this, ti);
					
					// Assets are opened through AssetManager.openFd, prefixed with the playlist
					// folder when it is non-empty: folder "music" and uri "a.mp3" give
					// "music/a.mp3". openFd throws for an asset that cannot be opened as a file
					// descriptor, such as a compressed one, and the error runnable is then posted.
					if (ti.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						
						try {
							String path = ti.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							
							if (folder != null && !"".equals(folder)) { path = folder + "/" + path; }
							
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null) { handler.post(new Audio189065_TrackInfoErrorRunnable(this, ti)); }
						}
					} else {
						// Other items go to FileInfoTask with their uri.
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { ti.uri });
					}
				}
			} else {
				// Without a pending item the no-item runnable is posted and the case is logged.
				if (handler != null) { handler.post(new Audio189065_NoItemRunnable(this)); }
				
				Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * On return from the write-settings screen the grant is checked directly rather than through
	 * resultCode. If it was granted and a request is pending, the flow continues to the storage
	 * permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, returns false.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    
	    if (tm == null) { return true; }
	    
	    int phoneType = tm.getPhoneType();

	    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Guards in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and telephony for ringtones (type 1). Failures show a toast, some naming the sound type.
	 * Passing all hands the item, the playlist folder and the type to SetRingtoneService, whose
	 * results arrive as RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) { item = playlist.getItem(position); }
				
				if (item != null) {
					if (item.type.isLiveStream()) { 
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;						
					}
					
					final Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else { 
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
				}
			} else { 
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { 
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show(); 
		}
	}
	
	/**
	 * Accepts only the sound types 1, 2 and 4; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 1: { return getString(R.string.ringtone); } 
			case 2: { return getString(R.string.notification_sound); } 
			case 4: { return getString(R.string.alarm_sound); } 
			default: { throw new IllegalArgumentException("Invalid type: " + ringtoneType); }
		}
	}
	
	
	/**
	 * Parts that are present go in brackets after the title in album, artist, year order. For
	 * example, title "T", album "Al" and artist "Ar" give "T (Al, Ar)". A link is appended after a
	 * space. Without a title, the location is used. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String fullTitle = "";
			
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			
			if (title != null && title.length() > 0) {
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear) { 
					fullTitle = title + " (";  
					
					if (haveAlbum) { 
						fullTitle += album;
						
						if (haveArtist) { 
							fullTitle += ", " + artist; 
							
							if (haveYear) { fullTitle += ", " + year; }
						}
						else if (haveYear) { fullTitle += ", " + year; }
					} else if (haveArtist) {
						fullTitle += artist; 
						
						if (haveYear) { fullTitle += ", " + year; }
					} else if (haveYear) { fullTitle += year; }
					
					fullTitle += ")"; 
				}
				else { fullTitle = title; }
								
				// Only titled items get the location appended; an untitled item already uses the
				// location as its whole text.
				if (item.hasShareableUri()) {
					if (fullTitle.length() > 0) { fullTitle += " "; }
					
					fullTitle += item.uri;
				}
			}
			else {
				String filename = item.uri;
				
				if (filename != null && filename.length() > 0) { fullTitle = item.uri; }
			}
		}
		
		return fullTitle.length() > 0 ? getString(R.string.listening_to, fullTitle) : "";
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		
		int id = view.getId();
		
		// Play hands the playlist to the service with start position 0 and asks for its current
		// index, or 0 without a playlist. Auto-resume is left as it is, unlike playTrack.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int curIndex = 0;
				
				if (playlist != null) { curIndex = playlist.getCurrentIndex(); }
				
				serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", curIndex);
				serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				
				Analytics.trackEvent(getActivityType(), "Play", "Audio189065");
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
			// With this playlist in the service, prev and next are sent to the service; otherwise
			// only the local current index moves and the rows are redrawn.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else { 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				} else { 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			Playlist.RepeatMode currentMode = getRepeatMode();
			
			switch (currentMode) {
				case OFF: { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break; }
				case ONE_TRACK: { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break; }
				case ALL_TRACKS: { setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break; }
				default: break;
			}
		}
	}
	
	/**
	 * With the refresh item available, its action view is expanded and the pending flag cleared.
	 * Before the menu exists only the flag is set, and onCreateOptionsMenu starts the animation
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) { 
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgressWhenReady = false;
		}
		else { startProgressWhenReady = true; }
	}
	
	/**
	 * Collapses the action view if present and always clears the pending flag, so a stopped
	 * refresh is not replayed when the menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }
				
		startProgressWhenReady = false;
	}
	    
	private SeekBar seekBar;
	
	/**
	 * The seek bar is looked up again on each call because onStop drops it. Without a service, or
	 * with another playlist in it, the bar shows the idle state: disabled, zero times, no_track
	 * title and no blinking.
	 */
	private void updatePlaybackViews() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else {
				// With this playlist in the service, the bar is enabled and its maximum set to the
				// duration, so progress values are positions in the same units.
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only when the view was dropped or the
					// current text is empty or no_track, so a title already set by a broadcast is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int playerPos = audioService.getCurrentPosition();
					
					// -1 from the service means no position, shown as 0:00; the duration below is
					// handled the same way.
					if (playerPos != -1) {
						seekBar.setProgress(playerPos);
						setCurrentTimeText(TimeFormatter.format(playerPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1) { setTotalTimeText(TimeFormatter.format(duration)); }
					else { setTotalTimeText("0:00"); }
					
					// Starts the once-a-second progressUpdater loop while playing.
					if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
				} else {
					seekBar.setProgress(0);
				}
				
				// Only drags by the user seek, and only when this playlist is in the service; the
				// elapsed time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (! fromUser) { return; }
						if (audioService == null) { return; }
						
						if (isPlaylistPlaying()) { audioService.seekTo(progress); }
						
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					public void onStartTrackingTouch(SeekBar seek)  { return; }
					public void onStopTrackingTouch(SeekBar seek)  { return; }
				});
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
	 * PLAYLIST_LOADED delivers it, and PLAYLIST_NOT_LOADED makes the receiver start an expansion
	 * instead.
	 */
	private void loadPlaylistFile(long maxAgeMS) {
		Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.action.LOAD", null, this, Audio189065_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189065_playlist.json");
		serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		
		startService(serviceIntent);
	}
	
    /**
     * The playlist travels through the manager's static holder rather than the intent, and is set
     * before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
		Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.action.SAVE", null, this, Audio189065_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189065_playlist.json");
		Audio189065_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
    }
    
    
    /**
     * Exactly one of play and pause is visible: pause only when asked for and this playlist is in
     * the service, play otherwise. Example: isVisible true with another playlist in the service
     * still shows play.
     */
    private void updatePlayPauseVisibility(boolean isVisible) { 
    	boolean actuallyVisible = isVisible && isPlaylistPlaying();
    	
    	if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
    	
    	if (playButton != null) {
    		if (actuallyVisible) { playButton.setVisibility(View.GONE); }
    		else { playButton.setVisibility(View.VISIBLE); }
    	}
    	
    	if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
    	
    	if (pauseButton != null) {
    		if (actuallyVisible) { pauseButton.setVisibility(View.VISIBLE); }
    		else { pauseButton.setVisibility(View.GONE); }
    	}
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: { 
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable. Active modes end up tinted primaryColor, and OFF
	 * and any other mode get secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: { 
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break; 
				}
				case ONE_TRACK: { 
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break; 
				}
				case ALL_TRACKS: { 
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break; 
				}
				default: { 
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break; 
				}
			}
		}
	}
	
	/**
	 * Reuses one Toast and replaces its text, so quick repeated taps update one toast rather than
	 * creating a new one each time.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) { return; }
		if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Looks the view up on first use and does nothing if the layout lacks it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
		
		if (totalTimeView != null) { totalTimeView.setText(timeText); }
	}
	
	private void setCurrentTimeText(String timeText)  {
		if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
		
		if (currentTimeView != null) { currentTimeView.setText(timeText); }
	}
	
	/**
	 * statusText is updated even when no title view is found, so the saved state and later
	 * comparisons still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
		
		if (trackTitleView != null) { trackTitleView.setText(title); }
	}
	
	/**
	 * Needs the time view to be known. After the timer stops, the view is forced visible so a
	 * blink cannot end with the time hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinkTask != null && currentTimeView != null) {
			titleBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with what the player is doing. It returns whether any record changed so
	 * onPostExecute can redraw the rows, and it reaches the playlist and services through its
	 * activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio189065 activity;
		
		@Override protected final void onCancelled() { return; }
		
		@Override protected final Object doInBackground(Object[] arguments) {
			boolean modified = false;

			// Runs only with both a playlist and a bound cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Two settings are read at the start: CacheSettings.isCacheEnabled decides whether
				// a cache file on disk is kept, and CacheSettings.isAutoDownloadEnabled whether
				// queued items are downloaded.
				boolean autoCached = CacheSettings.isCacheEnabled();
				boolean autoDeleted = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = null;
					
					// When the service holds another playlist, each item is compared against
					// AudioItem.empty() in the isSameAs checks below.
					if (isPlaylistPlaying) { playingItem = activity.audioService.getCurrentItem(); }
					else { playingItem = AudioItem.empty(); }
					
					int n = activity.playlist.size();
					
					for (int idx = 0; idx < n && ! isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						
						if (item != null) {
							String filename = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							
							if (activity.audioCacheService.isTracked(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								
								// A record marked cached keeps its flag only while caching is
								// enabled and its file still exists; otherwise the flag is
								// cleared. Example: caching on but the file deleted gives exists()
								// false, so setFlag(filename, false) runs and modified becomes
								// true.
								if (cacheItem.cached) {
									boolean needToDelete = true;
									
									if (autoCached) {
										if (activity.audioCacheService != null && cacheItem.fileName != null 
												&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											needToDelete = false;
										}
									}
									
									if (needToDelete) {
										activity.audioCacheService.setFlag(filename, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record whose file exists while caching is on
									// gets the cached flag; otherwise it is reset to NONE. Both
									// outcomes count as a change.
									boolean needToDelete = true;
									
									if (autoCached) {
										if (activity.audioCacheService != null && cacheItem.fileName != null 
												&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											needToDelete = false;
										}
									}
									
									if (needToDelete) {
										activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setFlag(filename, true);
									}
									
									modified = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// QUEUED records start downloading when automatic download is on,
								// for downloadable items that are not live streams. A record still
								// marked PLAYING or STREAMING that is not the current item of this
								// playlist in the service is set to STOPPED.
								if (autoDeleted && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingItem || !isPlaylistPlaying) {
										activity.audioCacheService.setState(filename, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							
							// The current item of this playlist in the service is then marked
							// STREAMING, PLAYING or PAUSED to match the player.
							if (isPlayingItem && isPlaylistPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) { 
										activity.audioCacheService.setState(filename, CacheItem.CacheState.STREAMING);
									} else { 
										activity.audioCacheService.setState(filename, CacheItem.CacheState.PLAYING);
									}
									
									modified = true; 
								} else if (activity.audioService.isPaused()) { 
									activity.audioCacheService.setState(filename, CacheItem.CacheState.PAUSED);
									modified = true; 
								}
							}
						}
					}
				} else {
					// Without a playback service only the cached flags and DOWNLOADED records are
					// reconciled; continue skips setting modified for records left unchanged.
					int n = activity.playlist.size();
					
					for (int idx = 0; idx < n && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						
						if (item != null) {
							String filename = item.uri;
							
							if (activity.audioCacheService.isTracked(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								
								if (cacheItem.cached) {
									boolean needToDelete = true;
									
									if (autoCached) {
										if (activity.audioCacheService != null && cacheItem.fileName != null 
												&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											needToDelete = false;
										}
									}
									
									if (!needToDelete) { continue; }
									
									activity.audioCacheService.setFlag(filename, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needToDelete = true;
									
									if (autoCached) {
										if (activity.audioCacheService != null && cacheItem.fileName != null 
												&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists()) {
											needToDelete = false;
										}
									}
									
									if (needToDelete) {
										activity.audioCacheService.setState(filename, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setFlag(filename, true);
									}
								}
								else { continue; }
								
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return (Object)Boolean.valueOf(modified);
		}
		
		/**
		 * Redraws the rows only for a pass that finished uncancelled and changed something.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			
			if (isCancelled()) { return; }
			
			if (modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
		}
	}
	
	/**
	 * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the
	 * activity's playlist, a failed load starts an expansion, and an expansion error ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Whether the service was idle or on the old local playlist is decided before
            	// playlist is replaced, since the comparison uses the old one.
            	boolean wasSamePlaylist = false;

            	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) { wasSamePlaylist = true; }
            	
            	// The stored modes are read before the swap and applied to the loaded playlist, so
            	// the file's own shuffle and repeat values do not replace the user's choice.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio189065_PlaylistManager.getCurrentPlaylist();
            	
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
        			applyLoadedPlaylist(playlist);
            		updateTrackList();
            		updateShuffleIcon(getShuffleMode());
        			updateRepeatIcon(getRepeatMode());
        			// A loaded playlist is written back to file right away.
        			savePlaylistToFile();
	   		    	
	   		    	if (wasSamePlaylist) {
	   		    		audioService.setPlaylist(playlist);
	   		    		audioService.startPosition = 0;
	   		    	}
	   		    	
	   		    	// Views are refreshed, and the time blink restarts when this playlist is
	   		    	// paused in the service.
	   		    	updatePlaybackViews();
	   		    	
	   		    	if (audioService != null && isPlaylistPlaying() && 
	   		    			audioService.getState() == AudioService.PlaybackState.Paused) {
    					if (titleBlinkTask != null) { titleBlinkTask.start(); }
    				}
            	}
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Nothing usable on file, so the playlist is built by expansion instead.
            	expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same handling as PLAYLIST_LOADED, except that no save is started here because
            	// expandPlaylist already asked the manager to save after expanding. The refresh
            	// animation ends whether or not a playlist arrived.
            	boolean wasSamePlaylist = false;

            	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) { wasSamePlaylist = true; }
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = Audio189065_PlaylistManager.getCurrentPlaylist();
            	
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
        			applyLoadedPlaylist(playlist);
            		updateTrackList();
            		updateShuffleIcon(getShuffleMode());
        			updateRepeatIcon(getRepeatMode());
	   		    	
	   		    	if (wasSamePlaylist) {
	   		    		audioService.setPlaylist(playlist);
	   		    		audioService.startPosition = 0;
	   		    	}
            	}
            	stopRefreshAnimation();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189065.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is converted with PlaylistStatus.valueOf; only ERROR_EXPANDING
				// has an effect, stopping the refresh animation.
				String value = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: { break; }
					}
				}
            }
        }
		
		// Carries the service's current track and state over to the newly loaded playlist
		private void applyLoadedPlaylist(Playlist loadedPlaylist) {
			if (audioService != null && loadedPlaylist != null) {
				// By the time this runs, playlist already refers to loadedPlaylist, so the matches
				// check below compares the service playlist with the loaded one.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null) {
					Playlist.prepare();
					
					// If the lists differ but are the same playlist, the service's current track
					// is located in the loaded list. A different playlist returns early and leaves
					// the service untouched.
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) { return; }
						
						int index = servicePlaylist.getCurrentIndex();
						
						// The service's own index is trusted only when its item is the item the
						// service is playing; otherwise that item is searched for in the loaded
						// list, first as an item and then by uri. Example: index -1 with the
						// current item at loaded position 4 sets the current index to 4.
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							
							if (currentItem != null) {
								index = loadedPlaylist.indexOf(currentItem);
								
								if (index == -1) { index = loadedPlaylist.indexOfUri(currentItem.uri); }
							} else {
								index = -1;
							}
						}
						
						if (loadedPlaylist.isValidIndex(index)) { loadedPlaylist.setCurrentIndex(index); }
					}
					
					// The player state is copied whenever the service had a playlist.
					loadedPlaylist.playerState = audioService.getState();
				}
				
				// Also reached when the service had no playlist, which then receives the loaded
				// one.
				audioService.setPlaylist(loadedPlaylist);
				audioService.startPosition = 0;
			}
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
	 * Reacts to the service's local broadcasts, but only while this playlist is the one in the
	 * service; events for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {	
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!isPlaylistPlaying()) { return; }
	        
	        if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
	        	intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
	        	
	        	switch (AudioService.PlaybackState.valueOf(state)) {
		        	// Stopped resets position and time, shows play, stops blinking and blanks the
		        	// title unless it already reads no_track.
		        	case Stopped: {
		        		if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
		        		
		        		if (seekBar != null) { seekBar.setProgress(0); }
		        		
		        		setCurrentTimeText("0:00");
		        		updatePlayPauseVisibility(false);
		        		stopTitleBlink();
		        		
		        		if (statusText != null && ! statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
		        		
		        		break;
		        	}
		        	// Playing refreshes the whole bar, which also restarts the progress loop, then
		        	// shows pause.
		        	case Playing: {
		        		updatePlaybackViews();
		        		updatePlayPauseVisibility(true);
		        		stopTitleBlink();
		        		break;
		        	}
		        	// Paused shows play and starts blinking the elapsed time.
		        	case Paused: {
		        		updatePlayPauseVisibility(false);
		        		
		        		if (titleBlinkTask != null) { titleBlinkTask.start(); }
		        		break;
		        	}
		        	// Preparing takes the title from the service and shows pause before playback
		        	// starts, with the position reset.
		        	case Preparing: {
		        		if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
		        		
		        		updatePlayPauseVisibility(true);
		        		stopTitleBlink();
		        		
		        		if (seekBar != null) { seekBar.setProgress(0); }
		        		
		        		setCurrentTimeText("0:00");
		        		break;
		        	}
		        	default: { break; }
	        	}
	        	
	        	// Rows are redrawn after every state change so their per-row state follows.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	
	        	if (adapter != null) { adapter.notifyDataSetChanged(); }
	        } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates move the bar and time only while the seek bar is cached.
	        	if (seekBar != null) {
	        		int seekTime = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
	        		
	        		seekBar.setProgress(seekTime);
	        		setCurrentTimeText(TimeFormatter.format(seekTime));
	        	}
	        	
	        } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
	        	
	        	// Empty text shows no_track. Non-empty text is blanked when the service is stopped
	        	// and the title is something other than no_track, matching the Stopped case above.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = getString(R.string.no_track);
	        	} else {
	        		if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
		        		if (statusText != null && ! statusText.equals(getString(R.string.no_track))) { nowPlayingText = ""; }
	        		}
	        	}
	        	
	        	setTrackTitle(nowPlayingText);
	        } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
	        	
	        	// Error messages replace the title; a missing message leaves it as it is.
	        	if (message != null) { setTrackTitle(message); }
	        }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {	
		@Override
	    public void onReceive(Context context, Intent intent) {
		}
	}
}
