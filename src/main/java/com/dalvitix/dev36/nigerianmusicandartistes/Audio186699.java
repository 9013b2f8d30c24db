/*
 * Shows one playlist of audio tracks as a list with playback controls, and drives playback through
 * a bound AudioService. The list is built directly from parallel resource arrays or, when those
 * need expanding, is loaded or expanded by Audio186699_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field. The service is bound in onStart
 * and unbound in onStop, and its broadcasts update the seek bar, buttons and title only while it
 * plays this same playlist. Context menus set a track as a ringtone after permission steps, share
 * it, or open a track-info dialog filled by background tasks.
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
 * The activity is its own click listener for every control button and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. All playback commands go to the service as
 * intents built from the action strings the bound AudioService reports, so the service decides
 * what each command does.
 */
public class Audio186699 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * A single resolver is shared by every instance of this screen; resolveTheme hands it this
     * activity and the fixed key "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Set to true when the framework asks for a non-configuration instance, which happens while
     * the activity is being recreated for a configuration change. Every onPause resets it to
     * false.
     */
    private boolean retainingConfig;

    /**
     * Background color of the music controls bar. It is only taken from applyThemeColors when the
     * value passed there is not -1.
     */
    private int backgroundColor;
    /**
     * Foreground color for the play, pause, previous and next icons and the time and title texts,
     * as ARGB with alpha 0xDF. applyColors replaces it with an explicit color or with the toolbar
     * theme's foreground.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat icons while their mode is off. applyColors derives it from
     * primaryColor through the toolbar theme, and updateShuffleIcon and updateRepeatIcon switch an
     * icon to primaryColor while its mode is on.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Kept as a field so savePosition can read the first completely visible row and updateList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Root view of the track-info dialog, created in onCreateDialog(2). onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info dialog. It is saved in the instance state, restored
     * in onCreate and applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for
     * each new item.
     */
    int trackInfoScrollY;

    /**
     * The six texts shown by the track-info dialog, saved and restored with the instance state.
     * onPrepareDialog hides the heading, divider line and text of each section whose string is
     * null or empty, so an empty string removes a section entirely.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set when the info entry is chosen, read by
     * onPrepareDialog(3) to start the fetch, and cleared by showTrackInfo, a cancel or a failed
     * asset open. Because it is parcelled into the saved state, a recreated activity knows that
     * info was still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewHtml and kept across recreation under its own key. A live stream whose
     * uri equals it gets empty metadata at once instead of starting a MetadataTask, and the
     * analytics label in showTrackInfo also depends on the comparison.
     */
    volatile String lastInvalidHtml;

    /**
     * Index handed to TrackNames.getName when a share text would otherwise be empty. Within this
     * class it keeps its initial value of -1.
     */
    int trackIndex = -1;

    // track to play when service is connected after list is loaded
    private int autoPlayTrack = -1;

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager. It decides whether onCreate builds the list directly or asks the manager,
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it to the same value as
     * playlistExpandable, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a startRefresh call made before the options menu existed, when refreshItem was
     * still null. onCreateOptionsMenu starts the refresh animation once the item is found, and
     * stopRefresh clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null while the menu has not been created or has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * A request to start track 0 once both the playlist and the service exist. It yields to
     * autoPlayTrack and is cleared by whichever of updateList or onServiceConnected consumes it.
     */
    private boolean pendingAutoPlay;

    /**
     * Remembers which sound slot to set (1 ringtone, 2 notification, 3 alarm) and for which track
     * across the permission dialog and the system settings screen; -1 means nothing is pending.
     * pendingType also serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * The playlist shown by the adapter. It is replaced when the manager delivers a loaded or
     * expanded list, and onServiceConnected swaps in the service's own instance when both describe
     * the same playlist, so the activity and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, which sets new text on it and shows it again instead of
     * creating a new toast for every tap.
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
        return getString(R.string.Audio186699_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and restores saved state, then obtains a playlist in one of three ways: wait
     * for a load or expand already running in the manager, ask the manager to load the saved json,
     * or build the list directly from the resource arrays. Binding and receiver registration are
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio186699_activity_title);

        // inflate the controls layout if it hasn't been inflated yet
        // before this is called, the stub is just a placeholder
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only on the first inflation. Once inflated it leaves the view
        // hierarchy, so this block does nothing if the layout has already been inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id defined in the music_controls layout
            // instead of taking an id from the stub; applyThemeColors later looks the bar up as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                // nothing was inflated, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles their visibility.
        // The other buttons only need their clicks routed to onClick. Every lookup is null-checked
        // because a layout may leave a control out.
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

        // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter()
        // without a null check. A fixed size means changes to the row contents do not resize the
        // list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows that the info dialog was open or its data was
        // still being fetched. The expandable branch below then accepts a saved playlist of any
        // age.
        boolean pendingInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState. A missing key
        // yields null, false or the given default, so a partly filled bundle is still accepted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfo = showingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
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

            // The saved title text is shown at once, so the label is not blank until the service
            // connects and updateSeekBar runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these means a recreated options menu still shows the refresh item and
            // resumes its animation. It also lets the isLoadingOrExpanding branch below skip
            // recomputing expandability.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 means no track was requested. updateList or the service connection starts the
            // requested track once both the list and the service exist. A recreated screen takes
            // the request it had not yet played from its saved state.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh activity never starts with a pending request to play track 0.
        pendingAutoPlay = false;

        // While the manager is busy, the list arrives later through PlaylistManagerReceiver, so
        // nothing is loaded here. Only the refresh state is prepared, and only on a fresh start,
        // because a recreated screen restored these flags above.
        if (Audio186699_PlaylistManager.isLoadingOrExpanding(this)) {
            // a load or expand is already in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio186699_track_types, R.array.Audio186699_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load from the saved file does
            // not.
            if (Audio186699_PlaylistManager.isExpanding(this)) {
                // already expanding: show the refresh progress
                startRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186699_track_types, R.array.Audio186699_track_files);
            // The manager answers the load with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, to
            // which PlaylistManagerReceiver reacts by expanding the list from the resource arrays.
            if (playlistExpandable) {
                // load the saved playlist if it is younger than one day,
                // any age will do while track info is pending
                needRefreshAction = true;
                long maxAge = 86400000L; // 1 day in milliseconds (1000*60*60*24)
                if (showingTrackInfo || pendingInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);

            } else {
                // this is not an expandable playlist:
                // just build the playlist manually
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This path, and the id set below, are the same values expandPlaylist uses, so
                // both ways of building produce the same playlist identity.
                builder.path = "Audio186699/playlist_555693_214224_186699";
                // The four arrays are parallel: the entries at one index describe one track's
                // file, title, description and type.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio186699_track_files, R.array.Audio186699_track_titles,
                        R.array.Audio186699_track_descriptions, R.array.Audio186699_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle and repeat modes come from the named preferences, so the list starts
                // with the user's last choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // In a fresh activity the service is not bound yet, so updateList only fills the
                // adapter here; a requested autoplay waits for onServiceConnected.
                updateList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded when the activity is created; lastRotation is declared with an
        // initial -1 further down.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Colors the control icons with an SRC_IN filter, which keeps each icon's shape and replaces
     * its color. -1 is the "use theme" marker; since -1 is 0xFFFFFFFF, opaque white cannot be
     * passed as an explicit color. When the theme has no toolbar style the previous primaryColor
     * stays.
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

        // The secondary color starts equal to the primary one and is then derived from it through
        // the toolbar theme, so an explicit foreground also changes the shuffle and repeat tint.
        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        // These locals shadow the playButton and pauseButton fields on purpose, because only the
        // image tint is needed here.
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

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // later choose primary or secondary according to the current mode.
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
     * Called with theme colors from the base activity. -1 means "keep": a -1 background leaves the
     * bar unchanged, and a -1 foreground falls back to the theme in applyColors.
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

    /**
     * For the activity type "Audio" this returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * Every step is guarded, so a second onStart without an onStop in between does not bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService call while the first bind has not connected
        // yet. onStop unbinds when either flag is set and then clears both. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them. Each one is created only while its field is null, and onStop
        // unregisters it and sets the field back to null.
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

        // The manager's broadcasts carry this screen's own prefix, so another playlist screen's
        // loads and expansions do not reach this receiver.
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is still held from an earlier bind; onStop does not
        // clear audioService. onServiceConnected calls updateSeekBar again once the new bind
        // completes.
        updateSeekBar();
    }

    /**
     * Runs only when returning from the stopped state, not on first creation. For an expandable
     * list it follows the manager's stored status: an expanded list is expanded again, and a saved
     * list is reloaded if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio186699_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 1 day in milliseconds (1000*60*60*24)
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
     * Saving the scroll position and the current track here means they are stored even if the
     * process is killed while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * After the base class refreshes, the banner is loaded again into the same container onCreate
     * used.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Releases everything bound or registered in onStart, in the reverse direction. The
     * audioService reference itself stays until onDestroy, so code running after onStop may still
     * see the last service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expansion saves by itself when it finishes (SAVE_AFTER_EXPANDING), so a save is only
        // started when the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio186699_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled with interruption; its loops check isCancelled on every track and
        // onPostExecute skips the list refresh once it is cancelled.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Ends the blinking with the time visible; onServiceConnected starts it again when paused.
        stopBlink();

        // Both flags are cleared so the next onStart binds again. Unbinding is also done when only
        // a bind request is outstanding.
        if ( serviceBound || bindRequested ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver field is set to null after it is unregistered, so onStart creates and
        // registers a fresh one.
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

        // Clearing these makes setTrackTitle and updateSeekBar look the views up again later. With
        // seekBar null, a pending progressRunnable returns without posting itself again, which
        // ends the one-second update loop.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item if the menu has it and clears startProgressWhenReady.
        stopRefresh();
    }

    /**
     * The info task is cancelled before the base class tears the activity down, and the item and
     * service references are dropped so they are not kept alive through this activity.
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

    /**
     * Marks that the activity is being recreated for a configuration change; the value from the
     * base class is passed on unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending info item is parcelled only when present,
     * while the autoplay request is always saved so a track that has not been played yet survives
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown and its scroll
        // view exists; otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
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

        // These flags let a recreated screen show the refresh item and its animation without
        // asking the manager again.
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
     * Asks the manager to rebuild the list from the resource arrays in the background and to save
     * the result as Audio186699_playlist.json. The manager answers with PLAYLIST_EXPANDED or
     * ERROR, and the refresh animation is started here and stopped by those answers.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186699_PlaylistManager.class);

        // Path, source, modes and id mirror the direct build in onCreate, so the expanded list
        // keeps the same identity and user modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio186699/playlist_555693_214224_186699";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Built without addTracks. The track arrays go to the manager as resource ids in the
        // extras below.
        Playlist p = builder.build();
        // The empty template is handed over through a static setter before the service is started,
        // because the intent carries only resource ids and flags.
        Audio186699_PlaylistManager.setCurrentPlaylist(p);

        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186699_track_files);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186699_track_titles);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186699_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186699_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so the expanded list is
        // what later loads read.
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186699_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefresh();
    }

    /**
     * Shows the current playlist and, once a service is bound, consumes any autoplay request. The
     * first call creates the adapter with this activity as both its click and context-menu
     * listener; later calls swap the playlist into the existing adapter, so the list's own state
     * is kept.
     */
    private void updateList() {
        // The view is created in onCreate, so this only guards calls made before setContentView.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186699);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private preferences file, separate from the named file
        // prefs() opens for the shuffle and repeat modes. listIndex comes from savePosition and
        // defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager !=  null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A track named in the intent wins over pendingAutoPlay. It is started while the
            // service is stopped, or while it is paused on another playlist. Both flags are
            // cleared in every case, so an autoplay request is used at most once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the service paused on another playlist, the requested track
                // starts; when it is paused on this same playlist or is playing anything, nothing
                // is started, so a running or deliberately paused track is not interrupted.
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

    /**
     * Row tap from the adapter; starts that track and records a play event.
     */
    @Override
    public final void onItemClick( int index ) {
        // A negative index, such as the -1 a list reports for no position, is ignored.
        if ( index < 0 ) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio186699_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio186699");
    }

    /**
     * Marks the track as current in the local list first, so the list changes even when nothing
     * can be played. The service then receives the whole playlist and a play intent with the
     * index; startPosition 0 and no auto-resume make playback start from the beginning.
     */
    private void playTrack( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // Without an adapter row or a bound service there is nothing to play; the local index
        // change above remains.
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        String action = audioService.getPlayAction();

        // The action string and the class both come from the bound service, so this intent reaches
        // the same service class.
        Intent playIntent = new Intent(action, null, this, audioService.getClass());
        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached title view makes updateSeekBar replace the title with the service's
        // now-playing text, whatever the label currently shows.
        trackTitleView = null;

        // When the service is not bound yet, binding with the same intent defers the control
        // refresh to onServiceConnected; otherwise the controls are refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names; any component
     * opening the same name sees the same values.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the icon and the
     * preferences, then shows infoText when it is not empty. commit writes synchronously, so a
     * following getRepeatMode already sees the new value.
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
     * Applies a shuffle mode to the local list and the service's list, updates the icon and stores
     * the choice. SHUFFLE reorders the lists at once; SEQUENTIAL only changes the mode field and
     * leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different object than the local list, so it gets the mode as
        // well. When the local list is null the service's list is always shuffled.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled too, except when hasSameOrder reports that it
                // matches the local list, which was already shuffled above.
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
     * The stored name decides the mode, and OFF is used when nothing is stored. Enum.valueOf
     * throws IllegalArgumentException for a name that is not a RepeatMode constant. The fallbacks
     * below the lookup are reached only when prefs() gives null.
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
     * Same lookup as getRepeatMode for the shuffle mode under the PLAYLIST_MODE key, defaulting to
     * SEQUENTIAL.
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

    /**
     *  Save currently playing track & first visible list index.
     */
    private void savePosition() {
        // Stores the first fully visible row, the player state name and the current track index in
        // the activity's private preferences; updateList scrolls back to listIndex. Without a
        // layout manager nothing is written.
        if ( layoutManager !=  null ) {
            // get first completely visible item position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example in an empty list or when one row
            // is taller than the screen; it is stored as 0.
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
     * Builds the options menu from a shared layout, then removes the entries this screen does not
     * use. The share item becomes an always-visible action when shareAction is set. The refresh
     * item is kept and remembered only when needRefreshAction is true, and a refresh requested
     * earlier starts here.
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

        // The result comes from the base activity's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked radio items always follow the stored
     * modes rather than whatever was last tapped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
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
                // ONE_TRACK maps to the single item, ALL_TRACKS to the all item, and any other
                // mode to off.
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
     * Handles the options menu. An item is reported as handled only when this switch sets handled;
     * anything else is passed to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch ( item.getItemId() ) {
            // This entry only shows a message; it does not scroll the list.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat entries apply only when a playlist exists; otherwise they fall through to
            // the base activity.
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

            // Sends the service's own stop action; without a bound service the item is still
            // consumed and nothing happens.
            case R.id.stop:
                handled = true;
                if ((audioService != null)) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll position is saved before expanding, so updateList can scroll back once
            // PLAYLIST_EXPANDED delivers the rebuilt list. The refresh is reported twice, once
            // with this screen's label and once without a label.
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio186699_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio186699");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;

            // The share text is taken from the first source that has one: the service's
            // now-playing text plus a shareable uri, then the local current item through
            // buildShareText, then the listening_to format with TrackNames. Example: now playing
            // "T" with a shareable uri U gives the listening_to text for "T", a space, then U.
            case R.id.share:
                handled = true;
                String trackPath = "";
                AudioItem item2 = null;
                String trackText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    trackText = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as an empty text, so it is never shared
                    // as if it were a title.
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
                    // Without a service track, the local list's current item is used if one is
                    // selected; -1 means none.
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

    /**
     * True only when a service is bound, a local list exists and the service holds the same
     * playlist by isSamePlaylist. It gates the service receiver, the previous and next buttons,
     * seeking and the play button state, so another screen's playback does not drive these
     * controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the context menu for one row. Every entry uses the track index as its item id and an
     * action number as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An invalid index yields an empty menu.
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

        // A ringtone entry is offered only on devices with a phone; the other sound types need
        // only their switch.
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
     * Decodes a context menu choice: the item id is the track index and the group id is the
     * action. Group ids not handled here go to the base activity, as do items whose id is -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch ( item.getGroupId() ) {
            // The sound actions first need the system write-settings permission: without it the
            // user is sent to the settings screen and onActivityResult continues, while with it
            // the flow goes straight to the storage permission step and then setAsRingtone.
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

            // Shares one track chosen from the list, independent of what the service plays;
            // missing list or item shows an error toast and starts nothing.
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

            // Remembers the item and opens progress dialog 3; onPrepareDialog(3) starts the fetch
            // and showTrackInfo later replaces the progress dialog with dialog 2.
            case 6:
                // show the track info dialog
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

            // Cancels a download through the bound cache service only; without it nothing happens.
            case 13:
                handled = true;
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Starts a download of a downloadable, non-live track. Without a bound cache service
            // the request goes to AudioCacheService as an intent with autoplay off.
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

            // Downloads a track and plays it when the download finishes. The play intent carries
            // the track index, playlist id, manager prefix and title, plus a pending intent that
            // reloads the saved playlist file, so the service can rebuild the list even if this
            // screen is gone.
            case 11:
                handled = true;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0 a matching existing PendingIntent would be reused, so distinct
                        // codes keep earlier download requests from being taken over.
                        int downloadRequestId = IdGenerator.next();

                        Playlist p = playlist;
                        String title = trackItem.title;

                        Intent playAction = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", p.id);
                        }
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio186699_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                        }

                        Intent loadPlaylist = Audio186699_PlaylistManager.createLoadIntent(this, "Audio186699_playlist.json");
                        PendingIntent replayIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
                        playAction.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", replayIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestId, playAction, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, /* overwrite */false, /* autoplay */true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio186699_activity_title);

                            Analytics.trackEvent("Audio", "Play", "Audio186699");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 14:
                handled = true;
                playTrack(index);

                eventName();
                getString(R.string.Audio186699_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio186699");
                break;

            case 15:
                handled = true;
                playTrack(index);

                eventName();
                getString(R.string.Audio186699_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio186699");
                break;

            // Restarts a track from the beginning. If it is the service's current track on this
            // playlist the service seeks to 0 and the cached progress is reset; otherwise only the
            // cached progress is reset, which needs the cache service. The rows are redrawn only
            // when something was reset.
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

            // Stop and pause act only when the chosen row is the current track of the playlist the
            // service is playing; for any other row the choice is consumed silently.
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
     * Second permission step for setting a sound. The request is stored first because the answer
     * may come later through onRequestPermissionsResult or never. The sound type 1 to 3 doubles as
     * the request code, so the result handler can map it back to a RingtoneManager type.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        // save current params in case we need to query permissions
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is only made after the user
            // confirms; declining or cancelling clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                String[] ringtonePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio186699.this, ringtonePermissions, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //No button clicked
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

                // explain why the permission is needed before asking again
                String message = getString(R.string.file_save_permission_request);
                showConfirm(message, positive, cancel);
            } else {
                // No explanation needed, we can request the permission
                String[] ringtonePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, ringtonePermissions, ringtoneType);
            }
        } else {
            // permission has been granted, continue as normal
            switch (ringtoneType) {
                // The permission is already granted: 1 maps to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM, and the stored request is cleared at
                // once.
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
     * Both buttons share the positive listener, which tells them apart through the which argument;
     * Back or a touch outside goes to the cancel listener, so every way out is handled.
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
     * Maps request codes 1, 2 and 3 back to the three sound types, using the index stored by
     * requestStoragePermission. An interrupted request delivers empty arrays, which the length
     * checks treat as a denial. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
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
     * First permission step: explains the need, then opens the system screen for modifying system
     * settings for this package. canWriteSettings is always true below API 23, so this path only
     * runs on API 23 and later, where that screen exists.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        // save current params in case we need to query permissions
        pendingType = ringtoneType;
        pendingIndex = trackIndex;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        // Result code 50 is matched in onActivityResult, which continues with the
                        // storage permission if the user granted access.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        //No button clicked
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

        // explain why the permission is needed before opening the settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirm(message, positive, cancel);
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned without a
     * check.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check run-time permissions
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * True while the track-info dialog (id 2) is meant to be shown; its OK button and cancel clear
     * it. It is saved with the instance state, and onPrepareDialog fills the dialog only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Shows fetched info for one item. The work is posted to the Handler created with the
     * activity, so it runs on the main thread whichever thread calls it. It drops the task and
     * pending item, removes progress dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata2 metadata ) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Metadata is compared by identity with the shared empty value, so only real
                    // metadata fills the stream-status section.
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", an empty line and
                        // "B"; with an empty song title only "A" is shown.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline comes from status, where any non-zero value means
                        // online; listener counts, peak, maximum and bitrate follow, one per line,
                        // joined with the platform line separator.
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
                    // Artist, album and year are always emptied here, so this dialog shows only
                    // the title, stream-status and description sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new item always opens at the top; only a recreated dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from lastInvalidHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null path or a path equal to lastInvalidHtml, true otherwise.
     */
    private boolean isNewHtml( String path ) {
        return ((path != null) && (!path.equals(lastInvalidHtml)));
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 is the indeterminate progress
     * shown while info is fetched. Managed dialogs are created once and reused until removeDialog,
     * while onPrepareDialog runs before every display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch ( id ) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and forgets the item, so
                // showTrackInfo is not expected to follow.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            // removeDialog drops the cached instance, so the next showDialog(3)
                            // creates a new progress dialog.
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
     * Fills dialog 2 from the saved info fields, or for dialog 3 starts the fetch that matches the
     * item's kind. Because this runs on every display, showing dialog 3 again also starts a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the info is meant to be shown.
            if (!showingTrackInfo) return;
            if (trackInfoView == null) {
                return;
            }

            // A missing title falls back to the track_has_no_title text rather than hiding the
            // row.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional section has a heading, a divider line and a text; all three are shown
            // or hidden together according to whether the text is empty.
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
                    // The scroll offset is applied after layout through post, because before
                    // layout the scroll view cannot scroll yet.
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
            // A missing item cannot be fetched; a no-item runnable is posted instead and the error
            // is counted.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                // A live stream gets its stream metadata through MetadataTask unless its uri
                // equals lastInvalidHtml, in which case it shows empty metadata at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio186699_MetadataCallback callback = new Audio186699_MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Files get their info through AssetInfoTask for app assets or FileInfoTask
                    // otherwise, both reporting through the same info callback.
                    trackInfoItem = item;
                    Audio186699_InfoCallback callback = new Audio186699_InfoCallback(this, item);
                    if (item.isAsset()) {
                        // asset file, optionally inside the playlist folder
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An asset lives inside the playlist folder when one is set. Example:
                            // folder "f" and uri "a.mp3" open "f/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio186699_InfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                if (handler !=  null) {
                    handler.post(new Audio186699_NoItemRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Continues the sound-setting flow after the write-settings screen returns. The stored request
     * is only resumed when access was granted and both values are set; otherwise it is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == 50 ) { // write settings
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

    /**
     * A device counts as having a phone unless its TelephonyManager reports PHONE_TYPE_NONE; a
     * null TelephonyManager is counted as having one.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks every precondition before starting SetRingtoneService: mounted external storage, a
     * list, a valid index, a non-live item and, for ringtones only, a phone. Each failure shows
     * its own toast naming the sound type.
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
                        // The service gets the item itself, the playlist folder so it can locate
                        // an asset, and the RingtoneManager type.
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

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String typeName( int type ) {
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
     * Builds the share sentence for one item: the title, then album, artist and year in
     * parentheses when present, then the uri when it is shareable. Example: title "T", album "A",
     * year "Y" and no artist give "T (A, Y)". Without a title only the uri is used.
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
                // The parentheses are added only when at least one of album, artist and year is
                // non-empty, so a plain title gets no "()".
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
                // With no title the uri is used even when it is not shareable; an empty uri leaves
                // the text empty.
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text goes through the listening_to format; an empty one is returned as is.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Dispatches the control buttons. Previous and next move the service only while it plays this
     * list; otherwise they only move the local current index and redraw the rows, and nothing
     * starts playing.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();
            // Play always hands the local list to the service and plays its current index, or
            // index 0 when there is no list, from the beginning.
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
                    getString(R.string.Audio186699_activity_title);

                    Analytics.trackEvent("Audio", "Play", "Audio186699");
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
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
     * With the menu item present, expanding its action view shows the progress; without it the
     * request is remembered for onCreateOptionsMenu.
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
     * Collapses the refresh item when it exists and always clears the remembered request, so a
     * later menu rebuild does not restart the animation.
     */
    private void stopRefresh(){
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this list the seek bar is enabled and scaled to the track duration; otherwise every
     * control is reset to the no-track state. The seek bar is looked up again on each call because
     * onStop clears the field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when it is unknown or shows no_track, so a text
                    // set by a broadcast or an error message is kept.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 when it has no position, which is shown as 0 and
                    // "0:00"; the duration uses the same rule.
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

                    // While playing, progressRunnable runs one second later and keeps posting
                    // itself as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only user drags seek, and only while the
                // service plays this list; the time text follows the drag either way.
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
                // Not this list: the controls are reset to the no_track state.
                seekBar.setEnabled(false);
                // A disabled, empty bar with "0:00" times, the play button and the no_track title
                // show that this screen's list is not the one being played.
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
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is in
     * milliseconds; the saved file is only accepted when it is younger than this, and onCreate
     * passes 0 while track info is pending, which its comment there treats as any age.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.action.LOAD", null, this, Audio186699_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186699_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The intent only names the file, so the list to save is handed over through the static setter
     * before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.action.SAVE", null, this, Audio186699_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio186699_playlist.json");
        Audio186699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the caller reports playing
     * and the service plays this list; GONE lets the visible button take the freed space.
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
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; every other
     * mode sets the shuffle drawable with the secondary tint.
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
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ only in tint, secondary for OFF and primary for ALL_TRACKS.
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
     * Empty or null text shows nothing. The single toast is created on first use and then reused.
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
     * Looked up once and kept; unlike trackTitleView it is never cleared in onStop.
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

    /**
     * Also the label the blink timer hides and shows, so stopBlink only acts after this lookup has
     * happened.
     */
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
     * The last text given to the title label, checked against the no_track string in several
     * places to tell a real title from the placeholder, and saved with the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Stores the text even when the label cannot be found, so later comparisons and saved state
     * still see it.
     */
    private void setTrackTitle( String text ) {
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlink() {
        // Ends the blinking (BlinkTimer blinks while paused) and leaves the label visible. Needs
        // timeCurrent to be looked up already.
        if ( (blinkTimer != null) && (timeCurrent != null) ) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        // Starts the blinking, for the paused state.
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Created while the activity is constructed on the main thread; showTrackInfo and the info
     * dialog post their UI work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Set by audioConnection and cleared only in onDestroy, so it can still be set while unbound
     * after onStop.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives; bindRequested is true from the
     * bindService call until onStop. Both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Fixed feature switches: ringtone, notification and alarm entries are off, sharing is on.
     * They decide which context-menu entries appear and whether share is an always-visible action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAction = true;

    // WARNING: *******  boolean starts out as false ********
    private boolean blinkState = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set in onCreate; used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only by cacheConnection. Every use checks it for null and either does nothing or falls
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheClient;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * On connection the cache service switches to the shared audio_cache.dat file and merges this
     * screen's own cache file into it, so cached state kept under the old name is carried over.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio186699_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Receives the AudioService once a bind completes and brings controls, playlist and autoplay
     * in line with it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first; the blinking time shows a paused track of this same
            // list.
            updateSeekBar();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                // An empty service gets this list. When the service already holds the same
                // playlist, its instance is adopted here and in the adapter, so both share index
                // and state. A different list is left alone, so playback from another screen
                // continues.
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

                // Same autoplay rule as in updateList, but without the stopped/paused check.
                // Whichever of the two runs first with both a list and a service present consumes
                // the request.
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

            // The icons follow the stored modes, not the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * BlinkTimer calls this runnable repeatedly between start and stop; each call flips the
     * current-time label between visible and invisible.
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
     * Updates the seek bar and current time once per second while playing. It stops posting itself
     * when the service or seek bar is gone or playback is no longer running, and updateSeekBar
     * starts it again.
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
     * Static with an explicit activity so CacheUpdateTask can call it. Returns false without a
     * cache service or with an empty path; otherwise it checks whether the file exists at the path
     * the cache service gives for that name.
     */
    static boolean isCachedFile( Audio186699 api, String filePath ) {
        if ((api.cacheService != null) && (filePath != null) && (filePath.length() > 0)) {
            String cachePath = api.cacheService.getPath(filePath);
            File file = new File(cachePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Reconciles the cache service's records for every track of the list with the cache settings
     * and the playback state, off the main thread. Its activity field must be set before execute.
     * It returns whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio186699 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a setting changed during the run applies
                // to the next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison is made against
                    // AudioItem.empty(), so the playing-track branches below apply to no item of
                    // this list.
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

                        // Only tracks the cache service knows about are reconciled: pinned items
                        // stay pinned only while keeping is on and their file exists; downloaded
                        // unpinned items are pinned under the same condition or reset to NONE.
                        if (activity.cacheService.isTracked(itemPath)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
                            if (cacheItem.cached) {
                                // pinned items stay pinned only while keep cache is on
                                // and the cached file exists
                                if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                    // all is well
                                } else {
                                    // unpin so the item can be deleted as needed
                                    activity.cacheService.setFlag(itemPath, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not pinned: if keepCache is on and the file exists, we pin it
                                    if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(itemPath, true);
                                    } else {
                                        activity.cacheService.setState(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only with auto-download on. A PLAYING or
                            // STREAMING record that is not the service's current track is left
                            // over from earlier playback and becomes STOPPED.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (isSamePlaylist && isPlaying) {
                                    // leave current track as is
                                } else {
                                    activity.cacheService.setState(itemPath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // update current playback state regardless of saved state
                        if (isSamePlaylist && isPlaying) {
                            // The current track's state is written from the live service on every
                            // run, tracked or not: STREAMING or PLAYING while playing, PAUSED
                            // while paused, and unchanged otherwise.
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
                    // without the audio service only the pinned state
                    // of the cached items gets fixed
                    int trackCount = activity.playlist.size();
                    // Without a service only the pinning rules are applied; download queues and
                    // playing states are left as they are.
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
                                // pinned items stay pinned only while keep cache is on
                                // and the cached file exists
                                if (keepCache && isCachedFile(activity, cacheItem.fileName)) {
                                    // all is well
                                } else {
                                    // unpin so the item can be deleted as needed
                                    activity.cacheService.setFlag(itemPath, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not pinned: if keepCache is on and the file exists, we pin it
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

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {        }

        /**
         * The result is unboxed from the Boolean built in doInBackground. A cancelled or unchanged
         * run leaves the list as drawn.
         */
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
     * Reconciles a newly delivered list with the service's list and then hands the new list to the
     * service. If the service holds a different playlist, the method returns without giving it
     * this list. With no service list, the new list is handed over directly.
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
                        // The service's index is kept when it points at the service's current
                        // item. Otherwise that item is searched in the new list, first as the same
                        // object and then by uri; a track that cannot be found leaves the new
                        // list's index unchanged.
                        int index = svcPlaylist.getCurrentIndex();
                        if ((index == -1) || (!AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // search playlist by object
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    // search playlist by path
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                }
                // The new list takes over the service's playback state, so rows show the same
                // playing or paused state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns service broadcasts into control updates. Every broadcast is ignored while the service
     * is not playing this list, so another screen's playback never changes these controls.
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
                // The state name must be a PlaybackState constant; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state ) {
                    // Preparing already shows pause and resets the time; Playing restarts the seek
                    // updates; Paused shows play and starts blinking; Stopped resets the bar and
                    // time. The rows are redrawn after every state change so they show the new
                    // state.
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

                        // On stop a real title is blanked, while the no_track placeholder stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else
            if ( "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // An empty text shows no_track. While the service is stopped a new text is blanked
                // unless the label currently shows no_track. Example: stopped with label "A" and
                // new text "B" gives an empty label.
                String trackName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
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
                // An error message replaces the title; a broadcast without one changes nothing.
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
     * Applies the manager's answers: a loaded or expanded list replaces the local one, a load that
     * found no usable file starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();

            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only when it has no
                // list or holds the list this screen showed until now.
                updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio186699_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The delivered list takes the stored user modes, so a saved or expanded file
                    // does not override shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    refreshPlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back through the manager right away. An expanded
                    // list is not, because the manager already saved it after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Only the load path refreshes the seek bar and blinking here, since a load
                    // may complete while the service is paused on this list.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if we haven't previously saved the json file, try expanding now
                expandPlaylist();
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same update rule as for a loaded list, again measured against the list shown
                // before the replacement.
                updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio186699_PlaylistManager.getCurrentPlaylist();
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
                // The refresh animation is stopped even when the manager delivered no list.
                stopRefresh();
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio186699.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error changes the screen, by stopping the refresh animation; load and save
                    // errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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

    /**
     * Broadcast receiver for cache events.
     * @see android.content.BroadcastReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }
}
