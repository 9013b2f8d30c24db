/*
 * Presents a screen of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, keeping the seek bar, time labels, play and pause buttons and shuffle and repeat
 * indicators in step with the service's local broadcasts. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio191409_PlaylistManager, whose results arrive as broadcasts that replace the field and are
 * reconciled with the service's own playlist. Binding and the three local receivers are set up in
 * onStart and released in onStop, so the service and its callbacks are live only between those
 * calls. Shuffle and repeat modes persist in a named SharedPreferences file, and the list scroll
 * position persists in the activity's own preferences. A per-row context menu shows track info
 * through two managed dialogs, shares a track, or sets it as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps.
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
 * The activity is itself the click listener for the transport buttons and indicators, and the
 * adapter's item-click and context-menu listener, so those events arrive in onClick, onItemClick
 * and onCreateItemContextMenu below.
 */
public class Audio191409 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Used only as the argument to TrackNames.getName when share text comes out empty; nothing in
	 * this class changes it from -1.
	 */
	int trackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored with the instance state, and refreshControls and AudioServiceReceiver compare it
	 * with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected from the binder and left in place by onServiceDisconnected; only
	 * onDestroy clears it. Most playback actions do nothing while it is null, which is the case
	 * from onCreate until the first connection arrives.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding turns true as soon as bindService is called and serviceBound only once the
	 * connection arrives; onStart skips binding while either is set, and onStop unbinds when
	 * either is set so that a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Playlist playlist;
	/**
	 * True when the playlist comes from Audio191409_PlaylistManager rather than being built in
	 * onCreate; it decides whether onRestart reloads and onStop saves, and it survives recreation
	 * through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is pending, updateAdapter or onServiceConnected plays row 0
	 * and clears it; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True between onRetainCustomNonConfigurationInstance, which runs during a configuration
	 * change, and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Context menu request that is waiting on a permission dialog or the system settings screen: 1
	 * ringtone, 2 notification sound, 3 alarm sound, with the row in pendingPosition. Both are -1
	 * when nothing waits and are reset after each outcome, whether granted, refused or cancelled.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * These gate the matching context menu entries and their handling in onContextItemSelected;
	 * all three start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	/**
	 * canShare gates the share row of the context menu; showShareMenu decides whether the toolbar
	 * share item is kept.
	 */
	private boolean canShare = true;
	private boolean showShareMenu = true;

	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before refreshMenuItem exists; onCreateOptionsMenu
	 * starts the spinner once the item is found. Saved in the instance state so a recreation
	 * during a refresh keeps the request.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Colours from applyThemeColors. The primary one tints the transport buttons and labels and
	 * marks an active shuffle or repeat mode; the secondary one marks an inactive mode.
	 */
	private int controlsBackground;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Returns "audio_event", since "Audio".toLowerCase() is "audio".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Receivers registered through it hear only broadcasts sent through the same in-process
	 * LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Phase of the pause blink; each blinkTimer tick applies it to timeCurrentView and then flips
	 * it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set only in cacheConnection; while it is null the download, delete and cache-sync paths fall
	 * back to service intents or skip their work.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private TrackInfoLoader cacheObserver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A uri for which no metadata fetch is started; isNewPage compares against it and onCreate
	 * restores it from the instance state. Being volatile, a write from another thread is seen by
	 * the next read.
	 */
	volatile String lastBadPage;

	/**
	 * Track info shown by dialog 2: showTrackInfo fills these, onPrepareDialog renders them, and
	 * onSaveInstanceState and onCreate carry them over recreation along with the ScrollView offset
	 * in trackInfoScrollY.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched for dialog 3. While it is non-null the fetch has not
	 * finished, so it is saved in the instance state and onCreate treats it like an open info
	 * dialog. trackInfoTask is the running fetch, which the progress dialog's cancel and onDestroy
	 * cancel.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Created with the thread that constructs the activity, the main thread, so runnables posted
	 * to it may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Row to play once the service is ready, taken from the launching intent's AutoPlayTrack
	 * extra; -1 means none. It drops back to -1 after the first attempt whether or not playback
	 * started.
	 */
	private int autoPlayTrack = -1;

	private static boolean initialized = true;
	/**
	 * Static, so one resolver is shared by every instance of this screen.
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	@Override
	protected final boolean resolveTheme()
	{
		return Audio191409.themeResolver.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio191409_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		// audio_main must contain the recycler, whose id onCreate dereferences without a null
		// check, and may contain the music_controls stub.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before any control lookup, and the
	 * restored state is read before the playlist branch because it chooses the load age. No
	 * service is bound yet, so each audioService check reached from here sees null and auto-play
	 * waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio191409_activity_title);

		// The stub exists only before inflation; View.NO_ID keeps whatever id the inflated
		// layout's root declares.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();

			if (musicControls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The button fields start null in a fresh instance; updatePlayButtons does the same lazy
		// lookup.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Indicators
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The local copy is true when the info dialog was open or a fetch was still pending, the
		// field only in the first case. The local feeds the max age given to requestPlaylistLoad
		// below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			// These bundle keys must match those written in onSaveInstanceState.
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 when the key is missing, which happens when the dialog was not showing at save
			// time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restores the last title before the service connects; refreshControls may
				// overwrite it once it does.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra survives into updateAdapter and onServiceConnected, which play that row
			// once the service is bound.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle this screen either asks it to load the saved expandable
		// playlist or builds a fixed playlist from the four resource arrays. When it is already
		// loading or expanding, no new request goes out; the result reaches
		// PlaylistManagerReceiver after onStart registers it.
		if (!Audio191409_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio191409_track_types,
				R.array.Audio191409_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A fresh start accepts a saved playlist up to 24*60*60000 = 86,400,000 ms old,
				// one day; when the info dialog was open or a fetch pending, 0 is passed instead.
				requestPlaylistLoad((!this.showingTrackInfo && !showingTrackInfo ? 24*60*60000L : 0L));
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path must stay equal to the one in expandPlaylist; both build this screen's
				// playlist.
				builder.path = "Audio191409/playlist_555693_214224_191409";
				// addTracks returns the builder that carries source, modes and id; the four arrays
				// are read side by side by index.
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Audio191409_track_files,
					R.array.Audio191409_track_titles,
					R.array.Audio191409_track_descriptions,
					R.array.Audio191409_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name as id is the same value expandPlaylist gives its builder.
				tracksBuilder.id = getClass().getName();

				playlist = tracksBuilder.build();
				// Installs the adapter; audioService is still null here, so its auto-play branch
				// does not run.
				updateAdapter();
			}
		}
		else
		{
			// On recreation these flags already came from the bundle and are left alone.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio191409_track_types,
					R.array.Audio191409_track_files);

				// If this playlist should be expandable, we'll refresh it automatically
				needRefreshAction = playlistExpandable;
			}

			if (Audio191409_PlaylistManager.isExpanding(this))
			{
				// Only an expand starts the spinner; a plain load shows none.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// Initialize which theme colors we use
		applyThemeColors(-1);
	}

	/**
	 * c == -1 means derive the primary colour from the toolbar theme; any other value is used as
	 * given. The secondary colour is then derived from the primary through the same theme, or
	 * equals it when the theme attribute is missing. Because -1 is also the int value of opaque
	 * white 0xFFFFFFFF, passing that colour takes the theme path. Transport buttons and labels get
	 * the primary colour and the two indicators the secondary one, until updateShuffleIndicator or
	 * updateRepeatIndicator retint them.
	 */
	private void applyThemeColors(int c)
	{
		if (c == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			primaryColor = c;
		}
		secondaryColor = primaryColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Takes a background and a foreground colour; -1 for the background leaves the controls'
	 * background unchanged, and the foreground value goes through the rules of
	 * applyThemeColors(int).
	 */
	@Override
	protected final void applyThemeColors(int c, int foregroundColor)
	{
		if (c != -1)
		{
			controlsBackground = c;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Each start binds AudioService and registers the three local receivers; the null checks keep
	 * a second onStart without an onStop from registering any receiver twice. refreshControls runs
	 * before the connection arrives and so shows the idle state, and onServiceConnected refreshes
	 * again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Preferences
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			int playerType = 0;

			// Bind to the service
			Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", playerType);
			// BIND_AUTO_CREATE creates the service if it is not running; the result comes back
			// through playerConnection.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receiver for AudioService
		if (audioServiceReceiver == null)
		{
			// Playback broadcasts, acted on in AudioServiceReceiver only while the service is
			// playing this screen's playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Broadcast receiver for SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			// Result broadcasts of SetRingtoneService, which setAsSound starts.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Broadcast receiver for PlaylistManager
		if (playlistManagerReceiver == null)
		{
			// Manager results under this screen's own action prefix; PlaylistManagerReceiver tells
			// the five apart.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshControls();
	}

	/**
	 * Runs only when coming back from stopped, not on first start. An expandable playlist is
	 * re-expanded if the manager's status is EXPANDED, or reloaded with a one-day max age if it is
	 * SAVED; any other status leaves the current list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio191409_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24*60*60000L);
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

		// Writes the scroll row that updateAdapter scrolls back to.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart: the playlist is saved unless the manager is busy saving or expanding, the
	 * cache sync is cancelled, and the service and all receivers are released, so no broadcast
	 * reaches this screen while stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio191409_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while only serviceBinding is set drops the pending connection too.
		if (serviceBound || serviceBinding)
		{
			// Unbind from service
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next refreshControls rewrite the title from the
		// service, and clearing seekBar ends a running progressUpdater, which stops reposting when
		// seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// The binding made in the next onStart starts the blink again if playback is still paused.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy()
	{
		// On a configuration change onSaveInstanceState has already stored pendingTrackItem by
		// now, so clearing it here does not stop the recreated screen from restarting the fetch.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only the flag is added; the returned object is the base class's.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Each key here is read back in onCreate. The scroll offset is stored only when the info
		// dialog is showing and its ScrollView exists, so onCreate otherwise falls back to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadPage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Hands the manager a playlist shell with the shared path, modes and id, without adding tracks
	 * here; the four track resource ids travel in the intent, together with the file name and the
	 * flag to save after expanding. The outcome arrives as PLAYLIST_EXPANDED or an ERROR
	 * broadcast, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio191409_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio191409/playlist_555693_214224_191409";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The shell becomes the manager's current playlist before the EXPAND intent is sent.
		Audio191409_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio191409_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio191409_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio191409_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio191409_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191409_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaybackPosition, 0 when none. A pending auto-play starts only with a service
	 * that is stopped, or paused on a different playlist; for example with autoPlayTrack 3 and the
	 * service paused on this same playlist nothing plays, yet autoPlayTrack still drops to -1.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio191409));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (this.playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isAudioServicePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
					playTrack(0);
				}

				autoPlayFirst = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio191409_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio191409");
	}

	/**
	 * Moves the local cursor first so the adapter and service see the chosen row, then looks the
	 * item up through the adapter. Nothing plays while audioService is null or the row has no
	 * item. The play intent goes through startService, and a started service outlives the binding;
	 * a rebind follows when onServiceDisconnected has cleared serviceBound while audioService is
	 * still set.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Playback begins at 0 ms rather than at a remembered position.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Forces the next refreshControls to take the new now-playing text.
			trackTitleView = null;

			// If we aren't connected when we first try to start playing, we
			// will need to bind now that we've started the service
			if (!serviceBound) {
				serviceBinding = true;

				// Bind to the service
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences(MODE_PRIVATE), which holds the scroll row and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its enum
	 * name. commit writes synchronously, so a getRepeatMode right after reads the new value. The
	 * toast appears only for non-empty text, so menu selections pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Shuffling reorders the local playlist and then the service's one. The second shuffle is
	 * skipped when hasSameOrder reports the service already has this screen's order, as when
	 * onServiceConnected made both fields refer to the same object. The mode name is committed
	 * like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				!(playlist != null && audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * valueOf never returns null: it returns a constant or throws IllegalArgumentException for a
	 * stored name that matches no RepeatMode. So the fallback chain below runs only when getPrefs
	 * returns null, and a first run with nothing stored gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: a stored name picks the mode, nothing stored gives SEQUENTIAL, and
	 * the playlist and service fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Uses the first fully visible row, or 0 when no row is fully visible, as with an empty list.
	 * playerState and currentTrack are added only when a playlist exists.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1)
			{
				topPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner parked in
	 * startProgressWhenReady starts here now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share
		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens: any shuffle
	 * mode other than SEQUENTIAL checks shuffle_mode_on, and the switch maps OFF, ONE_TRACK and
	 * ALL_TRACKS to their repeat entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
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
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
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
	 * doAd marks the item as handled here, making the method return true without asking the base
	 * class. The shuffle entries leave it false, so their result comes from
	 * super.onOptionsItemSelected, and the repeat entries set it only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doAd = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				doAd = true;
				break;

			case R.id.goto_current_track:
				// Shows no_current_track whatever is playing.
				String currentTrackText = getString(R.string.no_current_track);
				Toast.makeText(this, currentTrackText, Toast.LENGTH_LONG).show();

				doAd = true;
				break;

			case R.id.refresh:
				// Save current playlist
				savePlaybackPosition();

				// The scroll row is saved first so updateAdapter can return to it when
				// PLAYLIST_EXPANDED replaces the list.
				expandPlaylist();

				doAd = true;

				getEventName();
				getString(R.string.Audio191409_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio191409");
				Analytics.trackEvent("Audio", "Refresh", null);

				break;

			case R.id.share:
				// Share text prefers the service: listening_to around the now-playing text unless
				// it is empty or the no_track string, then a space and the current item's uri when
				// it is shareable. Without a service track it uses buildShareText on the local
				// current item, and as a last resort listening_to around TrackNames.getName(this,
				// trackIndex). For example, now-playing "Song" with a shareable uri U yields
				// listening_to("Song") followed by a space and U.
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						TrackNames.getName(this, trackIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				doAd = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doAd = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doAd = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doAd = true;
				}
				break;
		}

		boolean retVal = false;
		if (doAd) {
			retVal = true;
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		// Most control updates depend on this. It is true only with a bound service whose playlist
		// isSamePlaylist this screen's.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (!(playlist != null && playlist.isValidIndex(position)))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);

		// Set menu title mainly based on the item
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			contextMenu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio; notification and alarm sounds do not.
		if (canSetRingtone && hasPhoneRadio())
		{
			contextMenu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification)
		{
			contextMenu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm)
		{
			contextMenu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (canShare)
		{
			contextMenu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();
		switch (menuGroup)
		{
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(1, position);
					}
					else
					{
						checkWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, position);
					}
					else
					{
						checkWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, position);
					}
					else
					{
						checkWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4:
			{
				if (canShare)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// An empty result falls back to the TrackNames name, as in the toolbar
							// share.
							String text = buildShareText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									TrackNames.getName(this, trackIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}

			case 6:
			{
				// Show info for the selected item
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null)
					{
						currentItem.type.isLiveStream();

						// onPrepareDialog for id 3 reads this item to start the fetch.
						pendingTrackItem = currentItem;

						showDialog(3);
					}
				}
				break;
			}

			// Downloads the row and plays it when done. The play intent is wrapped in a
			// PendingIntent with a fresh IdGenerator request code, and the playlist load intent in
			// another, so separate requests do not replace each other's PendingIntent. It also
			// carries the playlist id, the manager's action prefix and any non-empty title. Live
			// streams and items that are not downloadable are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isDownloadable() &&
						!playlistItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist plst = playlist;
						String title = playlistItem.title;

						Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
						if (plst != null) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", plst.id);
						}

						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
							Audio191409_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
						}

						Intent loadIntent = Audio191409_PlaylistManager.createLoadIntent(this, "Audio191409_playlist.json");
						playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode,
							playIntent,
							0);
						if (pendingIntent != null) {
							// A bound cache service starts the download directly; otherwise an
							// intent starts AudioCacheService with the same uri and autoplay
							// intent.
							if (cacheService != null) {
								cacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getString(R.string.Audio191409_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio191409");
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Downloads without playing, skipping live streams and items that are not
			// downloadable.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isDownloadable() &&
						!playlistItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(playlistItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling a download works only through a bound cache service.
				if (playlist != null && cacheService != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the row and log a Play event.
			case 14:
			{
				playTrack(position);

				getEventName();
				getString(R.string.Audio191409_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio191409");
				break;
			}

			case 15:
			{
				playTrack(position);

				getEventName();
				getString(R.string.Audio191409_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio191409");
				break;
			}

			// Pause here and stop in group 17 act only on the row the service is currently on, and
			// only when the service holds this screen's playlist.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Rewinds the row's saved progress to 0. For the row the service is on it also seeks
			// playback to 0; for another row only the cache progress resets, which needs a bound
			// cache service. The list redraws only when something changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through a bound cache service, or by a DELETE intent
			// otherwise.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(playlistItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the event as consumed.
		return true;
	}

	/**
	 * ringtoneType is the context-menu group, 1 ringtone, 2 notification, 3 alarm. Without
	 * WRITE_EXTERNAL_STORAGE the request goes out with ringtoneType as its request code, after a
	 * rationale dialog when the system asks for one, and onRequestPermissionsResult maps codes 1
	 * to 3 back to a sound type. With the permission already granted the sound is set at once and
	 * the pending request cleared.
	 */
	private void checkStoragePermission(int ringtoneType, int position)
	{
		// Store state for permission check
		pendingType = ringtoneType;
		pendingPosition = position;

		// Check permission first
		int permissionResult = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingType, the 1 to 3 stored at the
									// top of the method.
									ActivityCompat.requestPermissions(Audio191409.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingPosition = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener onCancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingType = -1;
							pendingPosition = -1;
						}
					};
				showPermissionDialog(getString(R.string.file_save_permission_request),
					onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its second argument; a back press
	 * or outside touch goes to onCancelListener.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Codes 1 to 3 come from checkStoragePermission, and the row comes from pendingPosition,
	 * stored before the request. Whatever the code, the pending request is cleared at the end, so
	 * a refusal leaves nothing behind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * The positive button opens the system screen that grants this package write-settings access,
	 * with request code 50; onActivityResult checks again and continues to checkStoragePermission
	 * with the stored request. Negative or cancel drops it.
	 */
	private void checkWriteSettingsPermission(int ringtoneType, int position)
	{
		// Store state for permission check
		pendingType = ringtoneType;
		pendingPosition = position;

		DialogInterface.OnClickListener onClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener onCancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingPosition = -1;
				}
			};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			onClickListener, onCancelListener);
	}

	/**
	 * Before API 23 (Build.VERSION_CODES.M) write-settings access needs no runtime grant, so it
	 * reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Ends a fetch: the fetch state is cleared, and the rest is posted to handler so the dialogs
	 * are touched on the main thread. Metadata that is the TrackMetadata2.empty() instance,
	 * compared by identity, leaves only title and description. Otherwise a non-empty song title
	 * goes below the item title after a blank line, so "Radio" and "Song" give "Radio", two line
	 * separators, "Song", and the stream block lists status, listeners, peak, maximum and bitrate
	 * one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						// removeDialog dismisses the progress dialog and discards it, so the next
						// showDialog(3) builds a fresh one.
						removeDialog(3);
						if (metadata != null && metadata != TrackMetadata2.empty())
						{
							String sep = System.getProperty("line.separator");

							if (metadata.getSongTitle().length() > 0)
							{
								trackTitle = item.title + sep + sep +
									metadata.getSongTitle();
							}
							else
							{
								trackTitle = item.title;
							}
							// status 0 reads as offline, any other value as online.
							trackShoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners,
									metadata.peakListeners) + sep +
								getString(R.string.metadata_max_listeners,
									metadata.maxListeners) + sep +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						}
						else
						{
							trackTitle = item.title;
							trackShoutcast = "";
						}
						// Artist, album and year are blanked here, so their sections stay hidden
						// in dialog 2.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						if (isNewPage(item.uri))
						{
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
							return;
						}
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			);
		}
	}

	private boolean isNewPage(String url)
	{
		// false for a null url as well as for the uri held in lastBadPage.
		return (url != null && !url.equals(lastBadPage));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept for onPrepareDialog and for the scroll read in
				// onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							// Clearing the flag means a later save no longer records the dialog as
							// open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Only a running fetch is cancelled; with none the dialog just closes.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackTitle != null && trackTitle.length() > 0)
						{
							titleText.setText(trackTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out,
								// when the content height it depends on is known.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				// Chooses the fetcher: assets are read through an AssetFileDescriptor, other
				// stored tracks through FileInfoTask by uri, and live streams through MetadataTask
				// unless their uri equals lastBadPage, in which case empty metadata is shown at
				// once. A missing item posts Audio191409_MissingItemRunnable instead.
				final AudioItem pendingAudioItem = pendingTrackItem;
				if (pendingAudioItem != null)
				{
					boolean isLive = pendingAudioItem.type.isLiveStream();
					if (!isLive)
					{
						pendingTrackItem = pendingAudioItem;

						Audio191409_TrackInfoCallback callback = new Audio191409_TrackInfoCallback(this, pendingAudioItem);

						if (pendingAudioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try
							{
								String uri = pendingAudioItem.uri;
								String path = playlist != null ? playlist.folder : null;

								// Asset uris are relative to the playlist folder; a null or empty
								// folder, or no playlist yet, leaves them at the asset root.
								if (path != null && !"".equals(path))
								{
									uri = path + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd(uri);

								assetInfoTask.execute(new AssetFileDescriptor[] {fd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// A failed open clears the fetch state and posts
								// Audio191409_IoErrorRunnable for the item.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Audio191409_IoErrorRunnable(this, pendingAudioItem));
								}
							}
						} else {
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] {pendingAudioItem.uri});
						}
					}
					else
					{
						if (isNewPage(pendingAudioItem.uri))
						{
							pendingTrackItem = pendingAudioItem;

							Audio191409_MetadataDownloadCallback callback =
								new Audio191409_MetadataDownloadCallback(this, pendingAudioItem);

							MetadataTask metadataTask = new MetadataTask(callback);
							// Kept in trackInfoTask so the progress dialog's cancel can stop it.
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] {pendingAudioItem.uri});
						}
						else
						{
							showTrackInfo(pendingAudioItem, TrackMetadata2.empty());
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Audio191409_MissingItemRunnable(this));
					}

					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingPosition != -1)
					{
						// We were in the middle of a request
						checkStoragePermission(pendingType, pendingPosition);
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneRadio()
	{
		// A phone type other than PHONE_TYPE_NONE counts as a radio; with no TelephonyManager the
		// device is assumed to have one.
		boolean result = false;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				result = true;
			}
		}
		else
		{
			// Assume there is a radio
			result = true;
		}

		return result;
	}

	private void setAsSound(int position, int ringtoneType)
	{
		// Check external storage state
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					// Check if this is live stream
					boolean isLive = audioItem.type.isLiveStream();
					if (isLive)
					{
						String msg = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class)
						.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem)
						.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
						.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Accepts only the three RingtoneManager types used in this class; setAsSound passes
		// nothing else, and any other value throws IllegalArgumentException.
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return name;
	}

	/**
	 * This wraps a non-empty text in listening_to. For example, title T with artist A and album B
	 * gives "T (A, B)", and title T with only a year Y gives "T (Y)". A stream appends a space and
	 * its uri, and an item with no title uses its uri alone.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}

				if (item.hasShareableUri())
				{
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Callers treat an empty result as nothing to share and fall back to TrackNames.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio191409_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio191409");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through off, one track and all tracks
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private boolean isCached(String fileName)
	{
		// True only for a non-empty name that the bound cache service maps to an existing file.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getPath(fileName)).exists();
	}

	// Carries the service's current track and playback state over to the new playlist
	private void copyPreviousPlaylist(Playlist newPlaylist)
	{
		// When the service's playlist no longer matches the old one but isSamePlaylist the new
		// one, the service's current item is located in the new list, first as an item and then by
		// uri, and made current there if the index is valid. A service playlist that is neither
		// returns early and is left in the service. Otherwise the new playlist takes the service's
		// state and becomes its playlist; for example, if the service's index 4 no longer holds
		// its current item, that item is searched for in newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with live playback for
	 * each row, off the main thread, and redraws the list if anything changed. The activity field
	 * is read without a null check, so it must be set before execute. Each loop step tests
	 * isCancelled, so the cancel in onStop ends a scan early, and a cancelled task gets
	 * onCancelled instead of onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio191409 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			//  First param is the result from doInBackground
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// For a tracked row, a cached flag is cleared when caching is disabled or the file is
			// gone, and a DOWNLOADED row is flagged if its file exists or reset to NONE.
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a service the scan also starts queued downloads when auto-download is on,
				// marks PLAYING or STREAMING rows other than the active one STOPPED, and sets the
				// active row to STREAMING, PLAYING or PAUSED. On another playlist rows are
				// compared with AudioItem.empty() instead of the service's item.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem lastActivePlaylistItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isActivePlaylistItem = playlistItem.isSameAs(lastActivePlaylistItem);

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(enabled && activity.isCached(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.isCached(cacheItem.fileName)) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isActivePlaylistItem)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isActivePlaylistItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A service that is neither playing nor paused leaves the
									// active row's state untouched.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flag and the DOWNLOADED state are
					// reconciled.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (enabled && activity.isCached(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enabled && activity.isCached(cacheItem.fileName)) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist
		 * with the stored modes, carry the service's position over through copyPreviousPlaylist
		 * and refresh the list and indicators. Only LOADED saves the list and refreshes the
		 * controls; the expand request already asked for a save, and EXPANDED stops the spinner.
		 * NOT_LOADED falls back to expanding, and an ERROR status stops the spinner only for
		 * ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Decided before the playlist field is replaced: true when a service exists and
				// holds either no playlist or the same playlist as this screen's old one. For
				// example a null service gives false, so the new list is not pushed into the
				// service below.
				boolean isPlaylistMode;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isPlaylistMode = false;
				}
				else
				{
					isPlaylistMode = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio191409_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					copyPreviousPlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// And let's notify the player that we've changed our playlist
					if (isPlaylistMode) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();
					// A service paused on this playlist restarts the pause blink.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean isPlaylistMode;
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isPlaylistMode = false;
				}
				else
				{
					isPlaylistMode = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio191409_PlaylistManager.getCurrentPlaylist();
				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					copyPreviousPlaylist(playlist);

					updateAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// And let's notify the player that we've changed our playlist
					if (isPlaylistMode) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the
				// enum.
				String statusName = intent
					.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each broadcast is dropped unless the service is playing this screen's playlist, so
		 * playback started from another screen leaves these controls alone. STATE_CHANGED updates
		 * buttons, blink and position for the new state and then redraws the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");

				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf to succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						refreshControls();

						updatePlayButtons(true);
						resetBlink();
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}

					case Paused:
					{
						updatePlayButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					case Stopped:
					{
						// onStop may have cleared the field, so the bar is looked up again before
						// being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayButtons(false);
						resetBlink();

						// A title other than no_track is blanked; no_track itself is kept.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a real text is blanked while the service is
				// stopped and the title is not already no_track, matching the Stopped case.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * On connection the two playlists are reconciled. A non-empty service playlist that
	 * isSamePlaylist this screen's replaces the field, so screen, adapter and service then share
	 * one object; a missing or empty one is replaced by this screen's. The indicators are
	 * refreshed last from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// serviceRef.get() resolves the binder's reference to the service instance.
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			refreshControls();

			if (audioService != null &&
				isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// As in updateAdapter, the requested track starts only when the service is stopped,
				// or paused on another playlist. autoPlayTrack is then cleared, so neither path
				// repeats it.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// autoPlayFirst plays row 0 without the state test used for autoPlayTrack.
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept, so playTrack can start the service and bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected the cache service switches to audio_cache.dat and then merges and
			// deletes Audio191409_cache.dat, in that order.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio191409_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. The timer starts on
	 * pause and is stopped by resetBlink or onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Starting with blinkVisible false, the first tick hides the label, the second shows
			// it, and so on.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * With the menu item present its action view is expanded as the spinner; before
	 * onCreateOptionsMenu has found it, the request is parked in startProgressWhenReady.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and drops any parked request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on each call since onStop clears the field. Without a service
	 * playing this screen's playlist the controls reset to a disabled idle state showing no_track.
	 * Otherwise the bar's maximum is the track duration, a position or duration of -1 shows
	 * "0:00", the title is taken from the service only when there is no title view, no title or
	 * the no_track text, and progressUpdater is scheduled 1000 ms ahead while playing.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				// Set progress to 0 and disable
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayButtons(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Enable the seekbar
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Seek listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// the label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(position);
							}
							setTimeCurrent(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Update play buttons
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * maxMsecOld is the oldest saved playlist the manager should accept, in milliseconds; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxMsecOld)
	{
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.action.LOAD",
			null, this, Audio191409_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191409_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMsecOld);
		startService(intent);
	}

	/**
	 * The playlist becomes the manager's current one before the SAVE intent is sent; the later
	 * PLAYLIST_SAVED broadcast is received but changes nothing.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio191409.PlaylistManager.action.SAVE",
			null, this, Audio191409_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio191409_playlist.json");
		Audio191409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this playlist, play in every
		// other case; with the service playing another screen's list, play stays visible here.
		boolean activePlaylistMode = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (activePlaylistMode)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (activePlaylistMode)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Active shuffle keeps the current image and tints it with the primary colour; SEQUENTIAL
		// and any other value restore the plain icon in the secondary colour.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK swaps to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
		// primary colour, OFF and any other value with the secondary one.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String text)
	{
		// One Toast is created lazily and reused, its text replaced for each message; empty text
		// shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void setTimeTotal(String timeStr)
	{
		// The view is looked up once and cached; onStop does not clear this field or
		// timeCurrentView.
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeStr);
		}
	}

	private void setTimeCurrent(String timeStr)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeStr);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the saved state and later
		// comparisons still see the text.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing; the loop ends once playback
	 * stops, the service is gone or seekBar is null, which onStop arranges.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void resetBlink()
	{
		// Stops the blink and shows the label, but only once timeCurrentView has been looked up;
		// before that nothing changes.
		if (blinkTimer != null)
		{
			if (timeCurrentView != null)
			{
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

}
