/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. It keeps the on-screen controls (play and pause, seek bar, times, title, shuffle
 * and repeat icons) in step with local broadcasts from that service. For a plain list the playlist
 * is built at once from four parallel array resources. For an expandable list it is loaded or
 * expanded by Audio201823_PlaylistManager, whose broadcasts replace the playlist field and hand it
 * to the service. Shuffle and repeat modes live in shared preferences and are read back whenever
 * they are needed. The service binding and the three receivers exist from onStart to onStop, so UI
 * updates arrive only while the activity is visible.
 */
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
import android.graphics.Color;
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
 * Acting as both the adapter's click listener and its context-menu listener lets a row tap go to
 * playTrack and a long press build the per-row menu handled in onContextItemSelected.
 */
public class Audio201823 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabledByDefault = true;
    /**
     * A single resolver is shared by every instance of this activity; resolveTheme hands it the
     * current activity on each call.
     */
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    /**
     * These ids go to showDialog and removeDialog, and onCreateDialog and onPrepareDialog switch
     * on them; any other id is passed to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the permission request codes 1 to 3 that requestStoragePermission passes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected final boolean resolveTheme()
    {
        return helper.resolve(this, "none");
    }

    @Override
    public final String [] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-casing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        // The same string is the first argument of most Analytics.trackEvent calls in this class.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio201823_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must provide the recycler, the music_controls stub and contentAdLayout,
        // because onCreate looks each of them up; the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager has to exist before onStart, which registers three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio201823_activity_title);

        // inflate the music controls into their placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; setPlayPauseVisible reuses them and
        // looks them up again only while they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons all send their clicks to onClick, which
        // tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Later handlers call recyclerView.getAdapter() directly, so this view must exist in the
        // layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoringTrackInfo becomes true when a track-info dialog was showing or a metadata
        // lookup was pending at save time; it decides the stale time passed to loadPlaylist below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restoring the last failing URL keeps the metadata query skipped for that URL after
            // recreation.
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            // onPrepareDialog for the loading dialog reads pendingTrackItem to restart the lookup
            // when the restored dialog is shown again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll position defaults to 0 when the bundle has no value.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle writes the restored text back into statusText and into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressWhenReady asks onCreateOptionsMenu to start the refresh spinner once the
            // menu item exists.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // A fresh launch takes the track to play from the AutoPlayTrack extra, where -1 means
        // none. A recreation takes the saved value instead, which is already -1 once that track
        // has been started, so the track is not started twice.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        else if (savedInstanceState != null)
        {
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }
        playFirstPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives by broadcast once onStart has registered the receiver.
        if (!Audio201823_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded through the manager, which answers with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio201823_track_types,
                    R.array.Audio201823_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // don't reuse a stale playlist unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that is not expandable is built here from the four parallel arrays
                // (files, titles, descriptions, types) and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and id are used in startPlaylistExpand, so both builders describe
                // the same list.
                builder.path = "Audio201823/playlist_555693_214224_201823";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio201823_track_files,
                        R.array.Audio201823_track_titles,
                        R.array.Audio201823_track_descriptions,
                        R.array.Audio201823_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The id is the fully qualified class name of this activity.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start computes the expandable flags here; on recreation the bundle has
            // already set them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio201823_track_types,
                        R.array.Audio201823_track_files);
            }
            // startRefreshAnimation only sets progressWhenReady if the menu has not been created
            // yet.
            if (Audio201823_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotation stays -1 if the display is null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Color.WHITE stands for "not set", so applyToolbarColor takes the foreground colour of
        // the toolbar theme.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * A white background colour is ignored, so toolbarBackgroundColor and the controls bar keep
     * their previous colour; the accent colour is always passed on.
     */
    @Override
    protected final void applyThemeColors(int toolbarBackgroundColor, int accentColor)
    {
        if (toolbarBackgroundColor != Color.WHITE)
        {
            this.toolbarBackgroundColor = toolbarBackgroundColor;

            // The controls bar is found by the same id as the stub, through the root of the
            // inflated layout.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * Sets the accentColor and tintColor fields that updateRepeatIcon and updateShuffleIcon also
     * use later. With a white argument and no toolbar theme, accentColor keeps its earlier value,
     * which starts as 0xDFFFFFFF.
     */
    private void applyToolbarColor(int toolbarAccentColor)
    {
        if (toolbarAccentColor == Color.WHITE)
        {
            // not set - apply the default
            int nToolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (nToolbarThemeID != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, nToolbarThemeID));
            }
        }
        else
        {
            accentColor = toolbarAccentColor;
        }

        // tintColor starts as the accent and is replaced by a secondary colour derived from it
        // when a toolbar theme exists; inactive shuffle and repeat icons use it.
        tintColor = accentColor;
        // see if we should tint it to the color of the icons
        int nToolbarThemeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (nToolbarThemeID != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, nToolbarThemeID), accentColor);
        }

        ImageView imageView;

        // SRC_IN paints the whole icon in the given colour and keeps only its alpha. Play, pause,
        // previous, next, the title and both times take the accent colour; shuffle and repeat take
        // the tint colour.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            int color = accentColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            int color = accentColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onStart()
    {
        // The player type is read from preferences again on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindStarted blocks a second bindService between the call and onServiceConnected; onStop
        // clears both flags so the next start binds again.
        if ((!serviceBound) && (!bindStarted))
        {
            bindStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection receives
            // the binder.
            Intent intent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive service events;
        // unregister them in onStop
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilterAudio =
                    new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilterAudio.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilterAudio);
            }
        }

        // register to receive SetRingtone events;
        if (ringtoneReceiver == null)
        {
            // The filter actions are built from the ringtone service class name plus a suffix, and
            // SetRingtoneReceiver compares them against the same actions.
            IntentFilter intentFilterAudio =
                    new IntentFilter(SetRingtoneService.class.getName() +
                            ".RINGTONE_SET");
            intentFilterAudio.addAction(SetRingtoneService.class.getName() +
                    ".ERROR");
            intentFilterAudio.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilterAudio);
            }
        }

        // register to receive PlaylistManager events;
        if (playlistManagerReceiver == null)
        {
            // These five actions are the manager results that PlaylistManagerReceiver tells apart.
            IntentFilter intentFilterAudio =
                    new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilterAudio.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.ERROR");
            intentFilterAudio.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilterAudio);
            }
        }

        // Without a connected service this resets the controls to the idle "no track" state;
        // onServiceConnected calls it again once the binder arrives.
        updateMusicControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed here, according to the status the manager saved
        // last: EXPANDED starts a new expand, SAVED reloads with a 24-hour limit, and any other
        // status does nothing.
        if (this.playlistExpandable)
        {
            // get the last expand status
            AdManager.refresh();
            PlaylistStatus status = Audio201823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // 24 hours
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
        // don't call super
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and the playlist's player state and index go to this activity's own
        // preferences before it leaves the foreground.
        savePlaybackState();

        // Set to true in onRetainCustomNonConfigurationInstance and cleared on each pause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // The banner is reloaded into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expand already started with SAVE_AFTER_EXPANDING set, and a save in progress, both
        // save the file themselves, so no second save is sent while the manager is busy.
        if ((this.playlistExpandable) && (!Audio201823_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // The cache task is cancelled and dropped; its loops check isCancelled between items.
        if (infoTask != null)
        {
            // cancel if running
            infoTask.cancel(true);
            infoTask = null;
        }

        // bindService has been called whenever either flag is set, so the matching unbindService
        // happens here and the flags are cleared so onStart binds again.
        if (serviceBound || bindStarted)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindStarted = false;
        }

        // With the receivers unregistered, broadcasts that arrive while stopped do not touch the
        // views; the null fields tell onStart to register again.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stopped with the time left visible; onServiceConnected starts it again while paused.
        hideTrackTitleBlink();

        // setTrackTitle looks trackTitleView up again when it is null. progressUpdater returns
        // early on a null seekBar, which ends its one-second repost chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // if still running, cancel the task
        if (currentTask != null)
        {
            // A metadata lookup still running would otherwise post dialog work to an activity that
            // is being destroyed.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;

        // audioService outlives onStop and is dropped only here.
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
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Each key written here has to match the key onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        // The value saved is -1 once the requested track has been started, so a recreation does
        // not start it again.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);

        // store new tasks information to restart them
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is stored and onCreate falls back to 0.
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

        // The track-info texts are saved whether or not the dialog is showing, so a pending lookup
        // still has them after recreation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // statusText is saved so onCreate can show the same title before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One Toast is reused so that quick toggles replace its text instead of stacking several
     * toasts.
     */
    private Toast statusToast = null;
    /**
     * selectedIndex is given to TrackNames.getName when no share text could be built; it stays at
     * -1 unless something else sets it.
     */
    int selectedIndex = -1;
    /**
     * pendingType and pendingIndex carry one set-as-sound request through the permission dialog or
     * the settings screen. Type 1 is ringtone, 2 notification and 3 alarm; -1 in either field
     * means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * An ARGB colour of white with alpha 0xDF, kept until applyToolbarColor sets the real colours.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarBackgroundColor;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindStarted is
     * true from the bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Kept false, this flag makes onCreateOptionsMenu remove the share item.
     */
    private boolean shareMenuItemEnabled = false;
    /**
     * blinkTask's runnable flips this on each tick to alternate the visibility of the current
     * time.
     */
    private boolean blinkVisible = false;

    // resources
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * CacheSyncTask instance that onStop cancels and drops.
     */
    private CacheSyncTask infoTask;
    private View trackInfoView;

    /**
     * loadTrackInfo or the file metadata listener fill these fields, and onPrepareDialog shows
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask currentTask;
    /**
     * volatile makes a write from a metadata callback visible to later reads on any thread.
     */
    volatile String lastInvalidHtml;

    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null, a spinner request
     * is kept in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. Manager broadcasts replace it, and onServiceConnected replaces
     * it with the service's object when both describe the same list.
     */
    private Playlist playlist;
    private TrackInfoLoader infoLoader;

    private AudioService audioService;

    /**
     * Registered for the ringtone service's result and error actions; neither of them changes
     * anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    /**
     * Applies the results of the playlist manager's LOAD, EXPAND, SAVE and error broadcasts to
     * this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // the service is still playing this playlist (or none at all)
                boolean playingMatchedTrack = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().
                                        isSamePlaylist(playlist)));

                // The modes come from preferences so that the new list follows the user's current
                // settings rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static slot, not from the intent.
                Playlist tempPlaylist =
                        Audio201823_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist passes the new list to the service and tries to keep the
                    // service's current track selected in it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // savePlaylist also places this object in the manager's static slot before the
                    // SAVE action starts, so the file gets the current modes.
                    savePlaylist();

                    if (playingMatchedTrack == true)
                    {
                        // the playlist is still playing, so update
                        // the audioService immediately
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;  // start over
                    }

                    // The controls are refreshed only after the service holds the new list,
                    // because isPlayingThisPlaylist compares the two lists.
                    updateMusicControls();

                    // A paused track that belongs to the new list starts the blinking time display
                    // again.
                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // send an expand intent
                startPlaylistExpand();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as the loaded case, but without saving (the expand intent asks the
                // manager to save) and without refreshing the controls.
                boolean playingMatchedTrack = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().
                                        isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio201823_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingMatchedTrack == true)
                    {
                        // the playlist is still playing, so update
                        // the audioService immediately
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;  // start over
                    }
                }

                // The spinner stops whether or not the manager returned a list.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // nothing to do
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The extra holds the name of a PlaylistStatus constant; valueOf throws for a name
                // that is not a constant of that enum.
                String name = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (name != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    // Only ERROR_EXPANDING has an effect; saving and loading errors are ignored
                    // here.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                        }
                        break;
                        case ERROR_LOADING:
                        {
                        }
                        break;
                        case ERROR_EXPANDING:
                        {
                            // the expand is over, so stop the refresh animation
                            stopRefreshAnimation();
                        }
                        break;
                        default: { }
                    }
                }
            }
        }
    }

    /**
     * Turns the service's state, position, text and error broadcasts into changes to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This stops playback of some other list from changing these controls.
            if (!isPlayingThisPlaylist())
            {
                // ignore if this isn't the active playlist
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                String stateName = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing shows the new track name and the pause button, stops the blinking
                    // and resets the seek bar and time to zero.
                    case Preparing:
                    {
                        // get the new track name and save it
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        hideTrackTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;
                    // After onStop the seekBar field is null, so it is looked up again before
                    // being reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        hideTrackTitleBlink();
                        // The "no track" placeholder is left in place; any other title is blanked.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        // updateMusicControls resets the maximum and the times and starts
                        // progressUpdater when the service is playing.
                        updateMusicControls();

                        setPlayPauseVisible(true);
                        hideTrackTitleBlink();
                    }
                    break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                    {
                        setPlayPauseVisible(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                    break;
                    default:
                    break;
                }

                // The rows are redrawn after every state change so their per-track state follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the track seek bar
                if (seekBar != null)
                {
                    // The position is in the same units that TimeFormatter.format takes and that
                    // seekBar.setMax got from getDuration.
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackText = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Null or empty text is shown as the "no track" string.
                if (trackText == null || trackText.length() == 0)
                {
                    trackText = getString(R.string.no_track);
                }
                else
                {
                    // if it's stopped, clear the title instead of showing stale text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
            {
                // An error without a message leaves the title as it was.
                String message = intent.getStringExtra(
                        "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // display the error in the track text field
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceRef; the null checks below cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed now that isPlayingThisPlaylist can compare the lists.
            updateMusicControls();

            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // When the service holds a non-empty list that is the same as ours, its object is
            // adopted because it may carry newer fields. A non-empty list that is a different one
            // is left alone, so another list keeps playing. A missing or empty list is replaced
            // with ours.
            if ((playlist != null) && (audioService != null))
            {
                // get the playlist from the service, if it exists,
                // in case it has updated fields from another instance
                Playlist tempPlaylist = audioService.getPlaylist();
                if ((tempPlaylist != null) &&
                        (tempPlaylist.size() != 0))
                {
                    // if this is the same list as the current playlist,
                    // assign it and update the player
                    boolean playingMatchedTrack =
                            playlist.isSamePlaylist(tempPlaylist);
                    if (playingMatchedTrack == true)
                    {
                        playlist = tempPlaylist;
                        audioService.startPosition = 0;  // start over
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // drop the playlist into its place
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                else
                {
                    // the service has no playlist, so give it the known playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // if the intent specified a track, play it now
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Initialize button icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here; audioService and bindStarted keep their values.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connection that records the cache service; all of its uses in this class check
     * audioCacheService for null first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // The cache service is pointed at audio_cache.dat first and then given
            // Audio201823_cache.dat to merge, in that order.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio201823_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    // true if the cache service has a local file with this name
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Runs in the background to bring the cache service's entries in line with the playlist, the
     * files on disk and what the service is playing; the result says whether any entry changed.
     * The activity field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio201823 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task, or a run that changed nothing, leaves the rows as they are.
            boolean listChanged = ((Boolean)result).booleanValue();
            if ((this.isCancelled() == false) && (listChanged == true))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object [] params)
        {
            // success really means "at least one cache entry was changed".
            boolean success = false;

            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null))
            {
                // Both cache settings are read once for the whole run.
                boolean shouldKeepLocalCopy = CacheSettings.isCacheEnabled();
                boolean shouldDownloadTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service plays another list, no item here is current.
                    // AudioItem.empty() is used so that isSameAs() still has an item to compare
                    // against.
                    AudioItem currentTrack = (isSamePlaylist == true) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks for cancellation before each item, so a cancel stops it
                    // between items.
                    int listCount2 = activity.playlist.size();
                    for (int i = 0; (i < listCount2) &&
                            (this.isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // if this is in the cache list, update the UI if needed
                            String url = item.uri;
                            // With a different list playing, currentTrack is the empty item, so
                            // isSameTrack compares against that empty item instead of the
                            // service's current item.
                            boolean isSameTrack = item.isSameAs(currentTrack);
                            // Untracked URLs skip the cache fixes and go straight to the
                            // playback-state step below.
                            if (activity.audioCacheService.isTracked(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // With caching turned off, shouldKeepLocalCopy is false, so
                                // fileExists is false and the cached flag is cleared even if the
                                // file is still on disk.
                                if (cacheItem.cached == true)
                                {
                                    // if there is a local file, keep it
                                    boolean fileExists = shouldKeepLocalCopy &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = shouldKeepLocalCopy &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists == true)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }

                                // The state checked below is the one in cacheItem as it was
                                // fetched above.
                                CacheItem.CacheState newState = cacheItem.state;
                                // A QUEUED item starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (shouldDownloadTracks &&
                                        newState == CacheItem.CacheState.QUEUED)
                                {
                                    // only queue items that can be downloaded
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((newState == CacheItem.CacheState.PLAYING) ||
                                        (newState == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!isSamePlaylist) || (!isSameTrack))
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        success = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; any other service state leaves the
                            // entry alone.
                            if ((isSamePlaylist == true) && (isSameTrack == true))
                            {
                                if (activity.audioService.isPlaying() == true)
                                {
                                    CacheItem.CacheState state2;
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        state2 = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state2 = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setState(url, state2);
                                    success = true;
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int listCount = activity.playlist.size();
                    for (int i = 0; (i < listCount) && (this.isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached == true)
                                {
                                    // if the local file exists, keep it
                                    boolean fileExists = shouldKeepLocalCopy &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                    }
                                    else
                                    {
                                        // A kept cached file is not a change, so continue skips
                                        // the success flag at the end of this block.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = shouldKeepLocalCopy &&
                                            activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists == true)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Entries that are neither cached nor DOWNLOADED skip the
                                    // success flag too.
                                    continue;
                                }
                                success = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // playlist exists but not the cache service
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The Boolean is unboxed in onPostExecute.
            return new Boolean(success);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * BlinkTimer decides when this runs. blinkVisible starts false, so the first tick hides the
     * current time, the second shows it, and so on.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible == true)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service and playlist both exist and the service's list is the same as
     * ours; most control updates depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false);
    }

    /**
     * These views are found lazily and cached; onStop and playTrack clear some of them to force a
     * new lookup.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;

    /**
     * Copies the service position to the seek bar and time once, then posts itself again after
     * 1000 ms while the service plays. The chain ends when the service stops playing or the
     * service or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar == null)
                {
                    return;
                }

                int current = audioService.getCurrentPosition();
                if (current != -1)
                {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                }
                else
                {
                    // A position of -1 means none is available; the time text reads "0:00" in that
                    // case.
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Audio201823.this.progressUpdater, 1000);
                }
            }
        }
    };

    // keep the service's playlist in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the lists match, the index search is skipped, but the player state is still
                // copied below.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        // A service playing a different list is left alone and is not given the
                        // new list.
                        return;
                    }

                    int currentTemp = current.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is searched for.
                    if ((currentTemp == -1) ||
                            (AudioItem.areSame(current.getItem(currentTemp),
                                    audioService.getCurrentItem()) == false))
                    {
                        // See if we can find the current track in the
                        // new playlist, first by item, then by URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTemp = newPlaylist.indexOf(currentItem);
                            if (currentTemp == -1)
                            {
                                currentTemp = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTemp = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTemp))
                    {
                        newPlaylist.setCurrentIndex(currentTemp);
                    }
                }

                // make sure the current state is preserved
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after the index work and when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The type and index are stored first so that the permission callback knows what to do. The
     * type number also serves as the request code, which onRequestPermissionsResult maps back: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for an explanation, the request is made only after the user
            // confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio201823.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingType);
                                }
                                else
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            // The pending values stay set so onRequestPermissionsResult can act on them.
            return;
        }

        // Permission is already granted, so the sound is set right away.
        switch (type)
        {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is finished, so nothing is left pending.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener that tells them apart by BUTTON_POSITIVE; the back key
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only the first grant result is checked, and an empty array counts as refused. The pending
     * values are cleared afterwards for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The explanation dialog is always shown here; OK opens the system screen with
     * REQUEST_WRITE_SETTINGS, and its result comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens the settings page for this app.
                            intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        else
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions this method returns true.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // After the settings screen, a granted permission continues to the storage step with the
        // saved type and index, which both need to be set. Every result is still passed to the
        // superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // the user can now write settings, so run the pending request
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                // the user refused, so don't continue
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The framework creates each managed dialog once and reuses it, calling onPrepareDialog before
     * every show; removeDialog drops it, so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Closing through OK or back clears the flag, so a later save does
                                // not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            break;
            case DIALOG_LOADING_TRACK_INFO:
                {
                    // The indeterminate progress dialog stays up while the lookup runs; the back
                    // key cancels the lookup.
                    dialog = new ProgressDialog(this);
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // if still running, cancel the task and dismiss the dialog
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;

                                pendingTrackItem = null;

                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each optional section has a heading, a line and a text view; all three are shown
        // together when the text is non-empty and hidden with GONE otherwise. An empty title is
        // replaced with the track_has_no_title string instead.
        if (id == DIALOG_TRACK_INFO)
        {
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_LOADING_TRACK_INFO)
        {
            // Showing the loading dialog starts the lookup. A live stream uses MetadataTask unless
            // its URL is the last one that failed, which goes straight to loadTrackInfo with empty
            // metadata. A file uses AssetInfoTask or FileInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // skip the query if this URL already returned an invalid 7.html
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataTask.DownloadCallback metadataHandler =
                                new MetadataTask.DownloadCallback()
                        {
                            @Override
                            public final void onError(final String url, int errorCode)
                            {
                                // A bad response (-1) or an invalid page (-3) marks this URL so
                                // the next request skips the query. The empty result that
                                // follows still opens the dialog.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    // don't query this URL again
                                    lastInvalidHtml = url;
                                }
                            }

                            @Override
                            public final void onMetadataDownloaded(TrackMetadata2 result)
                            {
                                loadTrackInfo(item, result);
                            }
                        };

                        MetadataTask task = new MetadataTask(metadataHandler);
                        // currentTask is kept so that cancelling the progress dialog, or
                        // onDestroy, can cancel the lookup.
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        loadTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // For files, the dialog texts come from the item plus the tags; a null result
                    // leaves artist, album and year empty, and the stream-status text is always
                    // blank.
                    MetadataListener fileHandler = new MetadataListener()
                    {
                        @Override
                        public final void onMetadataLoaded(TrackMetadata result)
                        {
                            currentTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                            // The tags of the file give the artist, album and year.
                            trackInfoTitle = item.title;
                            trackInfoArtist = (result != null) ? result.artist : "";
                            trackInfoAlbum = (result != null) ? result.album : "";
                            trackInfoYear = (result != null) ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(fileHandler);
                        currentTask = task;

                        // set up the asset file descriptor and execute the task
                        try
                        {
                            String subpath = item.uri;
                            // The playlist folder decides where the asset is opened, as the
                            // existing comment shows.
                            String secondPath = (playlist != null) ? playlist.folder : null;
                            // The asset path is folder/url, or url alone when the folder is null
                            // or empty. For example, folder "tracks" and url "a.mp3" open
                            // "tracks/a.mp3".
                            String filename = secondPath + "/" + subpath;
                            if (secondPath == null || "".equals(secondPath))
                            {
                                filename = subpath;
                            }
                            AssetFileDescriptor descriptor =
                                    this.getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            currentTask = null;

                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        Toast.makeText(Audio201823.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(fileHandler);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to look up; the same posted error is shown
                // and an analytics event is sent.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                            Toast.makeText(Audio201823.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * With lastInvalidHtml set to "u1", "u1" gives false and "u2" gives true; null always gives
     * false.
     */
    private boolean isNewHtml(String url)
    {
        return ((url != null) && (!url.equals(lastInvalidHtml))) ? true : false;
    }

    /**
     * The task fields are cleared at once, while the dialog and field work is posted to the
     * handler so it runs on the main thread.
     */
    private void loadTrackInfo(final AudioItem item, final TrackMetadata2 result)
    {
        currentTask = null;

        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // gather the valid text for the whole dialog
                    String separator = System.getProperty("line.separator");
                    // The result is compared to TrackMetadata2.empty() by reference, so only a
                    // different object counts as metadata. A song title "X" on item "Radio" gives
                    // "Radio", two line separators, then "X".
                    if ((result != null) && (result != TrackMetadata2.empty()))
                    {
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    separator + separator +
                                    result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status picks the online string.
                        int resIdA = (result.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        Integer n1 = Integer.valueOf(result.currentListeners);
                        Integer n2 = Integer.valueOf(result.uniqueListeners);
                        Integer n3 = Integer.valueOf(result.peakListeners);
                        Integer n4 = Integer.valueOf(result.maxListeners);
                        Integer n5 = Integer.valueOf(result.bitrate);

                        // Five lines are joined by the line separator: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(resIdA) + separator +
                                getString(R.string.metadata_current_listeners, n1, n2) + separator +
                                getString(R.string.metadata_peak_listeners, n3) + separator +
                                getString(R.string.metadata_max_listeners, n4) + separator +
                                getString(R.string.metadata_bitrate, n5);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups never fill in artist, album or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // force a new dialog and show it
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label depends on whether onError marked this URL before the posted work
                    // ran.
                    if (isNewHtml(item.uri) == true)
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
    }

    /**
     * A missing TelephonyManager counts as phone-capable; a device reporting PHONE_TYPE_NONE, such
     * as a Wi-Fi-only tablet, does not.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for TYPE_RINGTONE only, a phone. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back by broadcast.
     */
    private void setAsRingtone(int itemId, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(itemId)) ?
                        playlist.getItem(itemId) :
                        null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // a live stream can't be saved as a sound
                        Toast.makeText(Audio201823.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // there is no phone to ring
                        Toast.makeText(Audio201823.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // kick off the service to create the ringtone
                        // and let the broadcast receiver handle the message
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(SetRingtoneService.class.getName() +
                                        ".AUDIO_ITEM", item);
                        String bestFolder = playlist.folder;
                        intent.putExtra(SetRingtoneService.class.getName() +
                                ".AUDIO_FOLDER", bestFolder);
                        intent.putExtra(
                                SetRingtoneService.class.getName() +
                                        ".RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    // error: could not get the selected item
                    Toast.makeText(Audio201823.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // error: no playlist
                Toast.makeText(Audio201823.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio201823.this,
                    getString(
                    R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws. The callers in
     * this class pass one of those three.
     */
    private String getMediaTypeName(int mediaType)
    {
        String name;

        switch (mediaType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
            }
            break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }

        return name;
    }

    private String buildShareText(AudioItem item)
    {
        // Builds "Title (Artist, Album, Year)" from only the parts present, then adds a space and
        // the URL if it may be shared. For example, title "T", artist "A", album "B" and a
        // shareable URL u give "T (A, B) u". Without a title, the URL alone is used, else an empty
        // name. A non-empty name goes through listening_to; an empty one is returned as is.
        String name = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) &&
                        (artist.length() > 0));
                boolean hasAlbum = ((album != null) &&
                        (album.length() > 0));
                boolean hasYear = ((year != null) &&
                        (year.length() > 0));

                // With only a year "1999" the text is "T (1999)"; with album "B" and year "1999"
                // it is "T (B, 1999)".
                if ((hasArtist == true) ||
                        (hasAlbum == true) ||
                        (hasYear == true))
                {
                    // create "Title (Artist, Album, Year)" with items
                    // that exist
                    title += " (";

                    if (hasArtist == true)
                    {
                        title += artist;
                        if (hasAlbum == true)
                        {
                            title += ", " + album;
                        }
                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        title += album;
                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // The title is never empty at this point, so the space is always added before the
                // URL.
                if (item.hasShareableUri() == true)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                name = title;

            }
            else
            {
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                {
                    name = item.uri;
                }
            }
        }

        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist and a start position of 0 before the PLAY
                    // intent; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // start over
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio201823_activity_title);
                    Analytics.trackEvent(getActivityType(), "Play", "Audio201823");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, previous goes to the service; otherwise only
                // the local index moves and the rows are redrawn, and nothing starts playing.
                if (isPlayingThisPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                    // error: no playlist
                    Toast.makeText(Audio201823.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Next works the same way, with MANUAL as the reason for advancing the local list.
                if (isPlayingThisPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                    // error: no playlist
                    Toast.makeText(Audio201823.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between two states; setShuffleMode stores the new mode and shows
                // the toast.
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
                // Each tap moves on one step: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                    break;
                }
            }
        }
    }

    // play a specific track
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // start over
            audioService.setAutoResume(false);

            // launch the service in case it's not running
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);
            // Clearing the title view makes updateMusicControls set the new track's title, since
            // it refills the title whenever trackTitleView is null.
            trackTitleView = null;
            if (serviceBound == false)
            {
                bindStarted = true;
                // The play intent is reused for binding when the service is not bound yet.
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateMusicControls();
            }
        }
    }

    /**
     * A named preferences file stores REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences, which holds the scroll and track state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local list, the icon and preferences, in that order;
     * commit writes synchronously before any toast.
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

        updateRepeatIcon(repeatMode);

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

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * The local list is reshuffled when SHUFFLE is chosen. The service's list gets the mode too,
     * but is shuffled only when its order differs from ours, so a list whose order already matches
     * is not shuffled a second time.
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

        Playlist current = (audioService != null) ? audioService.getPlaylist() : null;
        if (current != null)
        {
            current.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (current.hasSameOrder(playlist) == false)
                    {
                        current.shuffle();
                    }
                }
                else
                {
                    current.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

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

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Preferences default to OFF; valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The first fully visible row is saved as listIndex for refreshPlaylistView, and -1 becomes 0.
     * The player state name and current index are saved along with it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // save the scroll position
            int h = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (h == -1)
            {
                // failsafe in case no items show
                h = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", h);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.
                                        name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept only when shareMenuItemEnabled is set; otherwise it is removed.
        if (shareMenuItemEnabled == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            // remove the options
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner that was asked
        // for earlier starts as soon as the item exists.
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu receives the same inflater and menu, and its result
        // is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode to select the menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode to select the menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                    break;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // save the state of the current playlist and expand it again
                savePlaybackState();
                startPlaylistExpand();

                getEventPrefix();
                getString(R.string.Audio201823_activity_title);
                Analytics.trackEvent(getActivityType(), "Refresh", "Audio201823");
                Analytics.trackEvent(getActivityType(), "Refresh",  null);

                handled = true;
            }
            break;
            case R.id.stop:
            {
                // stop the service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;
            case R.id.share:
            {
                String shareText = "";

                // With the service holding a track, the text is listening_to with the now-playing
                // name, followed by the URL if it may be shared. Without one, the text is built
                // from the local list's current item.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    // use the now playing text
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) &&
                            (!name.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, name);

                    }

                    // also use the current URL if it can be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUri())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // use the playlist anyway
                    shareText = (playlist != null) && (playlist.getCurrentIndex() != -1) ?
                            buildShareText(playlist.getCurrentItem()) :
                            "";
                }

                // As a last resort, the name comes from TrackNames for selectedIndex.
                if (shareText.length() == 0)
                {
                    // use something rather than nothing
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
            }
            break;
            // Shuffle Mode group
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Leaving handled false also runs super.onOptionsItemSelected through the final
                // OR.
                handled = false; // update the menu, too
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // update the menu, too
            }
            break;
            // Repeat Mode group
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat items are not handled here and go to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            }
            break;
            default:
            {
                handled = false;
            }
            break;
        }

        // The superclass is called only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each item id is the row position, and the group id picks the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone entry also requires isPhoneCapable.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // don't show the ringtone if this is not a phone
            if ((ringtoneEnabled == true) && isPhoneCapable())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, not a resource id.
        int position = item.getItemId();

        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Group 6 stores the item and shows the loading dialog; onPrepareDialog then
                // starts the lookup.
                case 6:
                {
                    // show track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // start a task to show the information
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Groups 1 to 3 check write-settings access first and then storage permission,
                // passing the same type number along.
                case 1:
                {
                    if (ringtoneEnabled == true)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (notificationEnabled == true)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (alarmEnabled == true)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                // Sharing a row uses buildShareText and falls back to the TrackNames name when
                // that text is empty.
                case 4:
                {
                    if (shareEnabled == true)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String message = buildShareText(audioItem);

                                if (message.length() == 0)
                                {
                                    // use something rather than nothing
                                    message = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                // error: playlist exists but not the item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // error: no playlist
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                default:
                {
                    // Groups 11 to 19 act on playback or the cache for that row; any other group
                    // goes to the superclass.
                    switch (groupId)
                    {
                        // Download then play: a PendingIntent for the PLAY action carries the
                        // index, playlist id, manager prefix, title and a nested PendingIntent
                        // that reloads the playlist. Each one gets its own IdGenerator.next()
                        // request code, since PendingIntents that differ only in extras would
                        // otherwise be matched and reused with old extras.
                        case 11:
                        {
                            // download the item, then play it with the pending intent
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    if (audioItem.isDownloadable()
                                            && (!audioItem.type.isLiveStream()))
                                    {
                                        int nextIndex = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title =
                                                audioItem.title;

                                        Intent sendIntent = new Intent(
                                                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                        sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                                position);
                                        sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE",
                                                0);
                                        if (currentPlaylist != null)
                                        {
                                            sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio201823_PlaylistManager.getActionPrefix());
                                        if ((title != null) && (!title.isEmpty()))
                                        {
                                            sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE",
                                                    title);
                                        }

                                        // reload the playlist when the audio service starts
                                        Intent laterIntent = Audio201823_PlaylistManager.
                                                loadIntent(this,
                                                        "Audio201823_playlist.json");
                                        sendIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(
                                                        this,
                                                        IdGenerator.next(),
                                                        laterIntent,
                                                        0));

                                        PendingIntent startIntent =
                                                PendingIntent.getService(
                                                        this,
                                                        nextIndex,
                                                        sendIntent,
                                                        0);
                                        if (startIntent != null)
                                        {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with AUTOPLAY true carries the
                                            // start intent.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.startDownload(audioItem.uri,
                                                        false, true, startIntent);
                                            }
                                            else
                                            {
                                                Intent cacheIntent = new Intent(
                                                        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        this.getApplicationContext(),
                                                        AudioCacheService.class);
                                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                        audioItem.uri);
                                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                                        true);
                                                cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                                        startIntent);
                                                startService(cacheIntent);
                                            }

                                            getEventPrefix();
                                            getString(R.string.Audio201823_activity_title);
                                            Analytics.trackEvent(getActivityType(), "Play", "Audio201823");
                                        }
                                        else
                                        {
                                            // error: unable to start service
                                            Toast.makeText(Audio201823.this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Group 12 queues a download without autoplay, under the same downloadable
                        // and not-live conditions.
                        case 12:
                        {
                            // queue the item for download
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if ((audioItem != null) && audioItem.isDownloadable()
                                        && (!audioItem.type.isLiveStream()))
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(
                                                audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                                "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                audioItem.uri
                                        );
                                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        case 13:
                        {
                            if ((playlist != null) && (audioCacheService != null))
                            {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null)
                                {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                        // Groups 14 and 15 both play the row.
                        case 14:
                        {
                            // play the current audio item
                            playTrack(position);

                            getEventPrefix();
                            getString(R.string.Audio201823_activity_title);
                            Analytics.trackEvent(getActivityType(), "Play", "Audio201823");
                        }
                        break;
                        case 15:
                        {
                            playTrack(position);

                            getEventPrefix();
                            getString(R.string.Audio201823_activity_title);
                            Analytics.trackEvent(getActivityType(), "Play", "Audio201823");
                        }
                        break;
                        // Pause acts only when the row is the current track of the list the
                        // service is playing.
                        case 16:
                        {
                            // pause the service
                            if ((audioService != null) &&
                                    (playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(position) == true))
                            {
                                audioService.startPosition = 0;  // start over
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                        // Stop uses the same guard as pause.
                        case 17:
                        {
                            // stop the service
                            if ((audioService != null) &&
                                    (playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(position) == true))
                            {
                                audioService.startPosition = 0;  // start over
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                        // For the current track, the service seeks to 0 and the cached progress is
                        // reset; for other rows only the cached progress is reset, which needs the
                        // cache service. The rows are redrawn when either happened.
                        case 18:
                        {
                            // cancel the work item
                            if ((audioService != null) && (playlist != null))
                            {
                                boolean cancel = false;
                                if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(position)))
                                {
                                    audioService.startPosition = 0;  // start over
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(
                                                playlist.getUri(position),
                                                0);
                                    }
                                    cancel = true;
                                }
                                else if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(
                                            playlist.getUri(position),
                                            0);
                                    cancel = true;
                                }

                                if (cancel == true)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                        // The cached file is deleted through the bound service, or through a
                        // DELETE intent when it is not bound.
                        case 19:
                        {
                            // delete the cached file of the audio item
                            if (playlist != null)
                            {
                                AudioItem audioItem =
                                        playlist.getItem(position);

                                if (audioItem != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.deleteCachedFile(
                                                audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                                "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                        default:
                        {
                            return super.onContextItemSelected(item);
                        }
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Every group handled above returns true.
        return true;
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTime(String newTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(newTime);
        }
    }

    private void setCurrentTime(String newTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * The last title text set; onSaveInstanceState stores it, and it is compared with the no_track
     * string to detect the placeholder.
     */
    private String statusText;

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinking and forces the current time visible; it does nothing if the time view has
     * not been looked up yet.
     */
    private void hideTrackTitleBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shared Toast gets the new text and is shown again; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(Audio201823.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
     * colour; OFF and any other mode show the repeat icon in the tint colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The accent filter set on the next line replaces this one.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * SHUFFLE only changes the colour to the accent and keeps the current drawable; the other
     * modes set the shuffle drawable in the tint colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is shown. For example, playing true while another list plays
     * still shows play.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        // show the pause button only while this playlist is playing
        boolean enablePlayPause = (playing == true) && (isPlayingThisPlaylist() == true);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (enablePlayPause == true)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (enablePlayPause == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The adapter is created the first time and only given the new list after that; then the list
     * scrolls to the saved row. A requested track starts if the service is stopped, or paused on
     * another list; when it is playing or paused on this list nothing starts. Without a connected
     * service the request is kept for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // configure the list with the data
        if (this.recyclerView.getAdapter() == null)
        {
            // This activity is passed three times, apparently as context, context-menu listener
            // and click listener, matching the interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio201823));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist); // drop in the new playlist
            }
        }

        // scroll to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int count = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(count);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingMatchedTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (!playingMatchedTrack)
                    {
                        playTrack(autoPlayTrack);
                    }
                }

                // The request is used up even when nothing was started.
                autoPlayTrack = -1;
            }
            else if (playFirstPending)
            {
                boolean playingMatchedTrack = playlist.isSamePlaylist(audioService.getPlaylist());

                // start with the first song in the playlist
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!playingMatchedTrack)
                    {
                        playTrack(0);
                    }
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Sends LOAD with the file name and maximum age; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long staleTime)
    {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.action.LOAD",
                null,
                this,
                Audio201823_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio201823_playlist.json");
        // only load the playlist if it's not older than the stale time
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleTime);

        startService(intent);
    }

    /**
     * The static slot must be set before the service starts so that the manager saves this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.action.SAVE",
                null,
                this,
                Audio201823_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio201823_playlist.json");
        Audio201823_PlaylistManager.setCurrentPlaylist(playlist); // give the service a static copy of the current playlist
        startService(intent);
    }

    /**
     * The seek bar is looked up on every call, and nothing happens without one. With no service,
     * or with another list playing, the controls go to the idle state; otherwise they are filled
     * from the service and the seek listener is installed again.
     */
    private void updateMusicControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if ((audioService == null) ||
                    (playingThisPlaylist == false))
            {
                // disable the seek bar and button
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // hide the button and update the tickers
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The maximum is the duration, so positions from the service map straight onto
                // progress.
                seekBar.setMax(audioService.getDuration());

                // only populate the title if none is shown yet
                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int current = audioService.getCurrentPosition();
                if (current != -1)
                {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // progressUpdater keeps reposting itself after this first post while the service
                // plays.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // act on the seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only on this list; the time text follows the drag
                    // either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        // update the text field even if nothing is playing
                        setCurrentTime(TimeFormatter.format(progress));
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

            // The buttons are set last, from whether the service is playing now.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * The manager's static slot is seeded with a list built with the same path, id and modes
     * before EXPAND starts. The intent names the four resource arrays and the file, and asks for a
     * save after expanding.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio201823.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio201823_PlaylistManager.class);

        // set the current playlist before starting
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = "Audio201823/playlist_555693_214224_201823";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio201823_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio201823_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio201823_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio201823_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio201823_track_types);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio201823_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The refresh item's action view is expanded when the item exists; otherwise the request is
     * kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // start it once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared even when there is no menu item, so a deferred spinner does not
     * start later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;  // track the current orientation

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio201823_activity_title);
        Analytics.trackEvent(getActivityType(), "Play", "Audio201823");
    }
}
