/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous and next buttons, a seek bar, time labels and shuffle and repeat
 * indicators. onCreate either builds the playlist at once from resource arrays or, for an
 * expandable playlist, asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver adopts the result. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so the service
 * reference and receivers are live only between those calls. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both the activity's playlist and the service's playlist.
 * Row context menus lead to sharing, a track info dialog, cache actions and a ringtone flow gated
 * by runtime permissions.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One activity serves as the click listener for its own control buttons and as the adapter's row
 * click and row context menu listener, so every user action ends in playTrack, a service intent or
 * a mode change.
 */
public class Audio187005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;

    /**
     * Background color of the inflated music controls bar. It is assigned only when
     * applyThemeColors receives a theme color other than -1.
     */
    private int controlsColor;
    /**
     * Tint for play, pause, previous and next, for the title and time text, and for an active
     * shuffle or repeat indicator. It keeps this starting value until applyToolbarTheme replaces
     * it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, set by
     * applyToolbarTheme.
     */
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. onServiceConnected can swap it for the service's own
     * instance, and PlaylistManagerReceiver swaps it for the manager's result, so code should read
     * the field each time and not keep an older reference.
     */
    private Playlist currentPlaylist;
    /**
     * These flags choose which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the values set here, the ringtone, notification and
     * alarm entries are never added, while share and track info are.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu always shows the share item as a toolbar action with its own
     * icon; when false the item is removed.
     */
    private boolean shareAsAction = true;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers any null one,
	 * and onStop unregisters it and sets it back to null, so a receiver is never registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cache reconciliation task. onStop cancels it so it does not keep running after the screen
	 * stops.
	 */
	private PlaylistCacheTask playlistCacheTask;

    /**
     * These views are looked up lazily and cached. onStop sets titleView and seekBar to null, so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy. Most callers check
     * it for null, since binding is asynchronous and the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and the next onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Phase of the blinking current-time label; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It is kept in the saved
     * state and decides whether the playlist manager loads, saves and expands the playlist.
     */
    private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 if the service is
	 * idle. onCreate clears it.
	 */
	private boolean pendingScroll;
    /**
     * Last text passed to the private setTitle. It is compared with the no_track string to decide
     * whether to replace or blank the title, and it is restored after recreation.
     */
    private String statusText;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	 * survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when startRefreshing runs before the menu exists; onCreateOptionsMenu sees it and starts
	 * the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh menu item whose action view serves as the progress spinner; null while the menu
	 * has no refresh item.
	 */
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	private TrackInfoLoader trackInfoLoader;

    /**
     * A customThemeColor of -1 means no custom color: the primary color becomes the foreground color
     * of the toolbar theme, or keeps its field value when there is no toolbar theme. The secondary
     * color is the toolbar theme's secondary color, used for inactive indicators. Without a
     * toolbar theme it equals the primary color.
     */
    private void applyToolbarTheme (int customThemeColor) {
	    // -1 means no custom color, so the primary color comes from the toolbar theme if there is
	    // one.
	    if (customThemeColor == -1) {
		    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		    if (toolbarTheme != 0) {
			    Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
			    primaryColor = ThemeUtils.getForegroundColor(themed);
		    }
	    }
	    else {
		    primaryColor = customThemeColor;
	    }

	    secondaryColor = primaryColor;

	    // The toolbar theme is looked up again on its own, so the secondary color is derived from
	    // the theme even when a custom primary color was passed.
	    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

	    if (toolbarTheme != 0) {
		    Context toolbarThemed = ThemeUtils.getThemedContext(this, toolbarTheme);
		    secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemed, primaryColor);
	    }

	    // Each control may be missing from the inflated layout, so every lookup is null-checked.
	    // SRC_IN replaces the icon's own color with the tint and keeps its alpha, so one tint
	    // recolors the whole icon.
	    ImageView playView = (ImageView)findViewById(R.id.play);

	    if (playView != null) {
		    playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView pauseView = (ImageView)findViewById(R.id.pause);

	    if (pauseView != null) {
		    pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView trackTitle = (TextView)findViewById(R.id.track_title);

	    if (trackTitle != null) {
		    trackTitle.setTextColor(primaryColor);
	    }

	    TextView timeCurrent = (TextView)findViewById(R.id.time_current);

	    if (timeCurrent != null) {
		    timeCurrent.setTextColor(primaryColor);
	    }

	    ImageView prevView = (ImageView)findViewById(R.id.prev);

	    if (prevView != null) {
		    prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView nextView = (ImageView)findViewById(R.id.next);

	    if (nextView != null) {
		    nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);

	    if (shuffleIndicatorView != null) {
		    shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

	    if (repeatIndicatorView != null) {
		    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView timeTotal = (TextView)findViewById(R.id.time_total);

	    if (timeTotal != null) {
		    timeTotal.setTextColor(primaryColor);
	    }
    }

    @Override
    protected final void applyThemeColors (int themeColor, int customThemeColor) {
	    if (themeColor != -1) {
		    controlsColor = themeColor;

		    LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

		    if (musicControlsLayout != null) {
			    musicControlsLayout.setBackgroundColor(controlsColor);
		    }
	    }

	    applyToolbarTheme(customThemeColor);
    }

    /**
     * Static, so every instance of this activity shares one resolver.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme () {
        return themeResolver.resolve(Audio187005.this, "none");
    }

	@Override
	protected final String getActivityType () { return "Audio"; }

    @Override
    public final String[] getActivityClasses () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle () { return getString(R.string.Audio187005_activity_title); }

	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
	}

    /**
     * Builds the views, restores saved dialog and status state, and then picks how to get the
     * playlist. If the playlist manager is already loading or expanding, only the refresh state is
     * restored. Otherwise an expandable playlist is requested asynchronously through loadPlaylist,
     * and a plain one is built at once from the resource arrays and shown.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    // Also becomes true when a track info fetch was in progress at recreation. It then selects
	    // a max age of 0 for the playlist load instead of one day.
	    boolean isShowingTrackInfo = false;

        super.onCreate(savedInstanceState);
	    // Must be set before onStart, which registers the receivers through it; onStart always
	    // follows onCreate.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio187005_activity_title);

	    // The controls layout is inflated into the stub. NO_ID as the inflated id makes the
	    // inflated root keep the id from its own layout.
	    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

	    if (viewStub != null) {
		    viewStub.setLayoutResource(R.layout.music_controls);
		    viewStub.setInflatedId(View.NO_ID);

		    View inflatedView = viewStub.inflate();

		    if (inflatedView == null) {
			    viewStub.setVisibility(View.GONE);
		    }
	    }

	    // Play and pause are kept in fields because updatePlayButtons swaps their visibility. The
	    // other buttons only need this activity as their click listener.
	    ImageButton button = (ImageButton)findViewById(R.id.play);

	    if (button != null) {
		    playButton = button;
		    button.setOnClickListener(this);
	    }

	    button = (ImageButton)findViewById(R.id.pause);

	    if (button != null) {
		    pauseButton = button;
		    button.setOnClickListener(this);
	    }

	    button = (ImageButton)findViewById(R.id.prev);

	    if (button != null) {
		    button.setOnClickListener(this);
	    }

	    button = (ImageButton)findViewById(R.id.next);

	    if (button != null) {
		    button.setOnClickListener(this);
	    }

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

	    button = (ImageButton)findViewById(R.id.indicator_repeat);

	    if (button != null) {
		    button.setOnClickListener(this);
	    }

	    // The layout must contain the recycler; later code uses recyclerView without a null check.
	    // Fixed size tells RecyclerView that changes to the items do not change its own size.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Every key read here is written by onSaveInstanceState under the same name, so renaming a
	    // key on one side breaks restoration.
	    if (savedInstanceState != null) {
		    isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    showingTrackInfo = isShowingTrackInfo;
		    lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

		    AudioItem savedItem;

		    // A saved item means the getting-info progress dialog was open when the activity was
		    // destroyed. That counts as showing track info when choosing the playlist max age.
		    savedItem = savedInstanceState.getParcelable("GettingTrackInfo");

		    trackInfoItem = savedItem;

		    if (savedItem != null) {
			    isShowingTrackInfo = true;
		    }

		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    statusText = savedInstanceState.getString("StatusText");

		    // Puts the restored status text back into the title view and records it again in
		    // statusText.
		    if (statusText != null) {
			    setTitle(statusText);
		    }

		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

        Intent intent = getIntent();

        // AutoPlayTrack is a row index to play once the service is available; -1, the default,
        // means none.
        if (intent != null) {
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }

	    pendingScroll = false;

	    // While the manager is loading or expanding, a new request would overlap it, so this
	    // branch runs only when the manager is idle.
	    if (!Audio187005_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio187005_track_types, R.array.Audio187005_track_files);

		    if (playlistExpandable) {
			    needRefreshAction = true;
			    // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. For example, a fresh start passes
			    // one day, while recreation with the info dialog open passes 0.
			    long maxAge = isShowingTrackInfo ? 0 : 1000L * 60L * 60L * 24L;
			    loadPlaylist(maxAge);
		    }
		    else {
			    // The id is the class name, the same id expandPlaylist uses, so playlists built in
			    // either path carry one id.
			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    builder.path = "Audio187005/playlist_555693_214224_187005";

			    builder = builder.addTracks(this, R.array.Audio187005_track_files, R.array.Audio187005_track_titles, R.array.Audio187005_track_descriptions, R.array.Audio187005_track_types);
			    builder.source = Playlist.PlaylistSource.AUTOMATIC;
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
			    builder.id = getClass().getName();

			    currentPlaylist = builder.build();
			    refreshAdapter();
		    }
	    }
	    else {
		    // On a fresh start expandability is worked out here; after recreation the restored
		    // values for playlistExpandable and needRefreshAction already apply.
		    if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Audio187005_track_types, R.array.Audio187005_track_files);
			    needRefreshAction = playlistExpandable;
		    }

		    // Shows the spinner for an expansion started earlier, for example before a rotation.
		    // The finished expansion arrives as a PLAYLIST_EXPANDED broadcast.
		    if (Audio187005_PlaylistManager.isExpanding(this)) {
			    startRefreshing();
		    }
	    }

	    // Routes the hardware volume keys to the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

	    // -1 asks for the toolbar theme's foreground color, since no custom color is known at
	    // creation.
	    applyToolbarTheme(-1);
	}

	/**
	 * "Audio".toLowerCase() is "audio", so this returns "audio_event".
	 */
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
     * saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem trackInfoItem;
    private int autoPlayTrack = -1;
	/**
	 * True while the info dialog is up. OK and cancel clear it, so a later save does not reopen
	 * the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose info page failed with one of the recognised error codes. It is
	 * volatile because the metadata callback writes it and UI-thread code reads it.
	 */
	volatile String lastInvalidHtml;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog to fill the fields and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These strings hold what the info dialog shows. They are kept outside the dialog and saved in
	 * the state, so onPrepareDialog can refill a dialog rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, restored by a posted scrollTo after the description is
	 * set.
	 */
	int trackInfoScrollY;

	@Override
	protected void onStart() {
        super.onStart();
		// The player type is read again on every start, so a change made on another screen applies
		// when this one comes back.
		playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous and serviceBound turns true only in onServiceConnected.
        // serviceBindRequested stops a second bindService before that callback arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The player type extra is
            // 0, the same value the other play intents in this class use.
            Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers are registered on LocalBroadcastManager, so they only get broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(
	                    audioServiceReceiver, filter);
            }
        }

	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver();

		    if (setRingtoneReceiver != null) {
			    broadcastManager.registerReceiver(
					    setRingtoneReceiver, filter);
		    }
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistManagerReceiver = new PlaylistManagerReceiver();

		    if (playlistManagerReceiver != null) {
			    broadcastManager.registerReceiver(
					    playlistManagerReceiver, filter);
		    }
	    }

        // Before the service connects, updateControls takes its not-playing branch: seek bar
        // disabled, times at 0:00 and the no_track title.
        updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio187005_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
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

	    savePlaylistPosition();

	    retainingInstance = false;
    }

	@Override
	public final void refreshAds () {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
    protected void onStop() {
        super.onStop();

	    // A save is skipped while the manager is already saving or expanding, so two writes to one
	    // file never overlap.
	    if (playlistExpandable && !Audio187005_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
	    }

	    if (playlistCacheTask != null) {
		    playlistCacheTask.cancel(true);
		    playlistCacheTask = null;
	    }

        // Unbinding also runs when a bind was requested but has not connected yet. Clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

	    if (setRingtoneReceiver != null) {
		    broadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }

	    if (playlistManagerReceiver != null) {
		    broadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }

	    // Dropping these views forces fresh lookups after a restart. Receivers and progressUpdater
	    // check seekBar for null, so clearing it also stops the progress loop.
	    titleView = null;
        seekBar = null;
	    stopRefreshing();
	    // Stops the blinking; onServiceConnected starts it again after the next bind.
	    stopBlinking();
    }

	@Override
	protected void onDestroy () {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

	    if (trackInfoItem != null) {
		    outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }

	    outState.putString("LastBad7Html", lastInvalidHtml);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

	    // The scroll offset can only be read from the live dialog view. When the dialog is not
	    // showing, the key is not written and onCreate falls back to 0.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Starts the manager's EXPAND action. The playlist handed over has path, modes and id but no
	 * tracks, and the track arrays travel as resource ids instead. The result arrives as a
	 * PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to write the result
	 * to the same JSON file.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187005_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio187005/playlist_555693_214224_187005";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The builder is handed over through a static setter before startService, so it is in
		// place when the manager handles the intent.
		Audio187005_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187005_track_files);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187005_track_titles);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187005_track_descriptions);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187005_track_types);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187005_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshing();
	}

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row and may start a track that is waiting to play.
     */
    private void refreshAdapter () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio187005);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

	    if (prefs != null) {
		    // listIndex is written by savePlaylistPosition; 0 scrolls to the top when nothing was
		    // saved.
		    int listIndex = prefs.getInt("listIndex", 0);

		    if (layoutManager != null) {
			    layoutManager.scrollToPosition(listIndex);
		    }
	    }

        if (currentPlaylist != null && audioService != null) {
            // The waiting track starts only when the service is stopped, or paused on another
            // playlist, so anything already playing is not interrupted. autoPlayTrack drops to -1
            // either way, so it fires once. For example, AutoPlayTrack 2 with the service paused
            // on this same playlist plays nothing and still clears the value.
            if (autoPlayTrack >= 0) {
	            boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackIsCurrent)) {
                    playTrack(autoPlayTrack);
                }

	            autoPlayTrack = -1;
            }
	        else {
		        // Without a pending start there is nothing to play.
		        if (!pendingScroll) {
			        return;
		        }

		        boolean trackIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

		        if (audioService.isStopped() || (audioService.isPaused() && !trackIsCurrent)) {
			        playTrack(0);
		        }
	        }

	        pendingScroll = false;
        }
    }

    @Override
    public final void onItemClick (final int index) {
	    if (index < 0) {
            return;
        }

	    playTrack(index);

        getEventName();
        getString(R.string.Audio187005_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio187005");
    }

    private static boolean isReady() { return true; }
    private static boolean isBusy() { return false; }
    private static boolean isOnline () { return true; }
    private static boolean isIdle() { return false; }

	/**
	 * Selects the index in the activity's playlist first, so the service gets a playlist whose
	 * current index is already the tapped row.
	 */
	private void playTrack (int index) {
        if (currentPlaylist != null) {
	        currentPlaylist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index the adapter cannot resolve gives a null
        // item and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.currentPlaylist);
            // Start position 0 and auto-resume off mean an explicit play starts the track from the
            // beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);

            startService(serviceIntent);
	        // Clearing titleView makes the next setTitle look the view up again.
	        titleView = null;

            // When not bound yet, the same intent is used to bind. updateControls then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

	/**
	 * A named preferences file shared by every activity that uses this name. It holds REPEAT_MODE
	 * and PLAYLIST_MODE, while getPreferences holds this screen's scroll and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service, the activity's playlist, the indicator and the preferences,
	 * in that order. commit writes synchronously, so getRepeatMode reads the new value right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode rMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(rMode);
        }

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = rMode;
		}

        updateRepeatIndicator(rMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", rMode.name());
				edit.commit();
			}
		}

		// Menu selections pass null and show no toast; indicator taps pass a message.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * In SHUFFLE mode the activity's playlist is reshuffled. The service's playlist is reshuffled
	 * only when hasSameOrder reports a different order or when there is no activity playlist. When
	 * both fields hold one instance, as after onServiceConnected adopts the service's, the shuffle
	 * just done already covers both.
	 */
	private void setShuffleMode(Playlist.ShuffleMode sMode, String toastString) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = sMode;
			if (sMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
        }

        Playlist svcPlaylist;

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
        else {
			svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = sMode;
			if (sMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !svcPlaylist.hasSameOrder(currentPlaylist) : true)) {
				svcPlaylist.shuffle();
			}
        }

        updateShuffleIndicator(sMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", sMode.name());
				edit.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * The stored name wins, and a missing key falls back to OFF. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name. The playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			rMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (rMode == null) {
			if (currentPlaylist != null) {
				rMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				rMode = audioService.getRepeatMode();
			}
			else {
				rMode = Playlist.RepeatMode.OFF;
			}
		}

		return rMode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			sMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (sMode == null) {
			if (currentPlaylist != null) {
				sMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				sMode = audioService.getShuffleMode();
			}
			else {
				sMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return sMode;
	}

	/**
	 * Saves the first fully visible row. NO_POSITION (-1) comes back when no row is fully visible,
	 * for example on an empty list, and becomes 0. The player state name and current index are
	 * saved with it.
	 */
	private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// startRefreshing may have run before the menu existed, for example from onCreate during
		// an expansion. The startProgressWhenReady flag replays that call now that refreshItem is
		// known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();

            if (subMenu != null) {
	            Playlist.ShuffleMode sMode = getShuffleMode();
                MenuItem item = subMenu.findItem(
                        sMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();

			if (subMenu != null) {
				int id;

				Playlist.RepeatMode rMode = getRepeatMode();

				switch (rMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = subMenu.findItem(id);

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
        Intent intent;

		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
	            String trackName = "";

        	    // Share text comes first from the service: the now-playing text wrapped in
        	    // listening_to, then a space and the item's URI if it is shareable. For example,
        	    // now-playing "Song X" with a shareable item gives listening_to("Song X"), a space
        	    // and the URI.
        	    if (audioService != null && audioService.hasTrack()) {
		            String currentText = audioService.getNowPlayingText();

		            // The no_track placeholder is skipped so shared text never quotes it.
		            if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
			            trackName = getString(R.string.listening_to, currentText);
		            }

		            AudioItem shareItem = audioService.getCurrentItem();

		            if (shareItem != null && shareItem.hasShareableUri()) {
			            if (trackName.length() > 0) {
				            trackName = trackName + " ";
			            }

			            trackName = trackName + shareItem.uri;
		            }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
		            trackName = describeTrack(currentPlaylist.getCurrentItem());
                }

	            if (trackName.length() == 0) {
		            trackName = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
	            }

	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, trackName);
	            startActivity(intent);
	            handled = true;
                break;

            // Saves the scroll position first, because the expansion result goes through
            // refreshAdapter, which scrolls back to the saved row.
            case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
                getEventName();
                getString(R.string.Audio187005_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio187005");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
            // The shuffle cases leave handled false, so the base class also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat modes are applied only when a playlist exists.
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

	    if (!handled) {
		    return super.onOptionsItemSelected(item);
	    }

	    return true;
	}

    /**
     * True only when the service exists and isSamePlaylist matches its playlist with this
     * screen's. Receivers, seek and previous/next use it to tell whether the service is playing
     * this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
			return;

		AudioItem item = currentPlaylist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ITEM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
        else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// The ringtone entry also needs a phone radio. Notification and alarm sounds do not.
		if (ringtoneEnabled && hasTelephony()) {
            menu.add(ITEM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
			menu.add(ITEM_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
			menu.add(ITEM_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

		if (shareEnabled) {
			menu.add(ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Fallback index for TrackNames in share text. -1 means no row has been chosen.
	 */
	int selectedIndex = -1;
    /**
     * Remember which sound type and row a permission request is for, across the rationale dialog,
     * the system settings screen and the permission callback. -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
        }

		int groupId = item.getGroupId();

		// Track info only records the item and opens the progress dialog. onPrepareDialog starts
		// the actual fetch.
		if (groupId == ITEM_GROUP_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem infoItem = currentPlaylist.getItem(index);

				if (infoItem != null) {
					infoItem.type.isLiveStream();
					trackInfoItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId) {
			// Sound actions first need the WRITE_SETTINGS capability, through the settings screen,
			// then the storage permission, and only then setRingtone runs. onActivityResult
			// resumes the chain after the settings screen.
			case ITEM_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(ITEM_GROUP_RINGTONE, index);
					}
					else {
						requestSettingsPermission(ITEM_GROUP_RINGTONE, index);
					}
				}
				break;
            case ITEM_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ITEM_GROUP_NOTIFICATION, index);
                    }
                    else {
                        requestSettingsPermission(ITEM_GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case ITEM_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ITEM_GROUP_ALARM, index);
                    }
                    else {
                        requestSettingsPermission(ITEM_GROUP_ALARM, index);
                    }
                }
                break;
            case ITEM_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(index);

	                    if (shareItem != null) {
		                    // describeTrack returns "" when the item has neither title nor URI,
		                    // and the TrackNames fallback then names the track.
		                    String shareText = describeTrack(shareItem);

		                    if (shareText.length() == 0) {
			                    shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
		                    }

		                    shareIntent = new Intent(Intent.ACTION_SEND);
		                    shareIntent.setType("text/plain");
		                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	                    }
	                    else {
		                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
                    }
                    else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

	                if (shareIntent != null) {
		                startActivity(shareIntent);
	                }
                }
                break;
			// Downloads the track and plays it when the download is done. The play request travels
			// as a PendingIntent handed to the cache service, so the cache service can start
			// AudioService later without this activity.
			case ITEM_GROUP_PLAY:
				if (currentPlaylist != null) {
					AudioItem playItem = currentPlaylist.getItem(index);

					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Separate IdGenerator.next() values keep the play and load
						// PendingIntents distinct, since PendingIntents with equal intents and
						// equal request codes would be treated as one.
						int id = IdGenerator.next();
						Playlist p = currentPlaylist;
						String title = playItem.title;
						// The play intent carries the playlist id, the manager's action prefix,
						// the title and a pending load intent for the JSON file, enough to rebuild
						// the playlist if the service has lost it.
						Intent intent = new Intent(
								"com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, index);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (p != null) {
							intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						}
						intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio187005_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra(EXTRA_TITLE, title);
						}

						Intent loadIntent = Audio187005_PlaylistManager.createLoadIntent(this, "Audio187005_playlist.json");
						intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent carrying the same pending intent starts it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(playItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent(
										"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, playItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio187005_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio187005");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path as play but without autoplay; live streams and items that are not
			// downloadable are skipped.
			case ITEM_GROUP_DOWNLOAD:
				if (currentPlaylist != null) {
					AudioItem downItem = currentPlaylist.getItem(index);

					if (downItem != null && downItem.isDownloadable() && !downItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(downItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, downItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case ITEM_GROUP_CACHE:
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem cacheItem = currentPlaylist.getItem(index);

					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			// Start and resume both play the row from position 0, since playTrack resets the start
			// position.
			case ITEM_GROUP_START:
				playTrack(index);
				getEventName();
				getString(R.string.Audio187005_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio187005");
				break;
			case ITEM_GROUP_RESUME:
				playTrack(index);
				getEventName();
				getString(R.string.Audio187005_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio187005");
				break;
			// Pause and stop apply only when the row is the service's current track in this same
			// playlist; for any other row they do nothing.
			case ITEM_GROUP_PAUSE:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case ITEM_GROUP_STOP:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			// For the row the service is playing, this seeks to 0 and resets the cached progress.
			// For any other row only the cached progress is reset. Rows are redrawn only if
			// something changed.
			case ITEM_GROUP_REWIND:
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;

					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ITEM_GROUP_DELETE:
				if (currentPlaylist != null) {
					AudioItem delItem = currentPlaylist.getItem(index);

					if (delItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(delItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, delItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

        return true;
	}

    /**
     * Records the pending type and row, then either acts now or asks for storage permission. The
     * type doubles as the request code, so onRequestPermissionsResult can tell the sound type from
     * it. For example, ITEM_GROUP_ALARM is 3, request code 3 returns to the ITEM_GROUP_ALARM case
     * and sets TYPE_ALARM.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestValue = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first; only OK goes on to the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio187005.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
		                                pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
		                        pendingRequestValue = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // Returning keeps the pending values for the permission callback.
            return;
        }

        // With permission already granted, the sound is set now and the pending values are
        // cleared.
        switch (type) {
            case ITEM_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ITEM_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ITEM_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must switch on which. BUTTON_POSITIVE goes
        // ahead, and the negative button falls to the default case, which clears the pending
        // request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ITEM_GROUP_RINGTONE: {
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case ITEM_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case ITEM_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared whatever the outcome, including request codes passed to the
        // base class.
        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Request code for returning from the system write-settings screen, matched in
     * onActivityResult.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request and asks to open the system screen where the user grants this
     * package WRITE_SETTINGS. onActivityResult continues from there.
     */
    private void requestSettingsPermission (int type, int index) {
        pendingRequestType = type;
        pendingRequestValue = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
		                        pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
		                pendingRequestValue = -1;
                    }
                }
        );
    }

    /**
     * WRITE_SETTINGS is a special permission from API 23 on, granted per app in system settings.
     * Below that, it is granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canDo = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canDo = Settings.System.canWrite(this);
        }

        return canDo;
    }

    /**
     * Ids for the activity's managed dialogs. onCreateDialog builds a dialog once, and
     * onPrepareDialog runs before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Clears the fetch fields right away, since the fetch is over, then posts the UI work to the
	 * main thread. The posted work drops the progress dialog, fills the fields, shows the info
	 * dialog and logs whether the stream's info page was valid.
	 */
	private void showTrackInfo (final AudioItem item, final TrackMetadata2 info) {
		trackInfoTask = null;
		trackInfoItem = null;

        if (handler != null) {
            handler.post(
				new Runnable() {
					@Override
					public void run() {
						// removeDialog, unlike dismiss, makes the next showDialog build a fresh
						// progress dialog.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						if (isNewTrackInfo(item.uri)) {
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						}
						else {
							Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
				}
			);
        }
    }

	/**
	 * True when the URI is non-null and differs from the last URI whose info page failed. For
	 * example, after a failure for URI U, a second request for U returns false and is shown with
	 * empty metadata without downloading again.
	 */
	private boolean isNewTrackInfo (String uri) {
		boolean newTrackInfo = false;

		if (uri != null) {
			newTrackInfo = !uri.equals(lastInvalidHtml);
		}

		return newTrackInfo;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState
				// reach into it after creation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface iface, int which) {
								showingTrackInfo = false;
							}
						})
	 				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface iface) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, but
				// only when a task exists; otherwise the dialog is just cancelled.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface iface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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

        switch (id) {
	        case DIALOG_TRACK_INFO:
		        // Each optional section (artist, album, year, stream status, description) shows
		        // its heading, divider and text only when its text is non-empty; otherwise all
		        // three are hidden. An empty title shows track_has_no_title.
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

					        // The scroll is posted so it runs after the new description text has
					        // been laid out; earlier, the scroll range could be too short for the
					        // saved offset.
					        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					        if (scrollView != null) {
						        scrollView.post(new Runnable() {
							        @Override
							        public void run() {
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
                break;

	        // Starts the fetch the progress dialog waits for. Live streams download their info
	        // page unless the URI is known to fail, in which case empty metadata is shown at once.
	        // Other items read tags from an asset or a file.
	        case DIALOG_GETTING_TRACK_INFO:
		        final AudioItem item = trackInfoItem;

		        if (item != null) {
			        if (item.type.isLiveStream()) {
				        final String currentInfo = item.uri;

				        if (isNewTrackInfo(currentInfo)) {
					        this.trackInfoItem = item;

					        MetadataTask.DownloadCallback infoListener = new MetadataTask.DownloadCallback() {
						        @Override
						        public void onMetadataDownloaded(TrackMetadata2 info) {
							        showTrackInfo(item, info);
						        }

						        @Override
						        public void onError(String url, int errorCode) {
							        // Only these two codes mark the stream's 7.html as unusable.
							        if (errorCode == -3 || errorCode == -1) {
								        lastInvalidHtml = url;
							        }
						        }
					        };

					        MetadataTask infoTask = new MetadataTask(infoListener);
					        trackInfoTask = infoTask;
					        infoTask.execute(new String[]{currentInfo});
				        }
				        else {
					        showTrackInfo(item, TrackMetadata2.empty());
				        }
			        }
			        else {
				        this.trackInfoItem = item;

				        MetadataListener infoListener = new MetadataListener() {
					        @Override
					        public void onMetadataLoaded(final TrackMetadata info) {
						        trackInfoTask = null;
						        trackInfoItem = null;

						        if (handler != null) {
							        handler.post(
								        new Runnable() {
									        @Override
									        public void run() {
										        removeDialog(DIALOG_GETTING_TRACK_INFO);
										        // The metadata title wins when non-empty, otherwise
										        // the item's title. Missing metadata leaves artist,
										        // album and year empty, and the description always
										        // comes from the item.
										        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
										        trackInfoArtist = info != null ? info.artist : "";
										        trackInfoAlbum = info != null ? info.album : "";
										        trackInfoYear = info != null ? info.year : "";
										        trackInfoShoutcast = "";
										        trackInfoDescription = item.description;
										        trackInfoScrollY = 0;
										        showingTrackInfo = true;
										        showDialog(DIALOG_TRACK_INFO);
									        }
								        }
							        );
						        }
					        }
				        };

				        // Assets are opened by path relative to the assets root, prefixed with the
				        // playlist folder when one is set. For example, folder "music" and URI
				        // "a.mp3" open "music/a.mp3".
				        if (item.isAsset()) {
					        AssetInfoTask infoTask = new AssetInfoTask(infoListener);
					        trackInfoTask = infoTask;

					        try {
						        String uri = item.uri;
						        String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;

						        if (folder != null && !"".equals(folder)) {
							        uri = folder + "/" + uri;
						        }

						        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
					        } catch (IOException e) {
						        e.printStackTrace();
						        trackInfoTask = null;
						        trackInfoItem = null;

						        if (handler != null) {
							        handler.post(
								        new Runnable() {
									        @Override
									        public void run() {
										        removeDialog(DIALOG_GETTING_TRACK_INFO);
										        trackInfoTitle = item.title;
										        trackInfoArtist = "";
										        trackInfoAlbum = "";
										        trackInfoYear = "";
										        trackInfoShoutcast = "";
										        trackInfoDescription = item.description;
										        trackInfoScrollY = 0;
										        showingTrackInfo = true;
										        showDialog(DIALOG_TRACK_INFO);
									        }
								        }
							        );
						        }
					        }
				        } else {
					        FileInfoTask infoTask = new FileInfoTask(infoListener);
					        trackInfoTask = infoTask;
					        infoTask.execute(new String[]{item.uri});
				        }
			        }
		        }
		        else {
			        if (handler != null) {
				        handler.post(
					        new Runnable() {
						        @Override
						        public void run() {
							        removeDialog(DIALOG_GETTING_TRACK_INFO);
						        }
					        }
				        );
			        }

			        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		        }
                break;
        }
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					requestStoragePermission(pendingRequestType, pendingRequestValue);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * A null manager counts as having telephony. Only PHONE_TYPE_NONE, a device without a phone
     * radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a valid row and an item that is not a live stream. A
     * ringtone also needs telephony. The work is done by SetRingtoneService, which gets the item,
     * its folder and the RingtoneManager type.
     */
    private void setRingtone (int index, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            if (currentPlaylist != null) {
	            AudioItem setItem;

                if (currentPlaylist.isValidIndex(index)) {
                    setItem = currentPlaylist.getItem(index);
                }
                else {
                    setItem = null;
                }

                if (setItem != null) {
	                if (setItem.type.isLiveStream()) {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
	                }
		            else {
			            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
				            Intent intent = new Intent(Audio187005.this, SetRingtoneService.class);
				            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", setItem);
				            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
				            startService(intent);
			            }
			            else {
				            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
        String text;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return text;
    }

	/**
	 * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)", and URL items
	 * append a space and the URI. With no title, the URI is used. A non-empty result is wrapped in
	 * the listening_to format; with neither, the result is empty.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: no album, artist "Band" and year "1999" gives "Song (Band, 1999)"; year
				// alone gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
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
			}
			else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

		return text;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio187005.this, audioService.getClass());
				// getCurrentIndex is passed as it is, so a playlist with no current row sends -1.
				serviceIntent.putExtra(
						EXTRA_TRACK_INDEX,
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(serviceIntent);

				getEventName();
				getString(R.string.Audio187005_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio187005");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
            else if (currentPlaylist != null) {
    			currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
            else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Each tap toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and confirms with a
			// toast.
			Playlist.RepeatMode rMode = getRepeatMode();

			switch (rMode) {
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

    /**
     * Turns service broadcasts into control updates. Every broadcast is ignored while the service
     * plays another playlist, so these controls keep the state updateControls gave them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateName;

            action = intent.getAction();

	        if (!isPlayingCurrentPlaylist()) {
		        return;
	        }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing puts up the service's now-playing text, shows the pause button and
                    // resets position and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        if (isReady()) {
                            updateControls();
                            updatePlayButtons(true);
                            stopBlinking();
                        }
                        break;
                    // The seek bar is looked up again because onStop sets the field to null. The
                    // title is blanked unless it already shows no_track.
                    case Stopped:
		                if (seekBar == null) {
			                seekBar = (SeekBar)findViewById(R.id.seekbar);
		                }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			                setTitle("");
		                }

                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused makes the current time blink; the other states call
                        // stopBlinking, which stops the blinking and leaves the time visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Rows are redrawn after any state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar. When it is null, as after onStop, the update
                // is dropped.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
                else {
	                isBusy();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            isOnline();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped and a title is
                // showing, the text is blanked instead, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                nowPlayingText = "";
                }

                setTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; without one the title stays.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * Receives the set-ringtone service's result actions; neither branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Adopts playlists produced by the manager service and keeps the service, list and indicators
	 * in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or still holds the old one, so the service is moved to the new instance
				// below.
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p;
				p = Audio187005_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					currentPlaylist = p;
					// Modes come from preferences, so a reloaded file cannot bring back older
					// shuffle or repeat settings.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// syncPlaylist carries the service's current track into the new instance
					// before the adapter shows it.
					syncPlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The adopted playlist, with the current modes, is written back through the
					// manager's SAVE action.
					savePlaylist();

					if (playlistChanged) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					isReady();
					updateControls();
					isBusy();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}

					isIdle();
				}
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a usable saved copy, the playlist is expanded
				// from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case, minus the save, since expandPlaylist asked the
				// manager to save after expanding.
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p;
				p = Audio187005_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistChanged) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					isIdle();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshing();
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Only an expansion error stops the spinner. Load and save errors leave the
					// screen as it is. valueOf throws for a status that is not a PlaylistStatus
					// name.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshing();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			isIdle();
		}
	}

	/**
	 * setTotalTime and setCurrentTime look up their view lazily and silently skip the update when
	 * the layout has none.
	 */
	private void setTotalTime (String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
	        currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
	        currentTimeView.setText(time);
        }
    }

    /**
     * Calls with a String resolve to this overload, not Activity.setTitle(CharSequence), so only
     * the track title view changes. statusText is updated even when the view is missing, so
     * comparisons and saved state still see the text.
     */
    private void setTitle(String title) {
		statusText = title;

	    if (titleView == null) {
		    titleView = (TextView) findViewById(R.id.track_title);
	    }

	    if (titleView != null) {
		    titleView.setText(title);
	    }
    }

	/**
	 * Expands the refresh item's action view as a spinner. Without a menu yet, it sets the flag so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshing () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even without a menu, so a later onCreateOptionsMenu does not start
	 * a spinner that is no longer wanted.
	 */
	private void stopRefreshing () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Each tick sets the time label's visibility from blinkOn and then flips blinkOn, so the label
	 * alternates between visible and invisible. The tick rate lives in BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
			if (currentTimeView != null) {
                if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
					currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service and reschedules itself every 1000 ms while
     * the service is playing. The loop ends when playback stops or the seek bar is gone.
     * updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int timePosition;

            if (audioService != null) {
                if (seekBar != null) {
                    timePosition = audioService.getCurrentPosition();

                    // -1 means no position. The seek bar clamps that progress to its minimum, and
                    // the label shows 0:00.
                    if (timePosition != -1) {
                        seekBar.setProgress(timePosition);
                        setCurrentTime(TimeFormatter.format(timePosition));
                    }
                    else {
                        seekBar.setProgress(timePosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
	                isBusy();
                }
            }
        }
    };

	/**
	 * The playlist goes to the manager through the static setter, and the SAVE action writes it to
	 * the same JSON file that load and expand use.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.action.SAVE", null, this, Audio187005_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187005_playlist.json");
		Audio187005_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist (long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio187005.PlaylistManager.action.LOAD", null, this, Audio187005_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio187005_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * True from the bindService call until onStop. It blocks a second bind while the first
	 * connection is still pending.
	 */
	private boolean serviceBindRequested = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's reference may yield null, which is why the code below checks
            // audioService again.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            updateControls();

            isBusy();

            // A paused service on this playlist makes the time label blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                if (blinkTimer != null) {
		                blinkTimer.start();
	                }
                }
            }

	        if (currentPlaylist != null && audioService != null) {
		        Playlist p = audioService.getPlaylist();

				// A service with no tracks takes this activity's playlist. A service already
				// holding the same playlist keeps its instance, and the activity and adapter adopt
				// that instance so both share one index, order and state. isIdle always returns
				// false, so auto-resume is always switched off here.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isIdle());
				}
				else if (currentPlaylist.isSamePlaylist(p)) {
			        currentPlaylist = p;
			        audioService.startPosition = 0;
			        audioService.setAutoResume(isIdle());
					isIdle();

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(p);
					}
		        }

		        isIdle();

		        // The waiting track follows the same rule as in refreshAdapter. pendingScroll is
		        // cleared too, so track 0 is not started as well.
		        if (autoPlayTrack >= 0) {
			        if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
				        playTrack(autoPlayTrack);
			        }
			        autoPlayTrack = -1;
			        pendingScroll = false;
		        }
	            else if (pendingScroll) {
		            playTrack(0);
			        pendingScroll = false;
	            }
	        }

			// Indicators are set from the stored modes once the service is known, whether or not a
			// playlist exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. serviceBindRequested stays as it is, so the next onStop
			// still unbinds and clears it.
			serviceBound = false;
        }
    };

    /**
     * On connect, passes the shared file name "audio_cache.dat" to switchTo and this screen's own
     * "Audio187005_cache.dat" to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio187005_cache.dat");
	        isIdle();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
	        trackInfoLoader = null;
	        isIdle();
        }
    };

	/**
	 * In the background, reconciles the cache service's records for each playlist item with the
	 * files on disk and with what the service is playing, and returns whether any record changed.
	 * The audio field must be set before execute, since doInBackground reads everything through
	 * it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio187005 audio;

		@Override
		protected final Object doInBackground (Object[] params) {
			boolean changed = false;
			Playlist playlist = audio.currentPlaylist;

			if (playlist != null && audio.audioCacheService != null) {
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audio.audioService != null) {
					boolean currentPlaylistIsService = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is used. In that
					// case itemIsService does not matter, because every use pairs it with
					// currentPlaylistIsService.
					AudioItem svcItem = currentPlaylistIsService ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = audio.currentPlaylist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = audio.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean itemIsService = item.isSameAs(svcItem);

							if (audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

								// An item flagged as cached loses the flag when caching is off or
								// its file is missing.
								if (cacheItem.cached) {
									boolean deleteCachedFile = !enableCache || !audio.isCached(cacheItem.fileName);

									if (deleteCachedFile) {
										audio.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileCached = enableCache && audio.isCached(cacheItem.fileName);

									if (fileCached) {
										audio.audioCacheService.setFlag(uri, true);
									}
									else {
										audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads resume when auto-download is on, skipping live
								// streams and items that are not downloadable.
								if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylistIsService || !itemIsService) {
										audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The row the service is playing is marked STREAMING or PLAYING by how
							// it plays, or PAUSED, so the list shows live state.
							if (currentPlaylistIsService && itemIsService) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; playback marks are left
					// untouched.
					int playlistSize = audio.currentPlaylist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = audio.currentPlaylist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean deleteCachedFile = !enableCache || !audio.isCached(cacheItem.fileName);

									if (deleteCachedFile) {
										audio.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileCached = enableCache && audio.isCached(cacheItem.fileName);

									if (fileCached) {
										audio.audioCacheService.setFlag(uri, true);
									}
									else {
										audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (audio.currentPlaylist != null) {
				AudioCacheService cacheService = audio.audioCacheService;
			}

			Object result = changed;

			return result;
		}

		@Override
		protected final void onCancelled () {
		}

		@Override
		protected final void onPostExecute (Object result) {
			Boolean changed = (Boolean)result;

			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Always looks the seek bar up again, which restores it after onStop. Then it shows either the
	 * idle state or the service's current track, position and duration.
	 */
	private void updateControls() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);

	    if (seekBar != null) {
		    // When the service is absent or plays another list, the controls reset to the idle
		    // state with the no_track title.
		    if (audioService == null || !isPlayingCurrentPlaylist()) {
			    seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    updatePlayButtons(false);
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
		        stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		    }
		    else {
			    seekBar.setEnabled(true);

			    if (audioService.hasTrack()) {
				    seekBar.setMax(audioService.getDuration());

				    // The service's text replaces the title only when none is showing or it shows
				    // no_track, so a title set by a broadcast, such as an error message, stays.
				    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					    setTitle(audioService.getNowPlayingText());
				    }

				    int timeCurrent = audioService.getCurrentPosition();

				    if (timeCurrent != -1) {
					    seekBar.setProgress(timeCurrent);
					    setCurrentTime(TimeFormatter.format(timeCurrent));
				    }
				    else {
					    seekBar.setProgress(0);
					    setCurrentTime("0:00");
				    }

				    int timeTotal = audioService.getDuration();

				    if (timeTotal != -1) {
					    setTotalTime(TimeFormatter.format(timeTotal));
				    }
				    else {
					    setTotalTime("0:00");
				    }

			        // While playing, this starts the once-a-second progress loop.
			        if (audioService.isPlaying()) {
				        seekBar.postDelayed(progressUpdater, 1000);
			        }
			    }
			    else {
				    seekBar.setProgress(0);
			    }

			    // The listener is replaced on each call. Only user drags seek, and only while the
			    // service plays this list, but the time label follows the drag either way.
			    seekBar.setOnSeekBarChangeListener
					(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
								if (fromUser) {
									if (audioService == null) {
										return;
									}

									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progresValue);
									}

									setCurrentTime(TimeFormatter.format(progresValue));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
					);

			    updatePlayButtons(audioService.isPlaying());
		    }
	    }
    }

	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void syncPlaylist(Playlist playlist) {
		// Without a service or playlist there is nothing to hand over.
		if (audioService == null || playlist == null) {
			return;
		}

		Playlist svcPlaylist = audioService.getPlaylist();

		if (svcPlaylist != null) {
			Playlist.prepare();

			// When the service's playlist matches the activity's, the index stays. Otherwise a
			// different playlist returns early and the service keeps its own, while the same
			// playlist gets its index realigned.
			if (!svcPlaylist.matches((Object)currentPlaylist)) {
				if (!svcPlaylist.isSamePlaylist(playlist)) {
					return;
				}

				int index = svcPlaylist.getCurrentIndex();

				// The service's index is trusted only when it points at the item being played.
				// Otherwise the item is looked up in the new playlist, first as an item, then by
				// URI. For example, if the playing item sits at position 4 in the new playlist,
				// index becomes 4.
				if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();

					if (item != null) {
						index = playlist.indexOf(item);

						if (index == -1) {
							index = playlist.indexOfUri(item.uri);
						}
					}
					else {
						index = -1;
					}
				}

				// -1 fails isValidIndex, so the playlist keeps its own index when the item is not
				// found.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}

			playlist.playerState = audioService.getState();
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only while playing this playlist;
		// for example, playing=true while the service plays another list still shows play.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode sMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; the
            // inactive states reset the icon and use the secondary color.
            switch (sMode) {
	            case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		            break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void updateRepeatIndicator(Playlist.RepeatMode rMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
			// with the primary color; OFF and any other mode use the secondary color.
			switch (rMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace the text on screen instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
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

	/**
	 * Callers pass a cache item's fileName. The result is true only when the cache service is
	 * bound and the file at its getPath location exists.
	 */
	private boolean isCached (String uri) {
		return
			audioCacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists()
			;
	}

	/**
	 * With empty metadata the dialog title is the item title. Otherwise the song title follows
	 * after two line separators: for example, "Radio" and "Tune" give "Radio", two separators,
	 * "Tune". The stream status text lists, one per line, online or offline by whether status is
	 * nonzero, then current and unique listeners, peak, maximum and bitrate.
	 */
	private void fillTrackInfo (AudioItem item, TrackMetadata2 info) {
		if (info == null || info == TrackMetadata2.empty()) {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			String infoTitle = info.getSongTitle();

			if (infoTitle.length() > 0) {
				this.trackInfoTitle = item.title + newLine + newLine + infoTitle;
			}
			else {
				this.trackInfoTitle = item.title;
			}

			this.trackInfoShoutcast =
					  getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate)
					;
		}

		// This path leaves artist, album and year empty, so onPrepareDialog hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Group ids that tag context menu entries with their action. The ringtone, notification and
	 * alarm ids also serve as permission request codes.
	 */
	private static final int ITEM_GROUP_RINGTONE = 1;
	private static final int ITEM_GROUP_NOTIFICATION = 2;
	private static final int ITEM_GROUP_ALARM = 3;
	private static final int ITEM_GROUP_SHARE = 4;
	private static final int ITEM_GROUP_TRACK_INFO = 6;
	private static final int ITEM_GROUP_PLAY = 11;
	private static final int ITEM_GROUP_DOWNLOAD = 12;
	private static final int ITEM_GROUP_CACHE = 13;
	private static final int ITEM_GROUP_START = 14;
	private static final int ITEM_GROUP_RESUME = 15;
	private static final int ITEM_GROUP_PAUSE = 16;
	private static final int ITEM_GROUP_STOP = 17;
	private static final int ITEM_GROUP_REWIND = 18;
	private static final int ITEM_GROUP_DELETE = 19;
	/**
	 * Keys for the extras put on intents sent to the audio and cache services.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT";
}
