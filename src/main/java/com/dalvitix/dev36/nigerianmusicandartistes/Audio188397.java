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
 * Implements audio playlist activity
 */
public class Audio188397 extends AndromoActivity
    implements View.OnClickListener,
                PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener {

    /**
     * The background color of the music controls. It is stored here so that we can use it
     * in the methods which update the icons.
     */
    private int controlsBackgroundColor;

    /**
     * The foreground color for the primary (selected / enabled) color.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * The foreground color for the secondary (unselected / disabled) color.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The playlist audio player if it is bound, or null if it is not bound.
     */
    private AudioService audioService;

    /**
     * The caching audio player if it is bound, or null if it is not bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * True if the audio player service is bound, false if it is not.
     */
    private boolean serviceBound = false;

    /**
     * True if the service is being bound, false otherwise. This avoids double binding.
     */
    private boolean serviceBinding = false;

    /**
     * True if the audio player caching service is bound, false if it is not.
     */
    private boolean cacheServiceBound;

    /**
     * The current playlist being played.
     */
    private Playlist playlist;

    private TrackInfoLoader playlistLoader;

    /**
     * The current seek bar progress for the current track. This is defined here so that
     * we can access it from various places in this object.
     */
    private SeekBar seekBar;

    /**
     * The views to hold the current and total times for the current track.
     */
    private TextView currentTimeView, totalTimeView;

    /**
     * True if setting the ringtone is allowed, false if it is not.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if setting the notification sound is allowed, false if it is not.
     */
    private boolean notificationSoundAllowed = false;

    /**
     * True if setting the alarm sound is allowed, false if it is not.
     */
    private boolean alarmSoundAllowed = false;

    /**
     * True if sharing a track from the context menu is allowed, false if it is not.
     */
    private boolean shareAllowed = true;

    /**
     * True if the share action is shown in the options menu, false if it is removed.
     */
    private boolean showShareAction = true;

    /**
     * The toast window for flashing messages.
     */
    private Toast toast = null;

    /**
     * Passed to the fallback share text when there is nothing else to share.
     */
    int contextTrackIndex = -1;

    /**
     * This is the type of the music player to use for playing podcast streams.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The recycler view holding the audio list.
     */
    protected RecyclerView recyclerView;

    /**
     * The linear layout manager for the recycler view holding the audio list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This is the text that was last put in the track title view. Depending on what we
     * are doing at any given time, it could be the current track title or an error message.
     */
    private String statusText;

    /**
     * True if this is an expandable playlist, false if it is not.
     */
    private boolean playlistExpandable;

    // State of the track info dialog and of the task which retrieves the track info.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Used for multiple purposes.
     */
    private final Handler handler = new Handler();


    /**
     * The display rotation recorded when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * If greater than or equal to zero, the specified track will be played once the
     * playlist and the audio service are available.
     */
    private int autoPlayTrack = -1;

    private static boolean isFirstLaunch = true;

    /**
     * True if the first track should be played once the playlist and the audio service
     * are available.
     */
    private boolean autoPlayFirst;

    /**
     * The broadcast manager used to receive local intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The receiver used to receive state change broadcasts from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The receiver used to receive ringtone set broadcasts from the set ringtone service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The receiver used to receive playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // The sound type and the item that are waiting for a permission to be granted.
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    @Override
    protected final boolean resolveTheme() { return helper.resolve(this, "none"); }

    /**
     * Returns the activity classes.
     * @return The activity classes.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the default activity title to display on the toolbar.
     * @return The activity title.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188397_activity_title);
    }

    /**
     * Sets the content layout of this activity.
     */
    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar with the activity title.
        int titleId = R.string.Audio188397_activity_title;
        setActivityTitle(titleId);

        // This sets up the music controls and wires up the listeners to the clickable controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutResourceId = R.layout.music_controls;
            stub.setLayoutResource(layoutResourceId);

            int inflatedId = -1;
            // -1 is View.NO_ID, so the inflated controls keep the id declared in the
            // music_controls layout.
            stub.setInflatedId(inflatedId);

            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Handle the clicks for the main control icons that always show up.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle and repeat buttons
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in several methods, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // True if the track info dialog was showing or being prepared when the state was saved.
        boolean trackInfoPending;
        // Track info, status text and refresh state come back from the bundle. The playlist itself
        // is not in the bundle, and is taken from the playlist manager or rebuilt below.
        if (savedInstanceState != null) {
            // Restore track info task if it is pending
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore bottom title
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and may replace it.
            if (statusText != null) setTrackTitle(statusText);

            // Restore other saved states that are relevant to this activity
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Set the item to play if specified in the intent.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. Any index 0 or above is played once both the
            // playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the playlist manager does not already have the playlist, we load or create it.
        final boolean loaded = Audio188397_PlaylistManager.isLoadingOrExpanding(this);
        if (!loaded) {
            // If this is an expandable playlist, we start the playlist manager which will load
            // or create the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188397_track_types,
                                                           R.array.Audio188397_track_files);
            if (playlistExpandable) {
                // Show refresh action
                needRefreshAction = true;

                // Load the playlist in the playlist manager.
                long maxAgeMillisecs = 0;
                // 86400000 ms is 24 hours. When the activity is recreated with the track info
                // dialog showing or pending, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoPending) maxAgeMillisecs = 86400000;
                loadPlaylist(maxAgeMillisecs);
            }

            // If this is not an expandable playlist, we can create the playlist now.
            else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // so no load or refresh step is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188397/playlist_555693_214224_188397";
                builder = builder.addTracks(this,
                        R.array.Audio188397_track_files,
                        R.array.Audio188397_track_titles,
                        R.array.Audio188397_track_descriptions,
                        R.array.Audio188397_track_types);

                // We set the playlist source as automatically generated.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Set the playlist modes and activity information.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                // Make the playlist
                playlist = builder.build();
                this.refreshAdapter();
            }

        }

        // The playlist manager already has the playlist.
        else {
            // On a fresh start with the manager's playlist, the expandable flag is recomputed from
            // resources. After a recreate it comes from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio188397_track_types, R.array.Audio188397_track_files);
            }

            // Start showing refresh action if playlist updates are already pending
            if (Audio188397_PlaylistManager.isExpanding(this)) {
                // A load or expand already running in the manager shows the refresh animation. If
                // the menu is not built yet, the start is deferred until it is.
                startRefreshAnimation();
            }
        }

        // Set volume control to music stream.
        int streamType = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(streamType);

        // Initialize ads.
        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdContainer);

        // Record the initial rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // Apply the default colors to the theme.
        int colorId = -1;
        // -1 takes the primary color from the toolbar theme.
        this.applyThemeColors(colorId);
    }


    /**
     * This applies the color theme to all of the items that use the theme colors.
     * @param rgb The primary color as an RGB integer, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int rgb) {
        // The rgb value is set to -1 when the toolbar theme should provide the color.
        if (rgb == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A toolbar theme id of 0 leaves the primary color at its previous value, by default
            // 0xDFFFFFFF.
            if (id != 0) this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
        } else {
            this.primaryColor = rgb;
        }

        // Without a toolbar theme, the secondary color equals the primary. Shuffle and repeat
        // icons then look the same on and off.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        // Set the icon colors based on the current theme.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // Set the text colors based on the current theme.
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(this.primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.primaryColor);

        // Set the icon colors based on the current theme.
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        // Set the text colors based on the current theme.
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(this.primaryColor);
    }


    /**
     * Apply the theme colors to the various controls in this activity.
     * @param controlsBackground The background color of the music controls, or -1 to keep it.
     * @param primaryColor The primary color to apply to the UI.
     */
    @Override
    protected final void applyThemeColors(int controlsBackground, int primaryColor) {
        // Update the music controls background if a color was given.
        if (controlsBackground != -1) {
            this.controlsBackgroundColor = controlsBackground;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.controlsBackgroundColor);
        }

        // Update the colors in the UI.
        this.applyThemeColors(primaryColor);
    }


    /**
     * Returns the event name.
     * @return The event name.
     */
    private static String getEventName() {
        // Worked example: this gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // We get the preferred player type from the preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service only if it is not already bound or being bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state changes from the audio service so we can update the controls.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register to receive set ringtone status updates.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register to receive playlist manager status updates.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the controls to match the state of the audio service.
        updatePlayerUi();
    }

    private boolean timeBlinkState = false;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Update the adapter in case the playlist was refreshed.
        if (playlistExpandable) {
            AdManager.refresh();

            // Get the status of the playlist.
            PlaylistStatus status = Audio188397_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }

            // If the playlist was saved, we load it again.
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;
                loadPlaylist(maxAgeMillisecs);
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

        // Save the playback state when we pause.
        this.savePlaybackState();

        // Clear the flag which indicates that the configuration was retained.
        this.configRetained = false;
    }


    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Get the ad container.
        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdContainer);
    }


    /**
     * This gets called when the activity is hidden from the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is an expandable playlist, we save it in the playlist manager
        // unless it is already saved.
        if (this.playlistExpandable) {
            // An expandable playlist is saved on every stop unless the manager reports it already
            // saved.
            boolean saved = Audio188397_PlaylistManager.isSavingOrExpanding(this);
            if (!saved) this.savePlaylist();
        }

        // Cancel the cache sync task since it holds a reference to this activity.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from the service if we were bound to it or a binding is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Either way, we can null out these fields at this point.
        this.titleView = null;
        this.seekBar = null;

        // Shut off the refresh indicator if it is visible.
        this.stopRefreshAnimation();

        // Stop the blinking; onServiceConnected starts it again after the next bind.
        this.showCurrentTime();
    }


    /**
     * This gets called when the activity is about to be discarded.
     */
    @Override
    protected void onDestroy() {
        // Always cancel the track info task and set the reference to null or the
        // instance of the activity that spawned it will not get garbage collected.
        if (this.trackInfoTask != null) {
            // The task holds a reference to this activity through its listener, so it is cancelled
            // and released before the activity goes away.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // Clear the other references.
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores the current state of the activity in case the phone is rotated or
     * moved to the background while the activity is being used.
     * @param outState The bundle that holds the state variables values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info task if it is pending
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The last stream whose metadata page was known to be invalid.
        outState.putString("LastBad7Html", lastInvalidHtml);

        // If the track info dialog is showing, we can save the scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can be read only from the live dialog view. Otherwise the last known
        // trackInfoScrollY is not saved again.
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
     * Expand the playlist by starting an intent for the Audio188397_PlaylistManager which
     * will expand the playlist in the background.
     */
    private void expandPlaylist() {

        // The application context keeps the service intent free of a reference to this activity.
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188397_PlaylistManager.class);

        // Set the playlist in the playlist manager class.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder gets no tracks here. The manager builds them from the resource ids sent in
        // the intent extras below.
        builder.path = "Audio188397/playlist_555693_214224_188397";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio188397_PlaylistManager.setPlaylist(playlist);

        // Send the other required info to the intent.
        int filesResId = R.array.Audio188397_track_files;
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Audio188397_track_titles;
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionResId = R.array.Audio188397_track_descriptions;
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
        int trackTypesResId = R.array.Audio188397_track_types;
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        String filename = "Audio188397_playlist.json";
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", filename);

        // Remember to save the playlist after it is expanded.
        boolean saveAfterExpanding = true;
        // The manager saves the expanded playlist to the json file once it is built.
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        // Start the playlist manager which will expand the playlist.
        startService(expandIntent);
        // The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING is received.
        startRefreshAnimation();
    }


    // This method is used both when creating the playlist in onCreate and
    // when a playlist has been loaded or expanded by the playlist manager.
    private void refreshAdapter() {
        // Can run from a broadcast after the view is gone; without a recycler view there is
        // nothing to refresh.
        if (this.recyclerView == null) {
            return;
        }
        // If there is no adapter yet, we create it.
        if (recyclerView.getAdapter() == null) {
            int layoutResId = R.layout.audio_list_row_audio188397;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutResId));
        }

        // If there is already an adapter, we update the playlist.
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        // In any case we restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a bound service. If either is missing, the request
        // stays pending and onServiceConnected or a later refresh picks it up.
        if (playlist != null && audioService != null) {
            // Play the requested track if the service is not busy with this playlist.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track is played only when the service is stopped, or is paused on
                // a different playlist. A service that is playing anything, or paused on this
                // playlist, is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }

                // In any case, the request to auto-play the specified track has been resolved.
                autoPlayTrack = -1;
            }

            // Play the first track if that was requested.
            else if (autoPlayFirst) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
                    this.playTrack(0);
                }
            }
            else {
                // Without any auto-play request there is nothing to reset, so the method ends
                // here.
                return;
            }

            autoPlayFirst = false;
        }
    }


    /**
     * Plays the selected track in the playlist when the track is clicked.
     * @param trackIndex The index of the selected track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index means no valid row was clicked and is ignored.
        if (trackIndex < 0) return;

        // Play the selected track, and record a play event.
        playTrack(trackIndex);

        getEventName();
        this.getString(R.string.Audio188397_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188397");
    }


    /**
     * The playlist's current index changes even when nothing can be played yet, for example while
     * the service is unbound. The selection therefore survives until playback is possible.
     */
    private void playTrack(int trackIndex) {
        // Inform the playlist that the current track index has changed.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter. If the adapter has no item at this index, the service
        // is not started.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            int seekPosition = 0;
            boolean resuming = false;

            // Set the playlist so the audio service starts playing the right one.
            this.audioService.setPlaylist(playlist);
            // Playback always starts at position 0 and never resumes a saved position.
            this.audioService.startPosition = seekPosition;
            this.audioService.setAutoResume(resuming);

            // Create the start intent.
            Intent startIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndex);

            // Start the intent.
            startService(startIntent);

            // Update the UI.
            titleView = null;
            // A service that is not bound yet is bound with the same start intent.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else this.updatePlayerUi();
        }
    }


    private SharedPreferences getAudioPreferences() {
        String name = "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(name, mode);
    }


    /**
     * Sets the repeat mode for this playlist.
     * @param mode The new repeat mode.
     * @param userMessage The message to display to the user, or null to avoid user messages.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        // Set the mode in the service, if it exists
        if (this.audioService != null) {
            // The mode is set on both the service and the playlist, so it holds whichever one
            // outlives the other.
            this.audioService.setRepeatMode(mode);
        }

        // Set the mode in the playlist so we can persist the object without the service.
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update the icon for the new mode.
        this.updateRepeatIcon(mode);

        // Persist the mode so it can be restored when the service starts.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String preferenceName = "REPEAT_MODE";
                editor.putString(preferenceName, mode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }

        // Show a brief message to the user indicating the new mode if there is a message
        // to show.
        if (userMessage != null && userMessage.length() > 0) {
            showMessage(userMessage);
        }
    }


    /**
     * Sets the shuffle mode for this playlist.
     * @param mode The new shuffle mode.
     * @param userMessage The message to display to the user, or null to avoid user messages.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        // The local playlist is reshuffled each time shuffle is turned on, not only on the first
        // time.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled separately only when hasSameOrder finds its order
            // differs from this playlist's order. When both refer to the same instance, it is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the icon for the new mode.
        this.updateShuffleIcon(mode);

        // Persist the mode so it can be restored when the service starts.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE", which getShuffleMode reads
                // back.
                String preferenceName = "PLAYLIST_MODE";
                editor.putString(preferenceName, mode.name());
                editor.commit();
            }
        }

        // Show a brief message to the user indicating the new mode if there is a message
        // to show.
        if (userMessage != null && userMessage.length() > 0) {
            showMessage(userMessage);
        }
    }


    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String preferenceName = "REPEAT_MODE";
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString(preferenceName, defaultValue);
            // The stored name must be a RepeatMode constant; valueOf throws
            // IllegalArgumentException for any other text.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }


    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String preferenceName = "PLAYLIST_MODE";
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString(preferenceName, defaultValue);
            // The stored name must be a ShuffleMode constant; valueOf throws
            // IllegalArgumentException for any other text.
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    private void savePlaybackState() {
        // Store the first completely visible item position
        if (this.layoutManager != null) {
            // If there's nothing completely in view, we use 0 as the default position.
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            // Save the scroll position and current track info in the preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        // The player state and current index are saved with the scroll position in
                        // this activity's own preferences.
                        editor.putString("playerState", this.playlist.playerState.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }


    private MenuItem refreshMenuItem;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);

        // If the share action is disabled, we remove it.
        if (!this.showShareAction) {
            int itemId = R.id.share;
            menu.removeItem(itemId);
        }

        // Otherwise, we always show it in the action bar.
        else {
            int itemId = R.id.share;
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int iconResId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconResId);
                }
            }
        }

        // Keep the refresh action if it is needed, and restart its animation if it was
        // requested before the menu existed.
        if (this.needRefreshAction) {
            int itemId = R.id.refresh;
            this.refreshMenuItem = menu.findItem(itemId);

            // This re-starts the refresh animation.
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            int itemId = R.id.refresh;
            menu.removeItem(itemId);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Check the shuffle mode option indicator in the menu.
        int itemId = R.id.shuffle_mode;
        menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The check marks come from the stored preferences, not from the service, so the
                // menu matches the last choice even without a bound service.
                itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        // Check the repeat mode option indicator in the menu.
        itemId = R.id.repeat_mode;
        menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int defaultId = R.id.repeat_mode_off;
                int repeatId = defaultId;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean performed = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                 {
                    // Save the playback state.
                    this.savePlaybackState();

                    // Start the playlist manager which will expand the playlist.
                    this.expandPlaylist();

                    getEventName();
                    this.getString(R.string.Audio188397_activity_title);
                    Analytics.trackEvent("Audio", "Refresh", "Audio188397");
                    Analytics.trackEvent("Audio", "Refresh", null);
                    performed = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    // Send the message.
                    Context context = this;
                    // This entry always shows the "no current track" message; it does not scroll
                    // the list.
                    int resId = R.string.no_current_track;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, duration).show();
                    performed = true;
                }
                break;

            case R.id.share:
                {
                    String message = "";

                    // If the current track is loaded in the service, we share it.
                    boolean playing = this.audioService != null &&
                            this.audioService.hasTrack();
                    if (playing) {
                        String title = this.audioService.getNowPlayingText();
                        // The placeholder no_track text is not shared as if it were a title.
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            message = this.getString(R.string.listening_to, title);
                        }
                        AudioItem audioTrack = this.audioService.getCurrentItem();
                        if (audioTrack != null && audioTrack.hasShareableUri()) {
                            int length = message.length();
                            if (length > 0) message = message + " ";
                            message = message + audioTrack.uri;
                        }
                    }

                    // Otherwise, we share the current track of the playlist
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = this.buildShareText(this.playlist.getCurrentItem());
                    }

                    // If we did not get any shareable text.
                    int length = message.length();
                    if (length == 0) {
                        message = getString(R.string.listening_to,
                                TrackNames.getName(this, this.contextTrackIndex));
                    }

                    // Share the text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String extra = Intent.EXTRA_TEXT;
                    intent.putExtra(extra, message);
                    startActivity(intent);
                    performed = true;
                }
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist. Without one the selection goes on
                // to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
                // The stop entry counts as handled even when no service is bound.
                performed = true;
                break;

        }

        // Items not handled here, including both shuffle entries, are passed on to the superclass.
        return performed || super.onOptionsItemSelected(item);
    }


    /**
     * Returns true if the audio service is playing the playlist of this activity.
     * @return true if the audio service exists and its playlist is the same as this playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist;
        playingPlaylist = this.audioService != null && this.playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }


    // Add the items to the context menu of a track.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group ids identify the action in onContextItemSelected: 6 track info, 1
                    // ringtone, 2 notification sound, 3 alarm sound, 4 share. Changing a number
                    // here requires changing the matching case there.
                    int trackInfo = 6;
                    // The item id of every context menu entry is the track index.
                    // onContextItemSelected reads it back as the index into the playlist.
                    menu.add(trackInfo, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    int title = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(title);
                }

                // Add context menu items for ringtone if we are not excluding it.
                int ringtone = 1;
                // The ringtone entry also needs telephony. A device whose phone type is
                // PHONE_TYPE_NONE never offers it.
                if (this.ringtoneAllowed && hasTelephony()) {
                    menu.add(ringtone, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                // Add context menu items for notification sound if we are not excluding it.
                int notificationSound = 2;
                if (this.notificationSoundAllowed) {
                    menu.add(notificationSound, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add context menu items for alarm sound if we are not excluding it.
                int alarmSound = 3;
                if (this.alarmSoundAllowed) {
                    menu.add(alarmSound, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add context menu items for share if we are not excluding it.
                int share = 4;
                if (this.shareAllowed) {
                    menu.add(share, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index of the track the context menu was opened for.
        int itemId = item.getItemId();
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1 goes
        // straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {

                // Track info
                case 6: {
                    // Get the audio track and display the dialog
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                }
                break;

                // Context menu set ringtone
                case 1: {
                    // Each sound type needs two permissions in turn. The system settings write
                    // permission is obtained first through the settings screen, then the storage
                    // permission at runtime. The type number 1, 2 or 3 follows the request through
                    // both steps.
                    if (this.ringtoneAllowed) {
                        // If we may already write the system settings, we can set the sound.
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, itemId);
                        }

                        // Otherwise, we need to request permission first.
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                }
                break;

                // Context menu set notification sound
                case 2: {
                    if (this.notificationSoundAllowed) {
                        // If we may already write the system settings, we can set the sound.
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, itemId);
                        }

                        // Otherwise, we need to request permission first.
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                }
                break;

                // Context menu set alarm sound
                case 3: {
                    if (this.alarmSoundAllowed) {
                        // If we may already write the system settings, we can set the sound.
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, itemId);
                        }

                        // Otherwise, we need to request permission first.
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                }
                break;

                // Share
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String message = buildShareText(trackItem);

                                // If we did not get any shareable text.
                                int length = message.length();
                                if (length == 0) {
                                    message = getString(R.string.listening_to,
                                            TrackNames.getName(this, this.contextTrackIndex));
                                }

                                // Share the text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                String extra = Intent.EXTRA_TEXT;
                                shareIntent.putExtra(extra, message);
                            } else {
                                Context context = this;
                                int resId = R.string.error_could_not_get_selected_item;
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(context, resId, duration).show();
                            }
                        } else {
                            Context context = this;
                            int resId = R.string.error_no_playlist;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(context, resId, duration).show();
                        }

                        // Finally, we execute the shareIntent if we have one.
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                }
                break;

                // Download the audio and play it when the download is done.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live sources and items that are not cacheable are ignored without any
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents that
                            // differ only in their extras would otherwise be treated as the same
                            // and overwrite each other's track index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Create the play intent.
                            Intent playIntent = new Intent(
                                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                    itemId);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio188397_PlaylistManager.getActionPrefix());

                            // Put the title.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }

                            // Put the intent which loads the playlist.
                            Intent loadIntent = Audio188397_PlaylistManager
                                    .createLoadIntent(this, "Audio188397_playlist.json");
                            // The service also receives a way to load the saved playlist, so it
                            // can start this track even when no activity has given it the
                            // playlist.
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise the cache service is started with the same uri and
                                // autoplay intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    // Start the service if it is not already running.
                                    Intent cacheIntent = new Intent(
                                            "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }

                                // Record a play event for the audio resource.
                                getEventName();
                                this.getString(R.string.Audio188397_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio188397");
                            } else {
                                Context context = this;
                                int resId = R.string.error_unable_to_start_audio_service;
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(context, resId, duration).show();
                            }
                        }
                    }
                    break;

                // Download the audio without playing it.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Start the service if it is not already running.
                                Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: {
                    // Cancelling needs a bound cache service. Unlike download and delete, no
                    // intent is sent when it is unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

                // Play the item from context menu.
                case 14:
                case 15:
                    this.playTrack(itemId);

                    // Record a play event for the audio resource.
                    getEventName();
                    this.getString(R.string.Audio188397_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188397");
                    break;

                // Pause the selected item if it is the current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the
                        // selected row is its current track. For any other row the menu choice
                        // does nothing.
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio188397.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stop playing the selected item if it is the current track.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Audio188397.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Set audio to beginning of file.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean updated = false;
                        // For the current track, both the player and the stored cache position go
                        // back to 0. For any other track, only the stored position is reset, and
                        // only when the cache service is bound.
                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            updated = true;
                        }

                        // If we changed something, we update the list.
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete an audio download.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Start the service if it is not already running.
                                Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default: {
                    // If we get here, we pass the event up to the superclass.
                    return super.onContextItemSelected(item);
                }

            }

            // If we get here, we handled the event.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the sound type and track, then either sets the sound at once or asks for the storage
     * permission. The pending values are cleared whenever the flow ends in a refusal, a cancel or
     * a completed set, so a later permission result cannot act on a stale track.
     */
    private void setSoundWithStoragePermission(int ringtone, int itemId) {
        pendingRingtoneType = ringtone;
        pendingItemId = itemId;

        // If we don't have permission to write to external storage, we need to
        // request it.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Storage permission is checked each time, since the user can revoke it between two uses
        // of the menu.
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // If we need to show an explanation before re-trying, we should show that
            // first and see if they want to continue with the request.
            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (needRationale) {
                // Listener to accept or cancel the permission request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Based on the user's response (yes or no)...
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is the sound type: 1 ringtone, 2 notification,
                                // 3 alarm. onRequestPermissionsResult maps it back to the
                                // RingtoneManager type and takes the track from pendingItemId.
                                int requestCode = pendingRingtoneType;
                                ActivityCompat.requestPermissions(Audio188397.this, permissions, requestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                            }

                            // Any answer other than the positive button counts as a refusal and
                            // drops the pending request.
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };

                // Listener to handle back press to cancel dialog
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                };

                // Construct the dialog.
                String title = getString(R.string.file_save_permission_request);
                showPermissionDialog(title, clickListener, cancelListener);
            }

            // Otherwise, we show the OS dialog asking them to accept or cancel the request.
            else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The request code is again the sound type, as in the rationale path above.
                int requestCode = ringtone;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }

        // We already have permission, so all we need to do is set the sound.
        else {
            switch (ringtone) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has completed, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }


    /**
     * Shows a dialog asking the user to accept a permission request.
     * @param message The message of the dialog.
     * @param clickListener The positive and negative button click listener.
     * @param cancelListener The listener called when the dialog is cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                         DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is given for both buttons, so it must handle every value of
        // which it may receive. The listeners used here treat anything but BUTTON_POSITIVE as a
        // refusal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    // We received the permission request result. If it was granted, we set the sound.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithStoragePermission. Any other code belongs to
        // the superclass.
        switch (requestCode) {
            // Ringtone
            case 1: {
                // An empty grantResults array counts as a denial; the request cancelled before the
                // user answered.
                boolean canSet = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (canSet) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            // Notification sound
            case 2: {
                boolean canSet = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (canSet) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            // Alarm sound
            case 3: {
                boolean canSet = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (canSet) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Handle the other permissions the usual way.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Regardless of why we got this callback, we always clear the pending request.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }


    /**
     * Stores the pending sound type and track before the settings screen opens. onActivityResult
     * then resumes the same request after the user returns.
     */
    private void requestWriteSettingsPermission(int ringtone, int itemId) {
        // Set up the pending request, even though we are not ready to act on it yet
        pendingRingtoneType = ringtone;
        pendingItemId = itemId;

        // Since we do not have permission to write the system settings yet,
        // we ask the user for permission.
        String title = getString(R.string.write_settings_permission_request);

        // Listener for either yes or no response.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Create the intent to allow writing settings and start that activity.
                        String allowWriteSettingsAction = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent allowWriteSettingsIntent = new Intent(allowWriteSettingsAction);

                        // Start the activity, and we will get back here in onActivityResult.
                        int requestCode = 50;
                        // The package uri opens the settings page for this app only, so it must
                        // equal the application package.
                        Uri data = Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes");
                        allowWriteSettingsIntent.setData(data);
                        startActivityForResult(allowWriteSettingsIntent, requestCode);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        // Handle cancellation on back press.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(title, clickListener, cancelListener);
    }


    // Since Android M, the user must explicitly allow the app to write the system settings.
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Before Android M (API 23), writing system settings needs no runtime grant, so the check
        // always passes there.
        if (currentapiVersion >= Build.VERSION_CODES.M){
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }


    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Clean up the track info task.
        Audio188397.this.trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    removeDialog(3);

                    // If we have shoutcast metadata, display both the track title and the
                    // song title and the details of the shoutcast stream.
                    String separator = System.getProperty("line.separator");
                    // Null or empty metadata shows only the item title, with no stream details.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        // Make the title.
                        if (metadata.getSongTitle().length() > 0) {
                            // Worked example: item title "Radio" and song title "Tune" give
                            // "Radio", two line separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Make the details of the shoutcast stream.
                        String status;
                        // A status of 0 reads as offline; any other value reads as online.
                        int statusId = metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        status = getString(statusId) + separator;
                        status += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator;
                        status += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator;
                        status += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                    }

                    // Otherwise, we only display the title.
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the audio item.
                    trackInfoDescription = item.description;
                    // New track info always opens scrolled to the top. Only a restored dialog uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;

                    // Show the dialog and note that we are showing it.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Log the track info indicating whether the metadata page is valid or invalid.
                    boolean valid = shouldFetchMetadata(item.uri);
                    if (valid) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }

                    // Invalid 7.html.
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }

                }
            });
        }
    }


    // The last stream whose 7.html metadata page was known to be invalid.
    volatile String lastInvalidHtml;

    // Returns true if the metadata page of the given stream should be fetched.
    private boolean shouldFetchMetadata(String uri) {
        boolean result;

        if (uri == null){
            result = false;
        }

        // We fetch it unless it is the stream whose page was found to be invalid.
        else {
            // A null uri is never fetched. Otherwise, only the single stream recorded in
            // lastInvalidHtml is skipped.
            result = !(uri.equals(lastInvalidHtml));
        }

        return result;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio188397.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio188397.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                // The progress dialog shown while the track info is retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clean up the track info task
                        if (Audio188397.this.trackInfoTask != null) {
                            Audio188397.this.trackInfoTask.cancel(true);
                            Audio188397.this.trackInfoTask = null;
                            Audio188397.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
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

            case 2: {
                // Runs each time dialog 2 is shown, so the fields reflect the latest showTrackInfo
                // call or the values restored from the bundle.
                if (this.showingTrackInfo && trackInfoView != null) {

                    // Update the title
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        }
                        else {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // If the track has an artist, show the Artist header, line and text.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    // If the track does not have an artist, hide the header, line and text.
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    // If the track has an album, show the Album header, line and text.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    // If the track does not have an album, hide the header, line and text.
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    // If the track has a year, show the Year header, line and text.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    // If the track does not have a year, hide the header, line and text.
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    // If the track has shoutcast status, show the Shoutcast header, line and text.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    // If the track does not have shoutcast status, hide the header, line and text.
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    // If the track has a description, show the Description header, line and text.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    // If the track does not have a description, hide the header, line and text.
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: {

                // Start retrieving the track info of the pending item.
                final AudioItem trackItem = this.pendingTrackInfoItem;
                if (trackItem != null) {

                    // Live stream: read the metadata page of the stream
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastInvalidHtml skips the network fetch
                        // and shows the dialog with empty metadata.
                        if (shouldFetchMetadata(trackItem.uri)) {
                            this.pendingTrackInfoItem = trackItem;
                            MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only a bad response (-1) or an invalid page (-3) marks the stream.
                                    if (errorCode == -3 || errorCode == -1) lastInvalidHtml = url;
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        }

                        // The metadata page is known to be invalid, so we show what we have.
                        else {
                            TrackMetadata2 invalidMetadata = TrackMetadata2.empty();
                            showTrackInfo(trackItem, invalidMetadata);
                        }
                    }

                    // Otherwise, we read the track info from the audio file.
                    else {
                        this.pendingTrackInfoItem = trackItem;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // The tags of the file give the artist, album and year.
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };

                        // Audio file from the assets folder
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                // Add the folder of the playlist if we specified one
                                String filename = trackItem.uri;
                                // Worked example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". A null or empty folder opens the uri as given.
                                String path = this.playlist != null ? this.playlist.folder : null;
                                if (path != null && !("".equals(path))) {
                                    filename = path + "/" + filename;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, TrackMetadata2.empty());
                                        }
                                    });
                                }
                            }
                        }

                        // Other audio file
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            this.trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }

                }

                // If the audio item is null, we remove the dialog.
                else {
                    // Without a pending item there is nothing to retrieve, so the progress dialog
                    // is removed on the next loop pass.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }


    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        // This handles the result from the settings screen which allows writing settings.
        if (activityRequestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A dialog cancelled in the meantime resets them to
                // -1, and nothing happens then.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    setSoundWithStoragePermission(pendingRingtoneType, pendingItemId);
                }
            }
            else {
                // Without the permission the request is dropped. The user has to pick the menu
                // entry again.
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(activityRequestCode, resultCode, data);
    }


    // This returns false if we know for sure that this device has no telephony.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
        // rules a ringtone out.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }


    /**
     * Sets the selected playlist item as the given sound type.
     * @param selectedItemId The selected list position.
     * @param ringtoneType The type of sound (constant RingtoneManager.TYPE_*).
     */
    private void setAsSound(int selectedItemId, int ringtoneType) {
        // The checks run in a fixed order: mounted external storage, a playlist, a valid index, a
        // non-live item, then telephony for ringtones. Each failure shows its own toast, and only
        // the full pass starts SetRingtoneService.
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (available) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(selectedItemId)) {
                    item = this.playlist.getItem(selectedItemId);
                }
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    if (!live) {
                        // A ringtone cannot be set on devices without telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent along so the service can locate the
                            // track file relative to it.
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(setRingtoneIntent);
                        }

                        // If telephony is not available, we display an error toast.
                        else {
                            Context context = this;
                            int resId = R.string.unable_to_set_ringtone_on_wifi;
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(context, resId, duration).show();
                        }
                    }
                    else {
                        String title = getSoundTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, title);
                        Context context = this;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(context, message, duration).show();
                    }
                }
                else {
                    Context context = this;
                    int resId = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, duration).show();
                }
            }
            else {
                Context context = this;
                int resId = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(context, resId, duration).show();
            }
        }
        else {
            String soundType = getSoundTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, soundType);
            Context context = this;
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, message, duration).show();
        }
    }


    // Returns the label for the given ringtone type.
    private String getSoundTypeName(int ringtoneType) {
        String soundType;

        // Only the three RingtoneManager types used by setAsSound are accepted. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType;
    }


    // This builds the share text from the track title and details. If there is no title,
    // it uses the URI of the track.
    private String buildShareText(AudioItem audioItem) {
        // Worked example: title "Song", artist "A", album "B" gives "Song (A, B)". Title "Song"
        // with only album "B" gives "Song (B)". A linked item then gets " " and its uri appended.
        // Without a title, the uri alone is used. A non-empty result is wrapped in the listening_to
        // string.
        String message = "";

        if (audioItem != null) {
            // Build the track name, including the detail parameters.
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) trackName += ", " + album;
                        if (hasYear) trackName += ", " + year;
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) trackName += ", " + year;
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                // If the track has a link, we add it.
                boolean hasLink = audioItem.hasShareableUri();
                if (hasLink) {
                    int length = trackName.length();
                    if (length > 0) trackName += " ";
                    trackName += audioItem.uri;
                }
                message = trackName;
            }

            // If we could not get a valid trackName from the audioItem, we use the URI.
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        String text = message.length() > 0 ? this.getString(R.string.listening_to, message) : "";
        return text;
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null, Audio188397.this, this.audioService.getClass());
                    // Play resumes from the playlist's current index, or track 0 when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Record a play event for the audio resource.
                    getEventName();
                    this.getString(R.string.Audio188397_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188397");
                }
            }

            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                        null, Audio188397.this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null, Audio188397.this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev) {
                // Only send the previous intent to the service if it is playing our playlist
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
                            null, Audio188397.this, this.audioService.getClass());
                    startService(prevIntent);
                }

                // Otherwise, we go directly to the previous track of our playlist.
                else if (playlist != null) {
                    playlist.previous();

                    // Update the UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                // If we can't do it, tell them why.
                else {
                    Context context = this;
                    int resId = R.string.error_no_playlist;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, duration).show();
                }
            }

            else if (id == R.id.next) {
                // Only send the next intent to the service if it is playing our playlist
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(),
                            null, Audio188397.this, this.audioService.getClass());
                    startService(nextIntent);
                }

                // Otherwise, we go directly to the next track of our playlist.
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                // If we can't do it, tell them why.
                else {
                    Context context = this;
                    int resId = R.string.error_no_playlist;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, duration).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // The button toggles between the two shuffle modes and shows a message for the new
                // one.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = this.getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = this.getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (currentMode) {
                    // From off to repeat current song
                    case OFF: {
                        String message = this.getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }

                    // From repeat current song to repeat all the songs in the playlist
                    case ONE_TRACK: {
                        String message = this.getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    // From repeat all songs in the playlist to repeat off
                    case ALL_TRACKS: {
                        String message = this.getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }


    private void startRefreshAnimation() {
        // If the menu item does not exist, we set the flag to start the progress
        // the next time we create the menu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }


    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The deferred start is cancelled as well, so a menu built later does not start the
        // animation.
        this.startProgressWhenReady = false;
    }


    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop drops the cached view.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls come alive only when the service plays this playlist. For any other
            // playlist, or no service, they show the stopped state.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The seek bar range equals the track duration reported by the service, so
                    // progress and seek positions use the same units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown yet or it shows no_track. An
                    // error message set earlier stays in place.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    // -1 means the service does not know the position; the display falls back to
                    // 0:00.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = this.audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one-second progress updates start only while playing. progressUpdater
                    // stops posting itself once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The service is moved only when it plays this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Update the play/pause buttons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                String title = getString(R.string.no_track);
                this.setTrackTitle(title);

                // Stops any blinking so the 0:00 time stays visible in the stopped state.
                showCurrentTime();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

        }
    }


    /**
     * Puts the given playlist in the audio service, keeping the current track of the
     * service playlist if it is the same playlist.
     * @param newPlaylist The playlist to put in the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the audio service while keeping the
        // service's notion of the current track. If the service holds a playlist that does not
        // match this playlist and is not the same playlist either, the method returns without
        // touching the service, so a playlist from another activity keeps playing undisturbed.
        // With no service playlist at all, the new playlist is set directly with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The track lookup below runs only when the service playlist does not match this
                // playlist. When it matches, only the player state is copied before the playlist
                // is replaced.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // We first try to use the current track of the service playlist, and
                    // then the current item of the audio service.
                    int newTrack = servicePlaylist.getCurrentIndex();
                    // Index -1 means the service playlist has no current track, so the service's
                    // current item is the only source left.
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrack = newPlaylist.indexOf(item);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // No current item in the service leaves -1, which the range check
                            // below rejects. The new playlist then keeps whatever current index it
                            // already had.
                            newTrack = -1;
                        }
                    }

                    // Make sure the current track index is in range
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The new playlist takes the playback state of the service so the list rows show
                // the right playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }

            // Change the playlist in the audio service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * This broadcast receiver receives the broadcasts from the AudioService when the state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We only handle these cases if we are playing the selected playlist
            if (!isPlayingPlaylist()) return;

            // State changed
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for other
                // text and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        // Update the title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button even though it is not playing quite yet.
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped: {
                        // Reset the seek bar
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again before the reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);

                        // Reset the time and the buttons
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // Clear the title unless it already shows that there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking current time. Preparing, Stopped and Playing
                        // stop it through showCurrentTime.
                        if (blinker != null) blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Update all of the items in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position changed
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Now playing title changed
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // If the service is stopped, we clear the title unless it already shows
                    // that there is no track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }

            // Track changed
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }

            // Got error message from audio service.
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Update the title view with the reason for the failure.
                final String message = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * This broadcast receiver receives the broadcasts from the SetRingtoneService when the
     * set ringtone task completes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Set ringtone success
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound was set.
            }

            // Error from the service.
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error.
            }
        }
    }


    /**
     * This broadcast receiver receives the broadcasts from the Audio188397_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist has loaded
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the audio service has no playlist or plays this playlist.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    samePlaylist = audioServicePlaylist == null
                            || audioServicePlaylist.isSamePlaylist(playlist);
                }

                // Make sure we keep the global repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the playlist object as the loaded playlist, and re-apply the global
                // repeat and shuffle options
                Playlist managerPlaylist = Audio188397_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist in the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away. This also stores it as the
                    // playlist manager's static playlist through savePlaylist.
                    savePlaylist();

                    // Only reached with a bound service, because samePlaylist can only be true
                    // when audioService was non-null above.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the overall UI
                    updatePlayerUi();

                    // If the service is paused on our playlist, we blink the current time.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }

            // Playlist load failed
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so we expand it.
                expandPlaylist();
            }

            // Playlist has expanded
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the audio service has no playlist or plays this playlist.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    samePlaylist = audioServicePlaylist == null
                            || audioServicePlaylist.isSamePlaylist(playlist);
                }

                // Make sure we keep the global repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the playlist object as the expanded playlist, and re-apply the global
                // repeat and shuffle options
                Playlist managerPlaylist = Audio188397_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist in the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                // Stop showing the refresh animation since the playlist is expanded.
                stopRefreshAnimation();
            }

            // File was saved
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do whenever a playlist is saved.
            }

            // Playlist manager error
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other text. A missing extra is skipped by
                    // the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        // Error expanding playlist
                        case ERROR_EXPANDING: {
                            // Stop showing the refresh animation since we were unable
                            // to expand the playlist.
                            stopRefreshAnimation();
                            break;
                        }

                        // Error loading the playlist
                        case ERROR_LOADING: {
                            break;
                        }

                        // Error saving the playlist
                        case ERROR_SAVING: {
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * This broadcast receiver receives the broadcasts from the AudioCacheService when a
     * download state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    // Returns true if the cache file at the given path exists.
    private boolean cacheFileExists(String path) {
        // A null or empty path never counts as an existing file. The path is resolved through the
        // cache service, so an unbound cache service reports every file as missing.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }


    /**
     * Sync audio cache task.
     */
    private CacheSyncTask cacheTask;

    final class CacheSyncTask extends AsyncTask {

        Audio188397 activity;


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final Object doInBackground(Object[] ignore) {
            boolean anyChanged = false;

            // Reconciles the cache records of every playlist item with the files on disk and with
            // the audio service. It returns TRUE when any record changed. The loop checks
            // isCancelled on every item, so a cancel in onStop ends it between items.
            if (this.activity.playlist != null &&
                this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean startQueuedItems = CacheSettings.isAutoDownloadEnabled();

                // If the audio service exists, we must update all states based on the service.
                if (this.activity.audioService != null) {
                    // Get the current audio track
                    boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current track, so no item here is treated as current.
                    AudioItem currentTrack = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Only items known to the cache are checked.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // If the item is marked as cached, we check that its file still exists.
                                if (cacheItem.cached) {
                                    // An unavailable cache counts as a missing file. Every cached
                                    // item is then marked as not cached.
                                    boolean fileExists = cacheAvailable &&
                                            this.activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        anyChanged = true;
                                    }
                                }

                                // A downloaded item is marked as cached if its file exists,
                                // otherwise its state is cleared.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable &&
                                            this.activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // Queued items are downloaded when downloads may start.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when CacheSettings allows
                                // downloads now. A non-cacheable or live item stays queued.
                                if (startQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }

                                // An item marked as playing or streaming that is not the
                                // current track of the service is stopped.
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track gets the state of the audio service.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }

                                // If the current track is paused, we set the cache
                                // state to paused.
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }

                // Without the audio service, only the cached files are checked.
                else {
                    // Check each track in the current playlist
                    int numTracks = this.activity.playlist.size();
                    for (int i = 0; i < numTracks && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Only items known to the cache are checked.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

                                // If the item is marked as cached, we check that its file still exists.
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheAvailable &&
                                            this.activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        anyChanged = true;
                                    }
                                }

                                // A downloaded item is marked as cached if its file exists,
                                // otherwise its state is cleared.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAvailable &&
                                            this.activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(anyChanged);
        }


        @Override
        protected final void onPostExecute(Object object) {
            Boolean anyChanged = (Boolean)object;
            // The list is redrawn only when a record changed and the task was not cancelled. A
            // stopped activity has no list to refresh.
            if (!this.isCancelled() && anyChanged && this.activity.recyclerView != null) {
                RecyclerView recyclerView = this.activity.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }


    // Service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service. audioService is null if that
            // reference has already been cleared, and the callers below check for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Show the controls matching the state of the service.
            updatePlayerUi();

            // A service that is already paused on this playlist when we bind shows the blinking
            // current time right away, the same as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Connect the playlist with the playlist of the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If there is no playlist in the service, we set what we have.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // If the service has the same playlist, we use the one of the service.
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Now we check whether a track should be played automatically.
                // As in the refresh, a service that is playing, or paused on this playlist, is
                // left alone.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }

                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. The next onStart binds again once onStop has
            // also reset serviceBinding.
            serviceBound = false;
        }
    };


    /**
     * Service connection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            ServiceBinder cacheBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            // The index file name is a shared constant, while the cache file name carries this
            // activity's prefix.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio188397_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };


    private boolean configRetained;


    // Shuffle mode icon
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // When shuffle is off, we show the off icon.
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Reset the color after changing the icon.
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // When shuffle is on, we recolor the icon using the primary color.
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Reset the color after changing the icon.
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    // Repeat mode icon
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(mode) {
                case OFF:
                    // When repeat is off, we recolor the icon using the secondary color.
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Reset the color after changing the icon.
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // When repeating one track, we show the repeat one icon in the primary color.
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    // Reset the color after changing the icon.
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // When repeating all tracks, we show the repeat icon in the primary color.
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Reset the color after changing the icon.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Reset the color after changing the icon.
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    // Show a brief message to the user.
    private void showMessage(final String message){
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so each new message replaces the text of the previous one.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }



    // Time views
    private TextView titleView;
    private void setTotalTime(String totalTime){
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }


    private void setCurrentTime(String currentTime){
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }


    private void setTrackTitle(String title) {
        // statusText keeps the last shown text. It is saved with the instance state and compared
        // against no_track elsewhere.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) this.titleView.setText(title);
    }


    private ImageButton playButton, pauseButton;


    // Blinks the current time view while the playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });


    private void showCurrentTime() {
        // Stop the blinking and show the current time.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void updatePlayPauseButtons(boolean needPause) {
        // The pause button shows only when the service plays this playlist. Exactly one of the two
        // buttons is visible.
        boolean showPause = needPause && this.isPlayingPlaylist();

        if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Seek bar handler
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // Set the current position
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                // The position is unknown.
                else {
                    // The unknown position -1 is passed to the seek bar as is, while the label
                    // shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Post this whole thing over again as long as we are playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * The manager loads the playlist from the json file and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAgeMillisecs is passed through as given.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.action.LOAD",
                null, this, Audio188397_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188397_playlist.json");

        // Set the maximum age of the saved playlist.
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }


    /**
     * The static playlist of the manager is replaced before the save starts, so the service writes
     * this playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188397.PlaylistManager.action.SAVE",
                null, this, Audio188397_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188397_playlist.json");

        // Update the static playlist in the playlist manager, and then persist it.
        Audio188397_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

}
