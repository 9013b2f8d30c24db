/*
 * Drives one audio playlist screen. It builds or loads the playlist, lists it in a RecyclerView,
 * and controls playback through a bound AudioService, sending commands as start intents and
 * reading state back from the service object and from local broadcasts. Playlists that
 * Playlist.isExpandable reports as expandable go through Audio189221_PlaylistManager, whose
 * PLAYLIST_* broadcasts deliver the playlist to PlaylistManagerReceiver; other playlists are built
 * from resource arrays in onCreate. Track info uses two managed dialogs: showDialog(3) shows a
 * progress dialog whose onPrepareDialog starts the fetch, and the result fills the trackInfo*
 * fields before dialog 2 shows them. Ringtone requests keep pendingType and pendingIndex across
 * the settings and storage permission steps.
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; updateList passes this activity to the PlaylistAdapter constructor three
 * times.
 */
public class Audio189221 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one resolver serves all instances of this activity; resolveTheme asks it to
     * resolve this activity against the name "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    private int backgroundColor;
    /**
     * Foreground colours used until applyColors replaces them. primaryColor tints the play, pause,
     * prev and next buttons and the time and title texts; secondaryColor tints shuffle and repeat
     * while those modes are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the ScrollView in dialog 2. onSaveInstanceState reads it from the
     * live view, onCreate restores it with a default of 0, and onPrepareDialog scrolls back to it;
     * each path that shows new info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2. onPrepareDialog hides a section when its value is null or empty, so
     * setting one of these to an empty string removes that heading, line view and text from the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo so a recreated activity can tell a fetch was pending, and cleared when info
     * is shown, the asset cannot be opened, the progress dialog is cancelled or the activity is
     * destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The task started in onPrepareDialog for dialog 3, kept so that onDestroy and the progress
     * dialog's cancel listener can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that isNewHtml treats as already failed, so a repeat info request for it skips
     * the download. Saved under the key LastBad7Html. Being volatile, a write from one thread is
     * seen at once by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Index handed to TrackNames.getName when the share text built from the service and playlist
     * comes out empty.
     */
    int trackIndex = -1;

    /**
     * Track to play once both the playlist and the service are ready, or -1 for none. A fresh
     * start reads it from the AutoPlayTrack intent extra; after recreation it comes from the
     * bundle, so a track already played and reset to -1 does not play again. updateList and
     * onServiceConnected each consume it.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onCreate
     * loads through the manager, whether onStop saves, and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it survives recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the refresh animation once the item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * When true, track 0 plays once playlist and service are both ready; onCreate sets it false,
     * and updateList and onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Ringtone request waiting for permission: 1 ringtone, 2 notification sound, 3 alarm, the same
     * numbers as the context menu groups and the permission request codes. -1 means nothing is
     * pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingType and reset
     * to -1 with it.
     */
    private int pendingIndex = -1;

    /**
     * The activity's playlist. When the service connects already holding the same playlist, this
     * field is replaced by the service's instance, so later changes to its modes or index are seen
     * by both.
     */
    private Playlist playlist;
    /**
     * Overwritten in each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Made on first use by showToast and reused afterwards, so a new message replaces the text on
     * the same toast instead of creating another one.
     */
    private Toast toast = null;

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio189221_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then obtains the playlist by one of three paths:
     * waiting on a manager that is already loading or expanding, asking the manager to load an
     * expandable playlist, or building a plain one from resources at once. Colours are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onStart registers all three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio189221_activity_title);

        // The music controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated
        // root with the id it has in its own layout instead of giving it an id from the stub; if
        // inflate returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are fields looked up only while still null; updatePlayButtons
        // later switches their visibility, so they keep their references.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton !=  null) {
            pauseButton.setOnClickListener(this);
        }

        // The other buttons are only given a click listener here; a button missing from the layout
        // is skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton !=  null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows dialog 2 was open or a fetch was pending; for an
        // expandable playlist it makes the load use a maximum age of 0.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfo = trackInfoShowing;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Only present when a fetch was in progress at save time, so a null here means no
            // fetch was pending.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pendingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the last track title before the service reconnects, so the title line is not
            // blank in the meantime.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Both flags are restored here and read again in onCreateOptionsMenu, which may run
            // after onCreate.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // A fresh start takes the track from the launching intent; a recreated activity takes
            // the saved value, which is -1 once the track has been played.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no second load is started; the playlist
        // then arrives through PlaylistManagerReceiver. The expandable flags are computed only on
        // a fresh start, since the bundle already restored them otherwise.
        if (Audio189221_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio189221_track_types, R.array.Audio189221_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion starts the refresh progress; a load that is in progress does not.
            if (Audio189221_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        } else {
            // An expandable playlist is loaded by the manager. 86400000 ms is one day and goes out
            // as the MAX_AGE_MILLISECS extra; when track info was showing or being fetched, 0 is
            // sent instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio189221_track_types, R.array.Audio189221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (trackInfoShowing || pendingInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);

            } else {
                // A plain playlist is built directly from the four parallel resource arrays, with
                // shuffle and repeat read from saved preferences and the class name as its id, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio189221/playlist_555693_214224_189221";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio189221_track_files, R.array.Audio189221_track_titles,
                        R.array.Audio189221_track_descriptions, R.array.Audio189221_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in lastRotation; a missing display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no explicit foreground colour, so applyColors takes it from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Chooses primaryColor from foreColor, or from the toolbar theme when foreColor is -1 and the
     * theme attribute resolves, then derives secondaryColor from primaryColor through the same
     * theme. Primary tints play, pause, prev, next, the title and both time texts; secondary tints
     * shuffle and repeat. Views missing from the layout are skipped.
     */
    private void applyColors(int foreColor) {
        if (foreColor != -1) {
            primaryColor = foreColor;
        } else {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }

        // secondaryColor keeps primaryColor's value when no toolbar theme is found.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton !=  null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton !=  null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * A backColor of -1 leaves the controls' background as it is; foreColor is passed on to
     * applyColors, where -1 means the theme's colour.
     */
    @Override
    protected final void applyThemeColors(int backColor, int foreColor) {
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(foreColor);
    }

    private static String eventName() {
        // Returns "audio_event"; the callers in this class ignore the result.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Player type is read again on each start. The service is bound only when it is neither bound
     * nor already requested; bindRequested lets onStop unbind a bind that has not connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so repeated start and stop pairs register each receiver
        // once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The actions are built from the manager's action prefix, matching the strings that
        // PlaylistManagerReceiver compares.
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter(Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(Audio189221_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar, buttons and title with the service; before the service connects it
        // shows the stopped state.
        updateSeekBar();
    }

    /**
     * For expandable playlists, a restart refreshes ads and acts on the status the manager stored:
     * EXPANDED starts a new expansion and SAVED reloads the saved file with a one-day maximum age.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio189221_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

    private int lastRotation = -1;

    /**
     * Saves the list position and current track whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty without a call to super, so the superclass's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service is unbound, and the three receivers are
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio189221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind that was requested but has not connected still needs unbindService, so
        // bindRequested is checked as well as serviceBound.
        if ( serviceBound || bindRequested ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are dropped so the next updateSeekBar or setTrackTitle looks the views
        // up again.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped and the current time made visible, so it is not left hidden partway
        // through a blink.
        if ( blinkTimer != null ) {
            blinkTimer.stop();
        }
        if ( timeCurrent != null ) {
            timeCurrent.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh item and clears startProgressWhenReady, so no refresh animation is
        // left pending.
        stopRefresh();
    }

    /**
     * Cancels a running info task so it cannot call back into a destroyed activity, and forgets
     * the item being fetched.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. GettingTrackInfo is written only while a fetch
     * is pending, so its absence restores null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while dialog 2 is showing and its
        // ScrollView exists; otherwise nothing is written and onCreate falls back to 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist built
     * with only the path, modes and id set becomes the manager's current playlist first, the
     * resource ids and file name go as extras, and SAVE_AFTER_EXPANDING asks for a save when done.
     * PlaylistManagerReceiver stops the refresh on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(Audio189221_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio189221_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio189221/playlist_555693_214224_189221";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist p = builder.build();
        Audio189221_PlaylistManager.setCurrentPlaylist(p);

        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189221_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189221_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189221_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189221_track_types);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189221_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefresh();
    }

    /**
     * The adapter is created only the first time; after that only its playlist is swapped. Then
     * the list scrolls to the saved listIndex, and any pending auto-play is acted on if the
     * service is bound.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio189221);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager !=  null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Example: with autoPlayTrack 2 while the service plays another list,
            // nothing plays, yet autoPlayTrack is still reset to -1 so it does not fire later.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else
            if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick( int index ) {
        // Negative positions are ignored.
        if ( index < 0 ) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio189221_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio189221");
    }

    /**
     * Sets the current index on the activity's playlist first, even when it then returns because
     * the adapter has no item at that index or the service is not bound. Otherwise it hands this
     * playlist to the service with position 0 and no auto-resume, and starts the service with its
     * play action and the index.
     */
    private void playTrack( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        String action = audioService.getPlayAction();

        Intent playIntent = new Intent(action, null, this, audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
        startService(playIntent);

        // With the view dropped, the next updateSeekBar writes the service's now-playing text into
        // the title.
        trackTitleView = null;

        // If the service is not bound yet, the play intent is also used to bind; if it is bound,
        // the UI syncs at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private SharedPreferences prefs() {
        // A named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity's getPreferences file that holds the list position.
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the icon, stores the
     * mode name with commit, which writes synchronously, and shows infoText as a toast when it is
     * not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String infoText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((infoText != null) && (infoText.length() > 0)) {
            showToast(infoText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE, then updates the icon, stores the mode name and shows infoText if
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the
                // activity's. When both fields refer to the same instance, as after
                // onServiceConnected adopts the service's playlist, it was already shuffled above
                // and is not shuffled a second time.
                if ( (playlist != null) ? (!svcPlaylist.hasSameOrder(playlist)) : true ) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((infoText != null) && (infoText.length() > 0)) {
            showToast(infoText);
        }
    }

    /**
     * The stored name decides, defaulting to OFF. The playlist and service fallbacks are reached
     * only when prefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The stored name decides, defaulting to SEQUENTIAL. The playlist and service fallbacks are
     * reached only when prefs() returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePosition() {
        if ( layoutManager !=  null ) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is wholly visible, for
            // example on an empty list, and 0 is stored instead. Player state and current track
            // are saved only when there is a playlist.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is shown as an action when shareAction is set and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a refresh asked for before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's createOptionsMenu with the same inflater and menu and returns its
        // result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the submenu items matching the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Modes other than ONE_TRACK and ALL_TRACKS check the off item.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem !=  null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here; anything not handled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat choices need a playlist; without one they stay unhandled and pass to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service only if it is bound; the item counts as handled either
            // way.
            case R.id.stop:
                handled = true;
                if ((audioService != null)) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll position is saved first so updateList can restore it when the expanded
            // playlist arrives. Two Refresh events are sent, one labelled with the activity name
            // and one with a null label.
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio189221_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio189221");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            // With a service track and now-playing text X, the text becomes listening_to formatted
            // with X, followed by a space and the current item's URI if that is shareable. Without
            // a service track, the playlist's current item goes through buildShareText. If the
            // text is still empty, TrackNames provides the fallback.
            case R.id.share:
                handled = true;
                String trackPath = "";
                AudioItem item2 = null;
                String trackText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    trackText = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so the share text starts empty
                    // and may hold only the URI.
                    if ((trackText != null) && (trackText.length() > 0)
                            && (!trackText.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackText);
                    } else {
                        trackText = "";
                    }
                    item2 = audioService.getCurrentItem();
                    if ( (item2 != null) && item2.hasShareableUri() ) {
                        if ( trackText.length() > 0 ) {
                            trackText += " ";
                        }
                        trackPath = item2.uri;
                        trackText += trackPath;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as this activity; prev,
        // next, the seek bar and AudioServiceReceiver drive the service only in that case.
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry's item id is the track index and its group id picks the action in
     * onContextItemSelected. Invalid indexes add nothing. The ringtone entry also needs telephony,
     * and notification, alarm and share need their flags.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index ) {
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled ) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if ( alarmEnabled ) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if ( shareEnabled ) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 is not a track
     * and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch ( item.getGroupId() ) {
            // Groups 1 to 3 take the settings permission path first when system settings cannot be
            // written, otherwise go straight to the storage permission; the group number is reused
            // as the ringtone type code.
            case 1:
                handled = true;
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                handled = true;
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                handled = true;
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            // Shares one track's text built by buildShareText, falling back to the TrackNames
            // name; a missing item or playlist gives an error toast instead.
            case 4:
                handled = true;
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String trackText = buildShareText(trackItem);

                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Remembers the item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch for trackInfoItem.
            case 6:
                handled = true;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;

            // Cancels the track's download through the cache service, if it is bound.
            case 13:
                handled = true;
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Downloads only a downloadable, non-live item, through the bound cache service or
            // else by starting AudioCacheService with the DOWNLOAD action and AUTOPLAY false.
            case 12:
                handled = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound cache service, or by starting
            // AudioCacheService with the DELETE action.
            case 19:
                handled = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Download then play: a PLAY intent for this track, with player type, playlist id,
            // manager prefix and title, is wrapped in a PendingIntent and passed along with the
            // download. A second PendingIntent loading the saved playlist file rides inside it.
            // Each gets its request code from IdGenerator.next(), so a new PendingIntent is not
            // matched to an earlier one made with the same code.
            case 11:
                handled = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        int downloadRequestId = IdGenerator.next();

                        Playlist p = playlist;
                        String title = trackItem.title;

                        Intent playAction = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", p.id);
                        }
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189221_PlaylistManager.getActionPrefix());

                        // The title extra is added only when the title is non-empty.
                        if ((title != null) && (!title.isEmpty())) {
                            playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }

                        Intent loadPlaylist = Audio189221_PlaylistManager.createLoadIntent(this, "Audio189221_playlist.json");
                        PendingIntent replayIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", replayIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestId, playAction, 0);
                        // A null PendingIntent gives the unable-to-start toast and no download.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio189221_activity_title);

                            Analytics.trackEvent("Audio", "Play", "Audio189221");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the track through playTrack and send a Play event.
            case 14:
                handled = true;
                playTrack(index);

                eventName();
                getString(R.string.Audio189221_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio189221");
                break;

            case 15:
                handled = true;
                playTrack(index);

                eventName();
                getString(R.string.Audio189221_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio189221");
                break;

            // Restart from the beginning: if this track is the service's current track on this
            // playlist, the service seeks to 0 and the cached progress is reset; otherwise only
            // the cached progress is reset, and only if the cache service is bound. The list then
            // redraws to show the reset.
            case 18:
            {
                handled = true;
                boolean updateList = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isSamePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String path = playlist.getUri(index);
                            cacheService.setProgress(path, 0);
                        }
                        updateList = true;
                    } else
                    if ((cacheService != null)) {
                        String path = playlist.getUri(index);
                        cacheService.setProgress(path, 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Stops the service only when this track is its current track on this playlist.
            case 17:
                handled = true;
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isSamePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Pauses the service only when this track is its current track on this playlist.
            case 16:
                handled = true;
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isSamePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the request, then acts on the storage permission. If it is missing, a rationale
     * dialog comes first when the system asks for one, otherwise the request goes out at once with
     * the ringtone type as request code. If granted, the sound is set at once and the request
     * cleared. Example: type 2 on index 5 with permission granted calls setAsRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] ringtonePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Runs later from the dialog, so it uses pendingType as the
                                // request code, which onRequestPermissionsResult maps back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio189221.this, ringtonePermissions, pendingType);
                                break;

                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }};

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, positive, cancel);
            } else {
                String[] ringtonePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, ringtonePermissions, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener positive,
                             DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types used in requestStoragePermission. An empty
     * grantResults array counts as denied. The pending request is cleared in all cases, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
     * Records the request and asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel or
     * dismissal drops the request.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, positive, cancel);
    }

    /**
     * Write access to system settings is checked from API 23 (M) on; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * True while dialog 2 should be showing. It is saved as ShowingTrackInfo, cleared by the
     * dialog's OK button or cancel, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, so it
     * runs on the looper of the thread that constructed the activity. If the handler were null
     * nothing would be shown.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata2 metadata ) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null metadata and the TrackMetadata2.empty() instance both count as no
                    // metadata, compared by reference, and leave only the item title with the
                    // trackInfoShoutcast text empty.
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, two line
                        // separators and then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline chosen by a non-zero status, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not filled on this path, so their sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    // The event label records whether the item's URI is still unmarked in
                    // lastBadHtml at the time the dialog is shown.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewHtml( String path ) {
        // False for a null path or the path held in lastBadHtml. Example: once lastBadHtml holds
        // URI U, a new info request for U skips the download and shows empty metadata.
        return ((path != null) && (!path.equals(lastBadHtml)));
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch ( id ) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only if a task exists; trackInfoItem is cleared so the
                        // state is no longer saved as a pending fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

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
     * For id 2 it copies the trackInfo* fields into the view; for id 3 it starts fetching info for
     * trackInfoItem. Because the fetch starts here, each showDialog(3) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless trackInfoShowing is set and the view exists.
            if (!trackInfoShowing) return;
            if (trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the track_has_no_title string.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each section has a heading view, a _line view and a text view, shown or hidden
            // together; a null or empty value hides all three with GONE.
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View view2 = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            view2 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            view2 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (view !=  null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView !=  null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            view2 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (view !=  null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView !=  null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable so it runs after the new
                    // text is laid out; only the description branch restores the scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else
        if ( id == 3 ) {
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                // A live stream downloads its metadata unless its URI is already in lastBadHtml,
                // in which case the dialog is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio189221_MetadataCallback callback = new Audio189221_MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Other items read metadata from the file: assets through an
                    // AssetFileDescriptor, anything else by URI.
                    trackInfoItem = item;
                    Audio189221_InfoCallback callback = new Audio189221_InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is the playlist folder, a slash and the item's URI.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio189221_InfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item, Audio189221_NoItemRunnable is posted and an error event is sent.
                if (handler !=  null) {
                    handler.post(new Audio189221_NoItemRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if access is now granted, a still-pending request
        // continues to the storage permission; otherwise it is dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid item. Live streams cannot be set, and
     * the ringtone type needs a phone. On success the item, playlist folder and type go to
     * SetRingtoneService; each failure shows a toast.
     */
    private void setAsRingtone( int index, int type ) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String typeName( int type ) {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException.
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the listening_to text for one item, or an empty string when the item is null or has
     * neither title nor URI.
     */
    private String buildShareText( AudioItem item ) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Album, artist and year go in parentheses after the title, joined by commas and
                // skipping empty ones. Example: title "Song", album "A", artist "B", empty year
                // gives "Song (A, B)", and a shareable URI is then added after a space.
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the URI alone is used if non-empty; the shareable check is not
                // applied on this branch.
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Wraps non-empty text in listening_to; empty stays empty so callers can detect it and
        // fall back.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Play, pause and stop are sent to the service only if it is bound. Play first hands this
     * playlist to the service and starts at the playlist's current index, or 0 without a playlist.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    String action = audioService.getPlayAction();

                    Intent playIntent = new Intent(action, null, this, audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getString(R.string.Audio189221_activity_title);

                    Analytics.trackEvent("Audio", "Play", "Audio189221");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it is playing this playlist; otherwise
                // they move this playlist's own index and redraw the list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new state.
                Playlist.RepeatMode mode = getRepeatMode();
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
     * If the menu item exists its action view is expanded now; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void startRefresh() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if the item exists and clears any pending start.
     */
    private void stopRefresh(){
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each call. When the service plays this playlist it enables the
     * bar, sets its maximum to the duration and updates the position, times, title and buttons;
     * otherwise it shows a disabled, stopped state and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service when the view was dropped, no status
                    // text is set, or the status text is the no_track placeholder.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 is shown as 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Once posted, progressRunnable re-posts itself every 1000 ms while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the
                // current time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the manager's LOAD action for the saved playlist file, passing the given age in
     * milliseconds as its MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent(Audio189221_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio189221_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189221_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(Audio189221_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio189221_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189221_playlist.json");
        Audio189221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise play shows. Example: playing true while the service holds another playlist shows
     * play and hides pause.
     */
    private void updatePlayButtons( boolean playing ) {
        int visible = View.VISIBLE;
        int invisible = View.GONE;

        boolean isSamePlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSamePlaylist) {
                playButton.setVisibility(invisible);
            } else {
                playButton.setVisibility(visible);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton !=  null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(visible);
            } else {
                pauseButton.setVisibility(invisible);
            }
        }
    }

    /**
     * SHUFFLE only tints the button with primaryColor and leaves its drawable as it is; other
     * modes restore the shuffle drawable with secondaryColor.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton !=  null ) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with
     * primaryColor, while OFF and other modes use secondaryColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast( String text ) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looked up on first use and kept; a missing view leaves the text unset.
     */
    private TextView timeTotal;
    private void setTotalTime(String text) {
        if ( timeTotal == null ) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if ( timeTotal != null ) {
            timeTotal.setText(text);
        }
    }

    private TextView timeCurrent;
    private void setCurrentTime(String text) {
        if ( timeCurrent == null ) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if ( timeCurrent != null ) {
            timeCurrent.setText(text);
        }
    }

    /**
     * The last text passed to setTrackTitle, stored even when the view is missing. It is saved as
     * StatusText, and callers compare it with no_track to tell whether a real title is showing.
     */
    private String statusText;
    private TextView trackTitleView;
    private void setTrackTitle( String text ) {
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Both the timer and the view are needed; stopping also makes the current time visible again.
     */
    private void stopBlink() {
        if ( (blinkTimer != null) && (timeCurrent != null) ) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Created with the activity; showTrackInfo and the dialog 3 paths post their work to it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The context menu offers ringtone, notification and alarm only when their flags are true; all
     * three start false here, while sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAction = true;

    private boolean blinkState = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until cacheConnection connects; cache actions check for null and some fall back to
     * starting AudioCacheService by intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheClient;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * On connect it takes the service from the binder's reference and calls switchTo with
     * audio_cache.dat and mergeAndDelete with Audio189221_cache.dat; on disconnect it clears
     * cacheBound and cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio189221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * On connect it syncs the UI with the service, starts the blink if this playlist is paused,
     * reconciles the two playlists, runs any pending auto-play, and refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this playlist; one that
                // holds the same playlist is adopted, so activity, service and adapter share that
                // instance. A service holding a different playlist is left alone.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Unlike updateList, this plays the track without checking whether the service is
                // stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; startBlink runs it while
     * paused and stopBlink ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if ( timeCurrent != null ) {
                if (blinkState) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private SeekBar seekBar;
    /**
     * Updates the seek bar and current time from the service and re-posts itself every 1000 ms
     * while the service is playing; it stops when the service or seek bar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Static helper taking the activity as api. It is false without a cache service or with an
     * empty path; otherwise it checks whether the file at the cache path for filePath exists.
     */
    static boolean isCachedFile( Audio189221 api, String filePath ) {
        if ((api.cacheService != null) && (filePath != null) && (filePath.length() > 0)) {
            String cachePath = api.cacheService.getPath(filePath);
            File file = new File(cachePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Reconciles cache records with the files on disk and with playback for each playlist item,
     * returning whether anything changed. The activity field is dereferenced in doInBackground, so
     * it must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio189221 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, serviceItem is AudioItem.empty(),
                    // and PLAYING or STREAMING records on this list are set to STOPPED.
                    AudioItem serviceItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemPath = item.uri;
                        boolean isPlaying = item.isSameAs(serviceItem);

                        if (activity.cacheService.isTracked(itemPath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
                            // A record marked cached loses the flag if caching is off or its file
                            // is gone.
                            if (cacheItem.cached) {
                                if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                } else {
                                    activity.cacheService.setFlag(itemPath, false);
                                    updated = true;
                                }
                            } else {
                                // A DOWNLOADED record without the flag gets it when caching is on
                                // and the file exists; otherwise it goes back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(itemPath, true);
                                    } else {
                                        activity.cacheService.setState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are downloaded when auto-download is on, the item is
                            // downloadable and it is not a live stream.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (isSamePlaylist && isPlaying) {
                                } else {
                                    activity.cacheService.setState(itemPath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused.
                        if (isSamePlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(itemPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(itemPath, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(itemPath, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag reconciliation runs;
                    // playback states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemPath = item.uri;

                        if (activity.cacheService.isTracked(itemPath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
                            if (cacheItem.cached) {
                                if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                } else {
                                    activity.cacheService.setFlag(itemPath, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(itemPath, true);
                                    } else {
                                        activity.cacheService.setState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result is read back in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Gives the service the loaded playlist, keeping its place. If the service's playlist matches
     * neither this.playlist nor the same playlist, it returns without touching the service. For
     * the same playlist, the current index is found from the service's current item, first as an
     * item and then by URI, and the player state is copied.
     */
    private void refreshPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches(this.playlist)) {
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    } else {
                        int index = svcPlaylist.getCurrentIndex();
                        // The service's own index is trusted unless it is -1 or points at an item
                        // other than the service's current item.
                        if ((index == -1) || (!AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1 is not valid, so the new playlist keeps its own current
                        // index.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then receives this one with
            // start position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts; all broadcasts are ignored while
     * the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state ) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        // On stop, a real title is cleared to an empty string, while the no_track
                        // placeholder is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String trackName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, new text becomes an empty string instead.
                if ( (trackName == null) || (trackName.length() == 0) ) {
                    trackName = getString(R.string.no_track);
                } else {
                    if ( audioService != null ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ) {
                                trackName = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackName);
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action) ) {
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action) ) {
                // An error message replaces the track title.
                String error = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if ( error != null ) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Acts on the manager's broadcasts: a loaded or expanded playlist replaces this one, a load
     * that fails to find a playlist starts an expansion, and errors are checked only to stop the
     * refresh after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();

            if ((Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one: the service is updated when it has none or held that
                // same playlist.
                updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio189221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist takes the stored repeat and shuffle modes, not the modes
                    // it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again at once; the expansion path relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else
            if ((Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion.
                expandPlaylist();
            } else
            if ((Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio189221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh stops even when the manager returns no playlist.
                stopRefresh();
            } else
            if ((Audio189221_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else
            if ((Audio189221_PlaylistManager.getActionPrefix() + "broadcast.ERROR").equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    // ERROR_EXPANDING stops the refresh progress; the loading and saving errors
                    // change nothing here.
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }
}
