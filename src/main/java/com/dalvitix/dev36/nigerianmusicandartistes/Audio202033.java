/*
 * Shows a list of audio tracks with a play, pause, seek and mode control strip, and drives
 * playback through a bound AudioService while keeping the list and the service's copy of it in
 * step. onCreate either builds the playlist straight from resource arrays or asks
 * Audio202033_PlaylistManager to load or expand it, and the manager answers by local broadcast.
 * onStart binds the player and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them. Service broadcasts update the buttons, seek bar and title only while
 * isCurrentPlaylist holds. Shuffle and repeat modes live in shared preferences and are pushed to
 * both playlist copies. Row context menus set sounds after permission steps, share, fetch track
 * info through managed dialogs 2 and 3, and send requests to the cache service.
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

/**
 * PlaylistAdapter is built with this activity as its context, context-menu listener and item-click
 * listener, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio202033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance; resolveTheme passes it this activity and the key "none".
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	/**
	 * Created in onCreate; updateList scrolls layoutManager back to the row index that
	 * savePosition stored.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * timeTotal and timeCurrent are looked up lazily by setTotalTime and setCurrentTime and then
	 * kept, so the blink timer can only act once one of those has run.
	 */
	private TextView timeTotal;
	private TextView timeCurrent;
	/**
	 * Cached by setStatusText and set to null by onStop and playTrack; updateControls treats null
	 * as a sign that the title must be re-read from the service.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item; beginRefresh and endRefresh expand
	 * and collapse its action view to show progress.
	 */
	private MenuItem refreshItem;
	private Toast toast = null;
	/**
	 * True when the playlist comes from the playlist manager (load or expand) rather than being
	 * built directly; onRestart and onStop act only when it is set.
	 */
	private boolean expandable;
	private boolean autoPlayFirst;
	/**
	 * Records a refresh request made before the options menu existed, so onCreateOptionsMenu can
	 * start the progress view; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept.
	 */
	private boolean needRefresh;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retained;
	/**
	 * Both tints start from the same fixed value until applyColors replaces them; controls drawn
	 * in the active state use tintColor and idle mode icons use inactiveTint.
	 */
	private int tintColor = -536870913;
	private int inactiveTint = -536870913;
	private int headerColor;
	/**
	 * serviceBinding marks a bindService call whose connection has not yet arrived; onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Context menu options: the ringtone, notification and alarm entries are added only when their
	 * flag is set, and share only when shareEnabled is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is shown in the toolbar; otherwise it is removed from the menu.
	 */
	private boolean shareAction = true;
	/**
	 * Display rotation read in onCreate; stays -1 if no default display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index to start once both the service and the list are ready; -1 means none, and
	 * onServiceConnected or updateList resets it to -1 after acting on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to TrackNames.getName when no other share text could be built.
	 */
	int selectedTrack = -1;
	private Playlist playlist;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingTrack hold the request across
	 * the permission dialog and the system settings screen; both go back to -1 when the request
	 * ends either way.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setStatusText, kept even when the title view is missing so it can be
	 * saved and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * The track info fields are what dialog 2 displays; they are written by fillTrackInfo and the
	 * metadata callbacks and saved in onSaveInstanceState so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable, and
	 * its presence on restore makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled by onDestroy and by cancelling dialog 3.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info fetch reported error -1 or -3; while it matches,
	 * isNewTrackInfo is false and the network fetch is skipped.
	 */
	volatile String lastBadHtml;
	/**
	 * View inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Preference keys in the prefs() file; the shuffle mode is stored under the key
	 * "PLAYLIST_MODE", so existing saved values depend on that exact string.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * audioService is taken from the binder in playerConnection and stays set after an unbind;
	 * onDestroy drops it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * cacheSync is cancelled and dropped in onStop; trackInfoLoader is dropped when the cache
	 * service disconnects.
	 */
	private PlaylistCacheSync cacheSync;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Each receiver is registered in onStart only while its field is null and unregistered and
	 * nulled in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * On connect it takes the service, updates the controls, resumes blinking if our list is
	 * paused, reconciles playlists and then consumes any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The reference from the binder can yield null, which is why every later use checks
			// audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls first reflect
			// whatever list the service was already playing.
			updateControls();
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				// A service with no list or an empty list receives ours, starting at position 0
				// with auto-resume off.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// isSamePlaylist matches by identity of the list, not by object, so p replaces our
					// copy and the adapter is pointed at it.
					final boolean hasItems = playlist.isSamePlaylist(p);
					// When the lists match, the service's copy is adopted so its current index and
					// player state stay authoritative.
					if (hasItems) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// A specific track takes priority over playing the first one; both requests are
				// cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Mode icons are redrawn from the stored preferences once the service is known.
			refreshModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Handles player broadcasts only while the service is playing this activity's list, so
	 * playback started elsewhere does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A new track is starting: show the title, switch to the pause button, stop
					// blinking and reset the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						setPlaying(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The title is blanked on stop unless it already shows the no_track string.
					case Stopped:
						resetSeekBar();
						setPlaying(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						updateControls();
						setPlaying(true);
						stopBlink();
						break;
					// Pausing starts the blink timer; Preparing, Stopped and Playing all stop it.
					case Paused:
						setPlaying(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can show the new state
				// of the playing row.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar's maximum is set from the service's duration in updateControls,
					// so this millisecond value maps directly onto it; for example 95000 shows as
					// the formatted time of 1 minute 35 seconds.
					final int msec = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				final String title;
				// An empty or missing text shows no_track; while the player is stopped and the
				// title is not no_track, the title is blanked instead; otherwise the text is shown
				// as sent.
				if (text == null || text.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				} else {
					title = text;
				}
				setStatusText(title);
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				// Only a non-null message replaces the status line.
				final String errorMsg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces the local one, "not
	 * loaded" starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it must compare against the list
				// the activity held until now: true when the service has no list or plays the same
				// one.
				final boolean hasItems = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from the preferences, so they override whatever modes the loaded file
				// carried.
				final Playlist.RepeatMode repeatMode = repeatMode();
				final Playlist.ShuffleMode shuffleMode = shuffleMode();
				final Playlist p2 = Audio202033_PlaylistManager.getCurrentPlaylist();
				if (p2 != null) {
					playlist = p2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist runs with the new list already assigned to playlist, carrying
					// the service's current track and state over to it.
					applyPlaylist(playlist);
					updateList();
					refreshModes();
					// The loaded list is handed back to the manager and saved again.
					savePlaylist();
					// The service only switches to the new list when it was playing ours or
					// nothing.
					if (hasItems) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list fresh enough was found, so the list is rebuilt by expanding from
				// the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving, since the expand request already
				// asks the manager to save, and the refresh progress ends even when no playlist is
				// returned.
				final boolean hasItems = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = repeatMode();
				final Playlist.ShuffleMode shuffleMode = shuffleMode();
				final Playlist p2 = Audio202033_PlaylistManager.getCurrentPlaylist();
				if (p2 != null) {
					playlist = p2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updateList();
					refreshModes();
					if (hasItems) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				endRefresh();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus lacks; only
					// ERROR_EXPANDING changes the screen, by ending the refresh progress.
					final PlaylistStatus pl = PlaylistStatus.valueOf(status);
					switch(pl) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkState) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Visibility the next blink tick applies: true shows the time, false hides it.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the thread that builds the activity; track info callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run reads the service's position into the seek bar and time label and reposts itself
	 * one second later while the service is playing; it stops once playback stops, the service is
	 * gone or onStop has cleared seekBar, and updateControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					// A position of -1 means none is available; the time then reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Repost this Runnable
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect the cache service switches to the shared cache file and then merges this
	 * activity's own cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
										   IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio202033_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The loader is dropped together with the binding.
			trackInfoLoader = null;
		}
	};

	@Override
	protected final boolean resolveTheme() {
		// The theme is resolved through the shared resolver with the key "none".
		return themeResolver.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio202033_activity_title);
	}

	@Override
	protected final String getActivityType() {
		// Activity type string passed to the base activity.
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order of work: inflate the control strip, wire the buttons, set up the list, restore saved
	 * state, choose the auto-play track, then build or load the playlist, and finally ads,
	 * rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio202033_activity_title);

		// The stub is replaced by the music_controls layout; with View.NO_ID the inflated view
		// keeps the id from its own layout rather than taking one from the stub.
		final ViewStub puckStub = (ViewStub) findViewById(R.id.music_controls);
		if (puckStub != null) {
			puckStub.setLayoutResource(R.layout.music_controls);

			puckStub.setInflatedId(View.NO_ID);
			final View puck = puckStub.inflate();
			if (puck == null) {
				puckStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if still null, and each listener is attached only when the
		// view exists in this layout.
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
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not alter the list's own size, so RecyclerView can skip relayout of the
		// container on adapter updates.
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		// True when a track info fetch was in progress when the state was saved; it forces the
		// playlist to be loaded with a max age of 0.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly, or the value is
			// lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem= savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title view's text; statusText is also written again by this call.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The activity may be relaunched to play a specific track
		final Intent intent = getIntent();
		// The launch intent's track is read only on a fresh start; after recreation the saved
		// value is used, which is -1 once the track has been played, so the launch request is not
		// repeated.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} else if (savedInstanceState != null) {
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;

		// When the manager is idle the list is either loaded from its saved file (expandable) or
		// built directly from the resource arrays; when the manager is busy its result will arrive
		// later by broadcast.
		if (!Audio202033_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(this, R.array.Audio202033_track_types, R.array.Audio202033_track_files);
			if (expandable) {  // playlist exists but playlist manager is not loaded
				needRefresh = true;
				// One day is 86,400,000 ms, well inside int range before widening to long; 0 is
				// passed instead while track info is shown or being fetched.
				long maxAge = 24 * 60 * 60 * 1000;  // One day
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {  // Create a new playlist from default lists
				// A non-expandable list is built at once from the parallel resource arrays, tagged
				// with this class name as its id and the stored modes, and shown through
				// updateList.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio202033/playlist_555693_214224_202033";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio202033_track_files, R.array.Audio202033_track_titles, R.array.Audio202033_track_descriptions, R.array.Audio202033_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = shuffleMode();
				tracksBuilder.repeatMode = repeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				updateList();
			}
		}
		else {  // PlaylistManager is loaded
			// On recreation the saved expandable and needRefresh values are kept; only a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(this, R.array.Audio202033_track_types, R.array.Audio202033_track_files);
				needRefresh = expandable;
			}
			if (Audio202033_PlaylistManager.isExpanding(this)) {  // already expanding
				// If the menu is not built yet this only records startProgressWhenReady, which
				// onCreateOptionsMenu honours.
				beginRefresh();
			}
		}
		// Volume controls will adjust music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded once per creation.
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColors to derive the tint from the toolbar theme.
		applyColors(-1);

	}

	/**
	 * A color of -1 derives the tint from the toolbar theme's foreground color, or leaves the
	 * current tint if no toolbar theme is set; any other value is used as given. The inactive tint
	 * is the theme's secondary color based on that tint, or the tint itself when there is no
	 * toolbar theme. Play, pause, previous, next, title and both time labels get the tint; the
	 * shuffle and repeat indicators get the inactive tint until the mode icons are refreshed.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			tintColor = color;
		}
		inactiveTint = tintColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

	}

	/**
	 * A header color of -1 leaves the control strip background unchanged; the accent color goes to
	 * applyColors, where -1 again means the theme-derived tint.
	 */
	@Override
	protected final void applyThemeColors(final int headerColor, final int accentColor) {
		if (headerColor != -1) {
			this.headerColor = headerColor;
			final LinearLayout puckContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (puckContainer != null) {
				puckContainer.setBackgroundColor(this.headerColor);
			}
		}
		applyColors(accentColor);
	}

	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player with the START action and auto-create, registers the three local receivers,
	 * then refreshes the controls; the null checks on each receiver keep a repeated onStart from
	 * registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bindService while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// All player broadcasts go to one receiver, which handles state, position, now-playing
			// text and error actions.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// The manager's action names carry this activity's prefix, so only this activity's
			// manager results are received.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the connection arrives this usually shows the disabled, no_track state;
		// onServiceConnected calls it again.
		updateControls();
	}

	/**
	 * Only a manager-built list is refreshed on return: EXPANDED triggers a new expansion, SAVED
	 * reloads the file if it is under a day old, and other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio202033_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position and current track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down what onStart set up: saves an expandable list unless the manager is already
	 * saving or expanding, cancels the cache sync, unbinds, unregisters all receivers and stops
	 * the refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (expandable) {
			if (!Audio202033_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		// A bind still pending must be released too, so both flags are checked.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Stopped with the time left visible; onServiceConnected starts it again while paused.
		stopBlink();
		// Dropping the cached views makes the next setStatusText and updateControls look them up
		// again in the current layout.
		titleView = null;
		seekBar = null;
		endRefresh();
	}

	/**
	 * Cancelling the info task and dropping the pending item before teardown keeps a late result
	 * from trying to show dialog 2.
	 */
	@Override
	protected void onDestroy() {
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
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key here pairs with a read in onCreate; the scroll offset is taken from the live dialog
	 * only while the track info is on screen, otherwise the last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Gives the manager an empty list carrying the same path, id and stored modes, then starts an
	 * EXPAND request naming the four resource arrays, the save file and save-after-expanding; the
	 * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress starts now.
	 */
	private void expandPlaylist() {
		final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio202033_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio202033/playlist_555693_214224_202033";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = shuffleMode();
		builder.repeatMode = repeatMode();
		builder.id = getClass().getName();
		Audio202033_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio202033_track_files);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio202033_track_titles);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio202033_track_descriptions);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio202033_track_types);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202033_playlist.json");
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		beginRefresh();

	}

	/**
	 * The first call creates the adapter and later calls swap its playlist; the list then scrolls
	 * to the row saved by savePosition.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio202033));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			final int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending auto-play starts only if the service is stopped, or paused on a different
		// list, so a session already playing or paused on this list is left alone; the request is
		// cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist p = audioService.getPlaylist();
				final boolean hasItems = playlist.isSamePlaylist(p);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !hasItems)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				final Playlist p = audioService.getPlaylist();
				final boolean hasItems = playlist.isSamePlaylist(p);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !hasItems)) {
					playTrack(0);
				}
			autoPlayFirst = false;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getString(R.string.Audio202033_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio202033");
		}
	}

	/**
	 * The local current index is set first, even without a service. The item is looked up through
	 * the adapter, and only when both it and the service exist is the list handed to the service
	 * and a play request sent with the index. If the service is not bound, it is bound with the
	 * same intent; otherwise the controls are refreshed at once.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			ai.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
			startService(ai);
			// Clearing the cached title view makes updateControls re-read the now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(ai, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}

	}

	/**
	 * A named preferences file shared by name, separate from the activity-private getPreferences
	 * file that holds the scroll position and player state.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences(getPackageName() + ".AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, redraws the icon, stores the mode with a
	 * synchronous commit, and shows the toast text if it is non-empty.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = prefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The local list is reshuffled on SHUFFLE; the service's list is shuffled separately only when
	 * its order differs from the local one or there is no local list. The mode is then stored and
	 * the icon redrawn.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = prefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * With nothing stored the default "OFF" gives RepeatMode.OFF; a stored name that is not a
	 * RepeatMode makes valueOf throw. The fallback chain below is used only when prefs() returns
	 * null.
	 */
	private Playlist.RepeatMode repeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = prefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as repeatMode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode shuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = prefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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


	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * local list's player state name and current index, in the activity's own preferences file.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			final int viewPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				final SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt("listIndex", viewPos != -1 ? viewPos : 0);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Inflates the menu, pins the share action or removes it, and keeps the refresh item only when
	 * needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefresh) {
			// refreshItem must be set before beginRefresh, or the call would only record the
			// request again instead of showing progress.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				beginRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			final SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				mi = sub.findItem(shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			final SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				final int id;
				switch (repeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
				}
				mi = sub.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions return true when handled; the shuffle cases leave handled false, so those items
	 * are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so updateList
				// can scroll back to it.
				savePosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio202033_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio202033");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				// Share text is built from the service's now-playing title, for example "Song"
				// becomes the listening_to string with "Song", followed by a space and the uri
				// when the item's uri is shareable; without a service track the local current item
				// is used, and the TrackNames name comes last.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = nowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedTrack));
				}
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items only count as handled when a playlist exists.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only while the service is bound and plays a list isSamePlaylist with ours. Controls, seeking
	 * and broadcasts all depend on this.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The context menu's group id encodes the action and the item id carries the row position,
	 * which onContextItemSelected decodes; the track info entry (group 6) is added only when the
	 * item exists, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * The item id is the row position and the group id picks the action; groups 1 to 3 set a sound
	 * after the write-settings and storage-permission steps, 4 shares, 6 fetches track info, 11 to
	 * 19 drive downloads, playback and cached files, and other groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			final int id = item.getGroupId();
			switch (id) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is requested first; once granted, requestRingtone
						// handles the storage permission.
						if (!canWriteSettings()) {
							requestWriteSettings(1, position);
						} else {
							requestRingtone(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(2, position);
						} else {
							requestRingtone(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(3, position);
						} else {
							requestRingtone(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = nowPlayingText(audioItem);
								// An empty text happens only when the item has neither title nor
								// uri.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedTrack));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.type.isLiveStream();
							// Setting pendingItem before showDialog matters, because
							// onPrepareDialog for id 3 reads it to start the fetch.
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download the track and play it when the download completes
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// Separate request codes keep the auto-play and playlist-load
							// PendingIntents distinct, since Android treats PendingIntents with
							// equal intents and request codes as the same one.
							final int pendingRequestCode = IdGenerator.next();
							final Playlist tmpPlaylist = playlist;
							final String title = audioItem.title;
							final Intent autoPlayIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
							if (tmpPlaylist != null) {
								autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", tmpPlaylist.id);
							}
							autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
									Audio202033_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
							}
							// The nested load intent lets the service reload this activity's saved
							// list before auto-playing the downloaded track.
							final Intent playlistLoadIntent =
									Audio202033_PlaylistManager.createLoadIntent(this, "Audio202033_playlist.json");
							autoPlayIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							final PendingIntent autoPlayReceiver =
									PendingIntent.getService(this, pendingRequestCode, autoPlayIntent, 0);
							if (autoPlayReceiver != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the uri, the auto-play
								// flag and the PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoPlayReceiver);
								} else {
									final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
									i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoPlayReceiver);
									startService(i);
								}
								eventName();
								getString(R.string.Audio202033_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio202033");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items are queued.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem2 = playlist.getItem(position);
						if (audioItem2 != null) {
							audioCacheService.cancelDownload(audioItem2.uri);
						}
					}
					break;
				case 14:
					playTrack(position);
					eventName();
					getString(R.string.Audio202033_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio202033");
					break;
				case 15:
					playTrack(position);
					eventName();
					getString(R.string.Audio202033_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio202033");
					break;
				case 16:
					// Pause and stop act only when the row is the service's current track in this
					// list.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Resets the stored progress for the row's uri to 0; when the row is the
					// service's current track it also seeks playback to the start, and rows are
					// redrawn when anything changed.
					boolean playlistChanged = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							playlistChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							playlistChanged = true;
						}
						if (playlistChanged) {
							final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
							if (adapter2 != null) {
								adapter2.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem audioItem2 = playlist.getItem(position);
						if (audioItem2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem2.uri);
							}
							else {
								final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem2.uri);
								startService(i);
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

	/**
	 * Stores the request, then checks storage write permission: if refused before, a rationale
	 * dialog asks first; otherwise the system prompt is shown. The request code equals the sound
	 * type (1, 2 or 3) so onRequestPermissionsResult can map it back. With permission already
	 * held, the sound is set at once and the pending values cleared.
	 */
	private void requestRingtone(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingType, which still holds the
								// type stored above.
								ActivityCompat.requestPermissions(Audio202033.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showRationale(final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm for pendingTrack; an empty
	 * result array, as when the prompt is dismissed, sets nothing. The pending values are cleared
	 * in every case, including other codes.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Stores the request and, on OK, opens the system screen that lets the user allow this app to
	 * modify settings; the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;
		showRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri points the settings screen at this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists from API 23; on older releases the permission is given at
	 * install time, so the check returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * False for a null url or for the uri that last failed, so the stream fetch is skipped for it.
	 */
	private boolean isNewTrackInfo(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the task state, then posts to the handler so the progress dialog is removed and the
	 * info dialog shown on the handler's thread; the analytics label records whether the uri was
	 * new.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewTrackInfo(audioItem.uri)) {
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
	 * Managed dialogs: id 2 shows track info in a view kept in trackInfoView, and both OK and
	 * cancel clear showingTrackInfo; id 3 is an indeterminate progress dialog that, when cancelled
	 * during a fetch, cancels the task and removes itself so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:
				final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
				dialog = getTrackInfoDialog;
				getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				getTrackInfoDialog.setIndeterminate(true);
				getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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

	/**
	 * Id 2 fills the info view from the stored fields; id 3 starts the fetch for pendingItem each
	 * time the progress dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		View line;
		switch (id) {
			case 2:
				// Nothing is filled when the dialog is not meant to be showing or its view has not
				// been inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// The title is always shown, with a fallback string; artist, album, year,
					// stream stats and description each show their heading, divider and text only
					// when the value is non-empty and are hidden otherwise.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out, when the
							// scroll range includes it.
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					// Live streams fetch stream metadata over the network unless the uri last
					// failed; file and asset items read their tags instead.
					if (audioItem.type.isLiveStream()) {
						if (isNewTrackInfo(audioItem.uri)) {
							pendingItem = audioItem;
							final MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadCallback() {
								@Override
								public void onMetadataDownloaded(final TrackMetadata2 info) {
									showTrackInfo(audioItem, info);
								}

								@Override
								public void onError(final String url, final int errorCode) {
									// Only a bad response (-1) or an invalid page (-3) marks the uri.
									if (errorCode == -3 || errorCode == -1) {
										// Any other error code leaves lastBadHtml unchanged, so a
										// later request retries the fetch.
										lastBadHtml = url;
									}
								}
							});
							infoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
							return;
						}
						// A uri that failed before shows the dialog with empty metadata and skips
						// the network.
						showTrackInfo(audioItem, TrackMetadata2.empty());
						return;
					}
					// The same callback serves the asset and the file task: it fills the fields
					// from the item, then overwrites artist, album and year with the file's tags
					// when metadata is available.
					pendingItem = audioItem;
					final MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(final TrackMetadata metadata) {
							// The tags of the file give the artist, album and year.
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
							fillTrackInfo(audioItem, null);
							if (metadata != null) {
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							final String fileUri = audioItem.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							// With folder "audio" and uri "song.mp3" the asset path is
							// "audio/song.mp3"; a null or empty folder uses the uri alone.
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (final IOException e) {
							// If the asset cannot be opened, the info dialog still appears, filled
							// from the item's own fields.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										fillTrackInfo(audioItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}
					// Items that are not assets are read from their uri.
					final FileInfoTask fileInfoTask = new FileInfoTask(callback);
					infoTask = fileInfoTask;
					fileInfoTask.execute(new String[]{audioItem.uri});
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on the handler's thread.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}

	/**
	 * After the write-settings screen, a granted permission continues the pending request with the
	 * storage-permission step; a refusal clears it. Control then continues into the default case,
	 * so the base class also receives the result.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrack != -1) {
						requestRingtone(pendingType, pendingTrack);
					}
				}
				else {
					pendingType = -1;
					pendingTrack = -1;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * True when no TelephonyManager is returned; otherwise true only if the phone type is not
	 * PHONE_TYPE_NONE, so a Wi-Fi-only tablet reports false.
	 */
	private boolean hasTelephony() {
		boolean supported = false;
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			supported = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephonyManager == null || supported;
	}


	/**
	 * Needs mounted external storage, a valid row and a non-live item; a ringtone also needs
	 * telephony. The item, the playlist folder and the RingtoneManager type are then passed to
	 * SetRingtoneService, and each failure shows a toast instead.
	 */
	private void setAsSound(final int position, final int sound) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(sound)), Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(sound)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", sound);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * pass only those three.
	 */
	private String soundName(final int sound) {
		switch (sound) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + sound);
	}

	/**
	 * With title "Song" and artist "Band" only, the text is "Song (Band)". Without a title the uri
	 * is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String nowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With album "Hits", artist "Band" and year "1999" the text becomes "Song (Hits,
				// Band, 1999)"; with the year alone it is "Song (1999)".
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
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}

					text += ")";
				}
				// A shareable uri is appended after a space, following any parenthesised details.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}

			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result is returned as is, so callers can substitute their TrackNames fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Finds the seek bar if onStop cleared it, then resets progress and time to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops only when the time label has been found, and leaves it visible so a stop during the
	 * hidden phase does not leave the time blank.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (timeCurrent != null) {
				blinkTimer.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * True when the cache service maps the uri to a path that exists on disk; false without a
	 * bound cache service or with an empty uri.
	 */
	private boolean hasCachedFile(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void beginRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Collapses the progress view if the item exists and always clears the pending request.
	 */
	private void endRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each call. Without a service, or while the service plays another list,
	 * everything is disabled and reset to no_track. Otherwise the bar gets the track's duration as
	 * its maximum, the title is taken from the service when the cached title is missing or shows
	 * no_track, position and total time are shown, and the one-second progress updates start while
	 * playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlaying(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Audio is playing, start update timer
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the player, so updates from progressRunnable and position
				// broadcasts do not loop back into seekTo; the time label follows the drag even
				// when the service plays another list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar myseekBar,
												  final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar myseekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar myseekBar) {
					}
				});
				// Play and pause visibility follow the service's playing state.
				setPlaying(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the saved list if it is younger than maxAge; the reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.action.LOAD", null, this, Audio202033_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202033_playlist.json");
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	private void savePlaylist() {
		final Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio202033.PlaylistManager.action.SAVE", null, this, Audio202033_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio202033_playlist.json");
		// The manager saves the list it holds as current, so that is set before the SAVE request
		// starts.
		Audio202033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Play sends the local current index (0 without a list); previous and next go through the
	 * service when it plays this list, otherwise they move the local index and redraw the rows.
	 * The shuffle button toggles the stored mode and the repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					startService(i);
					eventName();
					getString(R.string.Audio202033_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio202033");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = shuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode mode = repeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * One Toast is created and reused, so rapid mode changes replace its text rather than queueing
	 * new toasts.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with the active tint; SEQUENTIAL, and any other
	 * value, resets the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SHUFFLE:
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the same icon with the
	 * active tint (the last setColorFilter call is the one in effect), and ONE_TRACK the
	 * repeat-one icon with the active tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The text is stored even when no title view exists, so it can be saved and compared later.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Keeps the cache state of the playlist's items in line with the cached files and the player
	final class PlaylistCacheSync extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task reads the playlist and both services through this activity reference.
		 */
		Audio202033 activity;

		/**
		 * For each tracked uri, the cached flag is cleared when caching is off or the file is
		 * missing, and a DOWNLOADED item becomes cached if its file is present or goes back to
		 * NONE. With a service bound, queued items are downloaded when auto-download is on,
		 * playing or streaming items that are not current become STOPPED, and the current item
		 * takes the service's playing, streaming or paused state. The result is true if any state
		 * changed.
		 */
		@Override
		protected final Boolean doInBackground(final Void... movedItems) {
			boolean dirty = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean hasItems = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty() rather
					// than the service's item.
					final AudioItem currentItem = hasItems ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean matched = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// In effect the flag is cleared when caching is disabled or
									// when it is enabled but the file is gone.
									if (!cacheEnabled || (cacheEnabled && !activity.hasCachedFile(cacheItem.fileName))) {
										if (!cacheEnabled) {
											activity.audioCacheService.setFlag(uri, false);
											dirty = true;
										} else if (!activity.hasCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setFlag(uri, false);
											dirty = true;
										}
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!hasItems || !matched) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current item's state is set even when its uri is not yet
							// tracked.
							if (hasItems && matched) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached-flag checks run; no downloads start and no
					// playing state changes.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!cacheEnabled || (cacheEnabled && !activity.hasCachedFile(cacheItem.fileName))) {
										if (!cacheEnabled) {
											activity.audioCacheService.setFlag(uri, false);
											dirty = true;
										} else if (!activity.hasCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setFlag(uri, false);
											dirty = true;
										}
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return dirty;
		}

		@Override
		protected final void onPostExecute(final Boolean dirty) {
			// Rows are redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * When the service already has a list that does not match the activity's list and is not the
	 * same playlist as the new one, the service is left untouched. Otherwise the service's current
	 * track is carried into the new list: the old index is kept if it still points at the
	 * service's item, else the item is searched by identity and then by uri. For example, if the
	 * track moved from row 3 to row 5, indexOf returns 5 and that becomes the current index.
	 */
	private void applyPlaylist(final Playlist newPlayList) {
		if (audioService != null && newPlayList != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlayList)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							index = newPlayList.indexOf(currentAudioItem);
							if (index == -1) {
								index = newPlayList.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlayList.isValidIndex(index)) {
						newPlayList.setCurrentIndex(index);
					}
				}
				newPlayList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlayList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Redraws both mode icons from the stored preferences.
	 */
	private void refreshModes() {
		final Playlist.ShuffleMode mode = shuffleMode();
		updateShuffleIcon(mode);
		final Playlist.RepeatMode repeatMode = repeatMode();
		updateRepeatIcon(repeatMode);
	}

	private void setTotalTime(final String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * The pause button shows only when playback is on and the service plays this list; in every
	 * other case the play button shows.
	 */
	private void setPlaying(final boolean enable) {
		final boolean enabled = enable && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enabled)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enabled)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void fillTrackInfo(final AudioItem track, final TrackMetadata2 info) {
		// Metadata is compared by reference with TrackMetadata2.empty(). With metadata, a title
		// "Radio" and song "Tune" give "Radio", a blank line, then "Tune", and the stream section
		// lists online status followed by listener counts and bitrate, joined with the platform
		// line separator.
		if (info != null && info != TrackMetadata2.empty()) {
			final String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + eol + eol + info.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}
			final String online = info.status != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline);
			final String listeners =
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
					getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
					getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = online + eol + listeners;
		}
		else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year always start empty here; the file-tag callback fills them
		// afterwards when tags are available.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

}
