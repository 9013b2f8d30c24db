/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView and drives playback
 * through a bound AudioService, using play, pause, skip, seek, shuffle and repeat controls. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Audio189873_PlaylistManager service, which replies through
 * local broadcasts. Three receivers registered in onStart and removed in onStop carry state from
 * the services back into the views. Each control change passes through updateControls, which
 * redraws only when this screen's playlist is the one the service is playing. Shuffle and repeat
 * modes persist in a named preferences file, while list position persists in the activity's own
 * preferences. Context menu actions cover track info dialogs, sharing, downloads, and setting a
 * track as ringtone, notification or alarm after permission requests.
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
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for the PlaylistAdapter, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu here.
 */
public class Audio189873
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	public final @Override String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	protected final @Override String getActivityTitle() { return getString(R.string.Audio189873_activity_title); }

	protected final @Override void setContentLayout() { setContentView(R.layout.audio_main); }

	protected final @Override String getActivityType() { return "Audio"; }

	/// @brief Stores the background color of the music controls layout.
	/// @details This is set in applyColors() when a background color is passed.
	private int layoutBackgroundColor;

    /// @brief Stores the current playback status text.
	/// @details Kept so that it can be compared with strings retrieved from resources.
	private String statusText;

    /// Cache and audio service related members.
	private AudioService audioService;
	/**
	 * This field is non-null only while the receiver is registered: onStart creates and registers
	 * it when null, and onStop unregisters it and sets it back to null. The same pattern holds for
	 * setRingtoneReceiver and playlistManagerReceiver below.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true and false by cacheServiceConnection as the cache service connects and disconnects.
	 */
	private boolean cacheServiceBound;
	/**
	 * When non-null, context menu download, cancel and delete actions call this service directly;
	 * when null, most of them fall back to startService intents aimed at AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Any running sync task is cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated layout inside track info dialog 2; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads the scroll position of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved across recreation and reapplied by a posted
	 * scrollTo in onPrepareDialog; showTrackInfo and the file metadata listener reset it to 0 for
	 * each new item.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching. It survives recreation through the
	 * "GettingTrackInfo" key, and a non-null value after restore counts as showing track info in
	 * onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task now running for dialog 3; onDestroy and a cancel of the progress dialog
	 * both cancel it, and each completion path sets it back to null.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose metadata fetch reported an error; isNewTrackInfo compares
	 * against it so a second request for that stream skips the fetch. It is volatile so a write
	 * made from another thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources require the playlist manager to build the playlist; it decides
	 * whether onRestart reloads, whether onStop saves, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and onServiceConnected start track 0 if nothing from this
	 * playlist is playing; both clear it afterwards.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu starts the animation once the item is found. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;

	/**
	 * Passed to TrackNames.getName to produce the fallback share text when no track description is
	 * available.
	 */
	private int scrollToIndex = -1;
	/**
	 * The playlist shown in the list. It can be replaced by the manager's loaded instance in
	 * PlaylistManagerReceiver or by the service's own instance in onServiceConnected, so other
	 * code must not hold on to an old reference.
	 */
	private Playlist playlist;


	/**
	 * Cached seek bar; onStop clears it and updateControls finds it again, so handlers that use it
	 * check for null first.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Together with pendingPermissionTrack this remembers which sound kind (request codes 1 to 3)
     * and which track index a permission flow is for; -1 means no flow is pending. Every way out
     * of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial color kept only until applyThemeColors assigns a theme or caller color; it stays if
	 * no toolbar theme resolves and no color is passed.
	 */
	private int primaryColor = -1 - (1 << 29);
	private int secondaryColor = -1 - (1 << 29);

    /**
     * serviceBound and bindInProgress together keep onStart and playTrack from binding twice;
     * onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;

    /// Configurability.
	private boolean ringtoneAllowed = false;
	/**
	 * With these starting values the context menu offers track info and share, but no ringtone,
	 * notification or alarm entries, and the share action is shown in the options menu.
	 */
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean optionsShareAllowed = true;
    private TrackInfoLoader metadataTask;

    /// Miscellaneous persistent members.
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * runnables posted to it run on that thread's looper, the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

    /// Intent related member variables.
	private int autoPlayTrackIndex = -1;

	/// For resolving themes.
	private static AndromoActivity.ThemeResolver sharedHelper = new AndromoActivity.ThemeResolver();

	/**
	 * Theme lookup is delegated to one static resolver shared by all instances of this activity,
	 * passing "none".
	 */
	@Override protected final boolean resolveTheme()
	{ return sharedHelper.resolve(this, "none"); }
	/// Class definitions.

	// Receives notifications from the AudioService.

	/// @class AudioServiceReceiver
	/// @brief The BroadcastReceiver that handles broadcast messages from the playback service.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless this activity's playlist is the one the service is
		 * playing, so playback from another playlist never moves these controls. The remaining
		 * code dispatches on the action string.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingPlaylist()) return;

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// stateName must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other name and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before resetting progress.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// When playback stops, the title is blanked unless it already shows the
						// no_track text, so that placeholder is left in place.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused the current-time view blinks; Playing and Preparing stop
						// the blink and leave it visible.
						if (titleBlinker != null) titleBlinker.start();
						break;
					case Playing:
						// updateControls reads duration and position from the service and, while
						// playing, schedules progressUpdater again.
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Preparing:
						// Preparing already shows the pause button and the now-playing text, and
						// resets the time to 0:00 until the service starts posting positions.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default: break;
				}

				// Each row draws its own playback state, so the whole adapter is refreshed after
				// any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same integer becomes the seek bar progress and, through TimeFormatter,
					// the current-time label, so the seek bar max set in updateControls must use
					// the same unit as the service's duration.
					int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. Otherwise, if the service reports
				// Stopped and the title is not already the placeholder, the text is blanked; for
				// example a late text arriving after stop leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			// Track changes need no work here; the STATE_CHANGED that follows refreshes the rows.
			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text; a missing message changes nothing.
				String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
				return;
			}
		}
	}

	// Receives notifications from the AudioCacheService.

	/// @class AudioCacheServiceReceiver
	/// @brief The BroadcastReceiver that handles broadcast messages from the cache service.
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) {}
	}

	// Receives notifications from the PlaylistManager.

	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		/**
		 * Handles the replies of Audio189873_PlaylistManager to LOAD, EXPAND and SAVE requests;
		 * the PLAYLIST_NOT_LOADED reply leads straight to an expand request.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before playlist is replaced: it is true when the service exists
				// and either has no playlist or plays the old instance, and in that case the new
				// instance is handed to the service below.
				boolean playlistWasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences before the swap, so the loaded playlist takes
				// the user's saved repeat and shuffle modes rather than the ones it was stored
				// with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio189873_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and player state onto the new instance
					// before the list is redrawn.
					syncCurrentPlaylist();
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// A loaded playlist is saved straight back through the manager; the expanded
					// branch below does not save, because expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();
					if (playlistWasPlaying)
					{ audioService.setPlaylist(playlist); audioService.startPosition = 0; }
					updateControls();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null) titleBlinker.start();
					}
				}
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored copy was usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistWasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio189873_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncCurrentPlaylist();
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (playlistWasPlaying) { audioService.setPlaylist(playlist); audioService.startPosition = 0; }
				}
				// The refresh animation ends whether or not the manager produced a playlist.
				stopRefreshAnimation();
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (statusString == null) return;
				// The status extra must name a PlaylistStatus constant, or valueOf throws.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					// Only expansion errors end the refresh animation; load and save errors leave
					// the screen as it is.
					case ERROR_EXPANDING: stopRefreshAnimation(); break;
					case ERROR_LOADING: return;
					case ERROR_SAVING: return;
					default: break;
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		/**
		 * Both ringtone service results are received and consumed without changing the screen.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	protected @Override void onCreate(Bundle savedInstanceState)
	{
		// Tracks whether track info was on screen, or being fetched, before recreation; it and
		// showingTrackInfo decide the maximum age used when loading the playlist.
		boolean savedShowingTrackInfo = false;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio189873_activity_title);
		ViewStub controlLayout = (ViewStub) findViewById(R.id.music_controls);
		if (controlLayout != null)
		{
			controlLayout.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated controls keep the id from their
			// own layout.
			controlLayout.setInflatedId(-1);
			View inflated = controlLayout.inflate();
			if (inflated == null) controlLayout.setVisibility(View.GONE);
		}
		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility often; the other buttons only need their click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Set up the list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout manager is kept in a field so refreshPlaylistView can restore and
		// savePlaylistState can read the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the saved state.
		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) savedShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text that was showing, which also restores statusText for the
			// no_track comparisons.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for requests to auto-play tracks.

		Intent intent = getIntent();
		if (intent != null)
		{
			// On first creation the index comes from the launch intent; on recreation it comes
			// from saved state, where a consumed request was already reset to -1, so a rotation
			// does not replay the launch request.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Pre-load the current playlist from internal storage or build it from resources.
		if (! Audio189873_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Asks Playlist whether these track types and files need the playlist manager to
			// expand them.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio189873_track_types, R.array.Audio189873_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A stored playlist up to 86,400,000 ms (24 hours) old is accepted normally; when
				// track info was showing the maximum age passed is 0.
				long maxAge = (! showingTrackInfo && ! savedShowingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that does not need expanding is built directly from the resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path and the id set below are the same values expandPlaylist uses, so
				// both paths produce playlists with matching identity fields.
				builder.path = "Audio189873/playlist_555693_214224_189873";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio189873_track_files, R.array.Audio189873_track_titles,
						R.array.Audio189873_track_descriptions, R.array.Audio189873_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Restore the isExpandable status.
			if (savedInstanceState == null)
			{
				// While the manager is still busy, a fresh start recomputes the expandable flag,
				// but a recreation keeps the value restored from saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio189873_track_types,
						R.array.Audio189873_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh animation while the playlist is being expanded.
			if (Audio189873_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Set up the volume rocker.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attempt to attach an advertisement, if any.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation stays at -1.
		if (display != null) displayRotation = display.getRotation();

		// Apply the default color scheme.

		applyThemeColors(-1);
	}

    /**
     * A color of -1 means use the toolbar theme's foreground color; any other value is used as is.
     * The secondary color is derived from the primary through the toolbar theme and falls back to
     * the primary when no theme resolves. Transport controls and time labels take the primary
     * color, while the shuffle and repeat indicators take the secondary one until their update
     * methods highlight an active mode.
     */
    private void applyThemeColors(int color)
    {
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else primaryColor = color;
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		ImageView image;

		image = (ImageView) findViewById(R.id.play);
		if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) text.setTextColor(primaryColor);

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) text.setTextColor(primaryColor);

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.next);
		if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) text.setTextColor(primaryColor);
    }

	/**
	 * A background of -1 leaves the controls' background unchanged; the menu color is always
	 * passed on, where -1 again means use the theme.
	 */
	protected final @Override void applyThemeColors(int backgroundColor, int menuColor)
	{
		if (backgroundColor != -1)
		{
			layoutBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(layoutBackgroundColor);
		}

		applyThemeColors(menuColor);
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventPrefix()
	{ return "Audio".toLowerCase() + "_event"; }

	/**
	 * Binding is asynchronous: audioServiceConnection receives the service later, so
	 * updateControls here shows the idle state until then. The three receivers are registered only
	 * when their fields are null, which keeps a second onStart from registering twice.
	 */
	protected @Override void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

	    // Attempt to bind to the playback service.
	    if (! serviceBound && ! bindInProgress)
	    {
			// Set before bindService so that a later onStart or playTrack does not start another
			// bind while this one is pending.
			bindInProgress = true;
		    Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this,
				    AudioService.class);
		    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
		    // BIND_AUTO_CREATE creates the service if it is not running; the START action and
		    // player type 0 travel with the binding intent.
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }

		// Attempt to register for audio broadcasts.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// Update the UI.
		updateControls();
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
	 * expansion, a SAVED status reloads the file with the 24-hour maximum age, and any other
	 * status does nothing.
	 */
	protected @Override void onRestart()
	{
		super.onRestart();
		if (! playlistExpandable) return;

		AdManager.refresh();
		PlaylistStatus status = Audio189873_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist(86400000L);
	}

    protected @Override void onResume() { super.onResume(); }

	public @Override void onBackPressed() { super.onBackPressed(); }

	protected @Override void onPause()
	{
		super.onPause();
		// Stores scroll position, player state and current index each time the activity pauses.
		savePlaylistState();
		retainedForConfigChange = false;
	}

	public final @Override void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected @Override void onStop()
	{
		super.onStop();

		// Save the last-played playlist.
		if (playlistExpandable && ! Audio189873_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop any outstanding cache synchronization tasks.
		if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

	    // Detach from the audio service.
	    if (serviceBound || bindInProgress)
	    {
		    // Unbinding also covers a bind still in progress, so no connection outlives the
		    // stopped activity.
		    unbindService(audioServiceConnection);
		    serviceBound = false;
			bindInProgress = false;
	    }

		// Unregister for audio broadcasts.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear view caches.
		trackTitleView = null;

		// Clear persistently kept references.
		seekBar = null;

		// Stops the blink and forces the time view visible so it is not left hidden while stopped.
		if (titleBlinker != null) titleBlinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		// Stop the refresh animation.
		stopRefreshAnimation();
	}

    protected @Override void onDestroy()
    {
		// Cancelling the metadata task and dropping pendingItem keeps a late callback from opening
		// dialogs on a destroyed activity.
		if (currentTask != null) { currentTask.cancel(true); currentTask = null; }
	    pendingItem = null;
		audioService = null;

	    super.onDestroy();
    }

	public @Override Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that the activity is being retained across a configuration change.
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate. TrackInfoScrollY is written only while
	 * dialog 2 is showing, so on restore it otherwise takes the default 0 from getInt.
	 */
	public @Override void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putInt("AutoPlayTrack", autoPlayTrackIndex);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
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

	protected @Override void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected @Override void onUserLeaveHint() {}

	/**
	 * Hands the manager an empty playlist carrying only identity fields and modes, plus the
	 * resource ids of the track arrays, the storage filename and a save-after-expanding flag. The
	 * manager replies with PLAYLIST_EXPANDED, or with ERROR and ERROR_EXPANDING, and both replies
	 * stop the refresh animation started at the end.
	 */
	private void expandPlaylist()
	{
		// Request the playlist manager to expand and re-save the playlist.
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio189873_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio189873/playlist_555693_214224_189873";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager is handed a playlist with the same identity fields but no addTracks call;
		// the track arrays travel as resource ids in the extras below.
		Audio189873_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio189873_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio189873_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio189873_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio189873_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio189873_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/// @brief Updates the playlist view with the current Playlist instance.
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			// Set up the recycler view and its adapter.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio189873);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Restores the first fully visible row saved by savePlaylistState, 0 when nothing was
		// saved.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start playing the specified track or the first track if requested.
		if (playlist == null || audioService == null) return;
		// An explicit track index starts playback only when the service is stopped, or paused on a
		// different playlist; the index is cleared either way. For example, launching with
		// AutoPlayTrack 3 while the service already plays keeps the current playback and resets
		// the index to -1.
		if (autoPlayTrackIndex >= 0)
		{
			boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch))
				playTrack(autoPlayTrackIndex);
			autoPlayTrackIndex = -1;
		}
		else
		{
			if (! autoPlayPending) return;

			boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

			// Start playing the first track if none are currently playing.
			if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch))
				playTrack(0);
		}

		autoPlayPending = false;
	}

	/**
	 * Reconciles this playlist with the one the service holds. Playlist.prepare runs before
	 * matches. If they differ but are the same playlist, the current index is taken from the
	 * service's playlist when it still points at the service's current item, otherwise found by
	 * looking up that item and then its uri. The player state is copied, and finally the local
	 * playlist is handed to the service; a service playing a different playlist returns early and
	 * keeps its own.
	 */
	private void syncCurrentPlaylist()
	{
	    if (audioService == null || playlist == null) return;
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if (servicePlaylist != null)
	    {
		    Playlist.prepare();
		    if (! servicePlaylist.matches(playlist))
		    {
			    // Only continue if the service is playing the same playlist.
			    if (! servicePlaylist.isSamePlaylist(playlist)) return;

			    // Use the currently-playing track index.
			    int currentIndex = servicePlaylist.getCurrentIndex();
			    // An index of -1, or one whose item is not the service's current item, cannot be
			    // trusted, so the item is looked up in the local playlist instead.
			    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
			    {
				    // Try to determine the current index by looking up the current item.
				    AudioItem currentItem = audioService.getCurrentItem();
				    if (currentItem != null)
				    {
					    currentIndex = playlist.indexOf(currentItem);
					    if (currentIndex == -1)
						    currentIndex = playlist.indexOfUri(currentItem.uri);
				    }
				    else currentIndex = -1;
			    }

			    // A lookup that found nothing gives -1, which isValidIndex rejects, so the current
			    // index is left unchanged.
			    if (playlist.isValidIndex(currentIndex))
				    playlist.setCurrentIndex(currentIndex);
		    }

		    // Update the player state to match that of the one being played by the audio service.
		    playlist.playerState = audioService.getState();
	    }

	    // Update the current and start index.
	    audioService.setPlaylist(playlist);
	    // Every hand-over of a playlist to the service in this class also resets startPosition to
	    // 0.
	    audioService.startPosition = 0;
	}

	public final @Override void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) return;
		playTrack(position);
		Audio189873.getEventPrefix();
		getString(R.string.Audio189873_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio189873");
	}

	/// @brief Instructs the audio service to switch to playing the specified track.
	/// @param index - Index of the track to start playing.
	private void playTrack(int index)
	{
		// The index is set on the playlist before the service is checked, so without a service the
		// list still moves its current track.
		if (playlist != null) playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

		// Nothing more happens if the adapter has no item at this index or the service is not
		// bound yet.
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached title view makes updateControls treat the title as stale and show
		// the service's now-playing text again.
		trackTitleView = null;

        // If we haven't bound the service yet, now's the time.
	    if (! serviceBound)
        {
	        // When the service is not bound yet, the play intent also becomes the binding intent;
	        // updateControls then runs from onServiceConnected instead of here.
	        bindInProgress = true;
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		else updateControls();
	}

	/**
	 * A named preferences file, separate from the activity-private one used for the list position,
	 * holding the REPEAT_MODE and PLAYLIST_MODE strings.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and preferences; commit
	 * writes synchronously, so getRepeatMode reads the new value right away. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatButton(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Turning shuffle on reshuffles the local playlist, and the service's playlist only when its
	 * order differs from the local one, so an instance shared by both is not shuffled twice; with
	 * no local playlist the service's is always reshuffled. Turning shuffle off only changes the
	 * mode and does not restore an order here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needsShuffling = (playlist != null) ? (! servicePlaylist.hasSameOrder(playlist)) : true;
				if (needsShuffling) servicePlaylist.shuffle();
			}
		}

		updateShuffleButton(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Preferences are read first with OFF as the default; the playlist and service fallbacks are
	 * reached only when the preferences object is null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			String playlistModeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
		}
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/// @brief Saves the current playlist state and preferences.
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// An empty or not yet laid out list returns NO_POSITION, stored as 0 so the restored
			// scroll position is always a valid row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // playerState must be non-null here because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share action is pinned to the action bar when allowed and removed otherwise. The refresh
	 * item is kept only for expandable playlists, and a refresh animation requested earlier is
	 * started once the item exists.
	 */
	public @Override boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the common portion of the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Fill in dynamic menu items.
		if (optionsShareAllowed)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// refreshMenuItem is set to null when the item is removed, so startRefreshAnimation falls
		// back to setting the pending flag.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu and checks the radio item that matches each stored
	 * mode.
	 */
	public @Override boolean onPrepareOptionsMenu(Menu menu)
	{
		// Mark the correct items checked.

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat choices are handled only when a playlist exists. The shuffle choices leave handled
	 * false, so they are also passed on to the superclass.
	 */
	public @Override boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		// Handle item selection
		switch (itemId)
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The share text comes from the service's now-playing text plus a shareable uri when
			// the service has a track. Otherwise it comes from the playlist's current item through
			// describeTrack. If both give nothing, it is listening_to applied to
			// TrackNames.getName.
			case R.id.share:
				{
					handled = true;
					String message = "";
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						// The no_track placeholder is never shared as a title.
						if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, title);
						}

						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null)
							if (item1.hasShareableUri())
							{
								if (message.length() > 0) message += " ";
								message += item1.uri;
							}
					}
					else
					if (playlist != null)
					{
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1)
						{
							message = describeTrack(playlist.getCurrentItem());
						}
					}

					if (message.length() == 0)
					{
						message = getString(R.string.listening_to,
								TrackNames.getName(this, scrollToIndex));
					}

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The list position is saved before the expand request so the rebuilt list can scroll
			// back to it.
			case R.id.refresh:
				{
					handled = true;
					savePlaylistState();
					expandPlaylist();

					String eventPrefix = Audio189873.getEventPrefix();
					String labelPrefix = getString(R.string.Audio189873_activity_title);
					Analytics.trackEvent("Audio", "Refresh", "Audio189873");
					Analytics.trackEvent("Audio", "Refresh", null);
				} break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	private boolean isPlayingPlaylist()
	{
		// Identity is decided by Playlist.isSamePlaylist, so a copy of the same playlist counts as
		// playing.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Each entry uses the track position as its item id and a group to pick the action: Menu.FIRST
	 * for ringtone, +1 notification, +2 alarm, +3 share and +5 track info; onContextItemSelected
	 * reads both back.
	 */
	public final @Override void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || ! playlist.isValidIndex(position)) return;

		// Set the header title before adding any items.
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtones are offered only on devices with telephony, as reported by hasPhoneService.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundAllowed)
			menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * The group decides the action and the item id gives the track index. Every listed group
	 * returns true, even when its feature flag is off and nothing was done.
	 */
	public @Override boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// The item id is the track position given in onCreateItemContextMenu; -1 goes to super.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case Menu.FIRST:
					// If writing system settings is already allowed, the flow goes straight to the
					// storage permission; otherwise the settings screen is opened first and
					// onActivityResult continues with the storage step.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, index);
						else
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, index);
					}
					break;
				case Menu.FIRST + 1:
					if (notificationSoundAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
						else
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
					}
					break;
				case Menu.FIRST + 2:
					if (alarmSoundAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM, index);
						else
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM, index);
					}
					break;
				case Menu.FIRST + 3:
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
							{
								// An empty description, for an item with neither title nor uri,
								// falls back to the generic listening_to text.
								String message = describeTrack(item1);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
											TrackNames.getName(this, scrollToIndex));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) startActivity(intent);
					}
					break;
				// Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
				// starts the metadata fetch.
				case Menu.FIRST + 5:
					if (playlist != null)
					{
						// Retrieve the item and show track information.
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							item1.type.isLiveStream();
							pendingItem = item1;
							showDialog(3);
						}
					}
					break;
				case Menu.FIRST + 13:
					playTrack(index);
					Audio189873.getEventPrefix();
					getString(R.string.Audio189873_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio189873");
					break;
				case Menu.FIRST + 14:
					playTrack(index);
					Audio189873.getEventPrefix();
					getString(R.string.Audio189873_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio189873");
					break;
				// Pause, stop and restart act only when this index is the current track of the
				// playlist the service is playing.
				case Menu.FIRST + 15:
					if (audioService != null && playlist != null)
					{
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (currentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case Menu.FIRST + 16:
					if (audioService != null && playlist != null)
					{
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (currentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track, restart seeks to 0 and clears its cached progress. For
				// any other track only the cached progress is cleared, and only when the cache
				// service is bound.
				case Menu.FIRST + 17:
					if (audioService != null && playlist != null)
					{
						boolean restarted = false;
						boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (currentTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								String url = playlist.getUri(index);
								audioCacheService.setProgress(url, 0);
							}
							restarted = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								String url = playlist.getUri(index);
								audioCacheService.setProgress(url, 0);
								restarted = true;
							}
						}
						if (restarted)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Downloads a non-live track and plays it afterwards. The play PendingIntent
				// carries the index, player type, playlist id, manager prefix and title, plus a
				// nested PendingIntent that reloads the stored playlist file. Both request codes
				// come from IdGenerator.next so these PendingIntents stay distinct and do not
				// replace one another.
				case Menu.FIRST + 10:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream())
						{
							boolean autoPlay = true;
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = item1.title;
							Intent playTrackIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
									this, AudioService.class);
							playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
							playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
							playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
									Audio189873_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty())
								playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
							Intent loadIntent = Audio189873_PlaylistManager.createLoadIntent(
									this, "Audio189873_playlist.json");
							playTrackIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadIntent, 0));

							PendingIntent playTrackPendingIntent =
									PendingIntent.getService(this, requestCode, playTrackIntent, 0);

							if (playTrackPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(
											item1.uri, false, autoPlay, playTrackPendingIntent);
								}
								else
								{
									// Start the download through the cache service with the PendingIntent for playback.
									Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
									downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", autoPlay);
									downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(downloadIntent);
								}

								Audio189873.getEventPrefix();
								getString(R.string.Audio189873_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio189873");
							}
							else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Download only: the same path without a play intent and with autoPlay false.
				case Menu.FIRST + 11:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream())
						{
							boolean autoPlay = false;

							if (audioCacheService != null)
							{
								audioCacheService.download(item1.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", autoPlay);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling has no intent fallback and needs the bound cache service.
				case Menu.FIRST + 12:
					if (playlist != null  && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				case Menu.FIRST + 18:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Records the pending kind and track first, because the permission callbacks only receive a
	 * request code. If storage writing is already granted the sound is set right away; otherwise
	 * the permission is requested, after a rationale dialog when the system asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermission(int requestCode, int index)
	{
        pendingPermissionType = requestCode;
		pendingPermissionTrack = index;

		// Check if the "Write external storage" permission has been granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// This permission is needed to save ringtones, notifications, and alarms.

			// If the user has previously rejected the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display an explanation.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio189873.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;

							// Any button other than OK falls through to the negative case and
							// abandons the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed. Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
				case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only the first grant result is checked, since a single permission is requested. The pending
	 * kind and track are cleared after every result, including codes passed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;

			// Handle other permission requests here.
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
        pendingPermissionType = -1;
	    pendingPermissionTrack = -1;
	}

	/**
	 * OK opens the system write-settings page for this package with request code 50; cancel or
	 * dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
	    pendingPermissionType = requestCode;
        pendingPermissionTrack = index;

		// This permission is needed to set notifications, ringtones, and alarms.

		// Display an explanation.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs Settings.System.canWrite; older versions
		// always report true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (Settings.System.canWrite(this)) return true;
			return false;
		}
		return true;
	}

	// Dialogs.

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// Task and pending item are cleared at once; the dialog work is posted to the main-thread
		// handler.
		currentTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			public @Override void run() {
				removeDialog(3);

				// TrackMetadata2.empty() is compared by reference as the no-metadata value, so it
				// yields only the item title and an empty stream section.
				if (metadata != null && metadata != TrackMetadata2.empty())
				{
					String nl = System.getProperty("line.separator");

					// getSongTitle() must not return null here; an empty name shows just the item
					// title.
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
					else
						trackInfoTitle = item.title;

					// Any non-zero status value counts as online.
					String onlineStatus = getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
					// For example, a stream with a non-zero status, 5 current, 4 unique, 9 peak
					// and 50 maximum listeners at bitrate 128 gives five lines: the online text,
					// then the four formatted listener and bitrate strings.
					trackInfoShoutcast = onlineStatus + nl +
							getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl +
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl +
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
				}
				else
				{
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
				// The analytics label records whether the item's uri differs from the last uri
				// whose fetch failed.
				if (isNewTrackInfo(item.uri))
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				else
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
			}});
	}

	/**
	 * A null uri always counts as not new.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return (url != null && ! url.equals(lastBadHtml));
	}

	/**
	 * Managed dialogs are created once per id and reused; removeDialog(3) discards the progress
	 * dialog so the next showDialog(3) creates it again and runs a new fetch in onPrepareDialog.
	 */
	protected @Override Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: // Show track information.
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								// Both closing paths clear showingTrackInfo so saved state does
								// not report the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			} break;
			case 3: // Please wait progress dialog.
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait dialog cancels the running fetch; with no task
						// running it only closes.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
			default: dialog = super.onCreateDialog(id); break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2 each optional section (artist, album, year, stream,
	 * description) is shown with its heading and line when its text is non-empty and hidden
	 * otherwise. For dialog 3 it starts the fetch that fills those fields.
	 */
	protected @Override void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Nothing is filled when the dialog is shown while no track info is wanted or its
				// view was not created.
				if (! showingTrackInfo || trackInfoView == null) break;

				// Set the title.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoDescription); textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the text has been laid out and the
						// content height is known.
						if (scrollView != null) scrollView.post(new Runnable() { public @Override void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}});
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			} break;
			case 3:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams fetch stream metadata over the network unless this uri already
					// failed, in which case the dialog opens with empty metadata. Files and assets
					// read their tags through AssetInfoTask or FileInfoTask instead.
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfo(item.uri))
						{
							pendingItem = item;
							MetadataTask.DownloadCallback listener =
									new MetadataTask.DownloadCallback() {
										@Override public void onMetadataDownloaded(final TrackMetadata2 data)
										{ showTrackInfo(item, data); }
										// Records the failing uri, and closes the wait dialog only
										// when that uri differs from the one already recorded.
										@Override public void onError(String url, int code) {
											currentTask = null;
											pendingItem = null;
											if (lastBadHtml == null || ! lastBadHtml.equals(item.uri))
											{
												lastBadHtml = item.uri;
												if (handler != null) handler.post(new Runnable() {
													public @Override void run() { removeDialog(3); }});
											}
										}};
							MetadataTask metaTask = new MetadataTask(listener);
							currentTask = metaTask;
							metaTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackMetadata2.empty());
						}
					}
					else
					{
						pendingItem = item;
						MetadataListener listener =
								new MetadataListener() {
									// A null metadata result still opens the dialog, with empty
									// artist, album and year.
									@Override public void onMetadataLoaded(final TrackMetadata metadata)
									{
										// The tags of a file or asset are shown with its title and description.
										removeDialog(3);
										currentTask = null;
										pendingItem = null;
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
									} };

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							currentTask = assetTask;
							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset uris are relative to the playlist folder; for example
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && ! "".equals(folder)) uri = folder + "/" + uri;
								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) handler.post(new Runnable() { public @Override void run() { removeDialog(3); } });
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(listener);
							currentTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item the wait dialog is closed straight away.
					if (handler != null) handler.post(new Runnable() { public @Override void run() { removeDialog(3); } });
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			} break;
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen either continues with the storage permission
		// for the remembered track or abandons the request if writing is still not allowed.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// If permission granted, retry the ringtone operation.

			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/// Ringtone settings.
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager is treated as a phone; otherwise any phone type other than
		// NONE counts.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when the type is a ringtone. Each failure shows a toast and stops. On
	 * success SetRingtoneService gets the item, the playlist folder and the type, and its result
	 * arrives at SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else
			{
				if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Builds share text from the item title with whichever of artist, album and year exist, in
	 * that order, in parentheses, followed by the uri when it is shareable. For example title
	 * "Song", artist "A", no album and year "Y" gives "Song (A, Y)". A titled item with no extras
	 * keeps the bare title, and an untitled item uses its uri.
	 */
	private String describeTrack(AudioItem item1)
	{
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		String description = "";

		if (item1 != null)
		{
			String title = item1.title;
			if (title != null && title.length() > 0)
			{
				String artist = item1.artist;
				String album = item1.album;
				String year = item1.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String trackInfo = title + " (";

					if (hasArtist)
					{
						trackInfo += artist;
						if (hasAlbum)
						{
							trackInfo += ", " + album;
							if (hasYear)
								trackInfo += ", " + year;
						}
						else
						if (hasYear)
							trackInfo += ", " + year;
					}
					else
					if (hasAlbum)
					{
						trackInfo += album;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else
					if (hasYear)
						trackInfo += year;

					title = trackInfo + ")";
				}

				description = title;
				if (item1.hasShareableUri())
				{
					if (description.length() > 0) description += " ";
					description += item1.uri;
				}
			}
			else
			{
				String url = item1.uri;
				if (url != null && url.length() > 0)
					description = item1.uri;
			}
		}

		// A non-empty result is wrapped in listening_to; an empty description is returned as is.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Prev and next go through the service only when it is playing this playlist; otherwise they
	 * just move the local current index and redraw the list, without starting playback.
	 */
	public @Override void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();

		if (id == R.id.play)
		{
			// Play the current track of the current playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play sends the playlist's current index, or 0 with no playlist, after handing
				// this playlist to the service.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventPrefix = Audio189873.getEventPrefix();
				String labelPrefix = getString(R.string.Audio189873_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio189873");
			}
		}
		else if (id == R.id.pause)
		{
			// Pause the current track.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			// Stop the current track.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Send skip to previous track.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					// Update the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Send skip to next track.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Update the list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Toggle the shuffle mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Toggle the repeat mode.
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode)
			{
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
			}
		}
	}

	/// @brief Tells the user that progress is being made behind the scenes.
	/// @details Starts the animation or sets a flag indicating that we need
	/// to start the animation when it's possible.
	private void startRefreshAnimation()
	{
		// If we have a handle to the refresh item, start the progress animation.
		// Otherwise, set a flag.
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view is the visible progress indicator, and
			// stopRefreshAnimation collapses it.
			MenuItem pendingRefreshMenuItem = refreshMenuItem;
			android.support.v4.view.MenuItemCompat.expandActionView(pendingRefreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/// @brief Ends the refresh animation.
	/// @details Turns off the refresh animation and clears the pending animation flag.
	private void stopRefreshAnimation()
	{
		// Also clears a pending request, so a later onCreateOptionsMenu does not start an
		// animation that is no longer wanted.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/// @brief Fetches the current state from the service and refreshes the view.
	private void updateControls()
	{
		// Find the seekbar view and set the track length.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Without a seek bar the controls are not laid out, and nothing else is updated.
		if (seekBar == null) return;

		// When the service is missing or plays another playlist, every control resets to the idle
		// state and the title shows no_track.
		if (audioService == null || ! isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the cached view was cleared, no status is set,
				// or it shows the placeholder, so a message set by an ERROR broadcast stays
				// visible.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Get the current track position and set the progress bar.
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position yet, shown as 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Show the track duration.
				int duration = audioService.getDuration();
				if (duration != -1) setTotalTime(TimeFormatter.format(duration));
				else setTotalTime("0:00");

				// progressUpdater reschedules itself every 1000 ms for as long as the service is
				// playing.
				if (audioService.isPlaying())
				{
					// Keep updating the progress while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else seekBar.setProgress(0);

			// A new listener replaces the old one on every call. Only drags by the user seek, and
			// only while this playlist is playing, though the time label follows the drag either
			// way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Only seek if the position changed by the user.
						if (isPlayingPlaylist())
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no stored copy is
	 * young enough, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.LOAD", null, this,
				Audio189873_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio189873_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189873.PlaylistManager.action.SAVE", null, this,
				Audio189873_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio189873_playlist.json");
		// The playlist is handed to the manager through its static holder before the SAVE intent
		// starts it.
		Audio189873_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void updatePlayPauseButtons(boolean isPlaying)
    {
	    // Exactly one of play and pause is visible; pause shows only while playing and only for
	    // this playlist.
	    boolean show = isPlaying && isPlayingPlaylist();

	    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
	    if (playButton != null)
	    {
		    if (show) playButton.setVisibility(View.GONE);
		    else playButton.setVisibility(View.VISIBLE);
	    }
	    if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
	    if(pauseButton != null)
	    {
		    if (show) pauseButton.setVisibility(View.VISIBLE);
		    else pauseButton.setVisibility(View.GONE);
	    }
    }

	private void updateShuffleButton(Playlist.ShuffleMode mode)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Shuffle on keeps the current icon and switches it to the primary color; the
					// other modes restore the plain icon in the secondary color.
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (mode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain
					// repeat icon and differ only in color.
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(
							this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// A single Toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String val)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(val);
	}

	private void setCurrentTime(String val)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(val);
	}

	private void setTrackTitle(String title)
	{
	    // statusText always mirrors the last title set, since several checks compare it with the
	    // no_track string.
	    statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void stopTitleBlink()
	{
		// Ends the blinking (BlinkTimer blinks while paused) and leaves the time view visible; runs
		// only when both the blinker and the time view exist.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Handle connections to and from the audio service.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder and refreshes the controls. An empty service playlist
		// is given this one; a service playing this same playlist has its instance adopted here so
		// both share one object; a service on another playlist is left alone. A pending auto-play
		// request then plays its track, or track 0.
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();

			// Blink the time display if this playlist is paused.
			if (audioService != null && isPlayingPlaylist() &&
			    audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null) titleBlinker.start();
			}

			// Hand the playlist to the service or adopt the service's playlist,
			// then play the chosen track if requested.
			if (audioService != null && playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}

				// Apply the specified track if requested.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			// Connection to audio service was lost.
			serviceBound = false;
		}
	};

	// Handle connections to and from the cache service.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			// Switches the cache service to the shared "audio_cache.dat" file and merges in this
			// screen's own cache file.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio189873_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName className)
		{
			// Connection to audio cache service was lost.
			cacheServiceBound = false;
            metadataTask = null;
		}
	};

	/**
	 * Each tick flips titleBlinkVisible and shows or hides the current-time view, producing the
	 * blink while paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});

	/**
	 * Brings cache records in line with files on disk and with playback state, off the UI thread.
	 * It reads the activity's playlist and services through its activity field, returns whether
	 * any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		Audio189873 activity;

		// Perform the computation on a background thread.
		@Override
		protected Object doInBackground(Object[] params)
		{
			final Audio189873 activity = this.activity;

			int count;
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean offlineAllowed = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not playing, AudioItem.empty() stands in as current
					// item, so no row is treated as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A pinned item keeps its pin only if offline caching is on and its
							// cached file still exists.
							if (cacheItem.cached)
							{
								// Keep the pin only if the file still exists.
								boolean relinkFile = (offlineAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
								if (! relinkFile)
								{
									// Turn off pinning if the file is missing.
									activity.audioCacheService.setFlag(url, false);
									changed = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Check for the file if the state is marked DOWNLOADED.
								boolean existsFile = (offlineAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
								// A DOWNLOADED item with its file present is pinned; without the
								// file it goes back to NONE.
								if (existsFile)
								{
									activity.audioCacheService.setFlag(url, true);
								}
								else
								{
									// Fix the cache state if the file is missing.
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are downloaded again when auto-download is on and the
							// item is downloadable and not live. PLAYING or STREAMING records left
							// on a non-current track are set to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Re-queue downloads for items that are marked QUEUED.
								boolean cacheable = item.isDownloadable() && ! item.type.isLiveStream();
								if (cacheable)
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(! playingPlaylist || ! isCurrentItem))
							{
								// Set the cache state back to STOPPED if not the current track.
								activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playingPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playback states are left
					// unchanged.
					count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (activity.audioCacheService.isTracked(url))
						{
	                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
	                        if (cacheItem.cached)
	                        {
		                        boolean relinkFile = (offlineAllowed &&
				                        activity.audioCacheService != null &&
				                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
				                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
		                        if (! relinkFile)
		                        {
			                        activity.audioCacheService.setFlag(url, false);
			                        changed = true;
		                        }
	                        }
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Check for the file if the state is marked DOWNLOADED.
								boolean existsFile = (offlineAllowed &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
								if (existsFile)
								{
									activity.audioCacheService.setFlag(url, true);
								}
								else
								{
									// Fix the cache state if the file is missing.
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {}

		// Run on UI thread after background processing is complete.
		@Override
		protected void onPostExecute(Object returnValue)
		{
			// doInBackground always returns a Boolean, so the cast cannot fail; a cancelled task
			// leaves the list alone.
			final boolean changed = (Boolean) returnValue;
			final Audio189873 activity = this.activity;

			// Refresh the view if it may have changed.
			if (! isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the service once per run; when the position is unknown the label shows 0:00,
			// and scheduling stops once the service is no longer playing.
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
