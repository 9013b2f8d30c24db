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
 * The Audio189888 Activity.
 */
public class Audio189888 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back; each key string must
	 * match in both places, or that value comes back as null, false or 0 after recreation.
	 */
	final static String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String PARAM_LAST_BAD_HTML7 = "LastBad7Html";
	final static String PARAM_GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String PARAM_STATUS_TEXT = "StatusText";
	final static String PARAM_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String PARAM_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String PARAM_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Stored values are enum constant names read back with valueOf. Renaming a ShuffleMode or
	 * RepeatMode constant makes getShuffleMode or getRepeatMode throw on an old saved value.
	 */
	private static final String PREF_KEY_SHUFFLE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT = "REPEAT_MODE";

	/**
	 * Kept in this activity's own getPreferences file, not the named file from getPrefs.
	 * saveListState writes all three keys, and updateList reads back only the list index to
	 * restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
	 * is shown while metadata loads, then removed and replaced by the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups; the first three double as permission request codes.
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Group for the track info entry. For every group, the context menu item id is the list
	 * position, and onContextItemSelected reads it back with getItemId.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Returned by getActivityType and lower-cased into "audio_event" by buildEventName.
	 */
	private static final String EVENT_PREFIX = "Audio";

	private static boolean firstRun = true;
	/**
	 * Shared by all instances of this screen; resolveTheme passes it the "none" key on every call.
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	/**
	 * Background color last applied to the player controls by applyThemeColors.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, saved and restored with the instance state. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * cleared.
	 */
	private String statusText;
	/**
	 * Set from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Almost
	 * every playback path checks it for null, because it stays null until the first connection
	 * completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Field values that onPrepareDialog copies into the track info dialog. fillTrackInfo or the
	 * file metadata listener fills them, and they are saved across recreation so a reopened dialog
	 * shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Empty or null fields hide their heading, divider line and text in the dialog.
	 */
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it, onPrepareDialog consumes it for
	 * the progress dialog, and it is cleared when the result is shown or the fetch is cancelled.
	 * It is saved as a Parcelable so a recreated screen still knows about a fetch in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last live stream URL whose metadata query failed with code -1 or -3. It is written from the
	 * MetadataTask error callback, hence volatile. A stream with the same URL is not queried again
	 * and gets empty metadata instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the list and the service are available; each
	 * path that tries this clears the flag afterwards.
	 */
	private boolean startPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when this is true.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable lists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open. Both buttons that close the dialog clear it, and
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private TrackInfoLoader cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index passed to TrackNames.getName for the fallback share text when no better subject can be
	 * built.
	 */
	int nowPlayingIndex = -1;
	/**
	 * Sound kind (one of the first three menu groups) and list position waiting on a permission
	 * answer; -1 in both means nothing is pending.
	 */
	private int pendingKind = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults used until applyTheme reads the colors from the toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBinding turns true as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which sound and share entries the context menu offers; only
	 * share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Current phase of the blink toggle; each BlinkTimer tick flips it and shows or hides the
	 * current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so the Runnables that task callbacks post to it run on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra or the saved state; -1 means none. It is played
	 * once the service connects or the list is ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean resolveTheme() {
		// The theme resolver decides the theme from the fixed "none" key.
		return themeResolver.resolve(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio189888_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver that intercepts progress broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist isSamePlaylist this screen's
			// list, so playback of another list never changes these controls.
			if (!isCurrentPlaying()) {
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The extra must hold a PlaybackState constant name; Enum.valueOf throws on null
				// or on any other string.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: the title is taken from the service, the pause
					// button is shown, and the seek bar and current time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop the title is cleared only when it is not already the no_track
					// message, so no_track stays on screen.
					case Stopped:
						resetSeekBar();
						setPlayButtonsVisible(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// refreshPlaybackUi reads duration and position again and starts the
					// one-second progress updates.
					case Playing:
						refreshPlaybackUi();
						setPlayButtonsVisible(true);
						stopBlink();
						break;

					// Pausing shows the play button and starts blinking the current time until
					// another state stops it.
					case Paused:
						setPlayButtonsVisible(false);
						startBlink();
						break;

					default:
						break;
				}
				// The rows are redrawn after every state change so the highlight for the current
				// track follows the service. recyclerView is set in onCreate and is not checked
				// here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress uses the same unit as getDuration, which refreshPlaybackUi set as the
				// seek bar's maximum.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the service is stopped and the title is not
				// no_track; null or empty text always shows no_track.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR; TRACK_CHANGED fails the first test and changes nothing.
				// A null message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Connection for the service that plays back {@link AudioItem}s.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; the cast throws otherwise.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// The controls are refreshed at once, since broadcasts sent before the connection were
			// only seen if they matched this list.
			serviceBound = true;
			refreshPlaybackUi();

			// A paused track of this list starts the time blinking again, because the blink was
			// stopped in onStop.
			if ((audioService != null) && isCurrentPlaying()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}
			// If the service already holds a non-empty playlist that isSamePlaylist this one, its
			// instance is adopted so the screen and the service share the current index and state.
			// A service with no playlist or an empty one is given this screen's list. A different
			// non-empty list is left playing untouched.
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if ((loadedPlaylist != null) && (loadedPlaylist.size() != 0)) {
					if (currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						currentPlaylist = loadedPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An auto-play request takes precedence over startPending; both are cleared so
				// that each fires at most once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}
			// Icons follow the modes stored in preferences, not the ones held by the service's
			// list.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the service that caches audio files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, as for the playback connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at "audio_cache.dat", then mergeAndDelete is called
			// with this screen's own "Audio189888_cache.dat".
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio189888_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio189888_activity_title);
		// The stub may already have been replaced by an earlier inflate. In that case findViewById
		// returns the inflated view or null, and the cast or the stub step is skipped.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are looked up once and cached; setPlayButtonsVisible uses the same fields
		// and looks them up only when they are null.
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
		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		// recyclerView must exist in audio_main: many methods call getAdapter on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// restoringTrackInfo turns true when the info dialog was open or a fetch was pending,
		// which makes the playlist load below accept no cached age.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML7);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(PARAM_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);
			if (statusText != null) {
				// The saved title goes back on screen at once, before the service connects and
				// refreshPlaybackUi may replace it.
				setTrackTitle(statusText);
			}
			// These three flags come back from the bundle and are left alone by the busy-manager
			// branch below, which sets them only on a fresh start.
			progressWhenReady = savedInstanceState.getBoolean(PARAM_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(PARAM_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// On recreation the saved value wins over the intent extra. For example, after
			// rotation a request for track 3 that was already played was reset to -1 and saved, so
			// it is not played again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Clears any pending start before the list is loaded or built below.
		startPending = false;

		// While the playlist manager is already loading or expanding, this screen waits for its
		// broadcast instead of starting a second load.
		boolean hasPlaylist = Audio189888_PlaylistManager.isLoadingOrExpanding(this);
		if (!hasPlaylist) {
			// Whether the list can be expanded is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio189888_track_types, R.array.Audio189888_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload immediately when restoring track info, otherwise accept a playlist up to a day old
				long autoExpandMs = 86400000L;
				if (showingTrackInfo || restoringTrackInfo) {
					autoExpandMs = 0L;
				}
				// loadPlaylist sends this as the file's maximum age: 86400000 ms is 24 × 60 × 60 ×
				// 1000, one day; 0 when info was being shown.
				loadPlaylist(autoExpandMs);
			} else {
				// A fixed list is built straight from the four resource arrays and shown at once;
				// there are no manager broadcasts to wait for.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio189888/playlist_555693_214224_189888";
				builder = builder.addTracks(this, R.array.Audio189888_track_files, R.array.Audio189888_track_titles, R.array.Audio189888_track_descriptions, R.array.Audio189888_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is the list's id, and expandPlaylist builds its seed list with
				// the same id.
				builder.id = getClass().getName();
				currentPlaylist = builder.build();
				updateList();
			}
		} else {
			// On a fresh start the flags are computed; after recreation the restored values above
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio189888_track_types, R.array.Audio189888_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the refresh spinner, or records it in progressWhenReady if the menu item does
			// not exist yet.
			if (Audio189888_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyTheme take the foreground color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * @param primary primary color for the player controls, or -1 to take it from the toolbar theme
	 */
	private void applyTheme(int primary) {
		// -1 means take the color from the toolbar theme. An opaque white foreground, whose int
		// value is also -1, is read the same way. If the theme attribute is missing, primaryColor
		// keeps its previous value.
		if (primary == -1) {
			int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeAttrId));
			}
		} else {
			primaryColor = primary;
		}
		// The secondary color starts equal to the primary one and is replaced by the theme's
		// secondary color derived from it.
		secondaryColor = primaryColor;
		int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttrId), primaryColor);
		}

		// Play, pause, prev, next and both times use the primary color.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		playImage = (ImageView) findViewById(R.id.pause);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
		// switch the active mode to the primary color.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
		// -1 leaves the controls background unchanged; the foreground is always passed on to
		// applyTheme.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout playerLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(controlsColor);
			}
		}
		applyTheme(foregroundColor);
	}

	/**
	 * Returns "audio_event": EVENT_PREFIX lower-cased plus "_event".
	 */
	private static String buildEventName() {
		StringBuilder builder = new StringBuilder(EVENT_PREFIX.toLowerCase());
		builder.append("_event");
		return builder.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		// Read on every start, so a change made while the screen was stopped takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!this.serviceBound && !this.serviceBinding) {
			// Guarded by both flags so a bind already started from playTrack is not repeated.
			this.serviceBinding = true;
			intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through the local broadcast manager, so they see only broadcasts from
		// inside this app. Each is created at most once per start and released in onStop.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver receiver = new AudioServiceReceiver();
			this.audioServiceReceiver = receiver;
			if (receiver != null) {
				this.broadcastManager.registerReceiver(receiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			this.setRingtoneReceiver = receiver;
			if (receiver != null) {
				this.broadcastManager.registerReceiver(receiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			this.playlistManagerReceiver = receiver;
			if (receiver != null) {
				this.broadcastManager.registerReceiver(receiver, filter);
			}
		}
		// Before the service connects, audioService is null, so the controls show the disabled,
		// no_track state until onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react on return: an EXPANDED status starts a new expand, and a
		// SAVED status reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus state = Audio189888_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		// Stores the scroll position and current track so updateList can scroll back to the same
		// row later.
		saveListState();
		retaining = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding, so two
		// writes of the same file do not overlap.
		if (playlistExpandable && !Audio189888_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding covers a bind still in flight, and both flags are reset so onStart binds
		// again.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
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

		// Release view references
		trackTitleText = null;
		seekBar = null;
		// The blink is stopped and the time left visible so it is not frozen hidden while the
		// screen is stopped.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and the pending item dropped. If the screen is
		// being recreated, onSaveInstanceState has already stored the item.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;

		// Cleared last, so nothing after destruction can reach the service through this screen.
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets retaining, which onPause clears again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is in progress; onCreate reads it back and,
		// when present, loads the playlist with no cached age.
		if (this.pendingItem != null) {
			outState.putParcelable(PARAM_GETTING_TRACK_INFO, this.pendingItem);
		}

		outState.putString(PARAM_LAST_BAD_HTML7, this.lastBadHtml);
		// The auto-play index is saved so that, after recreation, onCreate prefers it over the
		// original intent extra.
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putBoolean(PARAM_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read only while the dialog is shown; otherwise the last stored
		// value is written.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				outState.putInt(PARAM_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(PARAM_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(PARAM_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(PARAM_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(PARAM_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(PARAM_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(PARAM_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(PARAM_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
		outState.putBoolean(PARAM_NEED_REFRESH_ACTION, this.needRefresh);
		outState.putBoolean(PARAM_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(PARAM_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio189888_PlaylistManager.class);
		// The manager is seeded with a list that holds only path, modes and id. It then expands it
		// from the resource arrays and, because of SAVE_AFTER_EXPANDING, saves the result to the
		// JSON file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio189888/playlist_555693_214224_189888";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// Passed through a static field, since the intent carries only resource ids and the file
		// name.
		Audio189888_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189888_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189888_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189888_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189888_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189888_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void updateList() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once; later lists are handed to the same adapter with
		// setPlaylist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio189888));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Scrolls back to the first fully visible row saved by saveListState; 0 when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a list and a bound service; otherwise onServiceConnected handles it
		// later.
		if ((this.currentPlaylist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean sameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				// A track is started only if the service is stopped, or paused on a different
				// list. For example, AutoPlayTrack 3 with the service paused on this same list
				// plays nothing, and the request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a request or pending start the method returns early and leaves
				// startPending as it is.
				if (!this.startPending) {
					return;
				}
				boolean sameList = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			this.startPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		String eventName = Audio189888.buildEventName();
		String label = getString(R.string.Audio189888_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio189888");
	}

	private void playTrack(int track) {
		// Save playlist position
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(track);
		}
		// The index was set above, before either early return, so the list remembers the choice
		// even when the row has no item or the service is not bound.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(track);
		}
		if (item == null) {
			return;
		}

		if (this.audioService == null) {
			return;
		}

		// The service gets this screen's list before the play intent, so TRACK_INDEX refers to the
		// rows shown here.
		audioService.setPlaylist(currentPlaylist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		// Starting the service, not just binding, lets playback go on after onStop unbinds.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", track);
		this.startService(intent);

		// A null title view makes refreshPlaybackUi take the title from the service instead of
		// keeping the old one.
		this.trackTitleText = null;
		// When not bound, the same play intent is used to bind; onServiceConnected then refreshes
		// the controls.
		if (!this.serviceBound) {
			this.serviceBinding = true;
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.refreshPlaybackUi();
		}
	}

	/**
	 * Modes live in a named preferences file rather than in this activity's own getPreferences
	 * file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, to this list, to the icon and to preferences. The toast
	 * appears only for a non-empty message, so the menu paths stay silent.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored; getRepeatMode reads it back with valueOf, and commit
				// writes synchronously.
				editor.putString(PREF_KEY_REPEAT, mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Turning shuffle on reshuffles this screen's list each time; turning it off only sets the
	 * mode.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from this list's. When
			// the service holds the same instance, the shuffle above already covered it and a
			// second one is skipped.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((this.currentPlaylist == null) || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SHUFFLE, mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf never returns null: it either returns a constant or throws. The fallbacks
			// below are therefore reached only when getPrefs returns null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void saveListState() {
		int listIndex;
		if (layoutManager != null) {
			// -1 when no row is fully visible, which is saved as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (this.currentPlaylist != null) {
						// The playlist's player state is stored by enum name, next to the current
						// index.
						editor.putString(PREF_PLAYER_STATE, this.currentPlaylist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Initialize the contents of the Activity's standard options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareOption;
		// Share becomes an always-visible action with its own icon; otherwise the item is removed.
		if (shareAsAction) {
			shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareOption != null) {
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set. A spinner that was requested
		// before the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Each time the menu opens, the checked shuffle and repeat entries are set from
				// the stored modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int nMenuId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					nMenuId = R.id.shuffle_mode_off;
				} else {
					nMenuId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = shuffleModeMenu.findItem(nMenuId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int nMenuId;
				// Any mode not listed maps to the off entry.
				switch (mode) {
					case ONE_TRACK:
						nMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						nMenuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						nMenuId = R.id.repeat_mode_off;
				}
				MenuItem repeatModeItem = repeatModeMenu.findItem(nMenuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String eventName;
		String label;
		boolean retval = false;
		switch (item.getItemId()) {
			// Always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list, so updateList
				// can restore it.
				saveListState();
				expandPlaylist();
				eventName = Audio189888.buildEventName();
				label = getString(R.string.Audio189888_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio189888");
				Analytics.trackEvent("Audio", "Refresh", null);
				retval = true;
				break;
			// The shuffle entries leave retval false, so the final line also passes them to the
			// superclass.
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries are handled only when a list exists; otherwise the superclass
				// gets them.
				if (this.currentPlaylist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			case R.id.stop:
				// Stop is sent only when the service is bound, but the item counts as handled in
				// both cases.
				if (this.audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retval = true;
				break;
			case R.id.share:
				// The subject comes from the service's track when it has one. Otherwise it comes
				// from this list's current item, and as a last resort it uses the TrackNames name
				// for nowPlayingIndex.
				String subject = "";

				// For example, now-playing text "Song" and a shareable uri "u" give
				// listening_to("Song") + " u". A text equal to no_track is left out, leaving just
				// the uri.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (subject.length() > 0) {
							subject = subject + " ";
						}
						subject = subject + currentItem.uri;
					}
				} else if (this.currentPlaylist != null) {
					if (this.currentPlaylist.getCurrentIndex() != -1) {
						subject = describeItem(this.currentPlaylist.getCurrentItem());
					}
				}
				// The fallback keeps the share text from being empty.
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, TrackNames.getName(this, nowPlayingIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				retval = true;
				break;
		}
		return retval || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaying() {
		// The service must be bound and hold a list that isSamePlaylist this one. This gates the
		// broadcasts, seeking, prev/next and which play button is shown.
		return (this.audioService != null) &&
				(this.currentPlaylist != null) &&
				this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// No entries are added for a missing list or an invalid position.
		if ((this.currentPlaylist == null)
				|| !this.currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem item = this.currentPlaylist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// The item id carries the list position for onContextItemSelected.
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching the check in setSound.
		if (ringtoneEnabled && this.hasTelephony()) {
			contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item;
		String eventName;
		String label;
		boolean positionReset;

		// The item id is the list position; -1 means no position, and the selection goes to the
		// superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// pendingItem must be set before showDialog, because onPrepareDialog for the progress
			// dialog starts the fetch from it.
			case MENU_GROUP_TRACK_INFO:
				if (this.currentPlaylist != null) {
					item = this.currentPlaylist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						this.pendingItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings permission comes first, through the system settings screen;
					// storage permission follows. The group id also serves as the permission
					// request code.
					if (this.canWriteSettings()) {
						askStoragePermission(MENU_GROUP_RINGTONE, position);
					} else {
						askSettingsPermission(MENU_GROUP_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (this.canWriteSettings()) {
						askStoragePermission(MENU_GROUP_NOTIFICATION, position);
					} else {
						askSettingsPermission(MENU_GROUP_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (this.canWriteSettings()) {
						askStoragePermission(MENU_GROUP_ALARM, position);
					} else {
						askSettingsPermission(MENU_GROUP_ALARM, position);
					}
				}
				break;
			// describeItem gives the text for the chosen row, with the TrackNames fallback when it
			// is empty.
			case MENU_GROUP_SHARE:
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.currentPlaylist != null) {
						AudioItem sharedItem = this.currentPlaylist.getItem(position);
						if (sharedItem != null) {
							String subject = describeItem(sharedItem);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, TrackNames.getName(this, nowPlayingIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Download with automatic play afterwards, only for downloadable items that are not
			// live streams.
			case 11:
				if (this.currentPlaylist != null) {
					item = this.currentPlaylist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator. With flag
						// 0, an equal intent under the same code would return the earlier
						// PendingIntent together with its old extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.currentPlaylist;
						String title = item.title;
						Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189888_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
						}
						// A nested PendingIntent that loads the saved JSON list travels with the
						// play intent, next to the playlist id and the manager's action prefix.
						Intent loadIntent = Audio189888_PlaylistManager.createLoadIntent(this, "Audio189888_playlist.json");
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// The bound cache service is used directly; otherwise a DOWNLOAD
							// intent carries the same uri and autoplay PendingIntent.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							eventName = Audio189888.buildEventName();
							label = getString(R.string.Audio189888_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio189888");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with the same downloadable and not-live checks as above.
			case 12:
				if (this.currentPlaylist != null) {
					item = this.currentPlaylist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((this.currentPlaylist != null) && (this.audioCacheService != null)) {
					item = this.currentPlaylist.getItem(position);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row and log a play event.
			case 14:
				playTrack(position);
				eventName = Audio189888.buildEventName();
				label = getString(R.string.Audio189888_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio189888");
				break;
			case 15:
				playTrack(position);
				eventName = Audio189888.buildEventName();
				label = getString(R.string.Audio189888_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio189888");
				break;
			case 16:
				// Pause is sent only when the row is the current track of the list the service
				// holds.
				if ((this.audioService != null) && (this.currentPlaylist != null)
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop follows the same rule as pause.
				if ((this.audioService != null) && (this.currentPlaylist != null)
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// For the current track, playback seeks to 0 and the cached progress is cleared.
				// For any other row only the cached progress is cleared, which needs the cache
				// service.
				if ((this.audioService != null) && (this.currentPlaylist != null)) {
					positionReset = false;
					if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
						}
						positionReset = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.currentPlaylist != null) {
					item = this.currentPlaylist.getItem(position);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass.
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every group handled above returns true, even when its checks did nothing.
		return true;
	}

	private void askStoragePermission(final int kind, final int index) {
		// Kind and index are stored first, because a permission answer arrives later in
		// onRequestPermissionsResult with only the request code.
		this.pendingKind = kind;
		this.pendingIndex = index;
		// When permission is already granted, the sound is set at once and the pending values are
		// cleared.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first. OK requests the permission, while cancel, other
			// buttons or back clear the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio189888.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio189888.this.pendingKind);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio189888.this.pendingKind = -1;
								Audio189888.this.pendingIndex = -1;
								break;
							default:
								Audio189888.this.pendingKind = -1;
								Audio189888.this.pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio189888.this.pendingKind = -1;
						Audio189888.this.pendingIndex = -1;
					}
				});
			} else {
				// The request code is the kind, which onRequestPermissionsResult maps back to a
				// sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						kind);
			}
		} else {
			// Any kind other than the three sound groups does nothing.
			switch (kind) {
				case MENU_GROUP_RINGTONE:
					this.setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION:
					this.setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM:
					this.setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingKind = -1;
			this.pendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Request codes 1 to 3 are the sound groups. On a grant the sound is set for the
			// stored position.
			case MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				// If we don't recognize the requestCode, pass it up to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every answer, including request codes passed to the superclass.
		this.pendingKind = -1;
		this.pendingIndex = -1;
	}

	private void askSettingsPermission(final int kind, final int index) {
		// Stored so onActivityResult can continue with the storage step after the settings screen.
		this.pendingKind = kind;
		this.pendingIndex = index;
		this.showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system write-settings page for this app's package.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
						// Request code 50 is matched in onActivityResult.
						Audio189888.this.startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio189888.this.pendingKind = -1;
						Audio189888.this.pendingIndex = -1;
						break;
					default:
						Audio189888.this.pendingKind = -1;
						Audio189888.this.pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Audio189888.this.pendingKind = -1;
				Audio189888.this.pendingIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean accessAllowed = true;
		// Before API 23 this check is not made and the answer is true.
		if (Build.VERSION.SDK_INT >= 23) {
			accessAllowed = Settings.System.canWrite(this);
		}
		return accessAllowed;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		// Task and pending item are cleared at once, so a later prepare of the progress dialog
		// does not start a new fetch.
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			// The dialog work runs through the handler, so it happens on the handler's thread
			// whatever thread delivered the metadata.
			handler.post(new Runnable() {

				@Override
				public void run() {
					Audio189888.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					Audio189888.this.fillTrackInfo(item, metadata);
					Audio189888.this.trackInfoScrollY = 0;
					Audio189888.this.showingTrackInfo = true;
					Audio189888.this.showDialog(DIALOG_TRACK_INFO);

					// If the query failed with -1 or -3, onError already stored this URL in
					// lastBadHtml, so the event is labelled invalid.
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewHtml(String trackHtml7) {
		// A null URL never counts as new. Only the most recent failed URL is remembered, so
		// another failure replaces it.
		return (trackHtml7 != null) && (!trackHtml7.equals(this.lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and back clear showingTrackInfo.
								Audio189888.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio189888.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Back on the spinner cancels a running task and removes the dialog, so the next
				// showDialog builds a new one. Without a task, cancel changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio189888.this.trackInfoTask != null) {
							Audio189888.this.trackInfoTask.cancel(true);
							Audio189888.this.trackInfoTask = null;
							Audio189888.this.pendingItem = null;
							Audio189888.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
		// The info dialog is filled only while showingTrackInfo is true and its view exists.
		if ((id == DIALOG_TRACK_INFO)
				&& this.showingTrackInfo
				&& (this.trackInfoView != null)) {
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title shows the track_has_no_title text.
				if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
					textView.setText(this.trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional field shows or hides its heading, divider and text together, depending
			// on whether its value is non-empty.
			View divider;
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			divider = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.album_heading);
			divider = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.year_heading);
			divider = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.description_heading);
			divider = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is applied after layout through post. It is 0 for a newly opened
					// dialog and the saved offset after recreation.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio189888.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Preparing the progress dialog starts the fetch for the pending item.
			final AudioItem item = this.pendingItem; // We set this in the context menu
			if (item != null) {

				// Live streams are queried through MetadataTask unless their URL is the last one
				// that failed; a known-bad URL shows empty metadata at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
							@Override
							public void onError(String url, int errorCode) {
								// Remember this stream URL as bad for these two failure codes; the
								// task then delivers TrackMetadata2.empty().
								if ((errorCode == -3) || (errorCode == -1)) {
									Audio189888.this.lastBadHtml = url;
								}
							}

							@Override
							public void onMetadataDownloaded(TrackMetadata2 metadata) {
								if (Audio189888.this.handler != null) {
									Audio189888.this.showTrackInfo(item, metadata);
								}
							}
						};
						// The task is kept in trackInfoTask so the cancel listener and onDestroy
						// can stop it.
						MetadataTask metadataTask = new MetadataTask(listener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					// Files and assets go through a MetadataListener that fills the fields from
					// the tags.
					this.pendingItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							// The tags of the file or asset are shown; the stream statistics stay empty.
							Audio189888.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Audio189888.this.trackInfoTask = null;
							Audio189888.this.pendingItem = null;
							Audio189888.this.trackInfoTitle = item.title;
							// Null metadata gives empty artist, album and year.
							Audio189888.this.trackInfoArtist = (metadata != null) ? metadata.artist : "";
							Audio189888.this.trackInfoAlbum = (metadata != null) ? metadata.album : "";
							Audio189888.this.trackInfoYear = (metadata != null) ? metadata.year : "";
							Audio189888.this.trackInfoShoutcast = "";
							Audio189888.this.trackInfoDescription = item.description;
							Audio189888.this.trackInfoScrollY = 0;
							Audio189888.this.showingTrackInfo = true;
							Audio189888.this.showDialog(DIALOG_TRACK_INFO);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					// An asset is opened relative to the playlist folder. For example, folder
					// "music" and uri "a.mp3" open "music/a.mp3", while an empty or null folder
					// uses the uri as it is.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// When the asset cannot be opened, the task is dropped and the spinner
							// is swapped for the info dialog without new metadata.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio189888.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Audio189888.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any item that is not an asset is read from its uri by FileInfoTask.
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						this.trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item the spinner is swapped for the info dialog anyway, and an
				// error event is logged.
				if (this.handler != null) {
					this.handler.post(new Runnable() {

						@Override
						public void run() {
							Audio189888.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Audio189888.this.showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 comes back from the write-settings screen opened by askSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the setting granted, the storage step runs for the stored kind and
				// position. Otherwise the pending values are cleared.
				if ((this.pendingKind != -1) && (this.pendingIndex != -1)) {
					askStoragePermission(this.pendingKind, this.pendingIndex);
				}
			} else {
				this.pendingKind = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setSound(int index, int type) {
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// started.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.currentPlaylist != null) {
				AudioItem item = null;
				if (this.currentPlaylist.isValidIndex(index)) {
					item = this.currentPlaylist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot be set as sounds.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs telephony; notification and alarm sounds do not.
						if (hasTelephony()
								|| (type != RingtoneManager.TYPE_RINGTONE)) {
							// SetRingtoneService receives the item, the list folder and the
							// RingtoneManager type; it reports back through the SetRingtoneService
							// broadcasts registered in onStart.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int type) {
		String name;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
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
	 * Builds the share text from the title, then album, artist and year in parentheses, then a
	 * shareable URI. Title "T", album "A" and year "Y" with no artist give "T (A, Y)"; an artist
	 * "B" alone gives "T (B)". With no title, the URI alone is used. A non-empty result is wrapped
	 * in listening_to.
	 */
	private String describeItem(AudioItem item) {
		String subject = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasInfo = false;
				if (album != null) {
					if (album.length() > 0) {
						hasInfo = true;
					}
				}
				boolean hasArtist = false;
				if (artist != null) {
					if (artist.length() > 0) {
						hasArtist = true;
					}
				}
				boolean hasYear = false;
				if (year != null) {
					if (year.length() > 0) {
						hasYear = true;
					}
				}
				// With all three set, title "T", album "A", artist "B" and year "Y" give "T (A, B,
				// Y)".
				if (hasInfo || hasArtist || hasYear) {
					title += " (";
					if (hasInfo) {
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
				// The shareable uri follows after a space; title is non-empty here, so the space
				// is always added.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				subject = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					subject = item.uri;
				}
			}
		}
		// The listening_to wrapper is added only to non-empty text, so callers can test for an
		// empty result.
		subject = subject.length() > 0 ? getString(R.string.listening_to, subject) : "";
		return subject;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			// Play hands this list to the service and starts at its current index, so a row chosen
			// earlier or moved to with prev/next is the one played.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int playlistPosition = 0;
			if (this.currentPlaylist != null) {
				playlistPosition = this.currentPlaylist.getCurrentIndex();
			}
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlistPosition);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			startService(intent);

			String eventName = Audio189888.buildEventName();
			String label = getString(R.string.Audio189888_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio189888");
			return;
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			// Pause and stop only send their action; the service's broadcasts then update the
			// controls.
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			return;
		} else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return;
		} else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only this list's index moves and the rows are redrawn, with no playback.
			if (isCurrentPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is kept in progressWhenReady for
		// onCreateOptionsMenu.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only when the service plays this list; otherwise the
			// controls go to the no_track state.
			if ((this.audioService != null) && isCurrentPlaying()) {
				seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The maximum is the duration, so positions from the service and the
					// broadcasts map straight onto the bar.
					seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the title view is not cached or shows
					// no_track, so text set by broadcasts or errors stays.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					// -1 means no position, and the time reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// While playing, progressRunnable updates the bar once a second.
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list is still the service's list; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService == null) {
								return;
							}
							if (isCurrentPlaying()) {
								audioService.seekTo(progress);
							}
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
				setPlayButtonsVisible(this.audioService.isPlaying());
			} else {
				// Without a matching service, the bar is disabled, both times and the title are
				// reset, and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates position and time, then runs again after 1000 ms while playing. It stops once
	 * playback stops, the service is gone or onStop has nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// The seek bar clamps a -1 progress to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles the playlist manager's results: loaded and expanded lists replace this screen's
	 * list, a missing saved list starts an expand, and an ERROR broadcast with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isChanging is true when the service has no list or holds one isSamePlaylist the
				// current list. In that case the new list is handed to the service again below.
				boolean isChanging = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				// Modes are read before the swap, so the stored modes override those in the loaded
				// list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio189888_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service on its current track in the new list
					// before the adapter shows it.
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateModeIcons();
					// The loaded list is written back to the JSON file through the manager.
					savePlaylistToFile();
					// Reached only when audioService was non-null, which the isChanging test above
					// requires.
					if (isChanging) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isCurrentPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list is loaded, the list is built by expanding instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isChanging = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio189888_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateModeIcons();
					if (isChanging) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// No save here: the expand intent already asked the manager to save afterwards.
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must be a PlaylistStatus constant name; valueOf throws otherwise, and
				// a null status is skipped.
				String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * timeoutMs is sent as the maximum age, in milliseconds, of the saved list file.
	 */
	private void loadPlaylist(long timeoutMs) {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.action.LOAD", null, this, Audio189888_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189888_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMs);
		startService(intent);
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio189888.PlaylistManager.action.SAVE", null, this, Audio189888_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189888_playlist.json");
		// The list travels through the static field, so it must be set before the manager service
		// handles the intent.
		Audio189888_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	private void setPlayButtonsVisible(boolean visible) {
		// Pause shows only when asked for and this list is the one playing; otherwise play shows.
		// For example, visible true while the service plays another list still shows play.
		boolean showPause = visible && isCurrentPlaying();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			// The active mode is drawn in the primary color and the off mode in the secondary
			// color.
			switch (mode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so quick toggles replace its text instead of queueing new
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found.
		statusText = title;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(title);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up only when the field is null, for example after onStop.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Toggles the visibility of the current time
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private void stopBlink() {
		// Ends the blinking (BlinkTimer blinks while paused) and leaves the time view visible.
		// Does nothing until setCurrentTime has looked up the time view.
		if ((this.blinkTimer != null) && (this.currentTimeText != null)) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		// Starts the blinking, for the paused state.
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		// Metadata that is the same reference as TrackMetadata2.empty() is handled like null: just
		// the item title, with no stream section.
		if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// A non-empty song title goes under the item title after two line separators, for
				// example "Station", a blank line, then "Song".
				this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			String onlineStatus;
			// A non-zero status is shown as online and 0 as offline.
			if (metadata.status != 0) {
				onlineStatus = getString(R.string.metadata_status_online);
			} else {
				onlineStatus = getString(R.string.metadata_status_offline);
			}
			// The stream section has five lines: status, current and unique listeners, peak,
			// maximum and bitrate.
			this.trackInfoShoutcast = onlineStatus + newLine +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared for streams; the description comes from the
		// item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or a name; otherwise the file at the cache service's
		// path must exist.
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track that is currently playing.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if ((this.audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When called from PlaylistManagerReceiver, currentPlaylist has already been
				// replaced by the incoming list, so this compares the service's list with the new
				// one. A service list that neither matches it nor isSamePlaylist it belongs to other
				// playback and is left alone.
				if (!servicePlaylist.matches(this.currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// If the service's index no longer points at the item it plays, the item is
					// looked up in the new list first by item, then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found, -1, leaves the new list's own current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state.
				playlist.playerState = this.audioService.getState();
			}
			// The service receives the new list whenever it is bound, including when it held no
			// list before.
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	protected final String getActivityType() {
		// Used as the activity type, and is the same "Audio" prefix buildEventName uses.
		return EVENT_PREFIX;
	}

	/**
	 * Brings the cache status of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's list and services from
		 * the background thread.
		 */
		Audio189888 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn on the main thread only when something changed and the task was
			// not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			// Nothing is checked without a list and a bound cache service; the result is then
			// false.
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, isCurrent is false, so the
					// current-track branch below is skipped for every item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// The loop checks for cancellation between items, so cancel from onStop ends
					// it early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is cleared when caching is off or the file is
								// gone.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloadable items that are not live streams start
								// downloading only when auto-download is on.
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!isCurrent || !isCurrentItem)) {
									// Any other item still marked PLAYING or STREAMING is set to
									// STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the
							// service's state.
							if (isCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current item that is neither playing nor paused is skipped
									// and does not count as a change.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the cached-file checks run.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Wraps the flag for onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
