/*
 * Shows a playlist of audio tracks in a RecyclerView under a control panel, while a bound
 * AudioService does the actual playback and Audio190197_PlaylistManager loads, expands and saves
 * the playlist through intents that it answers with local broadcasts. onCreate builds the playlist
 * from resource arrays or asks the manager for it, and onStart binds the service and registers the
 * receivers. onServiceConnected then reconciles the activity's playlist with the service's and
 * runs any pending auto-play; onStop saves, unbinds and unregisters in the reverse order. Shuffle
 * and repeat modes are stored in named shared preferences and applied to both playlist copies.
 * Context-menu entries share tracks, show track info through managed dialogs 2 and 3, drive the
 * cache service, and set ringtones after a write-settings step followed by a storage-permission
 * step.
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
 * The activity is the click listener for the control-panel buttons and also the adapter's
 * item-click and context-menu listener, which is why refreshAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio190197 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * One static resolver is shared by every instance of the activity; resolveTheme hands it this
     * activity and the literal "none".
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    @Override protected final boolean resolveTheme()
    {
        return helper.resolve(this,"none");
    }

    @Override public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Audio190197_activity_title);
    }

    @Override protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set only when applyThemeColors(int, int) gets a background other than -1; it then becomes
     * the fill colour of the music_controls panel.
     */
    private int backgroundColor;
    /**
     * Starting tints for the control panel. onCreate replaces them through applyThemeColors(-1)
     * whenever a toolbar theme resolves. Play, pause, prev, next and the time and title texts use
     * activeColor. Shuffle and repeat use inactiveColor unless their mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Mirrors whatever text setTrackTitle last wrote, whether or not the title view exists. It is
     * saved and restored across recreation, and it is compared with the no_track string to decide
     * whether a new now-playing text may replace it or whether it should be cleared on stop.
     */
    private String statusText;

    /**
     * Index handed to TrackNames.getName to build the generic "listening to" text when no better
     * share text can be made.
     */
    int lastTrackIndex = -1;
    /**
     * Remember a ringtone, notification or alarm request while the settings screen, confirm
     * dialogs and permission callbacks run. -1 means nothing is pending. The sound type is 1, 2 or
     * 3, and the same number is used as the permission request code.
     */
    private int pendingPosition = -1;
    private int pendingSoundType = -1;

    private static boolean playbackStarted = true;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Set in onServiceConnected and dropped in onDestroy. Menu taps, clicks and broadcasts can
     * arrive before the bind completes, so every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection. While audioCacheService is null, the cache actions in
     * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate because onStart and onStop register and unregister every receiver
     * through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass does not keep running after the
     * activity leaves the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time dialog 2 is created and filled with the fields below in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track-info dialog. onSaveInstanceState stores them and
     * onCreate reads them back, so a dialog that was showing can be filled again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; it is null when no fetch is running. It is
     * saved under "GettingTrackInfo", and a restored non-null value makes onCreate request the
     * playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread becomes visible to the main thread.
     * isNewTrackInfo compares an item's URI with it; on a match, a live stream's info is not
     * downloaded and empty metadata is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Audio190197_PlaylistManager (load, expand, save). False
     * when onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and the playlist are both ready. onCreate resets
     * it, and onServiceConnected or refreshAdapter clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu. A spinner requested earlier sets
     * progressStartPending, and the menu creation then starts it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * serviceBinding is raised as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice. onStop unbinds only when either flag shows that a
     * bind was issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries in onCreateItemContextMenu and their handling
     * in onContextItemSelected, so an action runs only if its flag is true at both moments.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object,
     * and the playlist-manager broadcasts may replace it with a freshly loaded one.
     */
    private Playlist playlist;
    private TrackInfoLoader cachedTrackInfo;

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track to play automatically: -1 means none. It comes from the launch intent on first
     * creation and from the saved bundle afterwards. Whichever of onServiceConnected or
     * refreshAdapter first finds both a service and a playlist consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bind callback for AudioService. On connect it fetches the service, refreshes the panel,
     * resumes the pause blink, settles which playlist object both sides use, plays any pending
     * auto-play track, and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service, and get() may yield null, which is
            // why every later step tests audioService again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A service already paused on this playlist gets its flashing current time back, since
            // onStop stopped the blink.
            if(audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // See if we need to update the audio service's playlist
            if(playlist != null && audioService != null) {
                // The service already holds a non-empty playlist, so it is adopted only if it is
                // the same playlist; otherwise the service keeps its own.
                Playlist audioPlaylist = audioService.getPlaylist();
                if(audioPlaylist != null && audioPlaylist.size() != 0) {
                    // See if the audio service's playlist matches our playlist
                    if(playlist.isSamePlaylist(audioPlaylist)) {
                        // The activity adopts the service's object, so a later change of index,
                        // mode or order through either reference is seen by both.
                        playlist = audioPlaylist;

                        // Resets the start offset and turns off auto-resume, the same preparation
                        // playTrack does before playback.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // Give our playlist to the audio service
                    audioService.setPlaylist(playlist);

                    // The service had no playlist or an empty one, so ours was given to it above
                    // and the same start preparation follows.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Tell the service to play the track at the specified track index
                if(autoPlayTrack >= 0) {
                    // A specific track takes precedence over the generic auto-play. Both are
                    // cleared here so a later rebind after onStop and onStart does not start
                    // playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preference values rather than the service's state.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Bind callback for AudioCacheService. On connect it calls switchTo with "audio_cache.dat" and
     * then mergeAndDelete with "Audio190197_cache.dat". On disconnect it also drops
     * cachedTrackInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio190197_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            cachedTrackInfo = null;
        }
    };

    /**
     * Each tick flips the current-time text. Starting from blinkVisible false, the first tick
     * hides it, the next shows it, and so on until stopBlinking makes it visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, then posts itself again 1000 ms
     * later only while the service reports playing. The chain therefore ends on pause or stop, and
     * also once onStop nulls seekBar. updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // See if a track is playing
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means there is no current track, so the time text falls
                    // back to "0:00".
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the control panel, wires the buttons and the list, restores saved state, reads any
     * auto-play request, then builds the playlist or requests it from the manager. Theme colours
     * are applied last because they need the inflated views.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fetched first because onStart, which always follows, registers all three receivers with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio190197_activity_title);

        // Get the stub for the audio control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The panel is inflated into the music_controls stub. An inflated ID of -1, View.NO_ID,
        // lets the panel root keep its own layout ID, and applyThemeColors(int, int) later finds
        // it by R.id.music_controls.
        if(stub != null) {
            // Inflate the main audio control panel
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the audio control panel
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Button lookups are cached in fields declared further down; updatePlayPauseButtons reuses
        // them and looks them up only if still null.
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Init states
        boolean dummy = false;
        // A non-null bundle means the activity is being recreated. The keys read here must match
        // those written in onSaveInstanceState.
        if(bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Key spelled exactly as in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                dummy = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // A spinner that was waiting for the menu is remembered so onCreateOptionsMenu starts
            // it again.
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

            statusText = bundle.getString("StatusText");
            // Shows the restored status at once, before the service connection can rewrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // Check for auto-start
        Intent intent = getIntent();
        if(intent != null) {
            // On recreation the saved value wins over the launch intent, so a request that was
            // already consumed (saved as -1) is not replayed from the original extra.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : bundle.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the specific-track request survives recreation; the generic auto-play flag always
        // starts off.
        autoPlayPending = false;

        // Init the playlist
        if(!Audio190197_PlaylistManager.isLoadingOrExpanding(this)) {
            // No load or expansion is running. Expandable playlists are requested from the
            // manager; the others are built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190197_track_types, R.array.Audio190197_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that was showing or fetching forces a max age of 0;
                // otherwise 1000*60*60*24 = 86,400,000 ms, one day, is passed. The answer arrives
                // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED once onStart has registered the
                // receiver.
                loadPlaylist(showingTrackInfo || dummy ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path and class-name ID as expandPlaylist uses, so both ways of building
                // carry identical identification. The tracks come from four parallel resource
                // arrays.
                builder.path = "Audio190197/playlist_555693_214224_190197";

                builder = builder.addTracks(this, R.array.Audio190197_track_files,
                        R.array.Audio190197_track_titles,
                        R.array.Audio190197_track_descriptions,
                        R.array.Audio190197_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // Built before refreshAdapter so the adapter receives a non-null playlist.
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is still busy, typically across a recreation. Without a bundle the
            // expandable flag is worked out again; with one, the restored value stands. The result
            // will come through PlaylistManagerReceiver.
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio190197_track_types, R.array.Audio190197_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion that is still running. It is deferred through
            // progressStartPending until the menu exists.
            if(Audio190197_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ads
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; refreshAds reloads it into the same container.
        AdManager.loadBanner(this, adContainer);

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's foreground colour rather than an explicit one.
        applyThemeColors(-1);
    }

    // Applies the theme colors to the activity views
    private void applyThemeColors(int newActiveColor)
    {
        // -1 is the sentinel for using the toolbar theme's foreground. Because -1 is also the int
        // value of opaque white, passing that colour takes this path too. If no toolbar theme
        // resolves, activeColor keeps its previous value.
        if (newActiveColor == -1) {
            // Default to the toolbar theme text color
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            // Use the new active color
            activeColor = newActiveColor;
        }

        // Derive the inactive color from the toolbar theme
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and becomes the theme's secondary colour
        // derived from it only when a toolbar theme exists.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Get audio control "play" button
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control "pause" button
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control "track_title" text view
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        // Get audio control "time_current" text view
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        // Get audio control "prev" button
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control "next" button
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control shuffle button
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control repeat button
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Get audio control "time_total" text view
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Apply the theme colors from a color
    @Override protected final void applyThemeColors(int newBackgroundColor, int newActiveColor)
    {
        // A background of -1 leaves the panel fill unchanged. The active colour is passed on as
        // given, so -1 there still means the theme colour.
        if(newBackgroundColor != -1) {
            backgroundColor = newBackgroundColor;

            // Set the audio control panel background color to match the toolbar
            LinearLayout llLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llLayout != null) {
                llLayout.setBackgroundColor(backgroundColor);
            }
        }

        // Use the toolbar active text color
        applyThemeColors(newActiveColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Get the current player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Start the audio service
        if(!serviceBound && !serviceBinding) {
            // Raised before bindService so a second onStart cannot bind again while the connection
            // is pending. BIND_AUTO_CREATE creates the service if it is not running, and the START
            // action and player type 0 travel in the bind intent.
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our receivers
        if(audioServiceReceiver == null) {
            // The five actions AudioServiceReceiver tells apart. Each receiver is registered only
            // when its field is null, and onStop nulls it, so every start registers exactly once.
            IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Covers loaded, not loaded, saved, expanded and error answers from the playlist manager.
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the UI
        updatePlayerUi();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. An EXPANDED status re-runs the
        // expansion, a SAVED one reloads with a one-day max age, and any other status leaves the
        // list as it is.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio190197_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onPause()
    {
        super.onPause();

        // Saves the scroll position, player state and current index every time the activity leaves
        // the foreground, so refreshAdapter can scroll back later.
        savePlaylistState();

        // Cleared here so a pause that is not part of a configuration change does not see the flag
        // from an earlier retain.
        retainingInstance = false;
    }

    @Override public final void refreshAds()
    {
        super.refreshAds();

        // Load ads
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override protected void onStop()
    {
        super.onStop();

        // Saves the manager-backed playlist unless the manager is already saving or expanding; an
        // expansion asked to save afterwards on its own.
        if(playlistExpandable) {
            if (!Audio190197_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if(serviceBound || serviceBinding) {
            // Unbinding is paired with the bind in onStart through the two flags, so the flags are
            // reset here for the next start.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister our receivers
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the next lookup find them again. A null seekBar also ends
        // any progressUpdater chain still posted, and a null trackTitleView makes updatePlayerUi
        // write the title afresh.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the next bind.
        stopBlinking();

        // Collapses the spinner and clears any deferred start, so a later onCreate or
        // PLAYLIST_EXPANDED broadcast decides again.
        stopRefreshAnimation();
    }

    @Override protected void onDestroy()
    {
        // Stops a track-info fetch whose result would otherwise reach a destroyed activity through
        // showTrackInfo.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run by the time onDestroy is called, so the bundle still
        // holds the pending item and the recreated activity sees it.
        pendingTrackItem = null;

        // Let go of the audio service
        audioService = null;

        super.onDestroy();
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the active state of the activity
    @Override public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Written only when a fetch is pending; onCreate reads null when the key is absent.
        if(pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        // An auto-play request not yet consumed survives recreation; onCreate prefers this saved
        // value over the launch intent.
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is on screen; otherwise the field
        // keeps its previous value.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a spinner that was waiting for the options menu, plus the menu and expandability
        // flags, across recreation.
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    // Restore the state of the activity
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Expand the audio playlist
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with status
        // ERROR_EXPANDING; both stop the spinner started here.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190197_PlaylistManager.class);

        // A playlist with no tracks but the same path, modes and class-name ID is handed to the
        // manager through the static setLoadedPlaylist before the service starts, so the manager
        // reads it from there.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio190197/playlist_555693_214224_190197";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio190197_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190197_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190197_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190197_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190197_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190197_playlist.json");
        // Tells the manager to save after expanding; this is why the expanded branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Updates the playlist shown in the RecyclerView
    private void refreshAdapter()
    {
        // Check if the recycler view exists
        if(recyclerView == null) {
            // Called from onCreate after the view lookup, so normally present; the guard also
            // covers a layout without the list.
            return;
        }

        // Update the adapter
        if(recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only hand it the new playlist, which keeps
            // the RecyclerView's state.
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio190197);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list index
        SharedPreferences preferences = getPreferences(0);
        // getPreferences(0) is this activity's private preferences file. listIndex was written by
        // savePlaylistState, and with no saved value the list shows from the top (0).
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play selected track after playlist loads
        if(playlist != null && audioService != null) {
            // Auto-play runs only with both a bound service and a playlist; otherwise the request
            // waits for onServiceConnected.
            if(autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is idle, or paused on some other playlist. A service
                // playing, or paused on this same playlist, is not interrupted, and the request is
                // still dropped below.
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no generic request pending there is nothing more to do; the flag is already
                // false.
                if(!autoPlayPending) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        // Play the track
        playTrack(position);

        // Log the event in Analytics
        getEventName();
        getString(R.string.Audio190197_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio190197");
    }

    /**
     * Marks the chosen index as current, looks the item up in the adapter, and has the service
     * play it. If the adapter or item is missing, the index stays changed but no playback starts.
     * With no service reference nothing is sent at all.
     */
    private void playTrack(int trackIndex)
    {
        // Update the playlist
        Playlist currentPlaylist = playlist;
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // Get the audio item from the adapter
        AudioItem audioItem = null;
        // The item comes from the adapter rather than the playlist, so an index the adapter cannot
        // resolve ends the call here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if(audioItem == null) {
            return;
        }

        // Start the audio service
        if(audioService != null) {
            // Set the audio service playlist
            audioService.setPlaylist(playlist);
            // Always plays from the start of the track and without auto-resume.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start playback of the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio190197.this, audioService.getClass());
            // The track index goes in as an extra on the service's own play action.
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces updatePlayerUi to look the title view up again and rewrite the title.
            trackTitleView = null;
            // After a disconnect the service reference remains but the binding is gone, so the
            // same play intent is used to bind again. onServiceConnected then refreshes the UI;
            // otherwise the UI is refreshed here at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * getPreferences(0) file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the activity playlist, updates the icon, persists
     * the mode name, and shows the message as a toast if it is non-empty. Menu selections pass
     * null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // commit writes synchronously, so getRepeatMode right after reads the new value.
        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlist copies and persists it. Switching to SHUFFLE reorders the
     * activity playlist. Switching to SEQUENTIAL only changes the mode field and does no
     * reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no activity playlist or when
            // hasSameOrder reports that the two copies disagree, so two copies that already agree
            // keep the order just produced.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF, and maps it with valueOf; that call throws
     * IllegalArgumentException on a name that is not an enum constant. The fallback chain
     * (playlist, then service, then OFF) is reached only when no preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            String value = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with PLAYLIST_MODE and a default of SEQUENTIAL; the fallback is
     * the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getPrefs();
        if(sp != null) {
            String value = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Save the current playlist state to preferences
    private void savePlaylistState()
    {
        // Save the first completely visible item
        if(layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            int scrollToIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(scrollToIndex == -1) {
                scrollToIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollToIndex);
                    // Player state and current index are written only when a playlist exists;
                    // commit writes synchronously before the activity goes on.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Initializes the contents of the Activity's standard options menu.
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is always shown as an action with its icon, or removed when disabled. The
        // refresh item is kept only for manager-backed playlists; otherwise it is removed and its
        // reference cleared.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareButtonEnabled) {
            // Always show the share action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get the "refresh" menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now that refreshMenuItem is
            // known.
            if(progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu is passed on to the base class's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // See what shuffle mode is checked
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the sub-menu entry for the stored mode. Every shuffle mode other than SEQUENTIAL
        // checks the "on" entry.
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(menuItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        // See what repeat mode is checked
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the "off" entry, so a mode without a case still checks a valid item.
                int menuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:            menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:     menuItemId = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(menuItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handles item selections
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean retval = false;
        switch(item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved first, so refreshAdapter scrolls back to it when the
            // expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();

            // Log the refresh in Analytics
            getEventName();
            getString(R.string.Audio190197_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio190197");

            Analytics.trackEvent("Audio", "Refresh", null);

            retval = true;
            break;
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retval = true;
            break;
        // Shuffle selections leave retval false, so the base class's onOptionsItemSelected is
        // called as well.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Without a playlist a repeat selection changes nothing and falls through to the base
            // class.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retval = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retval = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retval = true;
            }
            break;
        case R.id.share:
            // Get the title string for a stream
            String shareText = "";
            // Prefers what the service is playing: its now-playing text, unless empty or the
            // no_track placeholder, followed by the track URI when hasShareableUri allows it.
            // Otherwise the playlist's current item is used.
            if(audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                // Get the url for the current track
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                // buildShareText already wraps its result in listening_to, so nothing is added
                // here.
                shareText = buildShareText(playlist.getCurrentItem());
            }

            // Fall back to a generic text
            if(shareText.length() == 0) {
                // Used when neither the service nor the playlist produced any text.
                shareText = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
            }

            // Start the sharing activity
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
            retval = true;
            break;

        // The stop request goes to the service as its stop action; the activity's playlist is left
        // as it is.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio190197.this, audioService.getClass()));
            }

            retval = true;
            break;
        }

        // Default
        return retval || super.onOptionsItemSelected(item);
    }

    // Returns true if we are playing the current audio playlist
    private boolean isPlayingPlaylist()
    {
        // False when either the service or the playlist is missing; otherwise it is the verdict of
        // isSamePlaylist against the service's playlist.
        boolean playingThisPlaylist = false;
        if(audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    // RecyclerView context menu support
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group ID encodes the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6
        // track info) and the item ID carries the list position; onContextItemSelected decodes
        // both.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked through hasTelephony.
            if(ringtoneEnabled) {
                if(hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group ID with the item ID as the playlist position. Groups 1 to 19 that
     * are handled return true even when their flag is off, consuming the selection; other groups
     * go to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // Get the menu id
        int itemId = item.getItemId();
        // An item ID of RecyclerView.NO_POSITION (-1) carries no position and goes to the base
        // class.
        if(itemId == RecyclerView.NO_POSITION) {
           return super.onContextItemSelected(item);
        }

        // Get the menu group id
        int groupId = item.getGroupId();

        // Handle the menu item
        switch(groupId) {
            // Groups 1 to 3 run a two-step permission flow. If system settings are already
            // writable, the storage-permission step comes next; otherwise the write-settings
            // screen comes first, and onActivityResult then continues with the storage step.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        // Set the ringtone once storage permission is granted
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        // Request write settings permission
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if(notificationSoundEnabled) {
                    if(canWriteSettings()) {
                        // Set the notification sound once storage permission is granted
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        // Request write settings permission
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if(alarmSoundEnabled) {
                    if(canWriteSettings()) {
                        // Set the alarm sound once storage permission is granted
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        // Request write settings permission
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // Shares one chosen track through a plain-text ACTION_SEND, falling back to the
            // generic text when buildShareText returns empty.
            case 4:
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String shareText = buildShareText(audioItem);

                            // Fall back to a generic text
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Notify the user that there is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Show the track info
                        audioItem.type.isLiveStream();
                        // Stores the item before showing dialog 3; onPrepareDialog reads it from
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the item and play it
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Download-then-play applies only to downloadable items that are not live
                        // streams; other items are ignored.
                        if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator.next() keeps this
                            // PendingIntent from matching and reusing an earlier one with the same
                            // code.
                            int requestCode = IdGenerator.next();

                            Playlist targetPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent runs once the download finishes. It names the track
                            // index, player type 0, the playlist ID, the manager's action prefix
                            // and, if non-empty, the title.
                            Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if(targetPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio190197_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio190197_PlaylistManager.createLoadIntent(this, "Audio190197_playlist.json");
                            // A nested PendingIntent that reloads this activity's playlist file,
                            // under its own fresh request code, travels inside the play intent.
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if(pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same play PendingIntent.
                                if(audioCacheService != null ) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                // Log the play in Analytics
                                getEventName();
                                getString(R.string.Audio190197_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio190197");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Add item to caching queue
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Add track to the caching queue
                        if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the download with no autoplay, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if(audioCacheService != null ) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Remove item from caching queue
                if(playlist != null) {
                    // Cancelling works only with a bound cache service; no intent is sent
                    // otherwise.
                    if(audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the track at the item ID.
            case 14:
                // Play item
                playTrack(itemId);

                // Log the play in Analytics
                getEventName();
                getString(R.string.Audio190197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190197");
                break;

            case 15:
                // Play item
                playTrack(itemId);

                // Log the play in Analytics
                getEventName();
                getString(R.string.Audio190197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190197");
                break;

            case 16:
                // Pause track
                if(audioService != null && playlist != null) {
                    // Pause and stop act only on the track that is current in the playlist the
                    // service is playing; a request for any other row is ignored.
                    boolean isCurrentTrack = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isPlayingPlaylist) {
                        isCurrentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if(isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio190197.this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop track
                if(audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(isPlayingPlaylist) {
                        isCurrentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if(isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio190197.this, audioService.getClass()));
                    }
                }
                break;

            case 18:
                // Reset the item's progress
                if(audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the cache progress is
                    // zeroed. For any other track only the cache progress is zeroed, and only with
                    // a bound cache service. The list is redrawn when either happened.
                    boolean refresh = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if(isPlayingPlaylist) {
                        isCurrentTrack = playlist.isCurrentIndex(itemId);
                    }
                    if(isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }

                    if(refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Deletes through the bound cache service, or else sends a DELETE intent
                        // with the item URI.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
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
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog
     * or a direct request follows, with the sound type as the request code so
     * onRequestPermissionsResult can map it back. If it is granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void requestStoragePermission(int ringtoneType, int position)
    {
        // Remember the pending request
        pendingSoundType = ringtoneType;
        pendingPosition = position;

        // Check for write external storage permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Display an explanation to the user if needed
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown when the system says an explanation is due; OK then requests the
                // permission, while Cancel or dismissal clear the pending values.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request storage write permission
                                ActivityCompat.requestPermissions(Audio190197.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                // The listener runs later, so it uses the stored pendingSoundType,
                                // which holds the same value as the parameter.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending values
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // Reset pending values
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // Request storage write permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Has storage write permission
            switch(ringtoneType) {
                // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
                // value sets nothing.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending values
            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart through the which argument; a
        // back-press dismissal goes to the cancel listener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        // The request code is the sound type from requestStoragePermission. The position comes
        // from pendingPosition; those fields are not in the saved bundle, so after a recreation
        // they read -1 and setRingtone reports that the item could not be found.
        switch (requestCode) {
            case 1: // Ringtone permission
                if (granted) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound permission
                if (granted) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound permission
                if (granted) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending values
        pendingSoundType = -1;
        // Cleared after every result, granted or not and whatever the request code.
        pendingPosition = -1;
    }

    private void requestWriteSettings(int ringtoneType, int position)
    {
        // Remember the pending request
        pendingSoundType = ringtoneType;
        // Stored because the answer comes back in onActivityResult after the system settings
        // screen closes.
        pendingPosition = position;

        // Display an explanation to the user
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog,int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The write-settings screen takes this app's "package:" URI; request code
                        // 50 is what onActivityResult checks for.
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset pending values
                        pendingSoundType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                // Reset pending values
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below Android M the write-settings permission is granted at install, so the check only
        // applies from API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata2)
    {
        // Cleared at once because the fetch has delivered its result; the dialog work is posted to
        // the handler, which was created on the main thread, so it runs on that thread whatever
        // thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable()
            {
                @Override public final void run() {
                    // Make sure the dialog creates a new view
                    removeDialog(3);

                    // Metadata that is present and not the shared empty instance adds its song
                    // title after two line separators. For title "Radio" and song "Song" this
                    // gives "Radio", a blank line, then "Song". A listener summary is added too,
                    // with status 0 read as offline and any other status as online.
                    if (metadata2 != null && metadata2 != TrackMetadata2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata2.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + metadata2.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(metadata2.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                                getString(R.string.metadata_current_listeners, metadata2.currentListeners, metadata2.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata2.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata2.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata2.bitrate);
                    } else {
                        // Without metadata only the item title remains and the summary section is
                        // hidden.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; the description comes from the item and the scroll starts at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(String data)
    {
        // A null URI never counts as new; while lastBadHtml is null, any non-null URI does.
        return !(data == null || data.equals(lastBadHtml));
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        Dialog dialog;

        // Legacy managed dialogs: onCreateDialog runs once per ID until removeDialog, while
        // onPrepareDialog runs on every showDialog. ID 2 shows track info and ID 3 is the progress
        // dialog that starts the fetch.
        switch(id) {
            case 2:
                // Show the track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is neither
                // saved as showing nor restored.
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public final void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public final void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            }
                        );
                dialog = builder.create();
                break;

            case 3:
                // Get the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets it, so the next
                // request builds the dialog afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog)
                        {
                            // See if we are getting track info
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // ID 2 fills the inflated view. ID 3 starts the background fetch for pendingTrackItem.
        switch(id) {
            case 2:
                {
                    // Set the track info
                    if (showingTrackInfo && trackInfoView != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                titleText.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleText.setText(trackInfoTitle);
                            }
                        }

                        // Artist, album, year, summary and description follow one rule: heading,
                        // divider and text are shown only when the value is non-empty and hidden
                        // (GONE) otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the new text has been
                                    // laid out. The saved offset is restored only when a
                                    // description is shown.
                                    scrollView.post(new Runnable() {
                                        @Override public final void run() {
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                AudioItem audioItem = pendingTrackItem;
                if(audioItem != null) {
                    // A live stream whose URI equals lastBadHtml gets empty metadata at once;
                    // other live streams download their metadata through MetadataTask.
                    if(audioItem.type.isLiveStream()) {
                        if(!isNewTrackInfo(audioItem.uri)) {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                        else {
                            pendingTrackItem = audioItem;

                            Audio190197_TrackInfoDownloadListener callback = new Audio190197_TrackInfoDownloadListener(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    else {
                        // Non-stream items read metadata from an asset descriptor or from the URI,
                        // and the result reaches showTrackInfo through the metadata listener.
                        pendingTrackItem = audioItem;

                        Audio190197_TrackInfoMetadataListener callback = new Audio190197_TrackInfoMetadataListener(this, audioItem);
                        if(audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = audioItem.uri;
                                String playlistPath = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed. For folder "f" and URI
                                // "a.mp3" the asset opened is "f/a.mp3".
                                if(playlistPath != null && !"".equals(playlistPath)) {
                                    url = playlistPath + "/" + url;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException ioe) {
                                // A failed open clears the fetch state and posts the error
                                // runnable instead of starting the task.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if(mainHandler != null) {
                                    mainHandler.post(new Audio190197_TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, a toast runnable is posted and the error is logged to
                    // analytics.
                    if(mainHandler != null) {
                        mainHandler.post(new Audio190197_TrackInfoToastRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. If settings are now writable and a
        // request is still pending, the storage-permission step follows; otherwise the pending
        // values are dropped.
        if(requestCode == 50) {
            // Handle write settings permission request response
            if(canWriteSettings()) {
                if(pendingSoundType != -1 && pendingPosition != -1) {
                    // Request storage write permission
                    requestStoragePermission(pendingSoundType, pendingPosition);
                }
            } else {
                // Reset pending values
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Each check that fails shows a toast naming the sound type and stops: external storage
        // not mounted, invalid index, live stream, or a ringtone without telephony. Only then is
        // SetRingtoneService started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist audioPlaylist = playlist;
        if(audioPlaylist != null) {
            AudioItem audioItem = null;
            if(audioPlaylist.isValidIndex(position)) {
                audioItem = audioPlaylist.getItem(position);
            }

            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    String type = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isRingtoneType = (ringtoneType == RingtoneManager.TYPE_RINGTONE);
                if(!hasTelephony() && isRingtoneType) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist folder and the RingtoneManager type;
                // its outcome is broadcast as RINGTONE_SET or ERROR.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private String buildShareText(AudioItem audioItem)
    {
        // Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)"; without artist
        // it gives "T (B, Y)". Remote items append a space and the URI. Without a title only the
        // URI is used. A non-empty result is wrapped in listening_to.
        String shareText = "";

        if(audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            String url = "";
            if(title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                shareText = title;
                if(hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if(hasArtist) {
                        shareText += artist;
                        if(hasAlbum) {
                            shareText += ", " + album;
                        }
                        if(hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if(hasAlbum){
                        shareText += album;
                        if(hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                // Append the url for the track
                if(audioItem.hasShareableUri()) {
                    // After a title, the URI is appended only when hasShareableUri allows it.
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else {
                // Without a title the raw URI is used on its own, with no hasShareableUri check.
                url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // An empty result is returned unwrapped so callers can detect it and use their own
        // fallback text.
        if(shareText.length() == 0) {
            return shareText;
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override public void onClick(View view)
    {
        if(view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the service this playlist, a start offset of 0 and the playlist's current
        // index, or 0 when there is no playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio190197.this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Log the play in Analytics
                getEventName();
                getString(R.string.Audio190197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio190197");
            }
        }
        else if(id == R.id.pause) {
            // Pause sends the service's pause action.
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio190197.this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio190197.this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            // isPlayingPlaylist being true guarantees audioService is non-null. When the service
            // is not on this playlist, only the local index moves and the list is redrawn, with no
            // playback.
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio190197.this, audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio190197.this, audioService.getClass()));
            }
            else if(playlist != null) {
                // The advance is tagged MANUAL for the playlist.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows which mode is now on.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            switch(getRepeatMode()) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each.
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

    // Hands a loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service has no playlist, the loaded one is simply given to it.
        if(audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.prepare();
                // Callers have already set playlist to the loaded one, so a match needs no index
                // repair. Otherwise a service playlist that is not the same playlist is left alone
                // and the method returns without touching the service.
                if(!audioPlaylist.matches(playlist)) {
                    if(!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if its item is still the one the
                    // service is playing; otherwise the item is searched for by identity, then by
                    // URI. For example, if index 4 now holds another item and the playing one is
                    // found at 7, the loaded playlist is set to 7.
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A track not found (-1) leaves the loaded playlist's index unchanged.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state onto the loaded playlist before it replaces
                // the service's copy.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reflects service broadcasts in the panel, but only while the service is playing this
     * playlist, which also makes every broadcast be ignored while unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Get the action
            String action = intent.getAction();

            // Receive new status information from the audio service
            if(!isPlayingPlaylist()) {
                return;
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                // Update the status text view
                String state = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // Preparing resets the seek bar and time and shows the new title. Playing
                // refreshes the whole panel, which also restarts the progress polling. Stopped
                // resets the display. Every state except Paused stops the blink.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused is the only state that starts the blink timer. Every other state
                        // calls stopBlinking, which stops it and leaves the time visible.
                        updatePlayPauseButtons(false);
                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been nulled, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // See if we need to clear the status text
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A real title is cleared on stop, while the no_track placeholder is
                            // kept.
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast carries the position, which updates the bar and time text without
                // polling the service.
                if(seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local variable hides the field, so the field is reached through
                // Audio190197.this. Empty text becomes no_track. While stopped, a non-placeholder
                // status is cleared rather than replaced.
                String statusText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if(statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    // See if we need to clear the status text
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(Audio190197.this.statusText != null && !Audio190197.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's playlist and is synced to the service; a failed load starts an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Get the action
            boolean isPlayingPlaylist = false;
            String action = intent.getAction();
            if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, against the old playlist. A bound
                // service without a playlist counts as playing this one, and an unbound service
                // never does.
                isPlayingPlaylist = (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through the static getLoadedPlaylist, and the
                // stored modes are put onto it before syncing.
                Playlist loadedPlaylist = Audio190197_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again here; the expanded branch skips this
                    // because the expansion was asked to save on its own.
                    savePlaylist();

                    // A service that was on this playlist is given the new object directly.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // Resumes the flashing time for a paused service, as onServiceConnected does.
                    if(audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded so we need to expand it
                expandPlaylist();
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without saving, and the spinner is stopped at
                // the end whether or not a playlist arrived.
                isPlayingPlaylist = (audioService == null ? false :
                        (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio190197_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // The status name is mapped with valueOf; only ERROR_EXPANDING has an effect,
                    // which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Get the action
            String action = intent.getAction();
            if("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback for every playlist
     * item, then redraws the list if anything changed. It reads the activity through its audio
     * field and the service references held there.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio190197 audio;

        @Override protected final Object doInBackground(Object[] params)
        {
            int count;
            int i;
            // With no playlist or no cache service, no record is checked and the result is false.
            Playlist currentPlaylist = audio.playlist;
            boolean needRefresh = false;
            if (currentPlaylist == null || audio.audioCacheService == null) {
                if(audio.playlist != null) {
                    AudioCacheService audioCacheService = audio.audioCacheService;
                }
            }
            else {
                // Get the cache settings
                boolean autoCache = CacheSettings.isCacheEnabled();
                // autoCache comes from isCacheEnabled and autoCleanup from isAutoDownloadEnabled;
                // autoCleanup decides whether QUEUED items are downloaded again.
                boolean autoCleanup = CacheSettings.isAutoDownloadEnabled();

                // Update the cache info
                if(audio.audioService != null) {
                    // With the service present, the play-state checks also run; the else branch
                    // below only checks files.
                    boolean isPlayingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the item each
                    // track is compared with.
                    AudioItem currentItem = isPlayingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    count = audio.playlist.size();

                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for(i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if(item != null) {
                            // Check if the current item's state needs updating
                            String m3u = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service tracks are checked against their files.
                            if(audio.audioCacheService.isTracked(m3u)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(m3u);
                                // A cached item keeps its flag only when caching is enabled and
                                // its file still exists under getPath; otherwise the flag is
                                // cleared.
                                if(cacheItem.cached) {
                                    // Check if the cached file still exists
                                    boolean canKeepFile = false;
                                    if(autoCache) {
                                        String cachedFile = cacheItem.fileName;
                                        if(audio.audioCacheService != null && cachedFile != null && cachedFile.length() > 0) {
                                            File audioFile = new File(audio.audioCacheService.getPath(cachedFile));
                                            if(audioFile.exists()) {
                                                canKeepFile = true;
                                            }
                                        }
                                    }

                                    // Mark the file as not cached
                                    if(!canKeepFile) {
                                        audio.audioCacheService.setFlag(m3u, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // Check if a downloaded item still has its file
                                    boolean foundFile = false;
                                    // A DOWNLOADED item whose file exists gets its cached flag
                                    // set; without the file its state drops to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String cachedFile = cacheItem.fileName;
                                        if(autoCache && audio.audioCacheService != null && cachedFile != null && cachedFile.length() > 0 && new File(audio.audioCacheService.getPath(cachedFile)).exists()) {
                                            foundFile = true;
                                        }

                                        // Check if the file was removed
                                        if(!foundFile) {
                                            audio.audioCacheService.setState(m3u, CacheItem.CacheState.NONE);
                                            needRefresh = true;
                                        }
                                        else {
                                            audio.audioCacheService.setFlag(m3u, true);
                                            needRefresh = true;
                                        }
                                    }
                                }

                                // QUEUED items are downloaded again when autoCleanup is on and
                                // they are downloadable and not live streams. A PLAYING or
                                // STREAMING record for a track that is not the current one on this
                                // playlist becomes STOPPED.
                                if (autoCleanup && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading the queued track
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // Check for states that aren't being updated
                                    if(!isPlayingPlaylist || !isCurrentItem) {
                                        // Update the cache state STOPPED
                                        audio.audioCacheService.setState(m3u, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each such write counts as a
                            // change.
                            if(isPlayingPlaylist && isCurrentItem) {
                                if(audio.audioService.isPlaying()) {
                                    if(audio.audioService.isStreaming()) {
                                        // Update the cache state STREAMING
                                        audio.audioCacheService.setState(m3u, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else {
                                        // Update the cache state PLAYING
                                        audio.audioCacheService.setState(m3u, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    // Update the cache state PAUSED
                                    audio.audioCacheService.setState(m3u, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, with the same rules as above.
                    count = audio.playlist.size();

                    for(i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if(audioItem != null) {
                            String type = audioItem.uri;
                            if(audio.audioCacheService.isTracked(type)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(type);
                                if(cacheItem.cached) {
                                    String m3u = cacheItem.fileName;
                                    // The flag is cleared when caching is off, the file name is
                                    // missing or empty, or the file no longer exists.
                                    if(!autoCache || audio.audioCacheService == null || m3u == null || m3u.length() <= 0 || !new File(audio.audioCacheService.getPath(m3u)).exists()) {
                                        audio.audioCacheService.setFlag(type, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // Check if a downloaded item still has its file
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = false;
                                        String audioFileName = cacheItem.fileName;
                                        if(autoCache && audio.audioCacheService != null && audioFileName != null && audioFileName.length() > 0) {
                                            File audioFile = new File(audio.audioCacheService.getPath(audioFileName));
                                            if(audioFile.exists()) {
                                                foundFile = true;
                                            }
                                        }

                                        // Check if the file was removed
                                        if(!foundFile) {
                                            audio.audioCacheService.setState(type, CacheItem.CacheState.NONE);
                                            needRefresh = true;
                                        }
                                        else {
                                            audio.audioCacheService.setFlag(type, true);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because this AsyncTask is untyped; onPostExecute unboxes it.
            return new Boolean(needRefresh);
        }

        @Override protected final void onPostExecute(Object result)
        {
            boolean needRefresh = ((Boolean)result).booleanValue();
            // A redraw happens only for a pass that was not cancelled and that changed something.
            if(!isCancelled() && needRefresh && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled()
        {
        }
    }

    /**
     * Cached lookups used by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void startRefreshAnimation()
    {
        // With no refresh item yet, the request waits in progressStartPending for
        // onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view and always clears the deferred start.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looked up lazily and reset in onStop. updatePlayerUi looks seekBar up on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Sets up the service and user interface
    private void updatePlayerUi()
    {
        // Without a seek bar in the layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        // Not bound, or the service is on another playlist: the panel shows an idle state (bar
        // disabled, zero times, no_track title, play button) and the list is redrawn.
        if(audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // A service without a track leaves the bar at 0 and the times as they were.
        if(audioService.hasTrack()) {
            // Setup seek bar
            seekBar.setMax(audioService.getDuration());

            // Update status text view
            if(trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The title is rewritten only if it is not already showing real status text, so an
                // error message set earlier stays visible.
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            if(currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of -1 is shown as "0:00".
            int totalTime = audioService.getDuration();
            if(totalTime != -1) {
                setTotalTime(TimeFormatter.format(totalTime));
            }
            else {
                setTotalTime("0:00");
            }

            // Starts the one-second polling while playing; the chain ends by itself once playback
            // stops.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                // Intentionally empty
            }

            @Override public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; programmatic progress updates are ignored.
                if(!fromUser) return;
                if(audioService != null) {
                    // Only set the position if the current track is in the playlist
                    boolean isPlayingPlaylist = isPlayingPlaylist();
                    // The service seeks only when it is on this playlist, but the time label
                    // follows the thumb either way.
                    if (isPlayingPlaylist) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });
        // The pause button shows only when playing on this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, after which the
        // receiver starts an expansion. maxAge is in milliseconds.
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.action.LOAD", null, this, Audio190197_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190197_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio190197.PlaylistManager.action.SAVE", null, this, Audio190197_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio190197_playlist.json");
        // The manager reads the playlist to save from the static setLoadedPlaylist, so it must be
        // set before the service starts. The file name matches loadPlaylist and expandPlaylist.
        Audio190197_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause ends up visible. Pause shows only when playing is true and
        // the service is on this playlist; in every other case play shows.
        boolean isThisPlaying = false;
        if(playing) {
            // See if we are playing from this activity
            isThisPlaying = isPlayingPlaylist();
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isThisPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any
            // other mode reset the drawable and use the inactive tint.
            switch(mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS uses the same drawable as
            // OFF, so only its active tint sets the two apart.
            switch(mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String toastText)
    {
        if(toastText != null && toastText.length() > 0) {
            // One Toast is reused, so rapid taps replace the text instead of queueing several
            // toasts.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up once and cached; a missing view turns the call into a no-op.
     */
    private void setTotalTime(String formattedDuration)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(formattedDuration);
        }
    }

    private void setCurrentTime(String formattedTime)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTrackTitle(String statusText)
    {
        // Recorded before the view lookup, so the status is saved and compared even when no title
        // view exists.
        this.statusText = statusText;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    // Stops the blink timer and leaves the current time visible
    private void stopBlinking()
    {
        // Does nothing until setCurrentTime has cached the time view; once run, the time is left
        // visible whatever phase the blink was in.
        if(blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the fixed type "Audio".
     */
    @Override protected final String getActivityType()
    {
        return "Audio";
    }

    @Override protected void onUserLeaveHint()
    {
    }
}
