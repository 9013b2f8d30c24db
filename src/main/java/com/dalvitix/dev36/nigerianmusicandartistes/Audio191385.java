/*
 * Shows a list of audio tracks with a bar of playback controls and drives playback through a bound
 * audio service, which reports back with local broadcasts that update the controls. The list is
 * built straight from resource arrays, or, when it is expandable, a separate playlist manager
 * service loads, expands or saves it and answers with broadcasts that replace the local playlist
 * and hand it to the audio service. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. When the bind completes, the local
 * playlist and the service's are reconciled and any pending automatic playback starts. Shuffle and
 * repeat modes are kept in shared preferences, and the list's context menu reaches sound setting,
 * sharing, track info dialogs and the download cache.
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
 * Acts as the click listener for every control button and as the playlist adapter's listener for
 * row clicks and row context menus.
 */
public class Audio191385 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; resolveTheme hands it this activity and the name "none".
	 */
	private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

	/**
	 * Passed to TrackNames.getName when no share text can be built from the service or the
	 * playlist.
	 */
	int selectedPosition = -1;
	/**
	 * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the list position while a
	 * permission dialog, request or settings screen is outstanding; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	// Services
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; the context menu handlers call it directly when it is set and
	 * otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; isPlayingPlaylist and
	 * the handlers check audioService itself, not this flag.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop unbinds if either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null only while registered; onStart creates and registers, and
	 * onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * A single Toast reused by showToast, so each new message replaces the text of the shown one
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both colours keep these defaults until applyColors replaces them with the toolbar theme's
	 * foreground or the accent passed to applyThemeColors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds, and the matching
	 * handlers check them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Saved in and restored from the instance state; when true, onStop saves the playlist and
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are available; onCreate
	 * clears it and the handlers reset it after use.
	 */
	private boolean autoPlayPending;

	// Track to start playing once the playlist is available, or -1.
	private int autoPlayIndex = -1;

	// Caching
	private CacheStateTask cacheTask;

	// Track info dialog
	AudioItem pendingAudioItem;
	/**
	 * The running metadata task for the info dialog; cancelled by the progress dialog's cancel
	 * listener and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Only cleared when the cache service disconnects.
	 */
	private TrackInfoLoader cacheRequest;
	/**
	 * Holds the URI a metadata download last failed for with code -3 or -1; isNewTrack compares
	 * against it. Being volatile, a write made on one thread is seen by the thread that next reads
	 * it.
	 */
	volatile String lastInvalidHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The texts filled into the track info dialog by setTrackInfo or the file metadata listener,
	 * and kept across recreation through the instance state.
	 */
	String trackTitle;
	String trackDescription;
	String trackShoutcast;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	/**
	 * The view inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; reset to 0 for each newly fetched track and restored by a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be up; cleared by its OK button or cancel, and it decides
	 * whether onSaveInstanceState stores the scroll offset.
	 */
	boolean showingTrackInfo;

	// Menu items
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; set for expandable playlists and restored from the instance
	 * state.
	 */
	private boolean needRefresh;

	// Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Set only when applyThemeColors gets a primary colour other than -1.
	 */
	private int backgroundColor;
	/**
	 * The last text passed to setTrackTitle, saved in the instance state; several handlers compare
	 * it with the no_track string before they overwrite the title.
	 */
	private String statusText;
	/**
	 * Phase of the blink: when true the next tick shows the view, when false it hides it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, so while playback is paused
	 * the elapsed time blinks; runs nothing while that view is still unknown.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Created when the activity is constructed, so posted runnables run on the thread that built
	 * it; showTrackInfo and the info loaders use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;

	/**
	 * Reacts to the bind with the audio service: stores the service, refreshes the controls,
	 * reconciles playlists and fires any pending automatic playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bind is complete.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Must be set before updateControls, which decides between the full and the empty
			// control state from audioService.
			serviceBound = true;

			// Get the media info and show correct controls, etc.
			updateControls();

			// Start blinking if service is paused.
			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// Restores the paused blink that onStop stopped, but only when the service is
				// paused on this activity's playlist.
				if (titleBlinker != null) titleBlinker.start();
			}

			// The service's playlist is adopted when it is non-empty and the same playlist, so the
			// list shows the service's current index and state; an empty or missing one is
			// replaced by the local playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Only take over the service playlist if it is the same as the local one.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over to the service resets startPosition to 0 and turns auto
						// resume off, the same as playTrack does.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// Refresh the adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the service the local playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An index from the launching intent plays only if the service is stopped, or
				// paused on another playlist; it is cleared in every case so it can never fire
				// later.
				if (autoPlayIndex >= 0) {
					// As in refreshAdapter, a playing service, or one paused on this playlist, is
					// not interrupted.
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Unlike the indexed case, a pending play of track 0 is started without
					// checking the service's state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Make sure the shuffle and repeat mode icons are correct.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Reacts to a bind with the cache service by storing it and preparing its data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bind is complete.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// switchTo runs before mergeAndDelete, so audio_cache.dat is the selected file when
			// the activity-specific file name is passed to mergeAndDelete.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio191385_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Clearing cacheRequest here means nothing keeps a loader tied to the lost service.
			cacheRequest = null;
		}
	};
	/**
	 * Moves the seek bar to the service's position every 1000 ms; it reposts itself only while the
	 * service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the bar is set to that value and
				// the label reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Receives broadcasts with an empty onReceive, so any broadcast reaching it has no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the audio service's broadcasts to the controls; every broadcast is ignored unless
	 * the service is working on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Audio191385.this.isPlayingPlaylist()) return;

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// for a name it does not know.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						Audio191385.this.updateControls();
						Audio191385.this.setPlayButtonVisible(true);
						Audio191385.this.stopTitleBlink();
						break;
					// onStop nulls seekBar, so it is looked up again before it is reset to 0.
					case Stopped:
						if (Audio191385.this.seekBar == null) {
							Audio191385.this.seekBar = findViewById(
									R.id.seekbar);
						}
						if (Audio191385.this.seekBar != null) {
							Audio191385.this.seekBar.setProgress(0);
						}
						Audio191385.this.setCurrentTime("0:00");
						Audio191385.this.setPlayButtonVisible(false);
						Audio191385.this.stopTitleBlink();
						// The title is blanked unless it already shows no_track, so a stop does
						// not replace that message with an empty line.
						if (Audio191385.this.statusText != null) {
							if (!Audio191385.this.statusText.equals(
									getString(R.string.no_track))) {
								Audio191385.this.setTrackTitle("");
							}
						}
						break;
					// The play button comes back and the elapsed time starts blinking; Playing,
					// Stopped and Preparing all stop the blink again.
					case Paused:
						Audio191385.this.setPlayButtonVisible(false);
						if (Audio191385.this.titleBlinker != null) {
							Audio191385.this.titleBlinker.start();
						}
						break;
					// Shows the service's now-playing text and the pause button while the next
					// track is prepared, and resets the time to 0:00.
					case Preparing:
						if (Audio191385.this.audioService != null) {
							Audio191385.this.setTrackTitle(
									Audio191385.this.audioService.getNowPlayingText());
						}
						Audio191385.this.setPlayButtonVisible(true);
						Audio191385.this.stopTitleBlink();
						if (Audio191385.this.seekBar != null) {
							Audio191385.this.seekBar.setProgress(0);
						}
						Audio191385.this.setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so each row can show the new state.
				RecyclerView.Adapter adapter = Audio191385.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio191385.this.seekBar != null) {
					// POSITION_CHANGED carries a position in SEEK_POSITION; a missing extra moves
					// the bar to 0.
					int position = intent.getIntExtra(
							"com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					Audio191385.this.seekBar.setProgress(position);
					Audio191385.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty one is blanked when the service is
				// stopped and the title is not already no_track.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if (Audio191385.this.audioService != null) {
						if (Audio191385.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio191385.this.statusText != null) {
								if (!Audio191385.this.statusText.equals(
										getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				}
				Audio191385.this.setTrackTitle(title);
			} else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (error != null) {
					Audio191385.this.setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reads the action of ringtone service broadcasts and changes nothing in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * and is given to the service, a failed load leads to expanding, and expand errors stop the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: the new list is handed over only
				// if the service has no playlist or holds the same one as before.
				boolean playTrack = (Audio191385.this.audioService != null) &&
						((Audio191385.this.audioService.getPlaylist() == null) ||
						(Audio191385.this.audioService.getPlaylist().isSamePlaylist(playlist)));

				// Modes are read from the preferences first and written into the loaded playlist,
				// so it plays with the user's current modes rather than the ones stored in the
				// file.
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				// Get the current playlist
				Playlist currentPlaylist = Audio191385_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio191385.this.playlist = currentPlaylist;
					Audio191385.this.playlist.repeatMode = repeat;
					Audio191385.this.playlist.shuffleMode = shuffle;
					// Order matters: the service is brought in line before the adapter is
					// refreshed, so a pending automatic play in refreshAdapter sees the new
					// playlist in the service.
					syncServicePlaylist(Audio191385.this.playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again straight away with its new modes.
					savePlaylist();
					if (playTrack) {
						Audio191385.this.audioService.setPlaylist(playlist);
						Audio191385.this.audioService.startPosition = 0;
					}
					updateControls();

					// Start blinking if service is paused.
					if ((Audio191385.this.audioService != null) && isPlayingPlaylist()
							&& (Audio191385.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try expanding it
				expandPlaylist();
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, except that nothing is saved and the
				// controls are not refreshed, since the expand intent already asked the manager to
				// save.
				boolean playTrack = (Audio191385.this.audioService != null) &&
						((Audio191385.this.audioService.getPlaylist() == null) ||
						(Audio191385.this.audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				// Get the current playlist
				Playlist currentPlaylist = Audio191385_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio191385.this.playlist = currentPlaylist;
					Audio191385.this.playlist.repeatMode = repeat;
					Audio191385.this.playlist.shuffleMode = shuffle;
					syncServicePlaylist(Audio191385.this.playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playTrack) {
						Audio191385.this.audioService.setPlaylist(playlist);
						Audio191385.this.audioService.startPosition = 0;
					}
				}
				// The refresh spinner is stopped on every EXPANDED broadcast, even when the
				// manager returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the spinner started by expandPlaylist.
				String str = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected final boolean resolveTheme()
	{
		return helper.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio191385_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, restores saved UI state, takes any track to play from the
	 * intent and then builds or requests the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio191385_activity_title);

		// Inflate the ViewStub.
		ViewStub controlStub = findViewById(R.id.music_controls);
		// The controls come from a ViewStub; when it exists it is filled with music_controls, and
		// if inflation returns nothing the stub is hidden.
		if (controlStub != null) {
			// Set the layout resource ID.
			controlStub.setLayoutResource(R.layout.music_controls);
			// Set the inflated view ID.
			controlStub.setInflatedId(-1);
			View inflatedView = controlStub.inflate();
			if (inflatedView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Init the control buttons and set up onClickListeners for them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the recycler view that displays the sound file list.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the track info state.
		boolean trackInfoDontShowAgain = false;
		if (savedInstanceState != null) {
			// These keys match those written by onSaveInstanceState; a restored status text is put
			// back on screen at once.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) trackInfoDontShowAgain = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play automatically, if any.
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names the track to start once playlist and service are ready; -1, the
			// default, means none.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Unless the manager is loading or expanding, an expandable playlist is loaded asynchronously and
		// arrives through PlaylistManagerReceiver. Otherwise it is built here from the resource
		// arrays.
		if (!Audio191385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio191385_track_types,
					R.array.Audio191385_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload at most once a day unless track info is being shown.
				loadPlaylist(showingTrackInfo || trackInfoDontShowAgain ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// Create the playlist from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path and the id of the class name are repeated in expandPlaylist, so both
				// builds give playlists with the same identity.
				builder.path = "Audio191385/playlist_555693_214224_191385";
				builder = builder.addTracks(this, R.array.Audio191385_track_files,
						R.array.Audio191385_track_titles,
						R.array.Audio191385_track_descriptions,
						R.array.Audio191385_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The same path and id are used in expandPlaylist.
				builder.id = getClass().getName();
				playlist = builder.build();
				// Usually runs before the bind completes, so automatic playback for this path is
				// started later in onServiceConnected.
				refreshAdapter();
			}
		} else {
			// A restored state already holds these flags, so they are recomputed only on a fresh
			// start.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio191385_track_types,
						R.array.Audio191385_track_files);
			}
			// Only an expanding manager shows the spinner; a loading one answers without it.
			if (Audio191385_PlaylistManager.isExpanding(this)) {
				// Show menu refresh item as waiting.
				startRefreshAnimation();
			}
		}

		// Volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into contentAdLayout; refreshAds loads it there again.
		AdManager.loadBanner(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));

		// Get rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Colours the control icons and time texts: a primary of -1 takes the toolbar theme's
	 * foreground, any other value is used as is, and the secondary colour for shuffle and repeat
	 * is derived from the primary.
	 */
	private void applyColors(int primary)
	{
		if (primary == -1) {
			int themeResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = primary;
		}
		// The secondary colour starts as the primary and stays so when the toolbar theme has no
		// resource id.
		secondaryColor = primaryColor;
		int secondaryResId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (secondaryResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, secondaryResId), primaryColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A primary colour other than -1 paints the controls' background; the accent then goes to
	 * applyColors, which falls back to the theme when it is -1.
	 */
	@Override
	protected final void applyThemeColors(int primary, int accent)
	{
		if (primary != -1) {
			backgroundColor = primary;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyColors(accent);
	}

	/**
	 * Builds "audio" + "_" + "event", giving audio_event.
	 */
	private static String getEventName()
	{
		return (("Audio").toLowerCase() + "_" + "event");
	}

	// Writing system settings needs explicit permission on Android 6 and later.
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Background pass that brings the cache service's records for every playlist item in line with
	 * the files on disk and with what the service is playing. The activity field must be set
	 * before execute, and a true result makes onPostExecute redraw the list.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio191385 activity;

		@Override
		protected final Object doInBackground(Object[] obj)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			// Without a playlist or a bound cache service nothing can be checked, and false is
			// returned so the list is not redrawn.
			if ((playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return new Boolean(changed);
			}
			// Both settings are read once per run, so a change during the loop takes effect on the
			// next run.
			boolean enabled = CacheSettings.isCacheEnabled();
			boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// Update the cache states, including the state of the item the service is playing.
				boolean currentMatchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem playingItem = currentMatchesService ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					// Cancellation is checked once per item; a cancelled run returns what it found
					// so far, and onPostExecute ignores it.
					if (isCancelled()) return new Boolean(changed);
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String url = audioItem.uri;
						boolean currentIsPlaying = audioItem.isSameAs(playingItem);
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A cached flag is cleared when caching is off or the file is gone;
							// for example, a flagged item whose file was deleted is cleared and
							// marks the list as changed.
							if (cacheItem.cached) {
								if (!(enabled && isCachedFileAvailable(activity, cacheItem.fileName))) {
									activity.audioCacheService.setFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (enabled && isCachedFileAvailable(activity, cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState currentState = cacheItem.state;
							// With auto-download on, queued items that can be cached and are not
							// live are passed to download again.
							if ((cancelQueued) && (currentState == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable()) {
									if (!audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING) ||
									(currentState == CacheItem.CacheState.STREAMING)) {
								if ((!currentMatchesService) || (!currentIsPlaying)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Set the state of the item the service is playing.
						if ((currentMatchesService) && (currentIsPlaying)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) return new Boolean(changed);
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String url = audioItem.uri;
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached) {
								if (!(enabled && isCachedFileAvailable(activity, cacheItem.fileName))) {
									activity.audioCacheService.setFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (enabled && isCachedFileAvailable(activity, cacheItem.fileName)) {
									activity.audioCacheService.setFlag(url, true);
								} else {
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

		/**
		 * The list is redrawn only for a finished run that changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean dirty = (Boolean) obj;
			if ((isCancelled()) || (!dirty)) return;
			// Refresh if something was marked
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * True only for a bound cache service, a non-empty name and an existing file; for example, an
	 * empty name or an unbound service gives false without touching the disk.
	 */
	private static boolean isCachedFileAvailable(Audio191385 activity, String fileName)
	{
		return (activity.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(activity.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Binds the audio service, registers the three local receivers and refreshes the controls;
	 * onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the playerType preference setting.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the media service.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for service
		if (audioReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter();
			audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			// The filters also require CATEGORY_DEFAULT, so a broadcast must carry that category
			// to match.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		// Register broadcast receiver for setting ringtone
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register broadcast receiver for loading playlist
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Make sure controls are current
		updateControls();
	}

	/**
	 * For an expandable playlist, coming back to the activity expands again when the manager last
	 * expanded, or reloads when it last saved and the file is over a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio191385_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Try loading only once a day
				loadPlaylist(1000 * 60 * 60 * 24);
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
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The list position and playback state are written on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save list state.
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist, cancels the cache task, unbinds, unregisters the receivers and
	 * resets the UI state that depends on them.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two saves of the same file do not
		// overlap.
		if (playlistExpandable) {
			// The save is skipped while the manager is already saving or expanding, so two saves
			// of the same file do not overlap.
			if (!Audio191385_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Disconnect from service.
		if (serviceBound || bindRequested) {
			// Checked with either flag, so a bind still in progress is also undone.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers.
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

		// Dropped so the next update looks the views up again.
		titleView = null;
		seekBar = null;

		// Stop the refresh button animation if it's running.
		stopRefreshAnimation();

		// Stop blinking; onServiceConnected starts it again if the service is paused.
		stopTitleBlink();
	}

	/**
	 * A running track info task is cancelled and the pending item forgotten, so no dialog appears
	 * for a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel any pending track info task.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info state, the refresh menu state and the title so onCreate can restore
	 * them after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the track info GUI state where applicable.
		if (pendingAudioItem != null) {
			// Saved only while a fetch is pending; onCreate then forces a playlist reload and the
			// progress dialog fetches again.
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise the old
		// offset is not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Save the menu refresh indicator state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the display text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Seeds the manager with a playlist built without tracks, using the same path, id and modes
	 * as the resource playlist in onCreate. The resource array IDs are then passed so the manager
	 * can expand into it. The manager saves the result to Audio191385_playlist.json and answers
	 * with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Tell the service to expand the playlist.
		Intent expandIntent = new Intent(
				"com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio191385_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio191385/playlist_555693_214224_191385";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The seed goes to the manager through its static setter before the intent is sent.
		Audio191385_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio191385_track_files);
		expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio191385_track_titles);
		expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio191385_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio191385_track_types);
		// The expanded result is written to the same file that loadPlaylist and savePlaylist use.
		expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio191385_playlist.json");
		expandIntent.putExtra(
				"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING
		// status.
		startRefreshAnimation();
		// It will send a broadcast when it has expanded the playlist.
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later, scrolls to the
	 * saved list position, then starts any pending automatic playback.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio191385));
		} else {
			// Just refresh the data
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll to the saved list position.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending automatic playback if the service is stopped, or if it is paused
		// on another playlist.
		if (playlist != null) {
			if (audioService != null) {
				// An index from the intent or a pending play of track 0 starts only when the
				// service is stopped, or paused on another playlist; both are cleared once
				// checked, whether or not a track was started.
				if (autoPlayIndex >= 0) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayIndex);
					} else if (audioService.isPaused()) {
						if (!servicePlaylistMatches) {
							playTrack(autoPlayIndex);
						}
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Check if it's the same playlist the service is playing.
					boolean servicePlaylistMatches = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!servicePlaylistMatches) {
							playTrack(0);
						}
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that track and records a Play event.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getString(R.string.Audio191385_activity_title);
		Analytics.trackEvent("Audio",
				"Play",
				"Audio191385");
	}

	/**
	 * Marks the track as current, hands the playlist to the service and asks it to play the index,
	 * binding first when the service is not yet bound.
	 */
	private void playTrack(int index)
	{
		// Tell the current playlist that this file is to be played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		// The item comes from the adapter; without an adapter or item nothing plays, though the
		// playlist's current index has already been moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem == null) return;

		// With no service connected nothing is started; the tap only moves the current index.
		if (audioService != null) {
			// Give the service the playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Start the service in case it's not started.
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// Intent to play the current track.
			playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
					index);
			// Starting the service as well as binding to it lets it keep playing after
			// unbindService in onStop.
			startService(playIntent);
			titleView = null;
			// When not yet bound, the play intent is reused to bind, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position goes
	 * to the activity's own getPreferences file.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String loggingText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so getRepeatMode reads the new mode straight after.
				editor.commit();
			}
		}
		if ((loggingText != null) && (loggingText.length() > 0)) {
			showToast(loggingText);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, reshuffling when
	 * shuffle is turned on, then stores it and shows any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String loggingText)
	{
		// Reshuffle the playlist if shuffle is being turned on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the playlist being played in the service, if any.
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = mode;
			// Reshuffle it if we're turning shuffle on and it's currently different.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only if its order differs from the local
				// one, or there is no local playlist; a playlist shared with the service was
				// already shuffled above.
				boolean mismatched = (playlist != null) ? !playingPlaylist.hasSameOrder(playlist) : true;
				if (mismatched) {
					playingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((loggingText != null) && (loggingText.length() > 0)) {
			showToast(loggingText);
		}
	}

	/**
	 * The stored mode wins, OFF by default; the playlist, the service and OFF are only used when
	 * no preferences object is returned. A stored name that is not a RepeatMode makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: the stored mode, SEQUENTIAL by default, then playlist, service
	 * and SEQUENTIAL only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(mode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	// Save the current playing track state and track, as well as the list position.
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is fully visible, is stored as 0 so refreshAdapter
			// scrolls to the top.
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						// The player state and current index are added only when a playlist
						// exists; the list position is written in any case.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Keeps the share item always shown or removes it, and keeps the refresh item only when a
	 * refresh is needed, starting a spinner asked for before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Start the refresh progress indicator.
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class finishes the menu with the same inflater.
		return (super.createOptionsMenu(inflater, menu));
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the player's menu entries; anything not marked handled is passed on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			// Always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save current index before we reload the list.
				savePlaylistPosition();
				// Reload and persist the playlist.
				expandPlaylist();
				getEventName();
				getString(R.string.Audio191385_activity_title);
				Analytics.trackEvent("Audio",
						"Refresh",
						"Audio191385");
				Analytics.trackEvent("Audio",
						"Refresh",
						null);
				handled = true;
				break;
			// The shuffle entries leave handled false, so the base class is also given the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat entries act only when a playlist exists and otherwise fall through to the
			// base class.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				{
					String shareText = "";
					// The share text is the service's now-playing text in the listening_to
					// template plus a shareable URI, else the local current item's text, else the
					// template filled with TrackNames.getName for selectedPosition.
					if ((audioService != null) && (audioService.hasTrack())) {
						String str = audioService.getNowPlayingText();
						if ((str != null) && (str.length() > 0) &&
								(!str.equals(getString(R.string.no_track)))) {
							shareText = getString(R.string.listening_to, str);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem != null) && (audioItem.hasShareableUri())) {
							// Add the URI to the end of the text.
							if (shareText.length() > 0) shareText += " ";
							shareText += audioItem.uri;
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to,
								TrackNames.getName(this, selectedPosition));
					}
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, shareText);

					startActivity(i);
					handled = true;
				}
				break;
		}

		if (!(handled)) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * True only when the service and the local playlist both exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null)) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position, which
	 * onContextItemSelected reads back; invalid positions get no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (!(playlist.isValidIndex(position))) return;

		final AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Ringtones need a phone.
			if (hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareItemEnabled) {
			menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches context menu choices by group id; item id -1 carries no row and goes to the base
	 * class. Every known group returns true even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 set a sound: without the settings write permission the user is first
			// sent to grant it, then the storage permission is checked.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, position);
					} else {
						checkWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, position);
					} else {
						checkWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, position);
					} else {
						checkWriteSettingsPermission(3, position);
					}
				}
				return true;
			// Shares the chosen item's text, or the TrackNames fallback when it has no title or
			// URI; errors are reported with a toast instead.
			case 4:
				Intent intent = null;
				if (shareItemEnabled) {
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(position);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										TrackNames.getName(this, selectedPosition));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Shows the progress dialog; onPrepareDialog for id 3 then starts loading the info for
			// pendingAudioItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Show the progress dialog, which starts loading the track info.
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Downloads a downloadable non-live track and plays it afterwards through a pending
			// intent carrying the index, playlist id, manager prefix, title and a second pending
			// intent that loads the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Distinct request codes keep the two PendingIntents from matching earlier
						// ones, since PendingIntents that differ only in extras would otherwise be
						// treated as the same.
						final int requestCode = IdGenerator.next();
						Playlist playlist2 = playlist;
						String title = audioItem.title;
						// Intent to play the track once it is downloaded.
						Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
									playlist2.id);
						}
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
								Audio191385_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
						}
						// Get a pending intent to load the playlist if needed.
						Intent playlistIntent = Audio191385_PlaylistManager.createLoadIntent(this,
								"Audio191385_playlist.json");
						int loaderRequestID = IdGenerator.next();
						PendingIntent loadIntent = PendingIntent.getService(this, loaderRequestID,
								playlistIntent, 0);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
								loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true gives it the same pending intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false,
										true, pendingIntent);
							} else {
								// Ask the cache service to download the file and play it afterwards.
								Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio191385_activity_title);
							Analytics.trackEvent("Audio",
									"Play",
									"Audio191385");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Downloads a downloadable non-live track without playing it, directly or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							// Ask the cache service to download the file without playing it.
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Deletes the track's cached file, directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Ask the cache service to delete the file.
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			// Groups 14 and 15 both play the row's track and record a Play event.
			case 14:
				playTrack(position);
				getEventName();
				getString(R.string.Audio191385_activity_title);
				Analytics.trackEvent("Audio",
						"Play",
						"Audio191385");
				return true;
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio191385_activity_title);
				Analytics.trackEvent("Audio",
						"Play",
						"Audio191385");
				return true;
			// Sends a pause only when the service holds this playlist and the row is its current
			// track.
			case 16:
				// Pause the track if the service is playing it.
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (servicePlaylistMatches) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				return true;
			// Sends a stop only when the service holds this playlist and the row is its current
			// track.
			case 17:
				// Stop the track if the service is playing it.
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (servicePlaylistMatches) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				return true;
			// For the current track of this playlist, the service seeks to 0 and the stored
			// progress is reset; for any other row only the stored progress is reset, which needs
			// the cache service. The list is redrawn when either happened.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean started = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
						// It's the current track, so rewind it.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						started = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						started = true;
					}
					if (started) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can
	 * tell 1, 2 and 3 apart; with permission already granted the sound is set at once.
	 */
	private void checkStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingTrack = position;
		// Check if we already have permission to write to the external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Check if we should explain why we want to do this
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog requests the permission on OK; Cancel, any other button or
				// dismissal clears the pending type and track.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio191385.this,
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
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				// No explanation needed, so just make the request; the result arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// We already have permission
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
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Explains the settings permission and on OK opens the system screen with request code 50,
	 * which onActivityResult handles.
	 */
	private void checkWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingTrack = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the pending track as the sound matching the request code when the first result is
	 * granted; an empty result array means the request was cancelled. The pending type and track
	 * are cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the settings screen the permission is checked again; when granted the storage
		// check continues with the kept type and track, otherwise both are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingTrack != -1)) {
					checkStoragePermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks external storage, the playlist, the item and its type, then asks SetRingtoneService
	 * to set the sound, sending the item, the playlist's folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type)
	{
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mediaMounted) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (!audioItem.type.isLiveStream()) {
					// Ringtones need telephony; notification and alarm sounds are set without it.
					if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
						service.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String name;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

		}
		return name;
	}

	private String getNowPlayingText(AudioItem item)
	{
		// With title Song, composer A and album B this gives Song (A, B), with the URI appended
		// when shouldShareUri is true. With no title, the URI alone is used. With neither, the
		// result is an empty string, not filled into the listening_to template.
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// The locals take the item's album, artist and year, and the brackets list
				// whichever are non-empty in that order, separated by commas.
				String composer = item.album;
				String lyricist = item.artist;
				String album = item.year;
				boolean hasComposer = (composer != null) && (composer.length() > 0);
				boolean hasLyricist = (lyricist != null) && (lyricist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				if (hasComposer || hasLyricist || hasAlbum) {
					title += " (";
					if (hasComposer) {
						title += composer;
						if (hasLyricist) title += ", " + lyricist;
						if (hasAlbum) title += ", " + album;
					} else if (hasLyricist) {
						title += lyricist;
						if (hasAlbum) title += ", " + album;
					} else if (hasAlbum) {
						title += album;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		// Only non-empty text is put into listening_to, so callers can test for an empty result to
		// pick their own fallback.
		String prefix = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return prefix;
	}

	/**
	 * Routes the control buttons; next and prev go through the service only when it holds this
	 * playlist, and otherwise just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		final int id = v.getId();
		if (id == R.id.play) {
			// Play hands the local playlist to the service and starts the current index, or index
			// 0 when there is no playlist.
			if (audioService != null) {
				// Give the service the playlist and start playing the current track.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Intent to play the current track.
				playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getString(R.string.Audio191385_activity_title);
				Analytics.trackEvent("Audio",
						"Play",
						"Audio191385");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// With no service on this playlist, next and previous move only the local index;
				// nothing is played.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button flips between SEQUENTIAL and SHUFFLE using the stored mode and
			// shows a message.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
			// message at each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Cycle it back to repeat off
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Call it when menu is ready.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later does not start a spinner that is no
	 * longer wanted.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service when it is playing
	 * this playlist, and otherwise shows the stopped, empty state. Nothing is changed when the
	 * seek bar is not in the layout.
	 */
	private void updateControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// status exists or it reads no_track, so an error or blanked title is kept.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
					// Starts the once-a-second progress loop; progressUpdater keeps itself going
					// only while playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; only user drags seek, and only while the
				// service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				setPlayButtonVisible(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file if it is younger than maxAge milliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent loadIntent = new Intent(
				"com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.action.LOAD", null, this,
				Audio191385_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio191385_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
		// We will receive a broadcast when it has finished loading.
	}

	private void savePlaylist()
	{
		// Tell the service to save the playlist.
		Intent saveIntent = new Intent(
				"com.dalvitix.dev36.nigerianmusicandartistes.Audio191385.PlaylistManager.action.SAVE", null, this,
				Audio191385_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
				"Audio191385_playlist.json");
		// The playlist is handed to the manager through its static setter before the save intent
		// is sent.
		Audio191385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Brings the service in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The field playlist is compared here; the receivers set it to newPlaylist before
				// calling, so this asks whether the service's playlist matches the new one.
				if (!servicePlaylist.matches((Object) playlist)) {
					// A service holding another playlist is left with it and is not given the new
					// one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's index does not point at its current item, the item is
					// looked up in the new playlist, first as an item and then by URI; -1 leaves
					// the new playlist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// Copies the service's playback state into the new playlist before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows pause while playing and play otherwise, never both; playing counts only when the
	 * service holds this playlist.
	 */
	private void setPlayButtonVisible(boolean playing)
	{
		playing = (playing) && (isPlayingPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sequential resets the plain shuffle icon in the secondary colour; shuffle keeps the drawable
	 * and only changes its colour to the primary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(
							primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Off shows the repeat icon in the secondary colour, one track shows the repeat-one icon and
	 * all tracks the repeat icon, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(
					R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The status text is stored even when the title view cannot be found, so later comparisons and
	 * the saved state still see it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(
					R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blink and leaves the time visible, but only once the time view has been looked up;
	 * before that nothing can be blinking.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the fetch fields at once, then on the handler swaps the progress dialog for the info
	 * dialog and records whether the item's URI differs from the last failed one.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
	{
		trackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (isNewTrack(audioItem.uri)) {
						Analytics.trackEvent("Audio",
								"Show Track Info",
								"Valid 7.html");
					} else {
						Analytics.trackEvent("Audio",
								"Show Track Info",
								"Invalid 7.html");
					}
				}
			});
		}
	}

	// Fills in the texts shown by the track info dialog.
	private void setTrackInfo(AudioItem audioItem, TrackMetadata2 metadata)
	{
		// Callers pass TrackMetadata2.empty() when no stream metadata is available, and that
		// reference is treated like null.
		if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
			String newline = System.getProperty("line.separator");
			// The song title from the stream follows the item title after a blank line. A nonzero
			// status is shown as online.
			if (metadata.getSongTitle().length() > 0) {
				trackTitle = audioItem.title + newline + newline +
						metadata.getSongTitle();
			} else {
				trackTitle = audioItem.title;
			}
			// Builds five lines, joined with the line separator: online or offline, current and
			// unique listeners, peak, maximum and bitrate.
			trackShoutcast = getString(
					(metadata.status != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners,
							metadata.peakListeners) + newline +
					getString(R.string.metadata_max_listeners,
							metadata.maxListeners) + newline +
					getString(R.string.metadata_bitrate,
							metadata.bitrate);
		} else {
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}
		// Stream info never fills artist, album or year, so those dialog sections are hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * True for any non-null URI except the one recorded as the last failure; while no failure is
	 * recorded, every non-null URI counts as new.
	 */
	private boolean isNewTrack(String fileSpec)
	{
		boolean isNew = (fileSpec != null) && (!fileSpec.equals(lastInvalidHtml));
		return isNew;
	}

	/**
	 * Id 2 builds the track info dialog and id 3 the indeterminate progress dialog; other ids go
	 * to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
				return dialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog
				// so it is built anew next time; without a task nothing else happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							// Dismiss the dialog
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills the info dialog from the track fields, or for id 3 starts fetching info for
	 * pendingAudioItem, which also runs after recreation when the item was restored.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							// An empty title shows track_has_no_title; the other sections are
							// hidden with their heading and line when their text is empty.
							if ((trackTitle == null) || (trackTitle.length() == 0)) {
								textView.setText(getString(R.string.track_has_no_title));
							} else {
								textView.setText(trackTitle);
							}
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = trackInfoView.findViewById(R.id.artist_text);
						if ((trackArtist == null) || (trackArtist.length() == 0)) {
							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = trackInfoView.findViewById(R.id.album_text);
						if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = trackInfoView.findViewById(R.id.year_text);
						if ((trackYear == null) || (trackYear.length() == 0)) {
							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(
								R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(
								R.id.description_line);
						textView = trackInfoView.findViewById(R.id.description_text);
						if ((trackDescription == null) || (trackDescription.length() == 0)) {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackDescription);
								textView.setVisibility(View.VISIBLE);
								// Restore the scroll position of the dialog.
								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById(
												R.id.scrollview);
								// The scroll is posted so it runs after the dialog has been laid
								// out; it is restored only when a description is shown.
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
					}
				}
				break;
			case 3:
				{
					final AudioItem audioItem = pendingAudioItem;
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							// Live stream: read the stream metadata unless it failed before.
							if (isNewTrack(audioItem.uri)) {
								pendingAudioItem = audioItem;
								MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.DownloadCallback()
								{
									@Override
									public void onMetadataDownloaded(TrackMetadata2 metadata)
									{
										showTrackInfo(audioItem, metadata);
									}

									@Override
									public void onError(String html, int errorCode)
									{
										// Only codes -3 and -1 record the URI as lastInvalidHtml.
										if (errorCode == -3 || errorCode == -1) {
											lastInvalidHtml = html;
										}
									}
								});
								// Kept so the cancel listener and onDestroy can cancel the
								// download.
								trackInfoTask = shoutcastTask;
								shoutcastTask.execute(audioItem.uri);
							} else {
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
							// Leaves the switch so live streams never reach the file metadata
							// path.
							break;
						}
						pendingAudioItem = audioItem;
						// It's a file, so read its metadata.
						MetadataListener listener = new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								// The tags fill artist, album and year (blank without them); the
								// title and description come from the item.
								removeDialog(3);
								trackInfoTask = null;
								pendingAudioItem = null;
								trackInfoScrollY = 0;
								trackTitle = audioItem.title;
								trackArtist = (metadata != null) ? metadata.artist : "";
								trackAlbum = (metadata != null) ? metadata.album : "";
								trackYear = (metadata != null) ? metadata.year : "";
								trackShoutcast = "";
								trackDescription = audioItem.description;
								showingTrackInfo = true;
								showDialog(2);
								Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
							}
						};
						// Assets are opened through the asset manager, and other items are read
						// from their URI by FileInfoTask.
						if (audioItem.isAsset()) {
							// It's in the assets folder.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// With folder Audio191385 and uri a.mp3, the asset path is
								// Audio191385/a.mp3. An empty folder, or no playlist yet, leaves
								// the uri unchanged.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								// openFd throws IOException for a missing asset; the handler then
								// shows the dialog with the item's own title and description.
								assetTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(audioItem, TrackMetadata2.empty());
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(audioItem.uri);
						}
					} else {
						// Without a pending item the progress dialog is removed and an error event
						// is recorded.
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							});
						}
						Analytics.trackEvent("Audio",
								"Show Track Info",
								"Error (AudioItem null)");
					}
				}
				break;
		}
	}
}
