/*
 * Shows a track list with music controls that drive a bound AudioService, and sends download,
 * delete and cache-state work to AudioCacheService. onCreate builds the list straight from
 * string-array resources, or for expandable playlists asks Audio192026_PlaylistManager to load or
 * expand a JSON playlist; the manager answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers that onStop
 * unregisters, while onServiceConnected and those receivers reconcile the playlist field with the
 * service's copy through setPlaylist with startPosition cleared. Player broadcasts change the
 * controls only while isServiceOnPlaylist holds. Shuffle and repeat modes are kept in a named
 * preferences file, and list position and playback state in this activity's own preferences. Track
 * info uses two managed dialogs: 3 shows progress while metadata loads, then 2 shows the result.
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

public class Audio192026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Created in the constructor. Its runnable toggles currentTimeView's visibility on each tick,
     * so the elapsed time blinks while playback is paused. It is started on a Paused state and
     * stopped through stopTitleBlink.
     */
    private BlinkTimer titleBlinker;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved under
     * "GettingTrackInfo" and restored in onCreate, and it is cleared when the info arrives, when
     * the fetch fails to open an asset, or when the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any. It is cancelled and dropped in onDestroy and when the
     * user cancels progress dialog 3, so a late result does not open the info dialog.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Passed to TrackNames.getName to build fallback share text when every other source gave an
     * empty string.
     */
    int trackIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int controlsBackgroundColor;
    /**
     * Starting tint for controls. applyColorTheme replaces it, and secondaryColor is derived from
     * it.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Texts shown in info dialog 2, one per section. onPrepareDialog hides a section, with its
     * heading and line, when its text is null or empty. All six are saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last stream url whose metadata fetch failed with error -1 or -3. isTrackInfoChanged compares
     * against it, so that url is not fetched again and an empty result is shown instead. The field
     * is volatile so a write made on another thread is visible to readers.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    private static boolean firstLaunch = true;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts it once the item is found. The flag is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only the expandable-playlist
     * paths in onCreate set it true.
     */
    private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe a playlist that must be expanded by the playlist manager.
	 * onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. onCreate sets
     * it false, and updateAdapter or onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra; -1 means none. Whichever of
     * onServiceConnected or updateAdapter first has both a playlist and a service uses it once and
     * resets it to -1, whether or not it started playback.
     */
    private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean wasRetained;
    /**
     * Screen rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    /**
     * The activity's playlist. The service may hold a different instance of the same list, so
     * comparisons go through isSamePlaylist rather than identity.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingPlaylistRequest;
    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the cache actions in
     * onContextItemSelected fall back to startService intents, and the actions with no such
     * fallback are skipped.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, takes the cache service from the binder and calls switchTo and then
     * mergeAndDelete with the two cache file names in that order. On disconnect it clears the
     * bound flag and any pending playlist request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio192026_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingPlaylistRequest = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Ringtone flow in progress: 1 ringtone, 2 notification sound, 3 alarm. The type also serves
     * as the permission request code. Together with permissionRequestTrack it is -1 when nothing
     * is pending, and both are reset together after each result, refusal or cancel.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * True while info dialog 2 is meant to be open. Its OK button and cancel clear it, and
     * onSaveInstanceState saves the scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private AudioServiceReceiver stateReceiver;
    /**
     * serviceBound is set by onServiceConnected, and serviceBinding is set just before each
     * bindService call. onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Switches for the context menu entries. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies: true shows the time, false hides it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the constructor's thread looper, so posted runnables, such as dialog changes
     * from metadata callbacks, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this activity shares one resolver.
     */
    private static AndromoActivity.ThemeResolver themeHelper = new AndromoActivity.ThemeResolver();

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the controls, blinks
     * the time if the service is paused on this playlist, reconciles the two playlists, consumes
     * any pending autoplay, and redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar and title first reflect the
            // service's current state.
            updatePlaybackControls();

            if(audioService != null && isServiceOnPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if(playbackState == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it when it is a different playlist:
                // neither branch runs, and the activity's list is not handed over. A null or empty
                // player playlist takes the activity's list.
                if(playerPlaylist != null && playerPlaylist.size() != 0)
                {
                    // If the player has the same playlist, use the one in the player.
                    if(playlist.isSamePlaylist(playerPlaylist))
                    {
                        // The player's instance is adopted so that its current index and shuffled
                        // order are what the rows and controls read.
                        playlist = playerPlaylist;
                        // startPosition is cleared and auto-resume switched off together with
                        // each hand-over. Keep both lines next to any new setPlaylist call.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else
                {
                    // The player had nothing loaded, so the activity's list becomes the service's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if(autoPlayTrack >= 0)
                {
                    // As in updateAdapter, a playing player, or one paused on this same playlist,
                    // is not interrupted.
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike updateAdapter, this branch starts track 0 without checking whether
                    // the player is playing or paused.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are drawn from the stored preferences, which take precedence over the
            // playlist's modes in getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that tests audioService for null can still reach it.
            serviceBound = false;
        }
    };

	/**
	 * The static ThemeResolver is asked to resolve with the "none" argument.
	 */
	@Override
	protected final boolean resolveTheme()
	{
		return themeHelper.resolve(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio192026_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is ignored unless
	 * isServiceOnPlaylist holds, so playback of another playlist does not move this screen's seek
	 * bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

            if (isServiceOnPlaylist())
            {
                if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaybackState, and NullPointerException if the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // A new track is starting, so the title is refreshed and the bar and time
                        // are reset to zero before any position broadcast arrives.
                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        // The play button returns, and the blinking elapsed time marks the pause
                        // until a Playing, Preparing or Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // The title is cleared unless it already shows the no_track text, so
                            // that placeholder stays visible after a stop.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row can show whether it is
                    // playing. recyclerView must already exist here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position uses the same units as the maximum that
                        // updatePlaybackControls sets from getDuration. TimeFormatter turns it
                        // into the label text.
                        int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(formattedTime);
                    }
                }
                else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text falls back to the no_track string.
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // If the player is stopped, clear the text unless the
                            // previous text was "No Track Selected".
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
                {
                    // Only an ERROR broadcast reaches this branch; a TRACK_CHANGED broadcast
                    // passes through with no effect. A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
	}

	// Constructors

	public Audio192026()
	{
		// titleBlinkVisible starts false, so the first tick hides the time, the second shows it,
		// and so on. stopTitleBlink forces it back to visible.
		titleBlinker = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if(currentTimeView != null)
				{
					if(titleBlinkVisible)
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
	}

	// Public methods

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views are set up before the playlist work because updateAdapter and
        // startRefreshAnimation use them, and saved state is read first because it decides the
        // load's max age.
        super.onCreate(savedInstanceState);
        Intent intent;
        boolean showTrackInfo;
        Playlist playerPlaylist;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio192026_activity_title);

        ViewStub viewStub;
        // The controls come from a ViewStub that is replaced by the music_controls layout. If the
        // inflate returns nothing, the stub is hidden.
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout.
            // applyThemeColors later finds that view by R.id.music_controls.
            viewStub.setInflatedId(-1);
            View music_controls = viewStub.inflate();
            if(music_controls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if present, so a controls layout without a given button still
        // works. onClick tells the buttons apart by view id.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Create the View that will display the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when an info fetch was in progress when the state was saved. It only affects the
        // max age chosen for the playlist load below.
        showTrackInfo = false;

        // If there's a saved instance state...
        if(savedInstanceState != null)
        {
            // Check to see whether we were getting track information when the app was terminated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring this item lets the managed progress dialog, which the framework restores
            // with the activity, restart its fetch in onPrepareDialog.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-showing the saved status keeps the title across rotation until the service
            // reconnects and updates it.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if(intent != null)
        {
            // -1, the default, means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load is already running in the manager, for example one started before recreation, so
        // no new request is sent. Expandability is computed only on a fresh start; after
        // recreation the saved values stand.
        if(Audio192026_PlaylistManager.isLoading(this))
        {
	        // If there was no saved instance state, determine
	        // whether the playlist being loaded is expandable
            if (savedInstanceState == null)
            {
                // When this returns true, playlistExpandable enables the onRestart and onStop work
                // and needRefreshAction keeps the refresh menu item.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio192026_track_types, R.array.Audio192026_track_files);
	            if (playlistExpandable)
                {
		            needRefreshAction = true;
		        }
            }

            // Show a progress indicator if the playlist is being expanded
            if(Audio192026_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
	        // No playlist active
	        // Determine if the playlist is expandable
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio192026_track_types, R.array.Audio192026_track_files);
	        // No load is running, so an expandable playlist is requested from the manager, and any
	        // other playlist is built right here.
	        if(playlistExpandable)
            {
		        needRefreshAction = true;
		        // Ask the playlist manager to load the playlist.
		        // While track info is shown or being fetched, the saved
		        // playlist is accepted unless it is older than 24 hours.
		        long requestExpireTimeMs;
                // With no track info shown or pending, 86400000 ms (24 hours) is passed as the max
                // age; otherwise 0 is passed.
                if(!showingTrackInfo && !showTrackInfo)
                {
                    requestExpireTimeMs = 86400000L;
                }
	            else
                {
                    requestExpireTimeMs = 0;
                }
                requestPlaylistLoad(requestExpireTimeMs);
            }
            else
            {
                // Builds the playlist directly from the four parallel string arrays: files,
                // titles, descriptions and types. The id is the class name, so rebuilt lists for
                // this screen carry the same id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio192026/playlist_555693_214224_192026";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio192026_track_files, R.array.Audio192026_track_titles, R.array.Audio192026_track_descriptions, R.array.Audio192026_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are applied so the list opens with the shuffle and repeat
                // choices last made.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playerPlaylist = trackBuilder.build();

                this.playlist = playerPlaylist;
                updateAdapter();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;

        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        {
            // 0xFFFFFFFF is the value applyColorTheme treats as "take the color from the toolbar
            // theme".
            applyColorTheme(0xFFFFFFFF);
        }
    }

	/**
	 * Tints the controls. When primaryColor is opaque white (0xFFFFFFFF), the color comes from the
	 * toolbar theme's foreground; if there is no toolbar theme, the previous primaryColor stays,
	 * which is 0xDFFFFFFF at first. Any other value is used as given. An explicit opaque white
	 * therefore cannot be chosen as the tint.
	 */
	private void applyColorTheme(int primaryColor)
	{
		int colorTheme;
		ImageView imageView;

		if(primaryColor == 0xFFFFFFFF)
		{
			colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(colorTheme != 0)
			{
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}
		// Without a toolbar theme the secondary color equals the primary color, and shuffle and
		// repeat then look the same whether on or off.
		secondaryColor = this.primaryColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		// Play, pause, prev, next and both time labels take the primary color. Shuffle and repeat
		// start in the secondary, "off" color, and updateShuffleIcon and updateRepeatIcon switch
		// them to primary when a mode is active.
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * An opaque white background is skipped, so the controls keep their layout background, while
	 * the text color is always passed on to applyColorTheme.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int textColor)
	{
		if(backgroundColor != 0xFFFFFFFF)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased, followed by "_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start so preference changes made elsewhere take effect when this screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the service isn't bound, bind to it now.
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set first so a second onStart before the connection arrives does
			// not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so registrations pair one to one.
		if (stateReceiver == null)
		{
			// Register the receiver to listen for changes to player state.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if(stateReceiver != null)
			{
				broadcastManager.registerReceiver(stateReceiver, intentFilter);
			}
		}

		// Listens for the ringtone service's RINGTONE_SET and ERROR actions.
		if(ringtoneReceiver == null)
		{
			IntentFilter newFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
			newFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			newFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, newFilter);
			}
		}

        // Listens for all five playlist manager outcomes. PLAYLIST_SAVED is part of the filter but
        // is not acted on in PlaylistManagerReceiver.
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the bind completes. With audioService still null on a first start it shows
        // the disabled no-track state, and onServiceConnected calls it again with the service.
        updatePlaybackControls();
    }

	@Override
	protected void onRestart()
	{
	    super.onRestart();
	    // Only expandable playlists are refreshed on return. EXPANDED status triggers a new
	    // expansion now, SAVED status triggers a load with a 24-hour max age, and any other status
	    // does nothing.
	    if (playlistExpandable)
        {
	        AdManager.refresh();

	        PlaylistStatus status = Audio192026_PlaylistManager.readStatus(this);
	        if(status == PlaylistStatus.EXPANDED)
	        {
		        startPlaylistExpand();
	        }
	        else if(status == PlaylistStatus.SAVED)
            {
                // Don't force expansion, but do it if it is more than 24 hours old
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
        // The list position and playback state are written on every pause, so updateAdapter can
        // scroll back to the same row later.
        savePlaybackState();
        wasRetained = false;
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
        // The playlist is saved on stop unless the manager reports that it is already saving or
        // expanding, so two writes of the same file are not started.
        if (playlistExpandable && !Audio192026_PlaylistManager.isSavingOrExpanding(this))
        {
            requestPlaylistSave();
        }

		// A running cache sync task is cancelled; its loop checks isCancelled, and onPostExecute
		// skips the redraw when cancelled.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not yet connected. audioService itself is kept
		// until onDestroy.
		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// After this, no player, ringtone or playlist manager broadcasts reach the activity until
		// onStart registers the receivers again.
		if(stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Release references to the views, if any
		trackTitleView = null;
		// The seek bar is dropped, which also stops progressUpdater from rescheduling itself.
		// updatePlaybackControls and the Stopped state look it up again.
		seekBar = null;
		// Clears refreshPending as well, so the animation is not restarted when the menu is next
		// built.
		stopRefreshAnimation();
		// onServiceConnected starts the blinker again while paused.
		stopTitleBlink();
    }

	@Override
	protected void onDestroy()
	{
	    // Cancelling the info task keeps a late result from opening a dialog on a destroyed
	    // activity.
	    if(pendingInfoTask != null)
	    {
	        pendingInfoTask.cancel(true);
	        pendingInfoTask = null;
	    }
	    pendingTrackInfoItem = null;
		audioService = null;
        super.onDestroy();
    }

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasRetained = true;
		Object obj = super.onRetainCustomNonConfigurationInstance();
		return obj;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        View scrollView;

        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. onCreate treats its presence as "info
        // was being fetched".
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The keys must match those read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
	 * Builds an empty playlist shell with the path, source, modes and id, and hands it to the
	 * manager through the static setCurrentPlaylist before the EXPAND intent starts. The intent
	 * carries the four array resource ids, the JSON file name and a save-after-expanding flag. The
	 * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the
	 * animation started here.
	 */
	private void startPlaylistExpand()
    {
        Playlist.PlaylistBuilder playlistBuilder;

        Intent exposIntent;

        // Targets the application context, so the manager is not started against this activity's
        // context.
        exposIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio192026_PlaylistManager.class);

        playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio192026/playlist_555693_214224_192026";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio192026_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192026_track_files);
        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192026_track_titles);
        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192026_track_descriptions);
        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192026_track_types);

        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192026_playlist.json");
        exposIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand the playlist and save it to Audio192026_playlist.json.
        startService(exposIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row stored by savePlaybackState. Pending autoplay runs only when the player is stopped, or
     * paused on another playlist. Example: paused on this same playlist, autoPlayTrack 4 does not
     * play and is still reset to -1. With no service yet, the autoplay fields stay set for
     * onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        boolean samePlaylist;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192026);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is written by savePlaybackState in this activity's private preferences; it
        // defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
	        int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Autoplay only in one of two cases:
                    // The player is completely stopped.
                    // The player is paused, but with a different playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Autoplay only in one of two cases:
                    // The player is completely stopped.
                    // The player is paused, but with a different playlist.
                    playTrack(0);
                }
            }

            // The flag is cleared only when both a playlist and a service were present; otherwise
            // it waits for the next call.
            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public final void onItemClick(int listIndex)
    {
        // Start playing the selected track
        if (listIndex >= 0)
        {
            playTrack(listIndex);
            getEventPrefix();
            getString(R.string.Audio192026_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio192026");
        }
    }

    /**
     * Makes the row current in the activity's playlist, then hands the whole playlist to the
     * service with startPosition 0 and auto-resume off, and starts the play action with
     * TRACK_INDEX. Without a service reference or a row item, only the current index changes. The
     * same intent is used to bind when not bound, so the connection callback refreshes the
     * controls.
     */
    private void playTrack(int listIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(listIndex);
        }
        // The item comes from the adapter, so recyclerView must exist; a null adapter means
        // nothing is played.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(listIndex) : null;

        // See if the item is valid and playable
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", listIndex);
            startService(startIntent);

            // Dropping the cached view makes updatePlaybackControls take the title from the
            // service again.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
	        else
            {
                // Otherwise, just update the playback controls
                updatePlaybackControls();
            }
        }
    }

    /**
     * A named file rather than the activity's own preferences, so any code opening the same name
     * sees the same shuffle and repeat choices. The list position, by contrast, uses
     * getPreferences.
     */
    private SharedPreferences getPreferences9()
    {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, and commits the name
     * under "REPEAT_MODE" so getRepeatMode returns it later. commit writes synchronously on this
     * thread. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences9();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's list each time; turning it off only records the
     * mode. The mode is also set on the service's playlist, redrawn in the icon and committed
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the playlist
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if(audioService != null)
        {
            playerPlaylist = audioService.getPlaylist();
        }
        if(playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the service is running a different playlist than
                // our playlist, then shuffle it.
                if(playlist != null)
                {
                    // A service list that reports the same order as the activity's list is not
                    // shuffled again. Example: after onServiceConnected adopted the player's
                    // instance, both names point at one list that was just shuffled above.
                    if(!playerPlaylist.hasSameOrder(playlist))
                    {
                        playerPlaylist.shuffle();
                    }
                }
                else
                {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences9();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A stored name wins; a missing key yields OFF. The playlist and service fallbacks are reached
     * only when getPreferences9 returns null. valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences9();
        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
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
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" name first, SEQUENTIAL when the key
     * is missing, and the fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences9();
        if(prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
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

    private void savePlaybackState()
    {
        int listIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if(layoutManager != null)
        {
            // The first fully visible row is saved, so a partly scrolled row at the top is not
            // restored as the first row.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example with an empty list, becomes 0.
            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state name and current index are saved with the list
                        // position; nothing in this class reads them back.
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with the share icon; otherwise it is
		// removed from the menu.
		if(shareMenuEnabled)
		{
			// Set up the share handler
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItem menuItem = shareMenuItem;
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh item stays in the menu, so
        // startRefreshAnimation and stopRefreshAnimation act on a live item or record
        // refreshPending instead.
        if (needRefreshAction)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
	        refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and the menu are handed to the superclass's createOptionsMenu, whose return
        // value becomes this method's result.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        MenuItem subMenuItem;
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                shuffleMode = getShuffleMode();
	            // The stored mode decides which radio item is checked each time the menu opens.
	            // SEQUENTIAL maps to "off", and any other mode maps to "on".
	            int firstItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	            subMenuItem = subMenu.findItem(firstItemId);
                if(subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                // ONE_TRACK maps to single and ALL_TRACKS to all; OFF or any other value keeps the
                // preset repeat_mode_off.
                repeatMode = getRepeatMode();
                int subMenuResId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        subMenuResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(subMenuResId);
                if(subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Allow the super class to finish handling the new state of the shuffle submenu item
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Allow the super class to finish handling the new state of the shuffle submenu item
                break;

            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The list position is saved before the expansion replaces the list, so updateAdapter
            // can scroll back to it afterwards.
            case R.id.refresh:
                // Playlist must be reloaded
                savePlaybackState();

	            startPlaylistExpand();

	            getEventPrefix();
	            getString(R.string.Audio192026_activity_title);
	            Analytics.trackEvent("Audio", "Refresh", "Audio192026");
	            Analytics.trackEvent("Audio", "Refresh", null);
	            handled = true;
	            break;

            // Share text sources, in order: the service's now-playing text and shareable url, then
            // the activity's current item, then TrackNames. Example: now playing "Song" with
            // shareable url u gives listening_to("Song") followed by a space and u. A track with
            // no title text gives the url alone.
            case R.id.share:
	            String shareText = "";

                if(audioService != null && audioService.hasTrack())
                {
                    AudioItem audioItem;
                    String url;
                    String audioTitle = audioService.getNowPlayingText();
                    if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    // Only the title part is wrapped in the listening_to string; the url is
                    // appended after it as is.
                    audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasShareableUri())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        url = audioItem.uri;
                        shareText = shareText + url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
	                // Used when the service has no track, if the activity's playlist has a current
	                // index.
	                shareText = getListeningToText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }

                // The SEND action string and the text extra key match Intent.ACTION_SEND and
                // Intent.EXTRA_TEXT. The intent is started directly, without a chooser.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                handled = true;
				break;

            default:
                break;
        }

		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * The guard used by the receivers, the seek bar and the buttons: true only with a service
     * reference, an activity playlist, and the service's playlist judged the same by
     * isSamePlaylist.
     */
    private boolean isServiceOnPlaylist()
    {
        if(audioService == null)
        {
            return false;
        }
        if(playlist == null)
        {
            return false;
        }

        Playlist playerPlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(playerPlaylist);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // The group id selects the action and the item id carries the row index, which
        // onContextItemSelected reads back. Groups used here: 6 info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            // An item with no data gets the generic header and no info entry.
            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled)
            {
                if(isPhoneAvailable())
                {
                    // The ringtone entry is shown only on devices with telephony, as checked by
                    // isPhoneAvailable.
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationSoundEnabled)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
        Intent intent;
        boolean handled = false;
        AudioItem audioItem;
        PendingIntent autoplayIntent;
        int val;
        // The row index sits in the item id; -1 means the item did not come from a row and is
        // passed to the superclass.
        int itemId = menuItem.getItemId();
        if(itemId != -1)
        {
            switch(menuItem.getGroupId())
            {
                // The sound entries check the WRITE_SETTINGS permission first. Without it, the
                // settings screen is opened, and onActivityResult resumes the same flow, which
                // then checks the storage permission.
                case 1:
                    // Ringtone
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // Notification sound
                    if(notificationSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    //Alarm sound
                    if(alarmSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    handled = true;
                    break;

                // Shares the row's listening_to text, or the TrackNames fallback when that text is
                // empty. A missing item or playlist shows an error toast instead.
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            if(audioItem != null)
                            {
                                String shareText = getListeningToText(audioItem);

				                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    // Track info
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Downloads the file and has the cache service fire autoplayIntent when it is
                // ready. Live streams and items that are not downloadable are skipped silently.
                case 11:
                    // Cache and play
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            // Only cachable items that aren't streams
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Cache the file asynchronously and play it when downloaded.
                                val = IdGenerator.next();
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because PendingIntents with equal intents and request codes are
                                // shared, and flag 0 would reuse an existing one.
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The deferred play intent names the track, player type, playlist
                                // id, manager prefix and, when present, the title. It also carries
                                // a PendingIntent that loads the saved JSON playlist.
                                Intent broadcastIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null)
                                {
                                    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio192026_PlaylistManager.getActionPrefix());

                                if(title != null && !title.isEmpty())
                                {
                                    broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio192026_PlaylistManager.createLoadIntent(this, "Audio192026_playlist.json");
                                broadcastIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                autoplayIntent = PendingIntent.getService(this, val, broadcastIntent, 0);
                                if(autoplayIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with autoplay on carries the same request.
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getString(R.string.Audio192026_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio192026");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same download request as above, but with autoplay off and no PendingIntent.
                case 12:
                    // Download
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            // Only cachable items that aren't streams
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Stop downloading
                    if(playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row and log a play event.
                case 14:
                    // Play
                    playTrack(itemId);
                    getEventPrefix();
                    getString(R.string.Audio192026_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio192026");
                    handled = true;
                    break;

                case 15:
                    // Play
                    playTrack(itemId);
                    getEventPrefix();
                    getString(R.string.Audio192026_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio192026");
                    handled = true;
                    break;

                // Pause, stop and restart act on playback only when the row is the service's
                // current track on this same playlist.
                case 16:
                    // Pause
                    if(audioService != null && playlist != null)
                    {
                        boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = servicePlaylist && playlist.isCurrentIndex(itemId);
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // Stop
                    if(audioService != null && playlist != null)
                    {
                        boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = servicePlaylist && playlist.isCurrentIndex(itemId);
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // Restart from the beginning
                    boolean refreshCache = false;
                    // Restart seeks the service to 0 when the row is playing. For any other row it
                    // resets the stored progress in the cache service to 0, and the rows are
                    // redrawn when something changed.
                    if(audioService != null && playlist != null)
                    {
                        boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = servicePlaylist && playlist.isCurrentIndex(itemId);
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refreshCache = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshCache = true;
                        }
                        if(refreshCache)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the row's cached file, through the bound service or through a DELETE
                // intent.
                case 19:
                    // Delete the cached file
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            // Item id -1: the menu item is not tied to a row.
            handled = super.onContextItemSelected(menuItem);
        }

		return handled;
	}

    /**
     * Records the pending type and row, then checks the storage permission. If it is already
     * granted, the sound is set at once and the pending state is cleared. Otherwise the request
     * code is the ringtone type (1 to 3), which onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(int ringtoneType, int listIndex)
    {
        permissionRequestType = ringtoneType;
        permissionRequestTrack = listIndex;

        // Check for the WRITE_EXTERNAL_STORAGE permission
        int writeExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // Do we have to explain why the permission is needed?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale is due, the explanation dialog comes first. OK requests the
                // permission; Cancel, any other button, or dismissing the dialog clears the
                // pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    // Callback is onRequestPermissionsResult method below.
                                    ActivityCompat.requestPermissions(
                                            Audio192026.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;

                                default:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio192026.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else
        {
            // Maps the menu group to the RingtoneManager type. Types other than 1 to 3 set
            // nothing.
            switch(ringtoneType)
            {
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    // Show a simple dialog with Cancel and Ok buttons
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveButtonClick, DialogInterface.OnCancelListener onCancel)
    {
        // The same listener gets both OK and Cancel clicks and tells them apart by the button
        // constant; back or a touch outside goes to onCancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClick)
                .setNegativeButton(android.R.string.cancel, onPositiveButtonClick)
                .setOnCancelListener(onCancel);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 come from requestRingtonePermission. A refusal, or the empty arrays
        // of an interrupted request, sets nothing.
        switch (requestCode)
        {
            case 1:
                // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, so set the ringtone.
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, so set the notification sound.
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, so set the alarm sound.
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Explains the need, then opens the system screen for changing this package's write-settings
     * access with request code 50. onActivityResult matches that code and restarts
     * requestRingtonePermission with the stored type and row.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int listIndex)
    {
        permissionRequestType = ringtoneType;
        permissionRequestTrack = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission.
                            // Callback is onActivityResult method below.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;

                        default:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        boolean writeAllowed;

        // Before API 23 this permission is granted at install time, so no check is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeAllowed = Settings.System.canWrite(this);
        }
        else
        {
            writeAllowed = true;
        }

        return writeAllowed;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to handler so it runs on the
     * handler's thread. That work closes progress dialog 3, fills the info fields and opens dialog
     * 2. Null metadata, or the instance returned by TrackMetadata2.empty() (compared by identity),
     * gives the title alone and no stream section.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata)
    {
        pendingInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    String shoutcastStatus;
                    String eventPrefix;
                    String suffix;

                    removeDialog(3);
                    if(metadata == null || metadata == TrackMetadata2.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String nextLine;
                        String streamTitle;

                        // Build the Shoutcast line
                        nextLine = System.getProperty("line.separator");

                        // If there is a stream title, display it below the track title
                        streamTitle = metadata.getSongTitle();
                        // getSongTitle must not return null here.
                        if(streamTitle.length() > 0)
                        {
                            // Example: item "Radio" and song "Tune" give "Radio", a blank line,
                            // then "Tune".
                            trackInfoTitle = audioItem.title + nextLine + nextLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any nonzero status counts as online.
                        shoutcastStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Stream section: status, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        trackInfoShoutcast = "" +
                                shoutcastStatus + nextLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nextLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nextLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nextLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Streams carry no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The logged label depends on whether the uri differs from the last failed
                    // one.
                    if(isTrackInfoChanged(audioItem.uri))
                    {
                        eventPrefix = getActivityType();
                        suffix = "Valid 7.html";
                        Analytics.trackEvent(eventPrefix, "Show Track Info", suffix);
                    }
                    else
                    {
                        eventPrefix = getActivityType();
                        suffix = "Invalid 7.html";
                        Analytics.trackEvent(eventPrefix, "Show Track Info", suffix);
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "u1",
     * "u1" gives false and "u2" gives true; a null uri gives false.
     */
    private boolean isTrackInfoChanged(String shoutcastUrl)
    {
        boolean isNewHtml;

        // See if the Shoutcast url differs from the last bad one
        isNewHtml = shoutcastUrl != null && !shoutcastUrl.equals(lastBadHtml);

        return isNewHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        LayoutInflater inflater;
        switch(id)
        {
            // Managed dialogs are created once and reused until removeDialog. Dialog 2 is not
            // removed, so trackInfoView stays valid and onPrepareDialog refills it on each show.
            case 2:
                inflater = LayoutInflater.from(this);

                // trackInfoView is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which stops the
                                // scroll offset from being saved and the fields from being
                                // refilled.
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
                        });

                dialog = builder.create();
                break;

            // Dialog 3 is removed after each fetch, so every showDialog(3) creates it fresh and
            // runs onPrepareDialog, which starts a fetch.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // The task is cancelled only if one is still pending; otherwise the dialog
                        // simply closes.
                        if(pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView scrollView;

        switch(id)
        {
            case 2:
                // Each section (artist, album, year, stream, description) is shown with its
                // heading and line only when its text is non-empty; otherwise all three views are
                // hidden. A missing title shows the track_has_no_title text.
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        // Assign the track info data to the views
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if(textView != null)
                        {
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                textView.setText(trackInfoTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View underline = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if(artistView != null)
                            {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.GONE);
                            }
                            if(artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        underline = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if(albumView != null)
                            {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.GONE);
                            }
                            if(albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        underline = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if(yearView != null)
                            {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.GONE);
                            }
                            if(yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast contents
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        underline = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastView != null)
                            {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.GONE);
                            }
                            if(shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        // The scroll offset is restored only when a description is shown, and it
                        // is posted so it runs after layout has measured the text.
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        underline = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if(descriptionView != null)
                            {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Restore scroll position
                                scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null)
                                {
                                    final ScrollView theScrollView = scrollView;
                                    scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            theScrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if(underline != null)
                            {
                                underline.setVisibility(View.GONE);
                            }
                            if(descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the fetch for the pending item. A live stream fetches stream metadata unless
            // its uri last failed; anything else reads file tags from an asset or a file. Both
            // paths end in a callback that closes dialog 3 and opens dialog 2, except after a
            // stream error.
            case 3:
                if(pendingTrackInfoItem != null)
                {
                    final AudioItem theAudioItem = pendingTrackInfoItem;
                    if(theAudioItem.type.isLiveStream())
                    {
                        // Get stream metadata only if the url differs from the last bad one
                        if(isTrackInfoChanged(theAudioItem.uri))
                        {
                            // Reassigning the same item keeps it pending while the task runs.
                            pendingTrackInfoItem = theAudioItem;
                            MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback()
                            {
                                @Override
                                public void onMetadataDownloaded(TrackMetadata2 metadata)
                                {
                                    showTrackInfo(theAudioItem, metadata);
                                }

                                // onError only records failing urls for codes -1 and -3. It does
                                // not close the progress dialog or clear the pending fields.
                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only codes -3 and -1 keep the url in lastBadHtml.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            // pendingInfoTask is set before execute so the cancel listener and
                            // onDestroy can reach the task.
                            MetadataTask task = new MetadataTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[] { theAudioItem.uri });
                        }
                        else
                        {
                            // A url that failed before skips the network and shows the item with
                            // an empty result at once.
                            TrackMetadata2 trackMetadata = TrackMetadata2.empty();
                            showTrackInfo(theAudioItem, trackMetadata);
                        }
                    }
                    else
                    {
                        // The shared listener for asset and file tags. metadata.title must be
                        // non-null whenever metadata is non-null, because its length is read.
                        pendingTrackInfoItem = theAudioItem;
                        MetadataListener callback = new MetadataListener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                pendingInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // A missing or empty file title falls back to the playlist title.
                                // Unread tags (null) leave album, artist and year empty.
                                trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : theAudioItem.title;
                                // Null metadata leaves album, artist and year empty, which hides
                                // those sections.
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = theAudioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Check to see whether the track is a local asset
                        if(theAudioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingInfoTask = task;
                            try
                            {
                                String path = theAudioItem.uri;
                                // Asset paths are relative to playlist.folder when it is set.
                                // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                                // Without a playlist yet the url is used as is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if(folderName != null && !"".equals(folderName))
                                {
                                    path = folderName + "/" + path;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed, since only uncompressed assets can be opened
                                // as a descriptor.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch(IOException e)
                            {
                                // On failure the pending state is dropped and the progress dialog
                                // is removed, so the info dialog never opens.
                                e.printStackTrace();

                                pendingInfoTask = null;
                                pendingTrackInfoItem = null;

                                // Dismiss the progress dialog
                                if (handler != null)
                                {
                                    // The removal is posted so it runs after this onPrepareDialog
                                    // call has returned.
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[] { theAudioItem.uri });
                        }
                    }
                }
                else
                {
                    // Dismiss the progress dialog
                    if (handler != null)
                    {
                        // No item to fetch: the dialog is closed, and the removal is posted for
                        // the same reason.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the WRITE_SETTINGS permission was granted, execute the needed follow-up
        switch (requestCode)
        {
            // resultCode is not used; the permission itself is checked again instead.
            case 50:
                if(canWriteSettings())
                {
                    // The flow resumes only if a request was recorded before the settings screen
                    // opened.
                    if(permissionRequestType != -1 && permissionRequestTrack != -1)
                    {
                        requestRingtonePermission(permissionRequestType, permissionRequestTrack);
                    }
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as on a device
        // without telephony, gives false.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a phone for ringtones. Each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type, and its outcome arrives as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int listIndex, int soundType)
    {
        AudioItem audioItem;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if(playlist.isValidIndex(listIndex))
                {
                    audioItem = playlist.getItem(listIndex);
                }
	            else
                {
                    audioItem = null;
                }

                if(audioItem != null)
                {
                    // Make sure it isn't a stream
                    if(!audioItem.type.isLiveStream())
                    {
                        if(!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws, so callers must pass
     * one of them.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundName;

        switch(soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundName;
    }

    /**
     * Builds the listening_to text for an item. Example: title "Song", album "Album", artist
     * "Artist" and no year give "Song (Album, Artist)", followed by a space and the url when
     * hasShareableUri is true. With no title the url alone is used, and with neither, or for a null item,
     * the result is empty.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        // Stays empty when there is neither a title nor a url, so the caller can detect that case
        // and use its own fallback.
        String trackName = "";
        String title;
        String album;
        String artist;
        String year;
        boolean haveAlbum;
        boolean haveArtist;
        boolean haveYear;

        if (audioItem != null)
        {
            title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;

                // Example of the chaining: album empty, artist "A" and year "Y" give "Song (A,
                // Y)"; year alone gives "Song (Y)".
                if(haveAlbum || haveArtist || haveYear)
                {
                    String details = title + " (";
                    if(haveAlbum)
                    {
                        details += album;
                        if(haveArtist)
                        {
                            details += ", " + artist;
                        }
                        if(haveYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(haveArtist)
                    {
                        details += artist;
                        if(haveYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // Append the url, if present
                if(audioItem.hasShareableUri())
                {
                    // title is non-empty on this branch, so a space always separates it from the
                    // url.
                    trackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    trackName = title;
                }
            }
            else
            {
                // Without a title, the url alone is used, and only if it is non-empty.
                String url = audioItem.uri;
                if(url != null && url.length() > 0)
                {
                    trackName = audioItem.uri;
                }
            }
        }

        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * Handles the control buttons by view id. Prev and next move the service when it is on this
     * playlist; otherwise they only move the activity's current index and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands the activity's list to the service with startPosition 0 and plays
                    // the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio192026_activity_title);
	                Analytics.trackEvent("Audio", "Play", "Audio192026");
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                if(isServiceOnPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isServiceOnPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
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
     * Expands the refresh item's action view. Before the menu exists, refreshPending is set
     * instead; onCreateOptionsMenu honors it, and onSaveInstanceState keeps it across recreation.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            // Start the animation once the menu item exists
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // refreshPending is cleared even without a menu item, so an earlier request is not
        // replayed.
        refreshPending = false;
    }

    /**
     * Does nothing if the layout has no seek bar. With the service on this playlist, it fills the
     * bar, times and title from the service and attaches the seek listener; otherwise it shows the
     * disabled no-track state.
     */
    private void updatePlaybackControls()
    {
        String trackTitle;
        int trackCurrentTime;
        int trackDuration;
        int trackCurrentSeekPosition;
        AudioService.PlaybackState playbackState;
        // Stays Stopped: it is used only in the no-service branch, where it makes the play button
        // visible.
        playbackState = AudioService.PlaybackState.Stopped;

        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isServiceOnPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The bar's maximum is the duration, so progress and position use the same
                    // units.
                    trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
                    // The service title replaces the current one only when the view was dropped or
                    // the title is missing or the no_track placeholder.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    trackCurrentTime = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no known position, and bar and label show 0.
                    if(trackCurrentTime != -1)
                    {
                        seekBar.setProgress(trackCurrentTime);
                        String formattedTime = TimeFormatter.format(trackCurrentTime);
                        setCurrentTime(formattedTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The total time label also shows the duration; -1 shows "0:00".
                    trackCurrentSeekPosition = audioService.getDuration();
                    if(trackCurrentSeekPosition != -1)
                    {
                        String formattedTime = TimeFormatter.format(trackCurrentSeekPosition);
                        setTotalTime(formattedTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Starts the once-per-second refresh, which reposts itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is still on this
                        // playlist; the label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            // Only allow seeking if the media on the service is the same one
                            // on the playlist in the activity
                            if (isServiceOnPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTime(formattedTime);
                        }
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a matching service the bar is disabled and zeroed, the title shows
                // no_track, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void requestPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.action.LOAD", null, this, Audio192026_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192026_playlist.json");
        // maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void requestPlaylistSave()
    {
        Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.action.SAVE", null, this, Audio192026_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio192026_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the static setter first.
        Audio192026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Updates the play and pause button states.
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this same playlist. Example: the service playing another
        // playlist leaves the play button visible here.
        boolean visible = playing && isServiceOnPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle;

        shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; any other mode resets the
            // drawable and tints it secondary.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ImageButton imageButton = shuffle;
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat;

        repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted
            // primary; OFF and other values are tinted secondary.
            switch(repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            // The toast is created once, then reused with new text for each message.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; a layout without the view makes the call do nothing.
     */
    private void setTotalTime(String timeText)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText)
    {
        // The text is recorded even when the view is missing. onSaveInstanceState saves it, and
        // several checks compare it with the no_track string.
        statusText = titleText;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void stopTitleBlink()
    {
        // Stopping also forces the time visible, so a stop never leaves it hidden halfway through
        // a blink. Without a time view, the blinker is left running.
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks whether the cached file for the given name exists on disk.
    private boolean isCachedFile(String fileName)
    {
        // False when the cache service is not bound or the name is empty; getPath gives the file
        // location to check.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        int currentTrack;
        AudioItem audioItem;

        // Both callers assign the loaded list to playlist before calling, so the matches check
        // below compares the service's list with the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Playlist.prepare is called before matches is used.
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)playlist))
                {
                    // If the service is running another playlist, leave it alone
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // Returning here also skips setPlaylist. A service busy with another
                        // playlist keeps that playlist and its startPosition.
                        return;
                    }

                    // Keep the service's current track if it's still in the playlist.
                    currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service list's own current item no longer agrees with what the
                    // service is playing, the new list is searched for the playing item, first as
                    // an object and then by uri. Example: item at index 3 before a reload and
                    // index 5 after gives setCurrentIndex(5).
                    if(currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if(currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // A track that is not found (-1) leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player's state is copied so savePlaybackState records it with the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class clears startPosition; keep that with any new
            // setPlaylist call.
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the position once per second while the service plays. It stops rescheduling when
     * playback stops, the service reference is gone, or onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            String formattedTime;
            int seekPosition;

            if(audioService != null)
            {
                if(seekBar != null)
                {
                    seekPosition = audioService.getCurrentPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        formattedTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(formattedTime);
                    }
                    else
                    {
                        // -1 means no known position; ProgressBar clamps progress to its range, so
                        // the bar shows 0.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the activity's list,
     * reapply the stored modes, reconcile with the service and redraw. NOT_LOADED starts an
     * expansion, and ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist loadedPlaylist;
            boolean oldServiceOnPlaylist;

            String action = intent.getAction();
            if("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Restore the playlist from the JSON file.
                oldServiceOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                // The stored modes override the ones read from the file, so the user's last
                // choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio192026_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before updateAdapter, so any pending autoplay there
                    // sees the reconciled service.
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back with the modes just applied.
                    requestPlaylistSave();

                    // When the service had no playlist or the old one, it switches to the new
                    // instance so later comparisons use the list on screen.
                    if(oldServiceOnPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed last, and the time blinks again if the service is
                    // paused on this playlist.
                    updatePlaybackControls();
                    if(audioService != null && isServiceOnPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if(playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
	            // The playlist file couldn't be loaded, so expand it
                startPlaylistExpand();
            }
	        else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Computed before playlist is replaced, while it still names the old list.
                oldServiceOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio192026_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike LOADED, no save is requested here.
                    if(oldServiceOnPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();
            }
	        else if(!"com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	                && "com.dalvitix.dev36.nigerianmusicandartistes.Audio192026.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws if the STATUS extra names no PlaylistStatus. Only ERROR_EXPANDING
                // has an effect.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if(errorMessage != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorMessage);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the activity's playlist in the background and reconciles the cache service's records
     * with the files on disk and with playback. It returns whether any record changed, and
     * onPostExecute then redraws the rows. activity must be set before execute, since it is
     * dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // Fields

        Audio192026 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            boolean changed;
            AudioItem audioItem;
            AudioItem servicePlaylistItem;
            boolean servicePlaying;
            boolean isCurrentItem;
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;

            changed = false;

            // Iterate over the playlist in the activity
            Playlist activityPlaylist = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise the task reports no
            // change.
            if(activityPlaylist != null && activity.audioCacheService != null)
            {
                // When CacheSettings.isCacheEnabled is false, the file check below is skipped and
                // counts as a missing file, so cached records lose their flag.
                boolean cacheSurvivesAppDeath = CacheSettings.isCacheEnabled();
                boolean stopDownloadsOnClose = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // Only when the service is on the same playlist can one of its rows be the
                    // playing one.
                    servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    servicePlaylistItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listIndex = 0;
                    // The loop stops early once the task is cancelled.
                    for(int listCount = activity.playlist.size(); listIndex < listCount && !isCancelled(); ++listIndex)
                    {
                        audioItem = activity.playlist.getItem(listIndex);
                        if(audioItem != null)
                        {
                            url = audioItem.uri;
                            // When the service is on another playlist, the comparison is against
                            // AudioItem.empty(), which no real row is expected to match.
                            isCurrentItem = audioItem.isSameAs(servicePlaylistItem);
                            if(activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    // Make sure the file wasn't deleted
                                    boolean isCachedFile = cacheSurvivesAppDeath && activity.isCachedFile(cacheItem.fileName);
                                    // Example: a record flagged cached whose file is gone has its
                                    // flag cleared.
                                    if(!isCachedFile)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure the file wasn't deleted
                                    boolean isCachedFile = cacheSurvivesAppDeath && activity.isCachedFile(cacheItem.fileName);
                                    // A DOWNLOADED record with its file present gets the cached
                                    // flag; without the file it goes back to NONE.
                                    if(isCachedFile)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Reset the cache state to indicate we don't have any record of
                                        // it being downloaded.
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // With CacheSettings.isAutoDownloadEnabled, queued downloads are
                                // requested again, for downloadable non-stream items only.
                                if(stopDownloadsOnClose && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Request the queued download again
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaying || !isCurrentItem))
                                {
                                    // A record still marked playing or streaming for a row the
                                    // service is not on is set to STOPPED.
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if(servicePlaying && isCurrentItem)
                            {
                                // Notify the cache if the audio service is playing or paused on the current audio item
                                if(activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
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
                }
                else
                {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    int listIndex = 0;
                    for(int entryCount = activity.playlist.size(); listIndex < entryCount && !isCancelled(); ++listIndex)
                    {
                        audioItem = activity.playlist.getItem(listIndex);
                        if(audioItem != null)
                        {
                            url = audioItem.uri;
                            if(activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    // Make sure the file still exists
                                    boolean isCachedFile = cacheSurvivesAppDeath && activity.isCachedFile(cacheItem.fileName);
                                    if(!isCachedFile)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCachedFile = cacheSurvivesAppDeath && activity.isCachedFile(cacheItem.fileName);
                                    if(isCachedFile)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Reset the cache state to indicate we don't have any record of
                                        // it being downloaded.
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only for a finished, uncancelled run that changed something.
            if(!isCancelled() && ((Boolean)result).booleanValue())
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
