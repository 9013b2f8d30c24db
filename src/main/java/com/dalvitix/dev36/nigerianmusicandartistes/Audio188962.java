/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play/pause, previous/next, a seek bar and shuffle and repeat indicators. The
 * playlist is either built at once from the track resource arrays or loaded and expanded by
 * Audio188962_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns back into the
 * playlist, while AudioServiceReceiver mirrors playback state into the controls. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so every
 * use of audioService must allow for null before onServiceConnected. Context menu actions share
 * tracks, manage cached downloads, show track info behind a progress dialog, or set a track as a
 * sound after a settings and storage permission chain. Shuffle and repeat modes are kept in shared
 * preferences and read back each time they are needed.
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
 * Activity to play streaming and on-demand audio from a playlist.
 */
public class Audio188962 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	// The file name to save the playlist data to
	static final String PLAYLIST_DATA_FILE = "Audio188962_playlist.json"; //$NON-NLS-1$

	/**
	 * Shared by every instance of this activity; resolveTheme passes it this activity and the key
	 * "none" on each call.
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	// Execution Environment-related fields -------------------------------------
	private boolean serviceBound = false;
	/**
	 * True while a bindService call is outstanding. Together with serviceBound it stops onStart
	 * from binding a second time, and it tells onStop that unbindService is still needed for a
	 * bind that has not connected yet.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set and cleared by the cacheConnection callbacks.
	 */
	private boolean cacheServiceBound;
	/**
	 * Filled from the binder in playbackConnection.onServiceConnected and set to null in
	 * onDestroy; it is null until the first connection, so each use below checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart make sure each is registered once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; its onPostExecute ignores the result once cancelled.
	 */
	private CacheUpdateTask cacheUpdateTask;

	// UI-related fields
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
	 * dialog shows and reapplied by onPrepareDialog once the text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2. They are filled by showTrackInfo or by the file
	 * metadata callback and carried across recreation in the saved state bundle. A null or empty
	 * value hides that section's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched behind progress dialog 3. It is parcelled into the
	 * saved state, so a recreated activity can fetch again when the managed progress dialog is
	 * restored and onPrepareDialog runs for it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose metadata fetch reported error code -1 or -3; hasNewTrackInfo
	 * refuses that exact URL so it is not fetched again. Declared volatile because the metadata
	 * task's error callback writes it and the UI reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding by Audio188962_PlaylistManager; the
	 * playlist is then loaded, saved and refreshed through that service rather than built in
	 * place, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; an autoPlayTrack
	 * request takes precedence and clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retaining;
	/**
	 * Lists the playlist through PlaylistAdapter; several methods call getAdapter on it without a
	 * null check, so onCreate must have found it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null before the menu exists or when the playlist
	 * isn't expandable; showRefreshing and hideRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the refresh progress made before the menu existed;
	 * onCreateOptionsMenu honours it, and it survives recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is up. Its OK and cancel listeners clear it, and onCreate
	 * reads the saved value to load the playlist with loadPlaylist(0) instead of the one-day
	 * limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Background colour of the controls bar, taken from colorPrimaryDark when the base class
	 * applies theme colours.
	 */
	private int controlsBackgroundColor;

	// The playlist currently playing, if any
	private Playlist playlist;

	// Track info
	private TrackInfoLoader trackInfoLoader;

	// Media Player-related fields
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Looked up again by updateControls and nulled in onStop, so a restarted activity always works
	 * with the current view.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTime; titleBlinker toggles its visibility to make the time blink
	 * while paused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Play and pause buttons share one spot; setPlayPauseVisible always shows exactly one of them
	 * when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Toast used for short status messages
	private Toast toast = null;

	// The text currently displayed in the track title field
	private String statusText;

	// The theme colors for this activity, if applicable
	private int themeColor = -536870913;
	/**
	 * Both colours are replaced by applyThemeColors when the theme provides a toolbar style or a
	 * colour is passed in; the mode indicators use the secondary colour when their mode is off.
	 */
	private int secondaryThemeColor = -536870913;

	/**
	 * Gate the context menu entries for ringtone, notification and alarm sounds (groups 1 to 3)
	 * and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;

	/**
	 * Gates the per-track share entry (group 4) in the context menu and its handling.
	 */
	private boolean shareAllowed = true;

    /**
     * When true the share action is always shown in the action bar with its icon; otherwise it is
     * removed from the menu.
     */
    private boolean showShare = true;

	// Whether the current time view is shown in the next blink step
	private boolean titleBlinkOn = false;

	// Handler to create small delays in execution
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 if no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed and
	 * reset to -1 once the playlist and service both exist, whether or not playback started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to TrackNames.getName when share text can't be built from the current item.
	 */
	int lastTrackIndex = -1;

	// Variables to use when 'pending' permission requests are set because we
	// have to use a dialog to point the user to the settings screen to change
	// settings, as Android can't handle asking for permission to change an app's
	// settings.
	private int pendingPermissionType = -1;
	/**
	 * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track index across the
	 * settings screen and permission dialog round trips; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public final String[] getActivityClasses() {
		// Array of activity class names from resources, handed to the base class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio188962_activity_title);
	}

	@Override
	protected final boolean resolveTheme() {
		// Resolves the theme through the shared resolver with the key "none".
		return Audio188962.themeResolver.resolve(this, "none");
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart runs, since onStart and onStop register and unregister all three
		// receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio188962_activity_title);

		// Inflate the transport controls into the stub; if inflation yields no view, the stub is
		// hidden so it takes no space.
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID. The inflated controls keep the id from their own layout, which
			// the two applyThemeColors look up by R.id.music_controls.
			controlsStub.setInflatedId(-1);
			final View stubInflatedView = controlsStub.inflate();
			if (stubInflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields so setPlayPauseVisible can swap them; the other
		// controls only need their click listener. Each lookup tolerates a layout without that
		// view.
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
		// Both prev and next are routed through onClick by view id.
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton fwdButton = (ImageButton) findViewById(R.id.next);
		if (fwdButton != null) {
			fwdButton.setOnClickListener(this);
		}
		// Tapping the indicators toggles shuffle or cycles the repeat mode in onClick.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Used without a null check below, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// improve performance with this optimization
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Becomes true when the saved state shows the info dialog was up or a fetch was pending;
		// it then makes the playlist load below use loadPlaylist(0) rather than the one-day limit.
		boolean showingTrackInfoBeforePause = false;
		if (savedInstanceState != null) {
			// Pick up a pending track info request, if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Kept separately because showingTrackInfo itself can be cleared by dialog listeners
			// later.
			showingTrackInfoBeforePause = showingTrackInfo;
			// Restores the URL that last failed, so hasNewTrackInfo still refuses it after
			// recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			// A non-null item means a fetch was in flight; restoring the managed progress dialog
			// reruns onPrepareDialog for it, which starts the fetch again with this item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			if (pendingItem != null){
				showingTrackInfoBeforePause = true;
			}

			// Pick up the saved track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			// Restored strings let onPrepareDialog refill a restored info dialog without fetching
			// again.
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the saved status text
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			// Puts back the title text that was showing; statusText is also compared against the
			// no_track text elsewhere.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored flags decide whether the refresh action and its progress appear when the
			// menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
			intent.getBooleanExtra("fromNotification", false);
		}

		// No first-track auto start from creation; only an explicit AutoPlayTrack index starts
		// playback.
		autoPlayFirst = false;
		// If the manager service is already loading or expanding, no new request is made; the
		// running job's broadcast will deliver the playlist to PlaylistManagerReceiver.
		final boolean isRefreshing = Audio188962_PlaylistManager.isLoadingOrExpanding(this);
		if (!isRefreshing) {
			// Check the resources and expand the playlist as needed.
			// If the playlist is not expandable, just populate the playlist and
			// the adapter.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio188962_track_types, R.array.Audio188962_track_files);
			// Expandable content goes through the manager service, whose LOADED or NOT_LOADED
			// broadcast then provides the playlist or triggers expansion.
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || showingTrackInfoBeforePause) {
					// Don't refresh immediately if showing track info, as that could obscure
					// the track information.
					loadPlaylist(0);
				}
				else {
					// Don't reload and expand the playlist more than once per day
					final long maxAgeMillis = 24 * 60 * 60 * 1000;
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, so saved data up to one day old is
					// accepted.
					loadPlaylist(maxAgeMillis);
				}
			}
			else {
				// The playlist is a static, non-expandable list
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Path, id and source match what expandPlaylist uses; shuffle and repeat come from
				// the stored preferences so the user's last choice holds.
				builder.path = "Audio188962/playlist_555693_214224_188962"; //$NON-NLS-1$
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio188962_track_files, R.array.Audio188962_track_titles,
						R.array.Audio188962_track_descriptions, R.array.Audio188962_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// Attaches or updates the adapter; with the service not bound yet, no auto start
				// happens here.
				refreshAdapter();
			}
		}
		else {
			// The playlist manager is already working on the playlist. Pick it up again.
			if (savedInstanceState == null) {
				// Without saved state the flags are unknown, so they are recomputed from the
				// resources; with saved state the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio188962_track_types, R.array.Audio188962_track_files);
			}
			final boolean isExpanding = Audio188962_PlaylistManager.isExpanding(this);
			// showRefreshing only records the request if the menu doesn't exist yet;
			// onCreateOptionsMenu then shows it.
			if (isExpanding) {
				showRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create our AdView
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read once here from the default display.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Get the current display rotation
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Update the icons used for play, stop, and on-screen elements using the
	 * text color from the 'toolbar_theme' style, if available.
	 */
	private void applyThemeColors(final int newThemeColor) {
		// -1 is the sentinel for taking the foreground colour of the theme referenced by
		// toolbar_theme. When no such theme exists and -1 is passed, themeColor keeps its previous
		// value.
		if (newThemeColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else {
			themeColor = newThemeColor;
		}

		// The secondary theme color is used for less-important controls
		secondaryThemeColor = themeColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId),
					themeColor);
		}

		// Play, pause, prev, next and the three text views take themeColor, while the two mode
		// indicators take the secondary colour. SRC_IN tints only the icon's opaque pixels.
		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		final TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		final ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(themeColor);
		}
	}

	// From AndromoActivity
	@Override
	protected final void applyThemeColors(int colorPrimaryDark, int colorAccent) {

		// -1 means no dark colour was supplied, so the controls bar background is left as it is.
		if (colorPrimaryDark != -1) {
			controlsBackgroundColor = colorPrimaryDark;
			final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		// The accent is passed on; if it is -1 the one-argument overload falls back to the toolbar
		// theme colour.
		applyThemeColors(colorAccent);
	}

	/**
	 * Return the event name for analytics.
	 */
	private static String getEventName() {
		// Builds "audio_event" from the lower-cased prefix and a fixed suffix.
		final StringBuilder sb = new StringBuilder();
		final String classPrefix = "Audio"; //$NON-NLS-1$
		sb.append(classPrefix.toLowerCase());
		sb.append("_event"); //$NON-NLS-1$
		final String eventName = sb.toString();
		return eventName;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the player type, as it may have changed in the preferences Activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// The start intent carries player type 0. BIND_AUTO_CREATE creates the service if needed,
		// and the result arrives in playbackConnection.onServiceConnected.
		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;

			Intent audioIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0); //$NON-NLS-1$

			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the BroadcastReceiver if it does not yet exist
		if (audioServiceReceiver == null) {
			// Listens for state, now-playing text, position, track and error broadcasts from the
			// service; LocalBroadcastManager only delivers broadcasts sent within this process.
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

		// And for the set ringtone service
		if (setRingtoneReceiver == null) {
			// Results from SetRingtoneService.
			IntentFilter setRingtoneIntentFilter =
					new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		// And the playlist manager
		if (playlistManagerReceiver == null) {
			// Results from Audio188962_PlaylistManager: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(
					"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(
					"com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// If the service isn't bound yet the controls show the idle state until onServiceConnected
		// calls this again.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked. A stored EXPANDED status starts a new
		// expansion; SAVED reloads the saved file, accepting data up to one day old; any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus reloadStatus = Audio188962_PlaylistManager.getStoredStatus(this);
			if (reloadStatus == PlaylistStatus.EXPANDED) {
				// Check for updated data.
				expandPlaylist();
				return;
			}
			if (reloadStatus == PlaylistStatus.SAVED) {
				// Load the playlist from saved data
				loadPlaylist(24*60*60*1000);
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
		super.onPause();

		// Stores the list's scroll position, player state and current track in the activity's own
		// preferences, so refreshAdapter can scroll back later.
		savePlaylistState();

		retaining = false;
	}

	@Override
	public final void refreshAds() {
		// Ads may have been turned off - update the banner ad as needed
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are handed to the manager for saving, unless it is already saving
		// or expanding.
		if (playlistExpandable) {
			// Save the playlist to internal storage
			if (!Audio188962_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache reconciliation is cancelled; its onPostExecute skips the adapter update
		// after cancel.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A bind still in flight counts too, because bindService has already registered the
		// connection. Both flags reset so onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts the blink again after the next bind, when paused.
		stopTitleBlink();
		// Matches the registrations made in onStart.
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
		// Dropped so setTrackTitle and updateControls look up the views again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears any pending request for it.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {

		// Cancelling here and dropping pendingItem stops a late metadata callback from acting on
		// this instance; onSaveInstanceState has already stored pendingItem if needed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Absent when no fetch is pending, so onCreate restores null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			 final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Asks the manager to expand the playlist from the four track resource arrays and save it
		// to PLAYLIST_DATA_FILE afterwards. Results come back as PLAYLIST_EXPANDED or ERROR
		// broadcasts.
		final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio188962_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio188962/playlist_555693_214224_188962"; //$NON-NLS-1$
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// A playlist carrying the same path, source, modes and id is handed to the manager before
		// the service starts, since the intent only carries resource ids and the file name.
		Audio188962_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio188962_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio188962_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio188962_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio188962_track_types);

		intent.putExtra(
				"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		// Save the playlist to internal storage after expanding it
		intent.putExtra(
				"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress now, or once the menu is built.
		showRefreshing();
	}

	// From PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int groupPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (groupPosition < 0){
            return;
        }

		playTrackAt(groupPosition);

		getEventName();
		getString(R.string.Audio188962_activity_title);
		// Records a play event for analytics.
		Analytics.trackEvent("Audio", "Play", "Audio188962"); //$NON-NLS-1$
	}

	private void refreshAdapter() {
		// Nothing to do before the list view exists.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context and both listeners;
		// later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio188962));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position if we have a saved value
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Index saved by savePlaylistState, or 0 when none is stored.
			final int topLevelIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topLevelIndex);
			}
		}

		// If autoPlayTrack is set and the audio service is stopped, or is paused
		// on a different playlist, start playing the requested track. Also play
		// the first track if autoPlayFirst is true.
		if (playlist != null && audioService != null) {
			// Both references are needed here; when the service is not yet bound,
			// onServiceConnected runs the same autoPlayTrack and autoPlayFirst checks.
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start only when the service is stopped, or paused on a different playlist.
				// Example: paused on this same playlist, so nothing starts, yet autoPlayTrack is
				// still reset so the request is not retried.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no request at all the method returns here.
				if (!autoPlayFirst) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Starts the track at trackIndex, first pointing the playlist's cursor at it. The adapter
	 * lookup doubles as an index check: no item means no play intent is sent.
	 */
	private void playTrackAt(int trackIndex) {

		// Set the track index on the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the item from the adapter
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			// Set the playlist to use
			audioService.setPlaylist(playlist);
			// The service gets this playlist, starts at position 0 with auto resume off, and the
			// play action with TRACK_INDEX is delivered by startService, so the service is started
			// and not only bound.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
			// Null the title view so that the track title is updated properly
			trackTitleView = null;
			// Make sure the service is bound
			if (!serviceBound) {
				// If not bound, binding with the same intent and returning leaves the control
				// refresh to onServiceConnected.
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Already bound, so controls can refresh right away.
			updateControls();
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service runs in our own process, so the binder holds a
			// reference to the service object itself.
			ServiceBinder binder = (ServiceBinder) service;
			// get() may yield null; every later step checks audioService before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Controls are refreshed first so the seek bar exists before the blink and playlist
			// steps.
			updateControls();

			// If the service is paused on this activity's playlist, blink the time
			if ((audioService != null) &&
					isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// The blinker only starts when the service is paused on this activity's playlist.
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist that isSamePlaylist as ours, the
			// service's object is adopted so both share one current index and state. If the
			// service has no tracks it receives ours. A different non-empty playlist is left
			// playing.
			if (playlist != null && audioService != null){
				final Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// If the service already plays this playlist, use the service's copy
					if (playlist.isSamePlaylist(newPlaylist)) {
						// From here on the activity and the service hold the same Playlist object,
						// so index changes on one show on the other.
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Tell the adapter to apply its new playlist
						final PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else {
					// Initialize the service's playlist with this activity's playlist.
					audioService.setPlaylist(playlist);
					// The service now plays from our playlist, starting at position 0 with auto
					// resume off.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Same rule as refreshAdapter: an explicit index plays only if the service is
				// stopped or paused on another playlist, and the request is cleared either way.
				if (autoPlayTrack >= 0){
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // This value overrides autoPlayFirst, which is no longer needed
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
			}

			// Show the current shuffle and repeat modes
			updateShuffleIndicator(getShuffleMode());
			// Indicators reflect the stored modes, which may differ from the service's previous
			// modes.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the cache interface of the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service comes from the binder reference the same way as the playback
			// service.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Set the names of the auto-cache and manual-cache index files.
			audioCacheService.switchTo("audio_cache.dat");
			// The calls keep this order: the service switches to audio_cache.dat before
			// mergeAndDelete is given this activity's own file name.
			audioCacheService.mergeAndDelete("Audio188962_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Also drops the track info loader.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/* SharedPreferences names */
	private SharedPreferences getPreferences() {
		// A single named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// per-activity getPreferences(int) used for the scroll position and current track.
		return getSharedPreferences(
				"com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode in four places: the service, this playlist, the indicator icon and
	 * the stored preference, which getRepeatMode reads first. A null or empty infoText shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String infoText) {

		// Tell the service to use this mode
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		// If a playlist has been loaded, set the repeat mode on it
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Update the UI displaying the current repeat mode
		updateRepeatIndicator(newMode);

		// Save the new mode to persistent storage
		final SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newMode.name()); //$NON-NLS-1$
				// commit writes synchronously, so the next getRepeatMode call already sees the new
				// mode.
				edit.commit();
			}
		}
		if (infoText != null && infoText.length() > 0) {
			showToast(infoText);
		}
	}

	/**
	 * Sets the shuffle mode on this activity's playlist and on the service's, which may be
	 * separate objects. Choosing SHUFFLE reorders ours; the service's copy is reshuffled only when
	 * its order differs from ours or we have none, so one shared object is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String infoText) {
		// Set the shuffle mode using the activity's playlist reference.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the playlist to get a new order
				playlist.shuffle();
			}
		}
		// Set the shuffle mode on the service's playlist, if it is running
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		// Update the UI displaying the current shuffle mode
		updateShuffleIndicator(newMode);
		// Persist the new playlist mode
		final SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored under PLAYLIST_MODE and read back by getShuffleMode.
				edit.putString("PLAYLIST_MODE", newMode.name()); //$NON-NLS-1$
				edit.commit();
			}
		}
		if (infoText != null && infoText.length() > 0) {
			showToast(infoText);
		}
	}

	/**
	 * The stored preference wins: the enum name is saved, with OFF as default, and valueOf turns
	 * it back; a stored name that isn't a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException. The fallbacks below apply when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", //$NON-NLS-1$
					Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, then
	 * this playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", //$NON-NLS-1$
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Saves where the list was scrolled plus the playlist's state, so refreshAdapter can scroll
	 * back. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the scroll position, so the list will restart at same position
			int topLevelIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topLevelIndex == RecyclerView.NO_POSITION) {
				topLevelIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// Save the scroll position into SharedPreferences
					edit.putInt("listIndex", topLevelIndex); //$NON-NLS-1$
					// Save the current position too
					if (playlist != null) {
						// Stored as the enum name plus the current index beside the scroll index.
						edit.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
						edit.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
					}

					edit.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShare the share action is always on the action bar with its icon; otherwise it
        // is removed.
        if (showShare) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when a refresh is possible; if progress was requested
        // before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Check the menu items matching the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display, so the checked items follow the stored modes even after they
		// change through the on-screen indicators.
		final MenuItem surpriseMeItem = menu.findItem(R.id.shuffle_mode);
		if (surpriseMeItem != null) {
			final SubMenu surpriseMeMenu = surpriseMeItem.getSubMenu();
			if (surpriseMeMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// SEQUENTIAL checks the off item; any other mode checks the on item.
				final MenuItem modeSubItem = surpriseMeMenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeSubItem != null) {
					modeSubItem.setChecked(true);
				}
			}
		}

		// Set the value of the repeat_mode submenu
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int subItemResId = R.id.repeat_mode_off;
				// OFF and any unknown mode check repeat_mode_off.
				switch (repeatMode) {
				case ONE_TRACK:
					subItemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem modeSubItem = repeatModeMenu.findItem(subItemResId);
				if (modeSubItem != null){
					modeSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the selected options menu item.
	 * @param item Menu item
     */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

        // Stays false for unhandled items, which are then passed to the base class.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This action only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

           case R.id.refresh: {

               // The scroll position is saved before the playlist is replaced by the expansion
               // result.
               savePlaylistState();
               // Launch the PlaylistManager service to expand the playlist.
               expandPlaylist();
               getEventName();
               getString(R.string.Audio188962_activity_title);
               Analytics.trackEvent("Audio", "Refresh", "Audio188962"); //$NON-NLS-1$
               Analytics.trackEvent("Audio", "Refresh", null); //$NON-NLS-1$

               result = true;
               break;
           }

            // The shuffle items leave result false, so the base class also receives them
            // afterwards.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // We may not be running yet
                if (audioService != null){
                    final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            // Repeat changes need a loaded playlist; without one result stays false and the base
            // class handles the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

            case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

            // Text is chosen in order: the service's now-playing text plus a shareable URI;
            // otherwise the current item of our playlist through buildListeningText; otherwise the
            // TrackNames name for lastTrackIndex. Example: now playing "X" with shareable URI U
            // gives listening_to("X") followed by a space and U.
            case R.id.share: {
                // Build the "Listening to:" string
                String listeningText = "";
                // The no_track text is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Add the track URL if the item allows sharing it
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the current track from the playlist. Build the string.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                // Nothing usable from service or playlist, so a name is looked up by index.
                if (listeningText.length() == 0) {
                    final String currentTrackName = TrackNames.getName(this, lastTrackIndex);
                    listeningText = getString(R.string.listening_to, currentTrackName);
                }

                // Sent as a plain-text ACTION_SEND intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //$NON-NLS-1$
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                result = true;
                break;
            }

        }

        // Items handled above return true without reaching the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}

	/**
	 * Return whether both the audioService and playlist references exist and
	 * the audioService plays this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		// Gates receiver updates, seeking and the pause button, so another playlist's playback
		// doesn't drive these controls.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int elementResId) {
		// elementResId is a track index; an invalid index adds nothing. Group ids encode the
		// action (6 info, 1 to 3 sounds, 4 share) and the item id carries the track index back to
		// onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(elementResId)) {
			return;
		}

		final AudioItem item = playlist.getItem(elementResId);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists.
			contextMenu.add(6, elementResId, 0,
					R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item is only offered if there is telephony on the device
		if (ringtoneAllowed && hasTelephony()) {
			// Ringtone is offered only on devices with telephony.
			contextMenu.add(1, elementResId, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(2, elementResId, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(3, elementResId, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(4, elementResId, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 is passed to the base class.
		int elementResId = item.getItemId();
		if (elementResId == -1) {
			return super.onContextItemSelected(item);
		}
		// Dispatch by group id. For the sound groups, with write-settings access the storage
		// permission step follows at once; without it the user is sent to the settings screen and
		// onActivityResult resumes the chain.
		switch(item.getGroupId()) {
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(1, elementResId);
				}
				else {
					requestSettingsPermission(1, elementResId);
				}
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(2, elementResId);
				}
				else {
					requestSettingsPermission(2, elementResId);
				}
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(3, elementResId);
				}
				else {
					requestSettingsPermission(3, elementResId);
				}
			}
			break;
		}
		// Shares one item's text, falling back to a TrackNames name when buildListeningText
		// returns empty.
		case 4: {
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(elementResId);
					if (audioItem != null) {
						String listeningText = buildListeningText(audioItem);
						if (listeningText.length() == 0) {
							final String currentTrackName = TrackNames.getName(this, lastTrackIndex);
							listeningText = getString(R.string.listening_to, currentTrackName);
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain"); //$NON-NLS-1$
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		}

		case 6: {
			if (playlist != null) {
				final AudioItem theItem = playlist.getItem(elementResId);
				if (theItem != null) {
					theItem.type.isLiveStream();
					// Fetch the track info behind a progress dialog
					pendingItem = theItem;
					// Showing managed dialog 3 triggers onPrepareDialog, which starts the fetch
					// for pendingItem, so a restored dialog restarts the fetch too.
					showDialog(3); // Progress dialog
				}
			}
			break;
		}

		// Downloads then plays. A PendingIntent carrying the PLAY action, track index, playlist
		// id, manager prefix, title and a nested reload PendingIntent goes to the cache service,
		// directly if bound, otherwise in a DOWNLOAD intent with AUTOPLAY set. Live streams and
		// non-downloadable items are skipped.
		case 11: {
			// Download the item and play it afterwards
			if (playlist != null) {
				final AudioItem itemWithData = playlist.getItem(elementResId);
				if (itemWithData != null && itemWithData.isDownloadable() && !itemWithData.type.isLiveStream()) {
					// Request codes from IdGenerator keep these PendingIntents distinct, so one
					// track's intent doesn't return an existing one made for another.
					final int playIntentRC = IdGenerator.next();
					final Playlist playlistForIntent = playlist;
					final String pendingTrackTitle = itemWithData.title;
					Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", elementResId);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					if (playlistForIntent != null) {
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
								playlistForIntent.id);
					}

					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
							Audio188962_PlaylistManager.getActionPrefix());
					if (pendingTrackTitle != null && !pendingTrackTitle.isEmpty()) {
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE",
								pendingTrackTitle);
					}
					// Pass an intent that reloads the playlist before playing
					final Intent pendingPlaylistLoad = Audio188962_PlaylistManager.newLoadIntent(this,
							PLAYLIST_DATA_FILE);
					// The nested intent reloads the playlist from PLAYLIST_DATA_FILE before
					// playback.
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(), pendingPlaylistLoad, 0));
					PendingIntent playIntentPI = PendingIntent.getService(
							this,
							playIntentRC, playIntent, 0);
					// A null PendingIntent means nothing is queued and an error toast is shown.
					if (playIntentPI != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(itemWithData.uri,
									false, true, playIntentPI);
						}
						else {
							// Enqueue it on the AudioCacheService
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
									itemWithData.uri);
							// Set the autoplay flag to ensure playback
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
									playIntentPI);
							startService(cacheIntent);
						}
						getEventName();
						getString(R.string.Audio188962_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio188962"); //$NON-NLS-1$
					}
					else {
						// Problem making the pending intent
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		// Download only, with AUTOPLAY false when going through the service intent; live streams
		// and non-downloadable items are skipped.
		case 12: {
			// Download the item without playing it
			if (playlist != null) {
				final AudioItem theItem = playlist.getItem(elementResId);
				if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(theItem.uri);
					} else {
						// Enqueue it on the AudioCacheService
						Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
								theItem.uri);
						// Clear the autoplay flag to prevent autoplay
						cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					}
				}
			}
			break;
		}

		// Cancelling requires a bound cache service; otherwise nothing happens.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				final AudioItem theItem = playlist.getItem(elementResId);
				if (theItem != null) {
					audioCacheService.cancelDownload(theItem.uri);
				}
			}
			break;
		}
		// Groups 14 and 15 both play the track and record a play event.
		case 14: {
			// Play the selected item
			playTrackAt(elementResId);
			getEventName();
			getString(R.string.Audio188962_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio188962"); //$NON-NLS-1$
			break;
		}

		case 15: {
			playTrackAt(elementResId);
			getEventName();
			getString(R.string.Audio188962_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio188962"); //$NON-NLS-1$
			break;
		}

		// Pauses only when this is the current track of the playlist the service plays.
		case 16: {
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(elementResId)) {
					// Pause playback
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		}

		// Stops only when this is the current track of the playlist the service plays.
		case 17: {
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(elementResId)) {
					// Stop playback
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		}

		// Resets a track's progress to 0. For the playing track the service also seeks to the
		// start; for any other track a bound cache service is needed. Rows redraw only when
		// something was done.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(elementResId)) {
					// Replay the current track from the start
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(elementResId), 0);
					}
					handled = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(elementResId), 0);
					handled = true;
				}
				if (handled) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Deletes the cached file, directly when bound or through a DELETE intent to the cache
		// service.
		case 19: {
			// Delete from cache
			if (playlist != null) {
				final AudioItem theItem = playlist.getItem(elementResId);
				if (theItem != null) {
					if (audioCacheService != null) {
						final String deleteUrl = theItem.uri;
						audioCacheService.deleteCachedFile(deleteUrl);
					}
					else {
						// Call the AudioCacheService to delete the cached item
						Intent deleteCacheIntent = new Intent(
								"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteCacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
								theItem.uri);
						startService(deleteCacheIntent);
					}
				}
			}
			break;
		}

		// Group ids not listed here go to the base class.
		default:
			return super.onContextItemSelected(item);
		}

		// Every listed group reports the item as handled, even when a check made it do nothing.
		return true;
	}

	/**
	 * Request storage permission to set a ringtone or sound (including notification and alarm).
	 * @param permissionType 1 for ringtone, 2 for notification, 3 for alarm.
	 * @param elementResId The track index.
	 */
	private void requestStoragePermission(int permissionType, int elementResId) {
		// Pending type and index are recorded first so the asynchronous permission callback knows
		// what to apply. permissionType doubles as the request code, so cases 1 to 3 of
		// onRequestPermissionsResult map back to the sound type.
		pendingPermissionType = permissionType;
		pendingTrackIndex = elementResId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The rationale is shown when the user has denied before; the request follows only
				// after OK.
				final String message = getString(R.string.file_save_permission_request);

				// Show an explanation to the user; after the user sees it,
				// request the permission.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Reset the pending info to ignore
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the pending field, equal to permissionType unless
										// reset by a later call.
										ActivityCompat.requestPermissions(
												Audio188962.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				// Back press or touch outside goes to cancelListener and clears the pending
				// request.
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
			return;
		}

		// There is storage permission; set the ringtone, notification, or alarm
		switch (permissionType) {
			// Permission is already held, so the sound is set at once and the pending state
			// cleared.
			case 1:
				setRingtoneOrSound(elementResId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(elementResId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(elementResId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reset the pending info to ignore it
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener handles both buttons and branches on which was pressed; cancelling the dialog
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * Callback with the result from calling requestPermissions(...)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// An empty grantResults means the request was interrupted, so nothing is set. Pending
		// state is cleared for every request code, including those passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending info to ignore it
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request permission to write system settings, needed to set a ringtone or sound.
	 * @param permissionType 1 for ringtone, 2 for notification, 3 for alarm.
	 * @param elementResId The track index.
	 */
	private void requestSettingsPermission(int permissionType, int elementResId) {
		// WRITE_SETTINGS is granted on a settings screen rather than a runtime dialog, so OK opens
		// ACTION_MANAGE_WRITE_SETTINGS for this package and onActivityResult continues with
		// REQUEST_WRITE_SETTINGS.
		pendingPermissionType = permissionType;
		pendingTrackIndex = elementResId;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Return whether write setting access is granted. It is assumed to be available
	 * in API levels below 23.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M).
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Receives stream metadata from the MetadataTask callback. The fields are cleared at once, and
	 * the dialog work is posted to handler, created on the UI thread with the activity, so it runs
	 * there whichever thread calls this.
	 */
	private void showTrackInfo(final AudioItem itemWithData, final TrackMetadata2 metadata) {
			infoTask = null;
			pendingItem = null;
			// Dismiss the progress dialog and show the track info
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {

						// Dismisses and forgets the progress dialog so it isn't restored later.
						removeDialog(3);
						// TrackMetadata2.empty() is compared by reference as the no-data marker.
						if (metadata != null &&
								metadata != TrackMetadata2.empty()) {
							final String newLine = System.getProperty("line.separator");
							// Example: item title "Radio" and song "Live Set" give "Radio", a
							// blank line, then "Live Set".
							if (metadata.getSongTitle().length() > 0) {
								trackInfoTitle = itemWithData.title + newLine +
										newLine + metadata.getSongTitle();
							} else {
								trackInfoTitle = itemWithData.title;
							}
							// A status of 0 is shown as offline and any other value as
							// online. The remaining lines show the listener counts and bitrate,
							// one per line.
							trackInfoShoutcast = getString(metadata.status == 0 ?
									R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
									getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
									getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
									getString(R.string.metadata_bitrate, metadata.bitrate);
						} else {
							trackInfoTitle = itemWithData.title;
							trackInfoShoutcast = "";
						}
						// Streams have no artist, album or year here, so those sections are
						// hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = itemWithData.description;
						trackInfoScrollY = 0;

						// Create the alert dialog
						showingTrackInfo = true;
						// onPrepareDialog fills the dialog from the fields just set.
						showDialog(2);
						// The analytics label depends on whether the URL is the one recorded as
						// lastBadHtml.
						if (hasNewTrackInfo(itemWithData.uri)) {
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						}
						else {
							Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
				});
			}
	}

	/**
	 * False for a null URL or the URL recorded in lastBadHtml; any other URL counts as new, even
	 * one fetched before.
	 */
	private boolean hasNewTrackInfo(final String trackUrl) {
			final boolean result = ((trackUrl != null) && !trackUrl.equals(lastBadHtml));
			return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        ProgressDialog pdialog;
        Dialog result = null;
        switch (id) {
		// Each creation inflates a fresh info view and keeps it in trackInfoView, so
		// onPrepareDialog and onSaveInstanceState read the current one. Both OK and cancel clear
		// showingTrackInfo.
		case 2: {
			// Build the track info dialog
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Reset the showing track info flag
                    showingTrackInfo = false;
				}
			};
			AlertDialog trackInfoAlertDialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).
					setOnCancelListener(cancelListener).create();
			result = trackInfoAlertDialog;
			break;
		}
		// Indeterminate progress while the metadata loads; cancelling it cancels the running task
		// and removes the dialog.
		case 3: {
			pdialog = new ProgressDialog(this);
			result = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Upon cancellation of this dialog, cancel the running infoTask.
				@Override
				public final void onCancel(DialogInterface arg0) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default: {
			result = super.onCreateDialog(id);
			break;
		}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog(2), so the dialog reflects the current fields even when the
		// dialog was created earlier.
		if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
				// Set the text views from the saved info
				// Title
				TextView sv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (sv != null) {
					// An empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						sv.setText(trackInfoTitle);
					}
					else {
						sv.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				sv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text together only when its
				// value is non-empty; otherwise all three are GONE. Album, year, server and
				// description follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (sv != null) {
						sv.setText(trackInfoArtist);
						sv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
				}
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				sv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (sv != null) {
						sv.setText(trackInfoAlbum);
						sv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
				}
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				sv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (sv != null) {
						sv.setText(trackInfoYear);
						sv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
				}
				// SHOUTcast
				View serverHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View serverLine = trackInfoView.findViewById(R.id.shoutcast_line);
				sv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (serverHeading != null)
						serverHeading.setVisibility(View.VISIBLE);
					if (serverLine != null)
						serverLine.setVisibility(View.VISIBLE);
					if (sv != null) {
						sv.setText(trackInfoShoutcast);
						sv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (serverHeading != null)
						serverHeading.setVisibility(View.GONE);
					if (serverLine != null)
						serverLine.setVisibility(View.GONE);
					if (sv != null)
						sv.setVisibility(View.GONE);
				}
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				sv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setText(trackInfoDescription);
						sv.setVisibility(View.VISIBLE);
						// Posting the scroll waits for layout, so the saved offset applies to the
						// measured text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The progress dialog is starting up; fetch the info for pendingItem.
			final AudioItem itemWithData = pendingItem;
			// Three paths: a live stream with a new URL fetches server metadata; a live stream
			// with the failed URL shows empty metadata at once; files and assets use a
			// TrackInfoTask subclass. A null item ends the dialog with a toast.
			if (itemWithData != null) {
				if (itemWithData.type.isLiveStream()) {
					if (hasNewTrackInfo(itemWithData.uri)) {

						pendingItem = itemWithData;
						// Get the stream's server metadata
						final MetadataTask shoutcastInfoTask = new MetadataTask(
								new MetadataTask.DownloadCallback() {
									@Override
									public void onError(String url, int errorCode) {
										// Only codes -1 and -3 record the URL, so later requests
										// for it skip the fetch.
										if (errorCode == -3 || errorCode == -1) {
											lastBadHtml = url;
										}
										// The failure arrives next as TrackMetadata2.empty().
									}

									@Override
									public void onMetadataDownloaded(final TrackMetadata2 metadata) {
										// Also called on failure, with TrackMetadata2.empty().
										showTrackInfo(itemWithData, metadata);
									}
								});
						// Kept in infoTask so the progress dialog's cancel listener can stop it.
						infoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[] { itemWithData.uri });
					}
					else {
						// Known failing URL: shows the item's own title and description without
						// fetching.
						showTrackInfo(itemWithData, TrackMetadata2.empty());
					}
				}
				else {
					pendingItem = itemWithData;
					// Get the file's metadata
					TrackInfoTask dataTask = null;
					// A null metadata object is tolerated: the title falls back to the item's, and
					// album, artist and year become empty.
					final MetadataListener callback =
							new MetadataListener() {

						@Override
						public void onMetadataLoaded(final TrackMetadata metadata) {
							infoTask = null;
							pendingItem = null;
							// Dismiss the progress dialog and show the track info
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty metadata title also falls back to the item
										// title.
										trackInfoTitle = (metadata != null && metadata.title.length() > 0) ?
												metadata.title : itemWithData.title;
										trackInfoAlbum = (metadata != null) ? metadata.album : "";
										trackInfoArtist = (metadata != null) ? metadata.artist : "";
										trackInfoYear = (metadata != null) ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = itemWithData.description;
										trackInfoScrollY = 0;

										// Create the alert dialog
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset items are read through an AssetFileDescriptor; other items are passed
					// to FileInfoTask as URI strings.
					if (itemWithData.isAsset()) {
						dataTask = new AssetInfoTask(callback);
						infoTask = dataTask;
						try {
							// Asset paths are relative to the playlist's asset folder, if any
							String assetPath = itemWithData.uri;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							final String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								assetPath = folder + "/" +
										itemWithData.uri;
							}

							// openFd throws IOException when the asset can't be opened, which the
							// catch below handles.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							dataTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On failure the pending state is cleared and the progress dialog
							// replaced by a toast.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio188962.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						// Non-asset items are read from their URI.
						dataTask = new FileInfoTask(callback);
						infoTask = dataTask;
						dataTask.execute(new String[] { itemWithData.uri });
					}
				}
			}
			else {
				// No item to describe: the dialog is removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio188962.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access was granted and a request is pending, the
		// storage permission step follows; otherwise the pending request is dropped. The grant is
		// read from canWriteSettings, not from resultCode.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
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
	 * Point the service's playlist at the newly loaded playlist, keeping the
	 * track the service is currently playing selected.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist) {
		// If the service's list differs from ours but is the same playlist as the new one, the
		// service's current track is located in the new list: by its index if that still points at
		// the current item, else by indexOf, else by URI. Example: service on the item now at
		// index 5 sets index 5. A service list of another playlist returns unchanged.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServiceList = audioService.getPlaylist();
			if (audioServiceList != null) {
				// Runs before the comparisons below.
				Playlist.prepare();
				if (!audioServiceList.matches(playlist)) {
					if (!audioServiceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newTrackIndex = audioServiceList.getCurrentIndex();
					if (newTrackIndex == -1 ||
							!AudioItem.areSame(audioServiceList.getItem(newTrackIndex), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						final AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							newTrackIndex = newPlaylist.indexOf(newItem);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(newItem.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// Carries the service's playback state into the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// reloadPlayer is computed before playlist is replaced, so it compares against the old
			// playlist: true when the service has none or plays the old one.
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean reloadPlayer = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read from preferences and applied to the loaded playlist, so the
				// user's stored choices override what the saved file held.
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// Get the playlist from the Audio188962_PlaylistManager
				Playlist theTempPlaylist = Audio188962_PlaylistManager.getLastPlaylist();
				if (theTempPlaylist != null) {

					playlist = theTempPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// The service is pointed at the new list before the adapter refresh, which may
					// auto start a track.
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back to PLAYLIST_DATA_FILE.
					savePlaylist();

					if (reloadPlayer) {
						// Switch the player over to the new playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Controls refresh after the switch so they reflect the new playlist.
					updateControls();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist data was available. Expand the playlist.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without saving, since the expand request asked
				// the manager to save; progress is hidden even when no playlist came back.
				boolean reloadPlayer = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// Get the playlist from the Audio188962_PlaylistManager
				Playlist theTempPlaylist = Audio188962_PlaylistManager.getLastPlaylist();
				if (theTempPlaylist != null) {

					playlist = theTempPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reloadPlayer) {
						// Switch the player over to the new playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshing();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved. No UI update is needed.
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
				// UI, by hiding the refresh progress.
				final String statusStr =
						intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					final PlaylistStatus theStatus = PlaylistStatus.valueOf(statusStr);
					switch (theStatus) {
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					case ERROR_LOADING:
						// No UI update
						break;
					case ERROR_SAVING:
						// No UI update
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore updates if this activity's playlist isn't playing.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				String statePref =
						intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name for valueOf.
				final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(statePref);
				switch (state) {
				// A new track is starting: title set, pause shown, blink stopped, position reset.
				case Preparing:
					// Update the screen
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
				// Stopped: position reset, play shown, blink stopped, and any title other than the
				// no_track text cleared.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopTitleBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Clear the text
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateControls also restarts the once-a-second seekUpdater.
					updateControls();
					setPlayPauseVisible(true);
					stopTitleBlink();
					break;
				case Paused:
					// Paused: play shown and the current time starts blinking.
					setPlayPauseVisible(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}
				// Rows redraw after every state change so they reflect the playing track.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the UI with the new position
				if (seekBar != null) {
					// Position uses the same units as the seek bar's maximum, set from getDuration
					// in updateControls.
					final int currentPosition =
							intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					// Update the time view
					final String timeDisplay = TimeFormatter.format(currentPosition);
					setCurrentTime(timeDisplay);
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName =
						intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. While stopped with a real
				// title showing, the new text is replaced by an empty title.
				if (trackName != null && trackName.length() != 0) {
					// If the player is stopped and a track title had been shown,
					// clear the title instead of showing the new text.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}
				else {
					trackName = getString(R.string.no_track);
				}
				setTrackTitle(trackName);
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title text.
				final String messageText = intent.getStringExtra(
						"com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Set the track at trackIndex as the specified sound. UI feedback is
	 * provided as a Toast message.
	 * @param trackIndex The track index.
	 * @param soundType The type of sound to set; One of
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void setRingtoneOrSound(int trackIndex, int soundType) {
		// See if external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		}
		else {
			// Without mounted external storage, a toast names the sound type and nothing is set.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// This local hides the field of the same name; the field is not changed.
		AudioItem pendingItem = null;
		if (playlist != null) {
			// Try to get the specified track item using the index
			if (playlist.isValidIndex(trackIndex)) {
				pendingItem = playlist.getItem(trackIndex);
			}

			if (pendingItem != null) {
				// Live streams can't be used as sounds
				if (pendingItem.type.isLiveStream()) {
					Toast.makeText(Audio188962.this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone needs telephony; notification and alarm sounds don't.
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					// Missing telephony
					Toast.makeText(Audio188962.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService receives the item, the playlist's folder and the sound type;
				// its result broadcasts reach SetRingtoneReceiver.
				Intent intent = new Intent(Audio188962.this, SetRingtoneService.class);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", pendingItem);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Return the name of the sound type for a sound operation. Currently ringtone,
	 * notification, and alarm values are supported.
	 * @param soundType The type of sound to set; One of
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 * @return The name of the targeted sound type.
	 */
	private String getSoundTypeName(int soundType) {
		String result = null;
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * Return the 'Listening to' text for the specified track item, in the form
	 * Title (artist, album, year), followed by the URL if it is to be shared.
	 * @param item The AudioItem
	 * @return The 'Listening to' text for the item.
	 */
	private String buildListeningText(final AudioItem item) {
		String listeningText = "";
		// A null item yields the empty string.
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String artistStr = item.artist;
				final String composerStr = item.album;
				final String genreStr = item.year;
				boolean artistExists = (artistStr != null &&
						artistStr.length() > 0);
				boolean composerExists = (composerStr != null &&
						composerStr.length() > 0);
				boolean genreExists = (genreStr != null &&
						genreStr.length() > 0);
				boolean showComposerAndOrGenre = composerExists || genreExists;
				// Example: title "Song", artist "A" and year "Y" give "Song (A, Y)". A title with
				// no artist, album or year stays bare.
				if (artistExists || showComposerAndOrGenre) {
					// Present fields are joined with ", " in the order artist, album, year: album
					// "B" and year "Y" alone give "Song (B, Y)".
					StringBuilder sb = new StringBuilder();
					sb.append(trackTitle).append(" ("); //$NON-NLS-1$
					if (artistExists){
						sb.append(artistStr);
						if (composerExists) {
							sb.append(", ").append(composerStr);
						}
						if (genreExists) {
							sb.append(", ").append(genreStr);
						}
					}
					else if (composerExists){
						sb.append(composerStr);
						if (genreExists) {
							sb.append(", ").append(genreStr);
						}
					}
                    else if (genreExists) {
                        sb.append(genreStr);
					}
					// Close the metadata parenthetical
					sb.append(")"); //$NON-NLS-1$
					trackTitle = sb.toString();
				}
				// A shareable URI is appended after a space.
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

				listeningText = trackTitle;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// With no title, the URI alone is used.
				listeningText = item.uri;
			}
		}
		// A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();

			// Gives our playlist to the service and plays its current index, or 0 with no
			// playlist; the service is started, not only bound. With no service bound, the tap
			// does nothing.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio188962_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio188962"); //$NON-NLS-1$
				}
			}
			else if (viewId == R.id.pause) {
				// Pause is only sent to a bound service.
				if (audioService != null) {
					// Pause the audio
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Stop the audio.
					final Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// If the service plays our playlist it moves back; otherwise only our playlist's
				// cursor moves and the rows redraw, with no sound.
				if (isPlayingPlaylist()) {
					final Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					// Move the playlist to the previous track
					playlist.previous();
					// Refresh the adapter
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// Same rule as prev: the service advances only when it plays our playlist;
				// otherwise the cursor moves with a manual advance reason.
				if (isPlayingPlaylist()) {
					// The AudioService is playing this playlist; move to the next track.
					final Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					// Move the playlist to the next track
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Refresh the adapter
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggle the shuffle mode
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Rotate through the repeat modes
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each.
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void showRefreshing() {
		// Without a menu item yet, the request is kept in startProgressWhenReady and applied by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears any request still waiting for the menu.
		startProgressWhenReady = false;
	}

	/**
	 * If the service is playing this activity's playlist, restore the seek bar,
	 * times and Now Playing text; otherwise reset them.
	 */
	private void updateControls() {
		// The seek bar is looked up again on each call; without it nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Live values are shown only when bound and playing our playlist; otherwise the idle state
		// below applies.
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);

			// Update the position and current song displays
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, no text is stored, or
				// the no_track text shows, so an error message isn't overwritten.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentPosition = audioService.getCurrentPosition();
				// -1 means the position isn't known yet and shows as 0:00.
				if (currentPosition != -1){
					seekBar.setProgress(currentPosition);
					final String currentTimeText =
							TimeFormatter.format(currentPosition);
					setCurrentTime(currentTimeText);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int totalDuration = audioService.getDuration();
				if (totalDuration != -1){
					final String totalTimeText =
							TimeFormatter.format(totalDuration);
					setTotalTime(totalTimeText);
				}
				else {
					setTotalTime("0:00");
				}
				// seekUpdater re-posts itself every 1000 ms while playing, keeping the bar moving.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				// Not playing
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while our playlist plays; the time text follows the
			// thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Set the media player's position to this value,
					// and update the current time
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
					// Nothing to do
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
					// Nothing to do
				}
			});
			// Set the media control UI to either show playing or paused
			final boolean mp3Set = audioService.isPlaying();
			// Pause appears only while the service is actually playing.
			setPlayPauseVisible(mp3Set);
			return;
		}

		// Idle state: seek bar disabled, play shown, times reset and the no_track title.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		setPlayPauseVisible(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTitleBlink();

		// Rebind the adapter so all elements get updated properly
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Load the saved playlist.
	 * @param maxAgeMs The maximum age in ms of the saved playlist to be
	 * accepted for use.
	 */
	private void loadPlaylist(final long maxAgeMs) {
		// The result arrives as PLAYLIST_LOADED, read through getLastPlaylist, or as
		// PLAYLIST_NOT_LOADED, which starts an expansion. maxAgeMs sets how old the saved data may
		// be.
		final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.action.LOAD",
				null, this, Audio188962_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);
		startService(intent);
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		// Save the playlist to internal storage
		final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188962.PlaylistManager.action.SAVE",
				null, this, Audio188962_PlaylistManager.class);
		// The playlist object is handed to the manager with setLastPlaylist before the service
		// starts, since the intent carries only the file name.
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
		Audio188962_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(final boolean andPlaying) {
		// Pause shows only if asked for and our playlist is the one playing; e.g. the service
		// playing another playlist leaves play visible.
		boolean showPause = andPlaying && isPlayingPlaylist();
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any mode other than SHUFFLE is drawn like SEQUENTIAL, with the plain icon in the
			// secondary colour; SHUFFLE keeps the icon and uses themeColor.
			switch (newMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode newMode) {
		 final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and unknown modes use the plain icon in the secondary colour; ONE_TRACK switches
			// to the repeat-one icon; ONE_TRACK and ALL_TRACKS use themeColor.
			switch (newMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText mirrors the shown text; it is saved in the instance state and compared with
		// the no_track text elsewhere.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
	}

	private void stopTitleBlink() {
		// Stop the blinking and leave the current time visible
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Check whether the cached file with the given name exists. */
	private boolean cachedFileExists(String fileName) {
		// False when the cache service isn't bound or the name is null or empty; otherwise checks
		// the file at the path getPath returns.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Each run flips the current time view between visible and invisible, making the time blink
	 * while paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Toggle the visibility of the current time
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time, then re-posts itself after 1000 ms while the service plays;
	 * a pause ends the chain and updateControls starts a new one.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1){
					seekBar.setProgress(currentPosition);
					final String currentTimeText =
							TimeFormatter.format(currentPosition);
					setCurrentTime(currentTimeText);
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Walks the playlist in the background and reconciles each tracked cache entry with the files
	 * on disk and the service's playback, returning whether anything changed; onPostExecute then
	 * redraws the list. The activity field must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio188962 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Null playlist or unbound cache service means no changes are made.
			final Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;

			// Bring the state of each cached playlist item in line with the
			// files on disk and the state of the audio service.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// deleteStreamsImmediately holds isCacheEnabled and autoResume holds
				// isAutoDownloadEnabled; when the first is false, every cached flag found below is
				// cleared.
				final boolean deleteStreamsImmediately =
						CacheSettings.isCacheEnabled();
				final boolean autoResume =
						CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// True when the service holds this same playlist, whether or not audio is
					// running.
					final boolean isPlaying =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, items are compared against AudioItem.empty(),
					// so none match.
					final AudioItem playingItem = isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int trackIndex = 0; trackIndex < trackCount &&
							!isCancelled(); trackIndex++) {
						final AudioItem currentItem =
								activity.playlist.getItem(trackIndex);
						if (currentItem != null) {
							final String trackUri = currentItem.uri;
							final boolean matchResult = currentItem.isSameAs(playingItem);
							if (activity.audioCacheService.isTracked(trackUri)) {
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									// Clear the cached state if the file is gone
									if (!(deleteStreamsImmediately &&
											activity.cachedFileExists(cacheItem.fileName))) {
										// The cached flag is cleared when the file is gone or
										// caching is disabled.
										activity.audioCacheService.setFlag(trackUri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Does the file actually exist, or is it gone?
									if (deleteStreamsImmediately &&
											activity.cachedFileExists(cacheItem.fileName)) {
										// A DOWNLOADED entry with its file present gets the cached
										// flag; otherwise it is reset to NONE.
										activity.audioCacheService.setFlag(trackUri, true);
									}
									else {
										// Set to NONE to force a download when used
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// Read after the updates above from the same CacheItem object.
								final CacheItem.CacheState cacheState = cacheItem.state;

								// If auto-resume of downloads is enabled, enqueue QUEUED items.
								if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued entries are re-queued only for downloadable, non-live
									// items.
									if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
										activity.audioCacheService.download(currentItem.uri);
									}
								}
								// If the cached item is in PLAYING or STREAMING state and the
								// audioService is not playing it, set it to STOPPED state.
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !matchResult)) {
									// PLAYING or STREAMING entries the service isn't playing
									// become STOPPED.
									activity.audioCacheService.setState(
											trackUri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The matching playing item's state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaying && matchResult) {
								// Set the cache state based on the state of the audioService
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(
												trackUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(
												trackUri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(
											trackUri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// No audio service - check that downloaded items are still present
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount &&
							!isCancelled(); trackIndex++) {
						final AudioItem currentItem =
								activity.playlist.getItem(trackIndex);
						if (currentItem != null) {
							final String trackUri = currentItem.uri;
							if (activity.audioCacheService.isTracked(trackUri)) {
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									if (!(deleteStreamsImmediately &&
											activity.cachedFileExists(cacheItem.fileName))) {
										// Clear the cached state
										activity.audioCacheService.setFlag(trackUri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Does the file actually exist, or is it gone?
									if (deleteStreamsImmediately &&
											activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(
												trackUri, true);
									}
									else {
										// Set to NONE to force a download when used
										activity.audioCacheService.setState(
												trackUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed for AsyncTask's untyped result.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Cancelled tasks and runs without changes leave the list as it is.
			boolean dataChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
