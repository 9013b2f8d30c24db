/*
 * Runs one audio playlist screen. It builds a preset Playlist or asks the playlist manager service
 * to load or expand one, shows it in a RecyclerView through PlaylistAdapter, and turns taps and
 * menu choices into intents for a bound AudioService. onStart binds the service and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Between those calls the seek bar, title, buttons and list are refreshed from service broadcasts
 * and from PLAYLIST_LOADED or PLAYLIST_EXPANDED results, which are read back through
 * Audio190174_PlaylistManager.getLastPlaylist(). Row context menus also start downloads through
 * AudioCacheService, set ringtones through SetRingtoneService after permission steps, and open a
 * track info dialog filled by background metadata tasks.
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

public class Audio190174 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	/**
	 * The list shows the playlist through a PlaylistAdapter that setupAdapter creates once and
	 * later only feeds new playlists. The layout manager is also read by savePlaylistPosition and
	 * scrolled by setupAdapter to restore the first fully visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own playlist. It stays null until onCreate builds the preset list or a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one. onServiceConnected may swap it
	 * for the service's instance when both describe the same playlist, so both sides then share
	 * one object.
	 */
	private Playlist playlist;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. Most controls check
	 * it for null and do nothing, or fall back to local playlist changes, while the service is not
	 * connected.
	 */
	private AudioService audioService;

	private TrackInfoLoader playlistLoader;

	private TextView trackTitleText;
	private TextView currentTimeText;
	private SeekBar seekBar;

	private ImageButton pauseButton;
	private ImageButton playButton;

	private TextView totalTimeText;

	/**
	 * Null until onCreateOptionsMenu runs, and kept null when needRefreshAction is false.
	 * startRefreshing relies on this to decide whether to animate now or to set
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem; // the refresh button on toolbar

	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop. A non-null receiver field therefore means that receiver is registered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private static boolean isFirstRun = true;

	/**
	 * Holds the last text given to setTrackTitle, even when the title view is not found. It is
	 * saved in the instance state, and updateControls and the receivers compare it with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	private int backgroundColor;
	/**
	 * True when the track list is expandable. onCreateOptionsMenu keeps the refresh item only
	 * while this is set, and the value is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation that was requested before the menu existed.
	 * onCreateOptionsMenu starts it once the refresh item is found, and stopRefreshing clears it.
	 */
	private boolean startProgressWhenReady;

	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound is set only once the
	 * connection arrives. onStop unbinds when either is true, so a bind still in flight is also
	 * released.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is created on demand by showToast and reused for later messages.
	 */
	private Toast toast = null;

	private CacheSyncTask preloadTask;

	/// File name handed to the cache service.
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

	/// Name of the file used to persist playlists in the cache service.
	private static final String PERSIST_FILENAME = "Audio190174_cache.dat";

	/**
	 * Flipped on every blink tick, so the current time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Inflated by onCreateDialog for dialog 2. It is kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track details dialog is meant to be open. It is cleared by that dialog's OK
	 * and cancel handlers, and when restored as true it makes onCreate load the playlist with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	private final Handler handler = new Handler();
	/**
	 * Decided from the track types and files arrays by Playlist.isExpandable. It selects between
	 * the preset playlist and the load, expand and save cycle run by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * These flags gate the row context menu entries and are checked again when an entry is chosen.
	 * With the values set here, share is the only one of the four offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track to start automatically, or -1 for none. It comes from the launching intent's
	 * AutoPlayTrack extra on first creation, or from the saved bundle, and is reset to -1 once
	 * used so a recreation does not replay it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * When true, setupAdapter or onServiceConnected starts track 0 if nothing else is playing.
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	// Session variables
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of the track details dialog. onSaveInstanceState writes them
	 * and onCreate reads them back, so an open dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Variables for retaining track info responses
	AudioItem pendingTrackItem;
	/**
	 * The metadata lookup that is running, if any. It is cancelled in onDestroy and when the
	 * progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Location of the last live stream whose status page gave no usable metadata.
	 * isTrackInfoChanged returns false for this location, so onPrepareDialog shows empty details
	 * for it without fetching again. The value is saved in the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * Set only by cacheConnection. Where it is null, download, cancel and delete requests fall
	 * back to starting AudioCacheService with intents, or are skipped.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Used only as the index passed to TrackNames.getName when the share text would otherwise be
	 * empty.
	 */
	int currentTrackIndex = -1;

	/// True while the activity is being retained across a configuration change.
	private boolean retainingConfig;

	@Override
	protected final boolean resolveTheme() {
		// The theme resolver is static, so every instance of this activity shares it.
		return themeResolver.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio190174_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called when the activity is created.
	 * @param savedInstanceState The saved instance state bundle.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class onCreate runs first, and the layout it sets is needed by the findViewById
		// calls below.
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers the receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio190174_activity_title);

		// The music controls are inflated from a ViewStub. Passing NO_ID as the inflated id lets
		// the inflated view keep the id from its own layout, and the stub is hidden if inflation
		// yields nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if (v == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up and given this activity as its click listener, so every tap
		// ends in onClick. A control absent from the layout is skipped.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoreDialog = false;
		// When state was saved, restoreDialog records that a track info request was in flight.
		// That forces the playlist to be loaded with a maximum age of 0 further down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoreDialog = (pendingTrackItem != null);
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
		if (intent != null) {
			// Example: the first launch with AutoPlayTrack 4 sets the index to 4. If the track has
			// already started before a rotation, the bundle holds -1 and nothing is replayed.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, as after a rotation, its result
		// broadcast will deliver the playlist, so no second request is started.
		if (!Audio190174_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190174_track_types, R.array.Audio190174_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// If we need to show track info, refresh the playlist immediately. Otherwise,
				// accept a persisted playlist that is up to 24 hours old.

				long maxAge = ((showingTrackInfo || restoreDialog) ? 0 : 86400000);
				// loadPlaylist only sends a LOAD request. The playlist arrives later through
				// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED makes the receiver start expandPlaylist.
				loadPlaylist(maxAge);
			}
			else {
				// Loading preset playlist

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path must stay the same as in expandPlaylist, so that the preset and expanded
				// playlists count as the same one.
				builder.path = "Audio190174/playlist_555693_214224_190174";
				// addTracks reads the files, titles, descriptions and types arrays as parallel
				// lists. The builder it returns receives the remaining settings, with shuffle and
				// repeat taken from the shared preferences.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio190174_track_files, R.array.Audio190174_track_titles, R.array.Audio190174_track_descriptions, R.array.Audio190174_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The class name serves as the playlist id here and in expandPlaylist, and also
				// travels to the service in the download auto-play intent.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// The preset list is complete at this point, so the adapter can be attached
				// immediately.
				setupAdapter();
			}
		}
		else {
			// Could be the orientation was changed

			if (savedInstanceState == null) {
				// On recreation these values come from the bundle instead, so they are recomputed
				// only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190174_track_types, R.array.Audio190174_track_files);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshing only sets startProgressWhenReady while the menu does not exist yet,
			// and the animation begins when onCreateOptionsMenu runs.
			if (Audio190174_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors read the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Apply the theme colors to the appropriate UI elements.
	 * @param foregroundColor the new foreground color, or -1 to resolve it from the toolbar theme.
	 */

	private void applyThemeColors(int foregroundColor) {

		// -1 is the sentinel for "read from the toolbar theme". If the theme attribute resolves to
		// 0, accentColor keeps its previous value.
		if (foregroundColor == -1) {

			// -1 means get a new copy of the color from the toolbar theme.
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else {
			accentColor = foregroundColor;
		}
		// The secondary color starts equal to the accent. It is replaced by
		// ThemeUtils.getSecondaryColor when the toolbar theme resolves, and is used for the
		// shuffle and repeat buttons while they are inactive.
		secondaryColor = accentColor;

		// The shuffle and repeat buttons use a secondary color derived from the toolbar theme.

		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			Context context = ThemeUtils.getThemedContext(this, themeRes);
			secondaryColor = ThemeUtils.getSecondaryColor(context, accentColor);
		}

		// Play, pause, prev and next, along with the title and time labels, are tinted with the
		// accent color through SRC_IN. updateShuffleIcon and updateRepeatIcon later switch their
		// buttons to the accent color when the mode is active.
		ImageView buttonImageView = (ImageView) findViewById(R.id.play);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) findViewById(R.id.pause);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		buttonImageView = (ImageView) findViewById(R.id.prev);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) findViewById(R.id.next);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Change the colors of various accented UI elements.
	 * @param background the new background color, or -1 if not changed.
	 * @param foreground the new foreground color.
	 */

	@Override
	protected final void applyThemeColors(int background, int foreground) {
		// A background of -1 leaves the controls background unchanged. The foreground is passed
		// through unchanged, so a foreground of -1 would also re-read the color from the theme.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(foreground);
	}

	/**
	 * Get the unique event name.
	 * @return the event name.
	 */

	private static String getEventName() {
		// "Audio" lower-cased gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called when the activity is starting.
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is re-read each time the screen becomes visible.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The bind is requested only once per start cycle; onStop clears both flags.
		// BIND_AUTO_CREATE creates the service if needed, and the connection result arrives in
		// serviceConnection.onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Initialize the audio service if it hasn't already been started.
			Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. Because onStop
		// nulls the fields, each start registers exactly one instance of each receiver.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// This usually runs before the service connects, so it shows the idle state until
		// onServiceConnected calls updateControls again.
		updateControls();
	}

	/**
	 * Called after onStop() when the activity is about to be restarted.
	 */

	@Override
	protected void onRestart() {
		super.onRestart();
		// The restart handling applies only to expandable playlists. A manager status of EXPANDED
		// starts a new expansion, and SAVED reloads the saved file with a 24 hour limit. Other
		// statuses change nothing here.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio190174_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				// Even though the playlist has been saved to disk, refresh it if it
				// is more than 24 hours old.

				long MAX_AGE_MILLISECS = 86400000;
				loadPlaylist(MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Called when the activity is about to become visible.
	 */

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the user presses the Back button.
	 */

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll row, player state and current index in the activity preferences.
		// setupAdapter reads listIndex back to restore the list position.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stop refreshing when the activity is no longer visible.
	 */

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio190174_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (preloadTask != null) {
			preloadTask.cancel(true);
			preloadTask = null;
		}

		// Unbinding also covers a bind that has been requested but not yet connected. Clearing
		// both flags lets the next onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these cached views makes them be looked up again. A null trackTitleText also
		// lets updateControls rewrite the title after the next bind.
		trackTitleText = null;
		seekBar = null;

		// The blink restarts in onServiceConnected after onStart binds again.
		stopBlinking();

		stopRefreshing();
	}

	/**
	 * Perform final activity cleanup.
	 */

	@Override
	protected void onDestroy() {
		// Cancels a running metadata lookup, so its callback does not try to show dialogs on this
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance-specific activity state
	 * @param outState Bundle in which to save the state.
	 */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only while a lookup is in flight. Its presence in the bundle
		// is what onCreate uses to restore the dialog.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putInt("AutoPlayTrack", autoPlayTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the details dialog is shown. If it is not written,
		// onCreate reads the default of 0.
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

	/**
	 * Restore instance-specific activity state.
	 * @param savedInstanceState The saved instance state bundle.
	 */

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// The EXPAND intent carries the resource ids of the four track arrays and the JSON file
		// name. SAVE_AFTER_EXPANDING asks the manager to write the result to that file.
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190174_PlaylistManager.class);

		// Before expansion, the manager's last playlist is set to a trackless playlist with the
		// same path, id and modes as the preset one. The expanded result is read back through
		// getLastPlaylist when PLAYLIST_EXPANDED arrives.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio190174/playlist_555693_214224_190174";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio190174_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190174_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190174_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190174_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190174_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190174_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, calls
		// stopRefreshing.
		startRefreshing();
	}

	/**
	 * Set up the playlist adapter.
	 */

	private void setupAdapter() {
		// The first call creates the adapter, with this activity as both the context menu and item
		// click listener. Later calls only hand the adapter the new playlist, so views and
		// listeners are kept.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190174));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the first fully visible row that savePlaylistPosition stored, or row 0 if
		// nothing has been saved yet.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If a particular track should be automatically played, play it now.

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or is paused on a different
				// playlist. Example: with autoPlayTrackIndex 2 and the service paused on this
				// playlist, nothing is played but the index is still reset to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// Without an index or a pending request there is nothing to start. The early
				// return leaves autoPlayPending as it is, which is false in that case.
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Report another play event

		getEventName();
		getString(R.string.Audio190174_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio190174");
	}

	/**
	 * Play the specified track.
	 * @param position The track index.
	 */

	private void playTrack(int position) {
		// The current index is set before anything else, so the list's highlight follows the tap
		// even when the service is not connected and nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter. Without an adapter, an item or a connected
		// service, the method ends after moving the current index.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			// The service gets this playlist and starts at offset 0 with auto-resume off. The play
			// intent then names the track by TRACK_INDEX and is addressed to the service's own
			// class.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the title view makes updateControls refresh the title. If the service is
			// not bound, the play intent is also used to bind, and updateControls runs later from
			// onServiceConnected.
			trackTitleText = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Observes the connection state of the audio service.
	 */

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("all")
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is read from the binder's serviceRef, and the result may be
			// null, which the code below checks.
			ServiceBinder audioBinder = (ServiceBinder) service;
			audioService = (AudioService) audioBinder.serviceRef.get();
			serviceBound = true;
			updateControls();
			// If this playlist is paused in the service when the screen connects, the time label
			// starts blinking as it does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// If the service holds a non-empty playlist that is the same playlist, the activity
			// adopts the service's instance, so index and modes are shared. If the service holds a
			// different non-empty playlist, the service is left alone. If it holds none or an
			// empty one, it receives this playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending auto-play request is carried out now that the service exists, and both
				// markers are cleared so it runs once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed from the stored preferences after any playlist swap.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName unusedComponent) {
			// Only the bound flag is cleared here; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("all")
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On connection the cache service is switched to the default cache file first, and
			// then the entries persisted under PERSIST_FILENAME are merged in and that file is
			// deleted. The merge happens after the switch.
			ServiceBinder cacheBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchTo(DEFAULT_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(PERSIST_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName unusedComponent) {
			// Disconnection also drops playlistLoader.
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Returns the shared preferences of the audio activities.
	 * @return The application preferences.
	 */

	private SharedPreferences getPrefs() {
		// This preferences file is shared by name, unlike getPreferences, which is private to this
		// activity. It holds REPEAT_MODE and PLAYLIST_MODE, while listIndex, playerState and
		// currentTrack go to the per-activity file.
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
	}

	/**
	 * Change the repeat mode of the audio player.
	 * @param repeatMode The requested repeat mode.
	 * @param message The message to display in a toast notification, or null or empty to skip.
	 */

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to the service, the local playlist, the icon and the preferences, in
		// that order. commit writes synchronously, so getRepeatMode sees the new value right away.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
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
	 * Change the shuffle mode of the audio player.
	 * @param shuffleMode The requested shuffle mode.
	 * @param message The message to display in a toast notification, or null or empty to skip.
	 */

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Choosing SHUFFLE reorders the local playlist immediately. Choosing SEQUENTIAL only
		// changes the mode field, and how the order comes back is left to Playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is shuffled only when there is no local playlist or hasSameOrder
		// reports a different order. When the service holds the same object as playlist, the
		// shuffle above has already reordered it.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsDiffer = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (playlistsDiffer) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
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
	 * Get the currently requested repeat mode.
	 * @return the repeat mode.
	 */

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins and defaults to OFF when the key is absent. valueOf throws
		// IllegalArgumentException for a name that is not a constant. The fallbacks below are
		// reached only when getPrefs returns null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	 * Get the currently requested shuffle mode.
	 * @return the shuffle mode.
	 */

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Used to animate the current time position of the audio player.
	 */

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Sets the label from blinkVisible and then flips the flag, so successive ticks
			// alternate between visible and invisible. stopBlinking stops the timer and makes the
			// label visible again.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Save the current playlist position.
	 */

	private void savePlaylistPosition() {

		// Save the "listIndex", "playerState", and "currentTrack" of the current
		// persistent data record.

		if (layoutManager != null) {
			// Stores the first fully visible row. NO_POSITION, returned when no row is fully
			// visible (for example an empty list), is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the activity preferences for later use. The "listIndex"
			// is the first row completely shown by the list.

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The player state name and current index are stored only when a playlist
					// exists. listIndex is stored either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Create the options menu.
	 * @param menu The main menu.
	 * @return true if the menu was created.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shareMenuVisible is set, the share item is forced onto the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A refresh that was requested
		// before the menu existed starts animating here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Prepares the options menu.
	 * @param menu The main menu.
	 * @return true if the menu was prepared.
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored modes rather than from the service. Example:
		// a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and SHUFFLE checks
		// shuffle_mode_on.
		int itemId = R.id.shuffle_mode_off;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu item selections.
	 * @param item The selected menu item.
	 * @return true if a menu item was selected and completely handled.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;
		switch (item.getItemId()) {

			// This entry shows the no_current_track message and does nothing else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The scroll position is saved before expanding, so setupAdapter can return the list
			// to the same row when the expanded playlist arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio190174_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio190174");
				Analytics.trackEvent("Audio", "Refresh", null);
				itemHandled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The three repeat entries take effect only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			// When the service has a track, the share text is the listening_to string around its
			// now playing title (unless it equals no_track), plus the item's URI when shareable.
			// Example: title "Song A" with a shareable URI gives the listening_to text, a space,
			// then the URI.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += item2.uri;
						}
					}
				}
				else {
					// Without a service track, the local current item is formatted by
					// buildShareText, provided the current index is not -1.
					if (playlist != null) {
						int position = playlist.getCurrentIndex();
						if (position != -1) {
							shareText = buildShareText(playlist.getCurrentItem());
						}
					}
				}
				// If nothing could be built, the text falls back to the listening_to string with
				// the name TrackNames gives for currentTrackIndex.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				itemHandled = true;
				break;

			// Stop sends the service's stop action when connected. The item is reported as handled
			// either way.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				itemHandled = true;
				break;
		}
		return (itemHandled) || super.onOptionsItemSelected(item);
	}

	/**
	 * Indicates whether the playlist associated with the current activity is playing.
	 * @return true if the current playlist is playing, or false if not.
	 */

	private boolean isPlayingThisPlaylist() {
		// True only when the service is connected, a local playlist exists and the service is
		// playing the same playlist. Receivers and controls use it to ignore other playlists.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Fills the context menu of a playlist row.
	 * @param menu The context menu.
	 * @param position The selected item index.
	 */

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry is added with the row position as its item id and an action code as its group
		// id. onContextItemSelected decodes both, so the two methods must use the same codes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int groupId = 6;
				// Group 6 opens track info and is offered only when the row has an item.
				menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone-capable device, while notification, alarm
			// and share depend only on their flags.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				int groupId = 3;
				menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles events from the context menu.
	 * @param item Context menu item.
	 * @return true if the menu item is handled.
	 */

	@Override
	@SuppressWarnings("all")
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id carries the action, as set in
		// onCreateItemContextMenu. An id of -1 goes to the base class. Group 6 opens track info.
		// Groups 11 to 19 are handled here too, and any other group goes to the base class.
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {

					// Setting a sound takes two permission steps: write settings (checked on
					// Android 6 and later) and then storage. The chosen type and row are kept in
					// pendingPermissionType and pendingTrackIndex while the dialogs and system
					// screens are open.
					case 1: // ringtone
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestStorageAndSetRingtone(1, position);
							}
							else {
								requestWriteSettingsPermission(1, position);
							}
						}
						break;

					case 2: // notification
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStorageAndSetRingtone(2, position);
							}
							else {
								requestWriteSettingsPermission(2, position);
							}
						}
						break;

					case 3: // alarm
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStorageAndSetRingtone(3, position);
							}
							else {
								requestWriteSettingsPermission(3, position);
							}
						}
						break;

					// Builds the share text from the tapped row, falling back to the TrackNames
					// text when it is empty. If the item or playlist is missing, an error toast is
					// shown instead and no intent is started.
					case 4: // share
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(position);
								if (item2 != null) {
									String shareText = buildShareText(item2);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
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
							handled = true;
						}
						break;

					// Download and play applies only to downloadable items that are not live
					// streams. It builds an AudioService PLAY intent that the cache service fires
					// once the download finishes.
					case 11: // download and play file
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null && item2.isDownloadable()) {
								if (!item2.type.isLiveStream()) {

									// Build the pending intent that starts playback once the download is done.

									int autoPlayRequestId = IdGenerator.next();

									Playlist currentPlaylist = playlist;
									String trackTitle = item2.title;

									// The play intent carries the track index, the playlist id,
									// the manager's action prefix, the title when present, and a
									// PendingIntent that loads Audio190174_playlist.json.
									Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
									playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio190174_PlaylistManager.getActionPrefix());

									if (trackTitle != null && !trackTitle.isEmpty()) {
										playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", trackTitle);
									}

									Intent loadPlaylistIntent = Audio190174_PlaylistManager.createLoadIntent(this, "Audio190174_playlist.json");
									playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

									PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestId, playIntent, 0);
									if (autoPlayIntent == null) {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
									else {
										// With a bound cache service the download starts directly.
										// Otherwise a DOWNLOAD intent with AUTOPLAY true and the
										// PendingIntent starts the service.
										if (audioCacheService != null) {
											audioCacheService.startDownload(item2.uri, false, true, autoPlayIntent);
										}
										else {
											Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item2.uri);
											intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
											intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(intent);
										}

										getEventName();
										getString(R.string.Audio190174_activity_title);
										Analytics.trackEvent("Audio", "Play", "Audio190174");
									}
								}
							}
						}
						handled = true;
						break;

					// Queues a download without auto-play. It uses the same filters as group 11
					// and the same fallback to a DOWNLOAD intent.
					case 12: // queue file for downloading
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null && item2.isDownloadable()) {
								if (!item2.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(item2.uri);
									} else {
										Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item2.uri);
										intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						handled = true;
						break;

					// Cancelling a download needs a bound cache service. Without one the request
					// is dropped.
					case 13: // stop downloading file
						if (playlist != null && audioCacheService != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
							}
						}
						handled = true;
						break;

					case 14: // play
						playTrack(position);

						// Report another play event
						getEventName();
						getString(R.string.Audio190174_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio190174");
						handled = true;
						break;

					case 15: // play
						playTrack(position);

						// Report another play event
						getEventName();
						getString(R.string.Audio190174_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio190174");
						handled = true;
						break;

					// Pause and stop act only when the service is playing this playlist and the
					// tapped row is its current track. Taps on other rows change nothing.
					case 16: // pause
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
						handled = true;
						break;

					case 17: // stop
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
						handled = true;
						break;

					// For the current track, the service seeks to 0 and the cached progress is
					// zeroed. For another row, only the cached progress is zeroed, and only if the
					// cache service is bound. The list is redrawn only when one of these happened.
					case 18: // reset
						if (audioService != null && playlist != null) {
							boolean audioChanged = false;
							audioChanged = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
							if (audioChanged) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								audioChanged = true;
							}
							if (audioChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					// Deletes the cached file of the row, through the bound service or through a
					// DELETE intent.
					case 19: // delete file
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(item2.uri);
								} else {
									Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item2.uri);
									startService(intent);
								}
							}
						}
						handled = true;
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				// Group 6 stores the row's item and shows progress dialog 3. onPrepareDialog for
				// that id starts the actual lookup.
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					item2.type.isLiveStream();
					pendingTrackItem = item2;
					showDialog(3);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row that wait for a permission, or
	 * -1 when nothing waits. The type also serves as the permission request code, so
	 * onRequestPermissionsResult can switch on the same values.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request storage permissions and set the ringtone.
	 * @param permissionType The permission type, such as ringtone.
	 * @param position The track position with the playlist of the file to set.
	 */

	private void requestStorageAndSetRingtone(final int permissionType, final int position) {
		// The pending values are stored first, because the permission dialogs and callbacks that
		// follow read them from the fields.
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a dialog explains the request first. OK asks for
			// the permission, while cancel or back clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio190174.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			// With storage already granted, the sound is set at once and the pending values are
			// cleared.
			switch (permissionType) {
				case 1: // ringtone
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Show the permission dialog with the specified message and handlers.
	 * @param message The message to display.
	 * @param listener The event handler for DialogInterface.OnClickListener.
	 * @param cancelListener The event handler for DialogInterface.OnCancelListener.
	 */

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * Callback from permission requests.
	 * @param requestCode The request code specified in requestPermissions().
	 * @param permissions The requested permissions.
	 * @param grantResults Results corresponding to the requested permissions.
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Android delivers empty result arrays when a request is interrupted, so the length check
		// treats that as a refusal. The pending values are cleared after every result.
		switch (requestCode) {
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request a write settings permission.
	 * @param permissionType The permission type, such as ringtone.
	 * @param position The track position with the playlist of the file to set.
	 */

	private void requestWriteSettingsPermission(int permissionType, int position) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;
		// OK opens the system screen for managing this package's write settings permission with
		// request code 50. onActivityResult checks the permission again when the user returns.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Return true if Android can write settings.
	 * @return true if settings can be written, or false if not.
	 */

	private boolean canWriteSettings() {
		// Before Android 6 no runtime check exists, so writing is assumed allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Show track information from the specified metadata received from the server.
	 * @param audioItem The requested AudioItem.
	 * @param metadata The track metadata.
	 */

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {

		// Reset the current track info request state

		trackInfoTask = null;
		// The request state is cleared on the calling thread. The dialog work is posted to the
		// handler, which was created with the activity, so it runs on the main thread.
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3); // remove the "Getting track info" dialog
					// An empty result is detected by comparing identity with
					// TrackMetadata2.empty(). Empty or null metadata leaves the title alone and
					// the stream statistics blank.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String separator = System.getProperty("line.separator");
						// A song title is appended after two line separators. Example: "Station"
						// and "Song" become "Station", a blank line, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2); // show "Track Details" dialog

					// Report the finished event
					boolean good7Html = isTrackInfoChanged(audioItem.uri);
					// The onMetadataDownloaded callback records an empty result's location in
					// lastBad7Html before calling here. An empty answer is therefore reported as
					// Invalid and a usable one as Valid.
					if (good7Html) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/// Returns true if the location is not the one that last gave a bad 7.html response.
	private boolean isTrackInfoChanged(String locationUri) {
		// A null location counts as unchanged. Example: with lastBad7Html null, the location "a"
		// gives true; once lastBad7Html becomes "a", it gives false.
		return (locationUri != null && !locationUri.equals(lastBad7Html));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is the track details dialog. Its view is kept in trackInfoView, and both OK
			// and cancel clear showingTrackInfo, so the dialog is not restored after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Dialog 3 is the indeterminate progress dialog. Cancelling it stops the lookup and
			// removes the dialog only if a task is running.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
		// Each section shows its heading, divider line and text only when its string is non-empty,
		// and is set to GONE otherwise. Dialog fields left from the previous item are therefore
		// hidden.
		if (id == 2) { // Track Info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll offset is restored in a posted runnable, after the dialog has
						// laid out its content. It is restored only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { // Getting Track Info

			// Preparing dialog 3 starts the lookup for pendingTrackItem. The dialog stays up until
			// a callback or an error path removes it.
			final AudioItem item = pendingTrackItem;
			if (item != null) {

				// Live streams fetch metadata for their location with MetadataTask, unless that
				// location gave an empty result before, in which case empty details are shown at
				// once.
				if (item.type.isLiveStream()) {

					// Live streams: read the server's 7.html status page unless it was bad before.

					boolean good7Html = isTrackInfoChanged(item.uri);
					if (good7Html) {
						pendingTrackItem = item;
						MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
							@Override
							public void onMetadataDownloaded(TrackMetadata2 metadata) {
								// Remember a status page that gave no usable metadata.
								if (metadata == null || metadata == TrackMetadata2.empty()) {
									lastBad7Html = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String url, int errorCode) {
							}
						};
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {

					// Files and assets read their own tags. The listener fills artist, album and
					// year, uses empty strings when metadata is null, and leaves the stream
					// section empty.
					pendingTrackItem = item;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// The tags of the file or asset are shown; the stream statistics stay empty.
							removeDialog(3);
							trackInfoTask = null;
							pendingTrackItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = (metadata != null) ? metadata.artist : "";
							trackInfoAlbum = (metadata != null) ? metadata.album : "";
							trackInfoYear = (metadata != null) ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					// Assets are opened by name inside the playlist folder when the playlist has
					// one. Example: folder "music" and item "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String playlistFolder = (playlist != null ? playlist.folder : null);
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								fileName = playlistFolder + "/" + fileName;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							assetTask.execute(fileDescriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the request is dropped and the
							// progress dialog is removed through the handler.
							e.printStackTrace();

							// The asset could not be opened, so drop the pending request.

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3); // remove the "Getting track info" dialog
									}
								});
							}
						}
					} else {
						// Other items are read by FileInfoTask from their URI.
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {

				// Nothing to look up, so remove the dialog.

				if (handler != null) {
					// Without a pending item there is nothing to look up, so the dialog is removed
					// and the failure is reported to analytics.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3); // remove the "Getting track info" dialog
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used in requestWriteSettingsPermission. If writing is now allowed
		// and a request is pending, the flow continues with the storage permission step; otherwise
		// the pending values are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetRingtone(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true if this device is phone-capable, or false if the device only supports wifi.
	 * @return true for phone-capable or false for wifi-only.
	 */

	private boolean isPhoneCapable() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE is treated as a
		// device without a phone.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Sets the track as ringtone, notification sound or alarm sound.
	 */

	private void setAudioAs(int position, int type) {
		// Setting a sound requires mounted external storage. Live streams are refused, and a
		// ringtone on a device without a phone is refused; other cases start SetRingtoneService
		// with the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the name of the sound type.
	 * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 * @return the sound name.
	 */

	private String getSoundTypeName(int type) {
		String soundName = "";
		// Only the three RingtoneManager types have names here; any other value throws
		// IllegalArgumentException.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundName;
	}

	/**
	 * Extracts share text, given the audio item.
	 * @param audioItem The audio item to share.
	 * @return The text to share.
	 */

	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		String title;

		// With a title, the available artist, album and year are joined by ", " in parentheses.
		// Example: title "T", artist "A", no album and year "Y" give "T (A, Y)", followed by a
		// space and the URI when it is shareable. Without a title, the URI alone is used.
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					shareText = title + " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
							if (hasYear) {
								shareText += ", " + year;
							}
						}
						else if (hasYear) {
							shareText += ", " + year;
						}
					}
					else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					}
					else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				}
				else {
					shareText = title;
				}
				if (audioItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		// A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
		if (shareText.length() == 0)
			return shareText;
		return getString(R.string.listening_to, shareText);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			int position = 0;
			// Play hands the service this playlist and plays its current index, or 0 without a
			// playlist. Unlike playTrack, it does not change the service's auto-resume setting.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio190174.this, audioService.getClass());
					position = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					// Report another play event

					getEventName();
					getString(R.string.Audio190174_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio190174");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist, prev and next are sent to the
				// service. Otherwise only the local current index moves and the list is redrawn,
				// and nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio190174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio190174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
				// ALL_TRACKS back to OFF, with a toast for each step.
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
	}

	/**
	 * Start the refresh progress animation.
	 */

	private void startRefreshing() {
		// The refresh item's action view is expanded as the progress indicator. If the menu has
		// not been created yet, the request is kept in startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh progress animation.
	 */

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar and the current time every second while playing.
	 */

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Shows the service position and reschedules itself every 1000 ms while the service is
			// playing. The chain ends when playback stops or pauses, or when onStop clears
			// seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00" as the current time.
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTimeString = TimeFormatter.format(position);
						setCurrentTime(currentTimeString);
					}
					else {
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
	 * Update the UI elements of the audio player.
	 */

	private void updateControls() {
		// The seek bar is looked up again on every call, because onStop clears the field. It is
		// enabled only while the service plays this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				boolean hasCurrentItem = audioService.hasTrack();
				if (hasCurrentItem) {
					seekBar.setMax(audioService.getDuration());

					// Don't set the title field if we already have
					// gotten an update from the service.

					if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String currentTimeString = TimeFormatter.format(position);
						setCurrentTime(currentTimeString);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						String timeString = TimeFormatter.format(duration);
						setTotalTime(timeString);
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the once-per-second progress updates while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only if it still plays this playlist. The time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTimeString = TimeFormatter.format(progress);
							setCurrentTime(currentTimeString);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayButtonVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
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
	}

	/**
	 * Asks the playlist manager to load the persisted playlist.
	 * @param maxAge the maximum playlist age in milliseconds.
	 */

	private void loadPlaylist(long maxAge) {
		// The manager answers with a local broadcast handled by PlaylistManagerReceiver. A maximum
		// age of 0 forces a fresh expansion, as onCreate does while track info is shown or being
		// restored.
		Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.LOAD", null, this, Audio190174_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190174_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */

	private void savePlaylist() {
		// The manager's last playlist is set before the SAVE request starts, so the manager saves
		// this activity's playlist.
		Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.action.SAVE", null, this, Audio190174_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190174_playlist.json");
		Audio190174_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the playlist to the audio service, keeping the service's current track
	 * when its playlist matches the new one.
	 * @param newPlaylist The playlist to hand over.
	 */

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist = newPlaylist before calling this, so matches compares the
		// service's list with the new one. If the service holds a different list that does not
		// match the new one, the service is left untouched and nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() is called before the comparison.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index does not point at the item the service is actually
					// playing, that item is looked up in the new playlist, first as an item and
					// then by URI. Example: the service plays an item found at index 5 of the new
					// list, so the new list's current index becomes 5.
					int currentPlaylistIndex = servicePlaylist.getCurrentIndex();
					if (currentPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentPlaylistIndex = newPlaylist.indexOf(currentItem);
							if (currentPlaylistIndex == -1) {
								currentPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentPlaylistIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}
				// The new playlist takes the service's playback state before it is handed to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows the pause button or the play button.
	 * @param playing true to display the pause button during playback,
	 * or false to display the play button during pause and stopped states.
	 */

	private void setPlayButtonVisible(boolean playing) {
		// The pause button shows only while playing and while the service plays this playlist;
		// otherwise the play button shows. Example: a service playing another playlist still shows
		// play here.
		boolean trackLoaded = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (trackLoaded) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (trackLoaded) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update the icon for the Shuffle button.
	 * @param shuffleMode The current shuffle mode.
	 */

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {

			// Update the shuffle icon

			switch (shuffleMode) {
				case SEQUENTIAL:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the icon for the Repeat button.
	 * @param repeatMode the current repeat mode.
	 */

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView textButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (textButton != null) {

			// Update the repeat icon

			switch (repeatMode) {
				case OFF:
					textButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					textButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					textButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					textButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					textButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					textButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					textButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					textButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					textButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text. Each message replaces that text and shows
			// the same Toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the total time in the lower right of the activity layout.
	 * @param time The time to show.
	 */

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Set the current time in the lower left of the activity layout.
	 * @param time The time to show.
	 */

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Set the track title above the progress bar in the upper left of the audio player.
	 * @param title The title to set.
	 */

	private void setTrackTitle(String title) {
		// The status is recorded before the view lookup, so statusText stays current even when the
		// title view does not exist.
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Stop blinking the current time position and leave it visible.
	 */

	private void stopBlinking() {
		// Nothing happens until the current time label has been looked up, because the label must
		// be made visible again after the timer stops.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Listens to audio service events.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playlist cannot change these controls.
			boolean isCurrentAudio = isPlayingThisPlaylist();

			// If the received event was from a playlist other than the current
			// playlist, ignore this event.

			if (!isCurrentAudio) {
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The state name from the broadcast is turned back into the enum. Preparing and
				// Playing show the pause button and stop blinking, Paused shows play and blinks,
				// and Stopped resets the time and seek bar.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
						setPlayButtonVisible(true);
						stopBlinking();
						break;

					case Paused:
						setPlayButtonVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonVisible(false);

						stopBlinking();
						// On Stopped the title is cleared, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// After any state change the list is redrawn, so row indicators follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTimeString = TimeFormatter.format(position);
					setCurrentTime(currentTimeString);
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped and a real title is
				// shown, new text blanks the title instead, to match the Stopped handling above.
				String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the track title.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Listens to set ringtone events.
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
	 * Listens to events from the playlist manager service.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Update the playlist

				boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist lastPlaylist = Audio190174_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					// The loaded playlist takes the stored repeat and shuffle modes. It is then
					// handed to the service, shown in the adapter and saved again.
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist.

					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// As in onServiceConnected, a paused track of this playlist makes the time
					// label blink.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// If we were unable to load the playlist from disk, start expanding it.

				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Update the playlist

				boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Handled like PLAYLIST_LOADED, except that no save is requested here and the
				// refresh animation is stopped afterwards.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist lastPlaylist = Audio190174_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio190174.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The local statusText shadows the field, so the track title is not touched. Only
				// ERROR_EXPANDING has an effect: it ends the refresh animation.
				String statusText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Syncs the cache state of each playlist item with the player and the cached files.
	 */

	final class CacheSyncTask extends AsyncTask {

		// Activity whose playlist is synced.
		Audio190174 activity;

		/**
		 * Refreshes the list when any cache state changed.
		 * @param unused The result of doInBackground().
		 */

		@Override
		protected final void onPostExecute(Object unused) {
			// The list is redrawn only when the task was not cancelled and doInBackground reported
			// a change.
			Boolean result = (Boolean) unused;
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * Updates the cache state of every playlist item.
		 * @return true if any cache state changed.
		 */

		@Override
		protected final Object doInBackground(Object[] args) {
			// Nothing is synced without both a playlist and a cache service, and the result is
			// false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return Boolean.valueOf(false);
			}

			boolean isCurrentPlaylist;
			AudioItem currentItem;
			boolean changed = false;
			// Cached files are kept only while caching is enabled, and queued downloads start only
			// while auto-download is enabled.
			boolean replaceCachedFile = CacheSettings.isCacheEnabled();
			boolean updateQueue = CacheSettings.isAutoDownloadEnabled();

			int count;

			if (activity.audioService != null) {
				isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, the empty item stands in for the
				// current track, so isSameAs matches none of the rows.
				currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
				count = activity.playlist.size();
				// The loop checks for cancellation before each row and skips null items. A
				// cancelled run returns whatever changes were already made.
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String locationUri = audioItem.uri;
					boolean isCurrentItem = audioItem.isSameAs(currentItem);

					if (activity.audioCacheService.isTracked(locationUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(locationUri);
						if (cacheItem.cached) {

							// Clear the cached flag if caching is off or the file is gone.

							if (!(replaceCachedFile && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()))) {
								activity.audioCacheService.setFlag(locationUri, false);
								changed = true;
							}
						}
						else {

							// A downloaded file becomes cached if it is still on disk, otherwise its state is reset.

							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An uncached DOWNLOADED row becomes cached if its file exists and
								// caching is on; otherwise it falls back to NONE. Both count as a
								// change.
								if (replaceCachedFile && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
									activity.audioCacheService.setFlag(locationUri, true);
								}
								else {
									activity.audioCacheService.setState(locationUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}

						// Start queued downloads, and mark tracks that are no longer playing as stopped.

						CacheItem.CacheState cacheState = cacheItem.state;
						// QUEUED rows start downloading when auto-download is on and the row is
						// downloadable and not a live stream. PLAYING or STREAMING rows that are
						// not the service's current track become STOPPED.
						if (updateQueue && cacheState == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								activity.audioCacheService.download(audioItem.uri);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!isCurrentPlaylist || !isCurrentItem) {
								activity.audioCacheService.setState(locationUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Reflect the player state on the current item.

					if (isCurrentPlaylist && isCurrentItem) {
						// The current row is marked STREAMING or PLAYING while playing, depending
						// on the service's streaming flag, or PAUSED while paused.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) { // if current track is streamed
								activity.audioCacheService.setState(locationUri, CacheItem.CacheState.STREAMING);
							} else { // if current track is playing from file
								activity.audioCacheService.setState(locationUri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(locationUri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Without a service, only the cached flags and DOWNLOADED states are reconciled
				// with the files on disk; queue and playback states are left alone.
				count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String locationUri = audioItem.uri;

					if (activity.audioCacheService.isTracked(locationUri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(locationUri);
						if (cacheItem.cached) {

							// Clear the cached flag if caching is off or the file is gone.

							if (!(replaceCachedFile && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()))) {
								activity.audioCacheService.setFlag(locationUri, false);
								changed = true;
							}
						}
						else {

							// A downloaded file becomes cached if it is still on disk, otherwise its state is reset.

							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (replaceCachedFile && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists())) {
									activity.audioCacheService.setFlag(locationUri, true);
								}
								else {
									activity.audioCacheService.setState(locationUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() { }
	}
}
