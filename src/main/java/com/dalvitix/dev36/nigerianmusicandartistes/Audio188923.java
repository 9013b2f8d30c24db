/*
 * Runs a track list screen: it shows a playlist in a RecyclerView, drives playback by binding to
 * AudioService and sending it intents, and mirrors the service's state in the play/pause buttons,
 * seek bar, time texts and title. The playlist is either built at once from four string arrays or,
 * when expandable, loaded, expanded and saved by Audio188923_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers
 * three local receivers, and onStop undoes both, so service-driven UI updates only arrive between
 * those two calls. Per-track context-menu actions cover track info dialogs, sharing, setting
 * ringtone or notification or alarm sounds through a chain of permission steps, and cache
 * operations through AudioCacheService. Shuffle and repeat modes persist in a private preferences
 * file and are pushed both to the activity's playlist and to the service's playlist.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport control and as both listeners of PlaylistAdapter;
 * refreshPlaylistAdapter passes this activity three times when it creates the adapter.
 */
public class Audio188923 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	// Resolves the theme of the activity
	private static AndromoActivity.ThemeResolver sHelper = new AndromoActivity.ThemeResolver();
	private static boolean sDefaultFlag = true;
	
	/**
	 * Passed to TrackNames.getName to build fallback share text when no other text is available;
	 * the code here reads it but does not reassign it, so it stays -1.
	 */
	int lastTrackIndex = -1;

	// Permission request constants
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * Codes 1 to 3 serve twice: as the runtime permission request code and as pendingRequestType,
	 * so onRequestPermissionsResult and the direct path in requestStoragePermissionAndSet can both
	 * map them back to a RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFSOUND_PERMISSION = 2;
	private static final int REQUEST_ALARMSOUND_PERMISSION = 3;
	/**
	 * Request code for the write-settings system screen; onActivityResult matches it to resume the
	 * ringtone chain after the user returns.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * Carry the chosen action and track position across the asynchronous dialogs and permission
	 * screens; -1 means nothing is pending, and every outcome (grant, denial, cancel) puts both
	 * back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The group id picks the action in onContextItemSelected while the item id carries the track
	 * position; onCreateItemContextMenu here adds only the info, ringtone, notification, alarm and
	 * share groups, and the remaining groups are still handled if an item with that group arrives.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_ADD_TO_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final boolean resolveTheme()
	{
		return sHelper.resolve(this, "none");
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio188923_activity_title);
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

	@Override
	protected final void applyThemeColors(final int overrideTextColor, final int overrideAccentColor)
	{
		// -1 means no override; a text color override repaints the background of the inflated
		// controls bar and is remembered in controlsBackgroundColor.
		if (overrideTextColor != -1)
		{
			controlsBackgroundColor = overrideTextColor;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout!=null)
			{
				controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		// The accent override is handled by the one-argument overload, which tints the buttons and
		// texts.
		applyThemeColors(overrideAccentColor);
	}

	// The accent color tints the play/pause/prev/next buttons and the time and title texts
	private int accentColor = -536870913;
	// The secondary color tints the shuffle and repeat indicators
	private int secondaryColor = -536870913;
	
	/**
	 * With -1 the accent comes from the toolbar theme's foreground color when the toolbar_theme
	 * attribute resolves, otherwise the field keeps its initial value; any other value is used as
	 * the accent directly.
	 */
	private void applyThemeColors(final int overrideTextColor) 
	{
		if (overrideTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = overrideTextColor;
		}
		// The secondary color must be derived after the accent is settled, because
		// getSecondaryColor takes the accent as its input; without a toolbar theme it simply
		// equals the accent.
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		
		// Make sure the play buttons use the same color as the accent color
		ImageView playImage = (ImageView)findViewById(R.id.play);
		// Each view is looked up and null-checked separately because the controls layout may lack
		// any of them, and a missing view is skipped rather than failing.
		if (playImage != null)
		{
			playImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null)
		{
			playImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		title = (TextView)findViewById(R.id.time_current);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		
		// The next / prev buttons use the accent color, the indicators the secondary color
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
		}
		
		// Make sure the total time text uses the same color as the accent color
		title = (TextView)findViewById(R.id.time_total);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
	}
	
	// Background color of the music controls
	private int controlsBackgroundColor;

	// Audio Service instance for communicating with playback
	private AudioService audioService;
	// A helper flag to indicate whether we've bound to the Audio Service
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Receiver for service broadcasts
	private AudioServiceReceiver serviceReceiver;
	// Local broadcast manager for the receivers of this activity
	private LocalBroadcastManager localBroadcastManager;
	
	// Audio Cache Service instance
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	
	// The playlist currently being used by the activity
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;
	
	// Indicates whether the context menu actions, such as ringtone and alarm sound, are enabled
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    
	// Receiver for broadcasts from the set ringtone service
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Receiver for messages from the playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	// State of expandable playlist
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	
	// The RecyclerView holds the list
	protected RecyclerView recyclerView;
	
	// The layout manager is used to manage the list view
	protected LinearLayoutManager layoutManager;

	// Toast instance
	private Toast toast = null;
	
	private boolean retainingInstance;
	
	// The refresh icon on the menu
	private MenuItem refreshItem;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;
	private View trackInfoView;
	boolean showingTrackInfo;
	volatile String lastInfoUrl;

	// For loading track info
	TrackInfoTask pendingTask;
	private TrackInfoLoader trackInfoLoader;
	// All the UI we need to display track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;
	
	// This is the track that we are currently getting track info for
	AudioItem pendingItem;

	// These fields reflect a pending play action
	private int autoPlayTrack = -1;
	private boolean reloadPending;
	
	// Current screen rotation
	private int displayRotation = -1;
	
	@Override
	public void onCreate(final Bundle b)
	{
		// Order matters here: the controls stub must be inflated before the buttons are looked up,
		// and the buttons before applyThemeColors at the end can tint them.
		super.onCreate(b);
		
		// Kept for registering and unregistering the three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio188923_activity_title);
		
		// The stub with id music_controls is replaced by the music_controls layout; NO_ID leaves
		// the inflated root with the id from its own layout, which applyThemeColors later finds as
		// a LinearLayout.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view==null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// The button fields are looked up once here and reused by setPlayButtonVisible, which also
		// looks them up lazily if they are still null.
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
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		
		// The layout is required to contain this RecyclerView; fixed size lets it skip relayout of
		// itself when only item contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoItemDefined = false;
		// Restores every key written by onSaveInstanceState, so a rotation keeps an open track
		// info dialog, its texts and scroll position, the title text and the refresh menu state.
		if (b != null)
		{
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			lastInfoUrl = b.getString("LastBad7Html");
			pendingItem = (AudioItem)b.getParcelable("GettingTrackInfo");
			if (pendingItem!=null)
			{
				// A pending track info request changes the load max age chosen below.
				trackInfoItemDefined = true;
			}
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			// The saved title is pushed back into the title view right away, before the service
			// connects and refreshPlayerControls rewrites it.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// On first launch the autoplay index comes from the launching intent; on recreation it
			// comes from the bundle, where a consumed request was already saved as -1, so an
			// autoplay is not repeated after rotation.
			autoPlayTrack = b == null ? intent.getIntExtra("AutoPlayTrack", -1) : b.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A reload is only requested elsewhere; each fresh creation starts with none pending.
		reloadPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is made and the else branch only restores UI state.
		if (!Audio188923_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If the playlist can be expanded, request it to be loaded; if
			// it can't be expanded, build it from the static lists
			// of names, titles, descriptions, and types
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188923_track_types, R.array.Audio188923_track_files);
			// A non-expandable playlist is built synchronously from the four parallel arrays of
			// files, titles, descriptions and types, using the persisted shuffle and repeat modes.
			if (!playlistExpandable)
			{
				// Build a playlist according to the current shuffle and repeat settings
				Playlist.PlaylistBuilder builderParent = new Playlist.PlaylistBuilder(this);
				builderParent.path = "Audio188923/playlist_555693_214224_188923";
				Playlist.PlaylistBuilder builder = builderParent.addTracks(this, R.array.Audio188923_track_files, R.array.Audio188923_track_titles, R.array.Audio188923_track_descriptions, R.array.Audio188923_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is the playlist id, which isSamePlaylist comparisons and the
				// service use to recognise this activity's list.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
			else
			{
				needRefreshAction = true;
				// The max age is 0 when a track info dialog was showing or pending, and 86,400,000
				// ms (24 hours) otherwise.
				requestPlaylistLoad(showingTrackInfo || trackInfoItemDefined ? 0L : 86400000L);
			}
		}
		else
		{
			// A fresh launch recomputes expandability since there is no bundle; on recreation the
			// restored flags are kept.
			if (b == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio188923_track_types, R.array.Audio188923_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio188923_PlaylistManager.isExpanding(this))
			{
				// If the menu does not exist yet this only sets startProgressWhenReady, and
				// onCreateOptionsMenu starts the animation later.
				beginRefreshAnimation();
			}
		}
	
		// We want to control playback using volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout inlineAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, inlineAdLayout);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation keeps its -1 default in that case.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Runs last so the freshly inflated controls exist when findViewById looks them up.
		applyThemeColors(-1);
	}

	private static String eventName()
	{
		// Concatenates and lowercases, giving "audio_event".
		return ("Audio" + "_event").toLowerCase();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read on every start so a preference change made elsewhere is picked up when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding is set before bindService so a second onStart before onServiceConnected
		// does not bind twice; onStop clears both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE 0 travel with the bind intent.
			Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	
		// Each receiver is created only when null and set back to null in onStop, so registration
		// and unregistration stay paired across stop and start cycles; LocalBroadcastManager
		// delivers only broadcasts sent within this process.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// If the service has not connected yet, the controls show the idle "no track" state;
		// onServiceConnected calls this again once audioService is set.
		refreshPlayerControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on return; the manager's saved status decides
		// between a new expansion and a reload of the saved file.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio188923_PlaylistManager.readStatus(this);
			// EXPANDED triggers a fresh expansion and returns, so no load is also requested.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Request a playlist expansion
				expandPlaylist();
				return;
			}
			// SAVED reloads the saved playlist with a max age of 86,400,000 ms; any other status
			// leaves the playlist as it is.
			if (status == PlaylistStatus.SAVED)
			{
				// Request a playlist load, but check the max age
				requestPlaylistLoad(86400000L);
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
		
		// When moving away from the playlist, save the current list position
		savePlaylistState();
		// Cleared on every pause and set again only by onRetainCustomNonConfigurationInstance
		// during a configuration change.
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the current playlist if we need to
		if (playlistExpandable)
		{
			// No save is queued while the manager is already saving, or while it is expanding,
			// since the expansion itself saves because of SAVE_AFTER_EXPANDING.
			if (!Audio188923_PlaylistManager.isSavingOrExpanding(this))
			{
				requestPlaylistSave();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Stops the paused-state blinking so the time text is not left invisible while stopped.
		resetTitleBlink();

		// Unbinding also covers a bind still in progress; clearing both flags lets the next
		// onStart bind again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Receivers are removed so no broadcast touches the UI while the activity is stopped.
		if (serviceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily: setTrackTitleText finds the title, and
		// refreshPlayerControls finds the seek bar, which also ends the progress loop because
		// progressRunnable returns when seekBar is null.
		titleView = null;
		seekBar = null;
		
		// Stop the refresh animation
		endRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) allows the running track info task to be interrupted; pendingItem is
		// dropped with it so nothing refers to the request.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle out)
	{
		super.onSaveInstanceState(out);
		
		// Written only when set; onCreate reads its presence as an unfinished track info request
		// and then loads the playlist with a max age of 0.
		if (pendingItem != null)
		{
			out.putParcelable("GettingTrackInfo", pendingItem);
		}
		out.putString("LastBad7Html", lastInfoUrl);
		out.putInt("AutoPlayTrack", autoPlayTrack);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is only read from a live dialog view; if it is missing the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			// Save the current scrolled position
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					out.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle in)
	{
		super.onRestoreInstanceState(in);
	}
	
	private void expandPlaylist()
	{
		// Asks the manager service to rebuild the playlist from the four array resources and save
		// it to the JSON file when done; the result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188923_PlaylistManager.class);
		
		// Create a temporary playlist and set it to load
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio188923/playlist_555693_214224_188923";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio188923_PlaylistManager.setLoadedPlaylist(builder.build());
		
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188923_track_files);
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188923_track_titles);
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188923_track_descriptions);
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188923_track_types);
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188923_playlist.json");
		startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
	
		// Starts the spinning refresh item, or defers it until the menu exists.
		beginRefreshAnimation();
	}
	
	private void refreshPlaylistAdapter()
	{
		// Nothing to show until onCreate has found the list.
		if (recyclerView==null) return;

		// The adapter is created once with this activity as context and both listeners; later
		// calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188923);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the first fully visible row saved by savePlaylistState, defaulting to row 0
		// when nothing was saved.
		SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
		if (shared != null)
		{
			int index = shared.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		// If there is a play request pending, start it now
		if (playlist!=null) 
		{
			// Without a service nothing runs and both requests stay pending for
			// onServiceConnected.
			if (audioService != null)
			{
				// An autoplay index wins over a reload; && binds tighter than ||, so playback
				// starts when the service is stopped, or when it is paused on another playlist.
				// Example: the service playing any list means no start, but autoPlayTrack is still
				// cleared.
				if (autoPlayTrack >= 0)
				{
					boolean inAnyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !inAnyPlaylist)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (reloadPending)
				{
					boolean inAnyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !inAnyPlaylist)
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing pending, so reloadPending is left untouched.
					return;
				}
				// Reached only after one of the two requests was attempted, whether or not it
				// started playback.
				reloadPending = false;
			}
		}
	}


	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions are ignored, so only real rows start playback.
		if (position < 0) return;

		playTrack(position);
		// Track analytics event
		eventName();
		getString(R.string.Audio188923_activity_title);
		// Each tap on a row records one "Play" analytics event labelled with this activity.
		Analytics.trackEvent("Audio", "Play", "Audio188923");
	}

	/**
	 * The activity playlist's index moves first, even when the item lookup below fails and nothing
	 * is played.
	 */
	private void playTrack(int position)
	{
		if (playlist!=null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		// Without an item at that position or a connected service the method stops after the index
		// update.
		if (item == null || audioService==null) return;

		// The service gets this playlist and starts the track from position 0 with auto-resume
		// off, then the play action with TRACK_INDEX is sent through startService.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
		startService(playIntent);
		
		// Forces setTrackTitleText to look the title view up again on its next call.
		titleView = null;
		
		// If the connection is not up yet, the same play intent is used to bind, and
		// onServiceConnected refreshes the controls; otherwise they are refreshed now.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlayerControls();
		}
	}
	
	private SharedPreferences getSettingsPrefs()
	{
		// A named preferences file holds the shuffle and repeat modes, separate from
		// getPreferences, which holds this screen's list position and player state.
		SharedPreferences shared = getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
		return shared;
	}
	
	/**
	 * Applies the mode to the service and to the activity playlist, updates the indicator and
	 * persists the enum name, which getRepeatMode reads back with valueOf; commit writes
	 * synchronously.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toast)
	{
		// Change the players repeat mode, but also the repeat mode for the currently running
		// playlist if there is one
		if (audioService!=null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist!=null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences shared = getSettingsPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		// A null or empty toast text means the change is silent, as for the options-menu radio
		// items.
		if (toast != null && toast.length()>0)
		{
			showToastMessage(toast);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toast)
	{
		// Change the current playlist's mode and also the service
		if (playlist != null)
		{
			// Turning shuffle on always reshuffles the activity's playlist.
			playlist.shuffleMode = newMode;
			// If we are turning shuffle on, we must re-shuffle
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			// The service's playlist is reshuffled only when hasSameOrder reports that it does not
			// already match the activity's playlist, or when the activity has no playlist.
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences shared = getSettingsPrefs();
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length()>0)
		{
			showToastMessage(toast);
		}
	}

	/**
	 * The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name that is
	 * not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences shared = getSettingsPrefs();
		if (shared != null)
		{
			String modeName = shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// Failing that, use the playlist's current mode
		if (mode == null)
		{
			// Only reached when no preferences object was returned; falls back to the playlist's
			// mode, then the service's, then OFF.
			mode = (playlist!=null) ? playlist.repeatMode :
				(audioService != null) ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences shared = getSettingsPrefs();
		if (shared != null)
		{
			String modeName = shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		// Failing that, use the playlist's current mode
		if (mode == null)
		{
			mode = (playlist!=null) ? playlist.shuffleMode :
				(audioService != null) ? audioService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistState()
	{
		// Save the first completely visible item and the playback state
		if (layoutManager != null)
		{
			// Both the RecyclerView and ListView "no position" values are -1, so a list with no
			// fully visible row saves 0, which refreshPlaylistAdapter later scrolls to.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// If there is no item completely visible, scroll to the first
			if (firstVisiblePosition == ListView.INVALID_POSITION)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
			if (shared != null)
			{
				SharedPreferences.Editor editor = shared.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist!=null)
					{
						// The playback state and current index are stored beside the list position
						// only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		// When share is enabled it is forced onto the action bar with the share icon; otherwise
		// the item is removed from the menu.
		if (shareMenuEnabled)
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
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists; its reference lets
		// beginRefreshAnimation and endRefreshAnimation expand and collapse it, and an animation
		// requested earlier starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				beginRefreshAnimation();
			}
		}
		else
		{
			// Clearing the reference makes later animation calls only set or clear the pending
			// flag.
			refreshItem = null;
			// If we don't use a refreshable playlist, remove the refresh item from the menu
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(mi, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the radio items always show the persisted modes rather
		// than a stale check.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu sub = null;

		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem radioItem = sub.findItem(checkedItemId);
				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the "off" item.
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem radioItem = sub.findItem(checkedItemId);
				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		switch (item.getItemId()) 
		{
			// Share text priority: the service's now-playing text (unless empty or equal to
			// no_track) plus its current item's shareable uri; else the activity playlist's
			// current item via buildShareText; else a listening_to text built from TrackNames.
			case R.id.share:
			{
				String itemText = "";
				if (audioService!=null && audioService.hasTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle!=null && currentTrackTitle.length()>0 &&
						!currentTrackTitle.equals(getString(R.string.no_track)))
					{
						itemText = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						// A space separates the uri only when some text came before it, so a uri
						// alone has no leading space.
						if (itemText.length()>0) itemText = itemText + " ";
						itemText = itemText + item2.uri;
					}
				}
				else if (playlist!=null && playlist.getCurrentIndex()!=-1)
				{
					itemText = buildShareText(playlist.getCurrentItem());
				}
				// Covers the service having a track but neither usable text nor a shareable uri,
				// as well as no track at all.
				if (itemText.length() == 0)
				{
					itemText = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(sendIntent);
			    result = true;
			    break;
			}
			// This item only shows the "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistAdapter scrolls back to it afterwards.
				savePlaylistState();
				expandPlaylist();
				// Track analytics event
				eventName();
				getString(R.string.Audio188923_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio188923");
				// Two events are recorded: one labelled with this activity and one with no label.
				Analytics.trackEvent("Audio", "Refresh", null);
				result = true;
				break;
			}
			
			// result stays false for shuffle changes, so super.onOptionsItemSelected decides the
			// return value.
			case R.id.shuffle_mode_on:
				// Current playlist shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			
			case R.id.shuffle_mode_off:
				// Current playlist shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			
			// Repeat changes are applied only when a playlist exists; otherwise result stays false
			// and super decides.
			case R.id.repeat_mode_off:
				// Current playlist repeat off
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				// Current playlist repeat is all tracks
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				// Current playlist repeat is single track
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Sends the stop action through startService only when connected; result is true
			// either way.
			case R.id.stop:
				if (audioService!=null)
				{
					String stopPlaybackIntentAction = audioService.getStopAction();
					startService(new Intent(stopPlaybackIntentAction, null, this, audioService.getClass()));
				}
				result = true;
				break;
		}
		// super is consulted only when no case above handled the item.
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is connected and is running this activity's playlist, by
		// isSamePlaylist; most service-driven UI updates are gated on it.
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	// Context menu for a track in the list
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as group id and the track position as item id, which is how
		// onContextItemSelected gets the track back.
		if (playlist!=null && playlist.isValidIndex(position))
		{
			AudioItem item =  playlist.getItem(position);
			if (item!=null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a cellular radio, checked through hasCellularRadio.
			if (ringtoneEnabled && hasCellularRadio())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}	
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}	
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position added by onCreateItemContextMenu; -1 is passed
		// straight to super.
		final int index = item.getItemId();
		if (index != -1)
		{
			int group = item.getGroupId();
			
			switch (group)
			{
				// Only stores the item and opens the progress dialog; onPrepareDialog reads
				// pendingItem and starts the actual metadata fetch.
				case MENU_GROUP_INFO:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							item1.type.isLiveStream();
							pendingItem = item1;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}

				// With the write-settings grant the chain goes straight to the storage permission
				// step; without it the settings screen comes first, and onActivityResult resumes
				// the chain on return.
				case MENU_GROUP_RINGTONE:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSystemSettings()) 
						{
							requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSION, index);
						}
						else
						{
							requestSettingsPermissionAndSet(REQUEST_RINGTONE_PERMISSION, index);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestStoragePermissionAndSet(REQUEST_NOTIFSOUND_PERMISSION, index);
						}
						else 
						{
							requestSettingsPermissionAndSet(REQUEST_NOTIFSOUND_PERMISSION, index);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND:
				{
					if (alarmEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestStoragePermissionAndSet(REQUEST_ALARMSOUND_PERMISSION, index);
						}
						else
						{
							requestSettingsPermissionAndSet(REQUEST_ALARMSOUND_PERMISSION, index);
						}
					}
					break;
				}
				
				// The send intent is created only when an item exists; the two toasts report a
				// missing item or a missing playlist instead.
				case MENU_GROUP_SHARE:
				{
					Intent sendIntent = null;
					if (shareEnabled)
					{
						if (playlist!=null)
						{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
							{
								String itemText = buildShareText(item1);
								// buildShareText returns "" when the item has neither title nor
								// uri, so the TrackNames fallback is used.
								if (itemText.length() == 0)
								{
									itemText = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				}

				// Only downloadable, non-live items are queued; the download carries a
				// PendingIntent that starts AudioService playing this track once caching
				// completes.
				case MENU_GROUP_CACHE_AND_PLAY:   // Download into the cache, then play
				{
					if (playlist == null)
					{
						break;
					}
					final AudioItem loadingItem = playlist.getItem(index);
					if (loadingItem != null && loadingItem.isDownloadable() && !loadingItem.type.isLiveStream())
					{
						// Each PendingIntent gets a new request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise resolve to the
						// same one.
						int cacheRequestCode = IdGenerator.next();
						
						// This local copy shadows the field and is non-null, since a null playlist
						// left the case above.
						Playlist playlist = this.playlist;
						String title = loadingItem.title;
						Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
						startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
						if (playlist!=null)
						{
							startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
						}
						startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188923_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
						}
						// The PLAY intent also carries a PendingIntent that loads the saved JSON
						// playlist, together with the playlist id and the manager's action prefix.
						Intent intent = Audio188923_PlaylistManager.createLoadIntent(this, "Audio188923_playlist.json");
						startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheRequestCode, startIntent, 0);
						if (autoPlayIntent != null)
						{
							// If cache service is loaded, queue download using that; otherwise
							// start the service and queue it from there
							if (cacheService != null)
							{
								cacheService.startDownload(loadingItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
										    getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", loadingItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}

							// Track analytics event
							eventName();
							getString(R.string.Audio188923_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio188923");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Queues the download without autoplay, through the connected service or a
				// DOWNLOAD intent.
				case MENU_GROUP_ADD_TO_CACHE:
				{
					if (playlist == null)
					{
						break;
					}
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item1.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
								    getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs a connected cache service; there is no intent fallback
					// here.
					if (playlist==null || cacheService == null) break;
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						cacheService.cancelDownload(item1.uri);
					}
					break;
				}

				// Play and resume both restart the track through playTrack, each recording one
				// "Play" event.
				case MENU_GROUP_PLAY:
				{
					playTrack(index);
					// Track analytics event
					eventName();
					getString(R.string.Audio188923_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio188923");
					break;
				}
				case MENU_GROUP_RESUME:
				{
					playTrack(index);
					// Track analytics event
					eventName();
					getString(R.string.Audio188923_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio188923");
					break;
				}
				
				// Pause only acts when the chosen row is the service's current track in this same
				// playlist.
				case MENU_GROUP_PAUSE:
				{
					if (audioService==null || playlist == null) break;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				
				case MENU_GROUP_STOP:
				{
					if (audioService==null || playlist == null) break;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						String stopPlaybackIntentAction = audioService.getStopAction();
						startService(new Intent(stopPlaybackIntentAction, null, this, audioService.getClass()));
					}
					break;
				}
				// For the service's current track, playback seeks to 0 and the cached progress is
				// reset; for any other track only the cache service's stored progress is reset.
				// The list is redrawn only if something changed.
				case MENU_GROUP_RESET:
				{
					if (audioService==null || playlist == null) break;
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needNotification = false;
					if (currentPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needNotification = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						needNotification = true;
					}
					
					if (needNotification)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Deletes through the connected cache service, or starts AudioCacheService with a
				// DELETE intent for that uri.
				case MENU_GROUP_DELETE_FROM_CACHE:
				{
					if (playlist == null) break;
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item1.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null,
								    getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item1.uri);
							startService(cacheIntent);
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			// Every handled group consumes the selection, even when its guards skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void requestStoragePermissionAndSet(final int requestCode, final int index)
	{
		// The pending fields are set first because the rationale dialog and the permission
		// callback both read them later.
		pendingRequestType = requestCode;
		pendingRequestIndex = index;
		// When storage permission is missing, the request code passed to requestPermissions is the
		// same value as pendingRequestType, so onRequestPermissionsResult can tell which sound to
		// set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button requests the permission; the negative button, any other
				// button and back-cancel all clear the pending request.
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio188923.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already granted, so the sound is set at once and the pending fields are
			// cleared.
			switch (requestCode)
			{
				case REQUEST_RINGTONE_PERMISSION:
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFSOUND_PERMISSION:
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARMSOUND_PERMISSION:
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				// An empty grantResults array counts as a denial, so nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFSOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARMSOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared for every request code, including ones passed to super.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}
	
	private void requestSettingsPermissionAndSet(final int requestCode, final int index)
	{
		// Always shows the explanation first; OK opens the system write-settings screen for this
		// package with request code 50, and the answer is checked in onActivityResult.
		pendingRequestType = requestCode;
		pendingRequestIndex = index;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The uri must name this app's package for the settings screen to open
							// on the right app.
							intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
							startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	private boolean canWriteSystemSettings()
	{
		boolean result = true;
		// Before API level 23 the permission is granted at install, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private void showTrackInfo(final AudioItem item2, final TrackMetadata2 tm)
	{
		// Cleared before posting, so onSaveInstanceState no longer sees a pending request once the
		// result is in.
		pendingTask = null;
		pendingItem = null;
		if (handler==null) return;
		// The result arrives from a task callback, so dialog work is posted to the handler, which
		// the activity created as a field.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(Audio188923.DIALOG_GETTING_INFO);
				// tm is compared by reference with TrackMetadata2.empty(). Null or that object
				// gives the item title alone, with no stream statistics.
				if (tm != null && tm != TrackMetadata2.empty())
				{
					// Example: item title "Station" and song title "Song" give "Station", two line
					// separators, then "Song".
					String newline = System.getProperty("line.separator");
					if (tm.getSongTitle().length()>0)
					{
						trackInfoTitle = item2.title + newline + newline + tm.getSongTitle();
					}
					else
					{
						trackInfoTitle = item2.title;
					}
					// Status reads online when tm.status is non-zero, followed by current and
					// unique listeners, peak, maximum and bitrate lines.
					trackInfoShoutcast =
							getString((tm.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline + getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, tm.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, tm.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, tm.bitrate);
				}
				else
				{
					trackInfoTitle = item2.title;
					trackInfoShoutcast = "";
				}
				// Stream metadata has no artist, album or year, so those sections are hidden by
				// onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item2.description;
				trackInfoScrollY = 0;
				
				// Must be set before showDialog, because onPrepareDialog fills the views only
				// while showingTrackInfo is true.
				showingTrackInfo = true;
				showDialog(Audio188923.DIALOG_TRACK_INFO);
				// The label records whether this stream differs from the one whose fetch last
				// reported an error.
				if (isNewInfoUrl(item2.uri))
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}
			
	private boolean isNewInfoUrl(final String url)
	{
		return url != null && !url.equals(lastInfoUrl);
	}
	
	// We need to display both a progress dialog and the results dialog, so we have
	// two cases
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// The view is inflated on each creation and kept in trackInfoView so onPrepareDialog
			// and onSaveInstanceState can reach its children.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so a later save does not
								// restore a closed dialog.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
						)
					.create();
				break;
			}
			case DIALOG_GETTING_INFO:
			{
				// An indeterminate spinner shown while metadata loads; the fetch itself starts in
				// onPrepareDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling drops the task and removes the dialog, so the next
							// showDialog re-creates it and starts a new fetch.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(Audio188923.DIALOG_GETTING_INFO);
							}
						}
					}
					);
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
			case DIALOG_TRACK_INFO:
			{
				// Each optional section is shown only when its text is non-empty; otherwise its
				// heading, separator line and text are all hidden.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// A null or empty title shows the track_has_no_title string.
						if (trackInfoTitle!=null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist!=null && trackInfoArtist.length() > 0)
					{
						if (header != null) header.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null) header.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum!=null && trackInfoAlbum.length() > 0)
					{
						if (header != null) header.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null) header.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear!=null && trackInfoYear.length() > 0)
					{
						if (header != null) header.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null) header.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast!=null && trackInfoShoutcast.length() > 0)
					{
						if (header != null) header.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null) header.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription!=null && trackInfoDescription.length() > 0)
					{
						if (header != null) header.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the dialog is laid out,
								// when the content height is known; trackInfoScrollY is 0 for new
								// info and the saved value after rotation.
								scrollView.post(new Runnable() 
								{             
									@Override
									public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
								});
							}
						}
					}
					else
					{
						if (header != null) header.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_INFO:
			{
				// Each preparation of the progress dialog starts a new fetch for pendingItem.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose uri matches lastInfoUrl skips the network fetch and shows
						// the item alone, using the empty metadata object.
						if (isNewInfoUrl(item.uri))
						{
							pendingItem = item;
							MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadCallback()
							{
								@Override
								public void onError(String url, int errorCode)
								{
									// Remember the stream whose metadata could not be read
									lastInfoUrl = item.uri;
								}

								@Override
								public void onMetadataDownloaded(TrackMetadata2 metadata)
								{
									// showTrackInfo clears the pending fields and posts the dialog
									// switch to the handler.
									showTrackInfo(item, metadata);
								}
							});
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata2.empty());
						}
					}
					else
					{
						// Non-stream items read tags through a TrackMetadata callback that fills
						// the same dialog fields.
						pendingItem = item;
						MetadataListener callback = new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(final TrackMetadata metadata)
							{
								pendingTask = null;
								pendingItem = null;
								if (handler == null) return;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(Audio188923.DIALOG_GETTING_INFO);
										// An empty or missing loaded title falls back to the
										// playlist item's title; unread tags (null) leave the rest empty.
										trackInfoTitle = (metadata != null && metadata.title.length() > 0) ? metadata.title : item.title;
										trackInfoAlbum = (metadata != null) ? metadata.album : "";
										trackInfoArtist = (metadata != null) ? metadata.artist : "";
										trackInfoYear = (metadata != null) ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(Audio188923.DIALOG_TRACK_INFO);
									}
								});
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try
							{
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// The asset path gets the playlist folder as a prefix when it is
								// non-empty; folder "audio" with uri "a.mp3" gives "audio/a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened clears the pending state, removes
								// the progress dialog and shows a toast naming the track when it
								// has a title.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(Audio188923.DIALOG_GETTING_INFO);
											String msg = (item.title==null) ? getString(R.string.unable_to_get_track_info) : getString(R.string.error_track_info_message, item.title);
											Toast.makeText(Audio188923.this,msg,Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Anything that is neither a stream nor an asset is read by uri
							// through FileInfoTask.
							FileInfoTask fileTask = new FileInfoTask(callback);
							pendingTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item to inspect, the progress dialog is removed, a toast is shown and an
					// error event is sent.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(Audio188923.DIALOG_GETTING_INFO);
								Toast.makeText(Audio188923.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
							}
						});
					}
					// The event is recorded whether or not the handler exists.
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, a granted permission continues the chain into the
		// storage step with the stored type and index; otherwise the request is dropped.
		if (requestCode == REQUEST_SETTINGS_PERMISSION)
		{
			if (canWriteSystemSettings())
			{
				if (pendingRequestType != -1 && pendingRequestIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestType, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		// super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the title plus artist, album and year in parentheses: "Song" with "Ann" and "Hits"
	 * gives "Song (Ann, Hits)", and with only an album it gives "Song (Hits)". Web links add their
	 * uri after a space. With no title the uri alone is used, and a non-empty result is wrapped
	 * in listening_to.
	 */
	private String buildShareText(final AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length()>0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist!=null && artist.length()>0;
				boolean hasAlbum = album!=null && album.length()>0;
				boolean hasYear = year!=null && year.length()>0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear) title = title + ", " + year;
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear) title = title + ", " + year;
					}
					else if (hasYear)
					{
						title = title + year;
					}
					
					title = title + ")";
				}
				itemText = title;
				if (item.hasShareableUri())
				{
					if (itemText.length()>0) itemText = itemText + " ";
					itemText = itemText + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length()>0)
				{
					itemText = item.uri;
				}
			}
		}
		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	// Returns whether the cache service holds the given cached file
	private boolean hasCachedFile(final String fileName)
	{
		// A missing service, null or empty name, or absent file all count as not cached; the file
		// is located through cacheService.getPath.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and, when the service is
	 * connected, with its playback state; onPostExecute redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since every method here dereferences it directly.
		 */
		Audio188923 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Nothing is redrawn if the task was cancelled or no record changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;

			// Make sure that the cache state of each playlist item matches
			// the cache service and the audio service
			if (playlist != null && activity.cacheService!=null)
			{
				// Both settings are read once per run and applied to every item.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when the service is on another playlist, so no item
					// counts as current.
					AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each pass so a cancel stops it between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.uri;
						// Compared against the service's current item, or against
						// AudioItem.empty() when the service is on another playlist.
						final boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record flagged as cached loses the flag when caching is off or its
							// file is gone.
							if (cacheItem.cached)
							{
								// The item is no longer cached if its file is gone
								if (!(cachingEnabled && activity.hasCachedFile(cacheItem.fileName)))
								{
									activity.cacheService.setFlag(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when auto download is on; a PLAYING
							// or STREAMING record for any track other than the service's current
							// one is set to STOPPED.
							if (autoDownload && state==CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack))
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						
						// Sync the state of the current track with the audio service
						if (currentPlaylist && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							cacheChanged = true;
						}
					}
				}
				else
				{
					// Without the audio service only the cache state is updated
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// Same file checks as the branch above, without any playback state to
							// mirror.
							if (cacheItem.cached)
							{
								if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return cacheChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped on each blink tick; it starts false, so the first tick makes the time text visible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Used to post dialog changes from task callbacks; it is created with the activity, on its
	 * main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the elapsed time view between visible and invisible, which makes it blink
	 * while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView!=null)
				{
					if (titleBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

	// Task used to update the seek bar while we're playing
	private Runnable progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The loop ends when the service is gone or onStop has cleared seekBar.
				if (audioService==null) return;
				if (seekBar==null) return;

				int i = audioService.getCurrentPosition();
				// -1 means no position is known, in which case the text shows "0:00".
				if (i != -1) 
				{
					seekBar.setProgress(i);
					setElapsedTimeText(TimeFormatter.format(i));
				}
				else
				{
					seekBar.setProgress(i);
					setElapsedTimeText("0:00");
				}
				// Reschedules itself every 1000 ms only while playing, so pausing or stopping ends
				// the updates.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable,1000);
				}
			}
		};

	private void setTotalTimeText(String text)
	{
		// The view is looked up once and cached; the same pattern is used for the elapsed time
		// view.
		if (totalTimeView==null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setElapsedTimeText(String text)
	{
		if (currentTimeView==null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitleText(String text)
	{
		// statusText is updated even without a view, so it is saved in the instance state and
		// compared against no_track elsewhere.
		statusText = text;
		if (titleView==null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private void resetTitleBlink()
	{
		// Does nothing until the time view has been looked up; otherwise it stops the blinking and
		// forces the text visible, so it never stays hidden.
		if (blinkTimer==null || currentTimeView==null) return;
		
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void startTimeBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void resetSeekBar()
	{
		// The seek bar is looked up again if onStop cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setElapsedTimeText("0:00");
	}

	private void updateModeIndicators()
	{
		// Both indicators are drawn from the persisted preferences, not from the playlist.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands the new playlist to the audio service, keeping the current track if possible
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Both callers assign the playlist field before calling, so the matches check below
			// compares the service's playlist with this same new object.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service holds the same playlist by identity but its contents differ,
				// the current track is located again in the new list before the handover.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// A service playing some other playlist keeps it; the new one is not
						// handed over.
						return;
					}
					// Find the current track in the new playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				
				// Copy current playback state
				newPlaylist.playerState = audioService.getState();
			}
			
			// The service receives the new playlist and restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Matches the two actions registered in onStart and takes no action on either.
			if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	private void setRingtoneOrSound(int index, int type)
	{
		// Requires mounted external storage, then a playlist, a valid index, a non-live item and,
		// for ringtones only, a cellular radio; each failed check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio188923.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio188923.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio188923.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio188923.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio188923.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				// Only the three RingtoneManager types are mapped; callers here pass nothing else.
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
	}
	
	private boolean hasCellularRadio()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// having no radio.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// currentPlaylist is worked out before the swap: true when the service has no playlist
			// or holds the same playlist as the old one.
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If our audio service is running a playlist, check to determine if
				// it's the currently loaded playlist
				boolean currentPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						currentPlaylist = true;
					}
				}
				
				// Save the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Retrieve the playlist
				Playlist newPlaylist = Audio188923_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					// Keep track of the currently playing song, if possible
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateModeIndicators();
	
					// Save the playlist
					requestPlaylistSave();
					
					// The service receives the new object only when it was on this playlist, or on
					// none, before the load.
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// Refresh the UI
					refreshPlayerControls();
					// A paused track on this playlist restarts the blinking time text.
					if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Request that the playlist manager generate it
				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If our audio service is running a playlist, check to determine if
				// it's the currently loaded playlist
				boolean currentPlaylist = false;
				// Same swap as PLAYLIST_LOADED but with no save request, since the expansion was
				// started with SAVE_AFTER_EXPANDING, and no control refresh.
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						currentPlaylist = true;
					}
				}
				
				// Save the current repeat and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Retrieve the playlist
				Playlist newPlaylist = Audio188923_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					// Keep track of the currently playing song, if possible
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateModeIndicators();
	
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation ends whether or not a playlist was delivered.
				endRefreshAnimation();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name that is not a PlaylistStatus constant; a
				// missing extra is ignored.
				PlaylistStatus status = (statusString != null) ? PlaylistStatus.valueOf(statusString) : null;
				if (status != null)
				{
					switch (status)
					{
						default:
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only an expansion error needs action, ending the refresh animation; save
						// and load errors are ignored.
						case ERROR_EXPANDING:
							// Stop the refresh animation
							endRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	// Receiver for Audio Service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback from another list does not move these controls.
			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) 
			{
				String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// setPlayButtonVisible(true) shows the pause button and hides play.
				switch (state)
				{
					// Preparing shows the service's now-playing title and resets the progress to
					// zero while the track loads.
					case Preparing:
						if (audioService != null)
						{
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitleText(nowPlaying);
						}
						setPlayButtonVisible(true);
						resetTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setElapsedTimeText("0:00");
						break;
					// Stopped clears the title unless it already reads no_track.
					case Stopped:
						resetSeekBar();
						setPlayButtonVisible(false);
						resetTitleBlink();
						if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					case Playing:
						refreshPlayerControls();
						setPlayButtonVisible(true);
						resetTitleBlink();
						break;
					// Paused shows the play button and blinks the elapsed time.
					case Paused:
						setPlayButtonVisible(false);
						startTimeBlink();
						break; 
					default:
						break;
				}

				// The list is redrawn after any state change so the row indicators match the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates need a seek bar; the value is also formatted into the elapsed
				// time text.
				if (seekBar == null) return;
				int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setElapsedTimeText(TimeFormatter.format(seekPosition));
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track; when the service is stopped and a real title is
				// still showing, the title is cleared instead of being set again.
				if (newTitle==null || newTitle.length()==0)
				{
					newTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)) )
				{
					newTitle = "";
				}
				setTrackTitleText(newTitle);
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	// Connect to the Audio Service
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder is cast to ServiceBinder and the service is taken from its
				// serviceRef; the null checks below cover a null result.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				refreshPlayerControls();
				// A paused track on this playlist restarts the blinking time text once connected.
				if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startTimeBlink();
				}
				
				// Now that we have a binding to the audio service, make sure our playlist is
				// in sync with the service's playlist
				if (playlist!=null && audioService!=null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, is given this activity's list;
					// one holding the same playlist is adopted instead, since its object carries
					// the playback details, and the adapter is pointed at it. Any other playlist
					// is left alone.
					if (servicePlaylist==null || servicePlaylist.size()==0)
					{
						// The audio service doesn't have a playlist yet, so give it ours
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the service's playlist, which has the playback details
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// A pending autoplay index wins over a pending reload of track 0; both pending
					// flags are cleared once either is played.
					if (autoPlayTrack >= 0)
					{
						// If there is a pending autoplay request, do it now
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						reloadPending = false;
					}
					else if (reloadPending)
					{
						playTrack(0);
						reloadPending = false;
					}
				}
				
				updateModeIndicators();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};
	
		
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// After connecting, the cache service switches to the shared cache file and merges
				// in, then removes, the file named for this activity.
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheServiceBound = true;
				cacheService.switchTo("audio_cache.dat");
				cacheService.mergeAndDelete("Audio188923_cache.dat");
			}
	
			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				trackInfoLoader = null;
			}
		};

	@Override
	public void onClick(View view)
	{
		if (view==null) return;
		
		switch (view.getId())
		{
			// Play hands the whole playlist to the service and sends its current index, or 0 when
			// there is no playlist, together with player type 0.
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					// Track analytics event
					eventName();
					getString(R.string.Audio188923_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio188923");
				}
				break;
			}
			
			case R.id.pause:
			{
				if (audioService==null) break;
				String pausePlaybackIntentAction = audioService.getPauseAction();
				startService(new Intent(pausePlaybackIntentAction, null, this, audioService.getClass()));
				break;
			}
			
			case R.id.stop:
			{
				if (audioService==null) break;
				String stopPlaybackIntentAction = audioService.getStopAction();
				startService(new Intent(stopPlaybackIntentAction, null, this, audioService.getClass()));
				break;
			}
			
			// While the service plays this playlist it handles previous and next; otherwise only
			// the activity playlist's current index moves and the list is redrawn.
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					String playPrevIntentAction = audioService.getPreviousAction();
					startService(new Intent(playPrevIntentAction, null, this, audioService.getClass()));
				}
				else
				{
					if (playlist!=null)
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
				break;
			}
			
			case R.id.next:
			{
				if (isPlayingCurrentPlaylist())
				{
					String playNextIntentAction = audioService.getNextAction();
					startService(new Intent(playNextIntentAction, null, this, audioService.getClass()));
				}
				else
				{
					if (playlist!=null)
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
				break;
			}
			
			// Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a toast.
			case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat:
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
						break;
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
				break;
			}
		}
	}

	private void beginRefreshAnimation()
	{
		// Expanding the refresh item's action view shows its progress; if the menu has not been
		// created yet, the flag defers this to onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void endRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Always cleared, so a stopped animation is not restarted when the menu is built again.
		startProgressWhenReady = false;
	}

	private void refreshPlayerControls()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The active branch runs only when the service plays this playlist; anything else
			// shows the idle "no track" state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's maximum is the track duration, in the same unit as
					// getCurrentPosition and TimeFormatter.
					seekBar.setMax(audioService.getDuration());
					// If we're currently displaying "No track", replace that
					// with the actual title
					if (titleView==null || statusText==null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					else if (statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int i = audioService.getCurrentPosition();
					if (i != -1)
					{
						seekBar.setProgress(i);
						setElapsedTimeText(TimeFormatter.format(i));
					}
					else
					{
						seekBar.setProgress(0);
						setElapsedTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable,1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed again on every refresh; only drags by the user seek,
				// and only while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (!fromUser || audioService==null) return;

						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setElapsedTimeText(TimeFormatter.format(progress));
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// isPlaying decides between the pause button (playing) and the play button.
				setPlayButtonVisible(audioService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, zero times, no_track title, no blinking, and a redrawn
				// list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// UI for track has to reflect that the current item isn't playing
				setPlayButtonVisible(false);
				setElapsedTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void requestPlaylistLoad(final long maxAgeMS)
	{
		// Asks the manager to load the JSON playlist, passing the max age in milliseconds; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.LOAD", null, this, Audio188923_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188923_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(loadIntent);
	}

	private void requestPlaylistSave()
	{
		Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188923.PlaylistManager.action.SAVE", null, this, Audio188923_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188923_playlist.json");
		// The playlist is published through setLoadedPlaylist before the SAVE intent is sent.
		Audio188923_PlaylistManager.setLoadedPlaylist(playlist);
		startService(loadIntent);
	}

	private void setPlayButtonVisible(final boolean showPlay)
	{
		// The argument means "playing": the pause button shows only when it is true and the
		// service plays this playlist; otherwise the play button shows. Example: true while the
		// service plays another list still shows play.
		boolean display = showPlay && isPlayingCurrentPlaylist();
		if (playButton==null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (display)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton==null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (display)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			// SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
			// other mode reset the drawable and tint it with the secondary color.
			switch (mode)
			{
				case SHUFFLE:
					shuffleImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			// ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS to the repeat icon, both
			// ending tinted with the accent; OFF uses the repeat icon in the secondary color.
			switch (mode)
			{
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatImage.setColorFilter(colorPrimary);
					repeatImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToastMessage(final String msg)
	{
		if (msg != null && msg.length()>0)
		{
			// One Toast instance is created lazily and reused, so repeated mode taps update the
			// same toast instead of creating a new one each time.
			if (toast==null)
			{
				toast = Toast.makeText(Audio188923.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
