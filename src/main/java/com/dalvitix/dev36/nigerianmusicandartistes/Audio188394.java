/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents, mirroring its state in a controls bar with a seek bar, time texts and shuffle and
 * repeat indicators. The playlist is built straight from resource arrays or, when
 * Playlist.isExpandable holds, obtained from Audio188394_PlaylistManager, which loads, expands and
 * saves a JSON file and reports back by local broadcast. onStart binds the service and registers
 * three receivers that onStop unregisters, so broadcasts update the screen only between those two
 * calls. The context and options menus lead to track-info dialogs, cache actions, sharing and a
 * permission chain for setting sounds.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity that is its own click, item-click and context-menu listener, so the controls bar and
 * every PlaylistAdapter row report back into onClick, onItemClick and onCreateItemContextMenu.
 * Most fields are shared between lifecycle callbacks, the broadcast receivers, the service
 * connection callbacks and the dialog code.
 */
public class Audio188394 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isEnabled = true;
    /**
     * Static, so one resolver serves every instance of the activity; resolveTheme hands it this
     * activity and the theme name "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
    /**
     * Last background colour passed to applyThemeColors; it is left unchanged when that method
     * receives -1 for the background.
     */
    private int musicControlsColor;
    /**
     * Text last passed to setTrackTitle, kept even while the title view is missing. It survives
     * recreation under the "StatusText" bundle key, and updatePlaybackUi and the STATE_CHANGED and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether the
     * title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playerConnection.onServiceConnected; null before
     * the first connection and again after onDestroy, so every caller checks it.
     * onServiceDisconnected leaves it set and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Written only by cacheServiceConnection. While audioCacheService is null, the delete and
     * download context actions fall back to starting AudioCacheService with an intent, and
     * CacheStateTask reconciles nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so a second
     * onStart never registers twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio188394_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Local broadcasts stay inside this process and are delivered on the main thread, so the
     * receivers can update views directly.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Kept in a field because onStart registers and onStop unregisters all three receivers
        // through this same manager instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio188394_activity_title);
        // The controls bar is a ViewStub replaced by R.layout.music_controls at runtime; every
        // later lookup of play, pause, prev, next, the indicators, the seek bar and the time texts
        // depends on this inflation happening first.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it rather
            // than taking one from the stub.
            viewStub.setInflatedId(-1);
            // If inflation yields no view, the stub is set to 8, View.GONE, and the control
            // lookups below return null, which every later use checks.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // The same lazy lookup appears in setControlsPlaying, which fills playButton and
        // pauseButton if they are still null, so whichever code runs first performs the
        // findViewById.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Every control button reports to onClick, which dispatches on the view id; a missing
        // button is skipped, so a layout without prev or next still works.
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        final ImageButton repeatIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size; the
        // adapter itself is attached later by refreshAdapter once a playlist exists.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // A non-null bundle means the activity is being recreated, and the keys mirror those
        // written in onSaveInstanceState. restoringTrackInfo ends up true when the info dialog was
        // open or a fetch was in progress (a saved GettingTrackInfo item); it is used below to
        // request the playlist with a max age of 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Putting the saved title back straight away keeps the text on screen before the
            // service connects and updatePlaybackUi decides what to show.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, meaning no autoplay. A value of 0 or more is consumed once
        // by refreshAdapter or onServiceConnected, whichever first finds both a playlist and a
        // service, and is then reset to -1.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the playlist manager is idle, this activity starts its own load; when it is already
        // loading or expanding, a request is in flight and its result arrives through
        // PlaylistManagerReceiver, so no second request is sent.
        if (!Audio188394_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability decides both the refresh menu item, through needRefreshAction, and
            // whether the list comes from the manager or straight from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio188394_track_types, R.array.Audio188394_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs;
                // 86400000 is 24 × 60 × 60 × 1000 milliseconds, one day, passed as the
                // MAX_AGE_MILLISECS extra; with the info dialog open or being restored, 0 is
                // passed instead.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillisecs = 0L;
                } else {
                    maxAgeMillisecs = 86400000L;
                }
                this.loadPlaylistFile(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the same path and id that expandPlaylist uses, and with shuffle and repeat
                // modes from the stored preferences, so refreshAdapter can show it at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188394/playlist_555693_214224_188394";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio188394_track_files, R.array.Audio188394_track_titles, R.array.Audio188394_track_descriptions, R.array.Audio188394_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.currentPlaylist = tracksBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh launch with the manager busy, expandability is still worked out so the
            // refresh menu item is kept; after recreation both flags already came from the bundle.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio188394_track_types, R.array.Audio188394_track_files));
            }
            // Only an expansion shows the refresh spinner; if the options menu does not exist yet,
            // showRefreshProgress records the request in startProgressWhenActionReady.
            if (Audio188394_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // displayRotation keeps the -1 from the instance initializer when no default display is
        // available.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColor take its colours from the toolbar theme rather than from an explicit
        // value.
        this.applyColor(-1);
    }

    /**
     * Works out activeColor and inactiveColor and tints the controls with them. -1 asks for the
     * toolbar theme's foreground colour; any other value is used as given. If the toolbar theme
     * cannot be resolved (id 0), activeColor keeps its previous value, at first the one from the
     * instance initializer, and inactiveColor then equals it.
     */
    private void applyColor(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // colour, derived from activeColor, when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to activeColor when their mode is on.
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Receives theme colours. -1 for the background leaves the controls bar colour as it is; the
     * foreground value goes on to applyColor, where -1 again means take it from the toolbar theme.
     */
    @Override
    protected final void applyThemeColors(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.musicControlsColor);
            }
        }
        this.applyColor(foregroundColor);
    }

    /**
     * Yields "audio_event", the lowercased type name with a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private TrackInfoLoader trackInfoLoader;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found; showRefreshProgress and
     * hideRefreshProgress clear it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so other code must
     * read the field again rather than hold an earlier copy.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm, as in the context menu groups) and
     * which list position wait on a permission; -1 in both means nothing is pending. They carry
     * the request across the dialog callbacks, onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionType;
    private int pendingPermissionPosition;
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs; onStop unbinds if either is set, so a bind still in progress is
     * also released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private int displayRotation;

    /**
     * Binds the audio service, registers the three receivers and refreshes the controls; each step
     * is guarded so a repeated onStart without onStop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running. The
        // START action and PLAYER_TYPE 0 travel with the bind intent.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        // Audio service broadcasts: playback state, now-playing text, position, track change and
        // errors, all handled by AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver, which turns them into currentPlaylist.
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // On first start this usually runs before the service is connected and shows the idle
        // state; onServiceConnected calls it again once audioService is set.
        this.updatePlaybackUi();
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's status: EXPANDED
     * starts a new expansion, SAVED reloads the file with a one-day max age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio188394_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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

    /**
     * Stores the scroll position, player state and current index through savePosition each time
     * the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. The playlist is saved only when expandable and the manager is neither saving
     * nor expanding, so this save does not overlap an expansion, whose result expandPlaylist
     * already asked the manager to save.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio188394_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        // Cancelling the cache task stops its item loop at the next isCancelled check and keeps
        // onPostExecute from redrawing the list.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinding releases both a finished and a still-pending bind; both flags are reset so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so the next onStart or updatePlaybackUi looks the views up again; while seekBar
        // is null, POSITION_CHANGED broadcasts and progressUpdater leave the bar alone.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshProgress();
    }

    /**
     * Cancels a running track-info fetch and forgets its item before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The info dialog's
     * scroll offset is taken from the live view only while the dialog is showing; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
     * no tracks but this activity's path, id and stored modes is set as the manager's current
     * playlist first; the EXPAND intent then names the four arrays and the JSON file, and
     * SAVE_AFTER_EXPANDING asks for the result to be written. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, which hide the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio188394_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188394/playlist_555693_214224_188394";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio188394_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188394_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188394_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188394_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188394_track_types);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188394_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Starts at -1 and is only read as the argument to TrackNames.getName when a share message
     * would otherwise be empty.
     */
    int trackIndex;

    /**
     * Shows currentPlaylist in the list and, when a service is connected, settles any pending
     * autoplay. The adapter is created once with this activity as context, context-menu listener
     * and item-click listener; later calls only swap its playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio188394));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        // getPreferences(0) is the activity's private preferences file, separate from getPrefs;
        // listIndex there is the first fully visible row written by savePosition.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay is decided only with both a playlist and a service; otherwise
        // onServiceConnected makes the same decision later.
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on some other
                // playlist. For example, with autoPlayTrack 2 and the service paused on this same
                // playlist, nothing plays and autoPlayTrack is still reset to -1.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track, track 0 is played only when autoPlayFirst is set;
                // returning early leaves autoPlayFirst untouched.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private int autoPlayTrack;
    private boolean autoPlayFirst;

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        buildEventName();
        this.getString(R.string.Audio188394_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188394");
    }

    /**
     * Marks index as current, hands this playlist to the service with startPosition 0, and starts
     * PLAY. Both an item at index and a connected service are needed; otherwise only the index
     * changes.
     */
    private void playTrack(final int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist, so nothing is sent to the
        // service before refreshAdapter has attached an adapter.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            // startPosition 0 and auto-resume off make the chosen track play from its start rather
            // than from a remembered position.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, this same play intent is reused for bindService and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, the latter being the shuffle
     * mode; it is separate from the activity preferences used for listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode to the service, to currentPlaylist and to the indicator, then stores
     * its enum name. The menu passes null text and stays silent; the repeat button passes a
     * message, shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        // commit writes synchronously, so a getRepeatMode call right after sees the new value.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlists, updates the indicator
     * and stores the enum name under PLAYLIST_MODE. SEQUENTIAL only sets the mode field on each
     * playlist; SHUFFLE also calls shuffle.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled separately only when there is no local playlist or
            // hasSameOrder is false for the pair. onServiceConnected may make both fields refer to
            // one object, in which case the shuffle above has already reordered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Reads the stored repeat mode, with OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * to the playlist, then the service, then OFF is reached only when getPrefs returns null,
     * because valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Persists the list scroll position and, when a playlist exists, its playerState name and
     * current index into the activity preferences. findFirstCompletelyVisibleItemPosition returns
     * -1 when no row is fully visible, for example on an empty list, and that is stored as 0 so
     * refreshAdapter scrolls to the top.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Initialised true; when false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionEnabled;

    /**
     * Builds the options menu from audio_list_options_menu and prunes it. refreshItem is kept only
     * when needRefreshAction is set and becomes the item showRefreshProgress expands; a spinner
     * requested earlier through startProgressWhenActionReady is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, putting share in the toolbar instead of the
                // overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's createOptionsMenu, passing the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry; for repeat, ALL_TRACKS checks
     * repeat_mode_all, ONE_TRACK repeat_mode_single and every other mode repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    default: {
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. handled stays false for unknown items and for the shuffle entries,
     * and then the base class also sees the selection.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Refresh saves the scroll position first, then asks the manager to expand the
            // playlist again; the new list arrives through PLAYLIST_EXPANDED.
            case R.id.refresh: {
                handled = true;
                this.savePosition();
                this.expandPlaylist();
                buildEventName();
                this.getString(R.string.Audio188394_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188394");
                Analytics.trackEvent("Audio", "Refresh", (String) null);
                break;
            }
            // With a service track, the text is listening_to around the now-playing text, unless
            // that text is empty or equals no_track, followed by the item's uri when shareable.
            // Otherwise the playlist's current item goes through describeTrack. For example,
            // now-playing "Song" with a shareable uri U gives the listening_to sentence for
            // "Song", a space, then U.
            case R.id.share: {
                handled = true;
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.currentPlaylist.getCurrentItem());
                }
                String describeTrack = shareText;
                // Empty text falls back to TrackNames.getName for trackIndex, wrapped in the same
                // listening_to string.
                if (shareText.length() == 0) {
                    describeTrack = this.getString(R.string.listening_to, TrackNames.getName(this, this.trackIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", describeTrack);
                this.startActivity(intent);
                break;
            }
            // Stop goes through the service's own stop action, so the service changes state and
            // broadcasts it.
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            }
            // Shuffle choices apply the mode without a toast; handled stays false.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                handled = false;
                break;
            }
            // Repeat choices count as handled only with a playlist present; without one the mode
            // is not changed and the base class sees the item.
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            }
            // Only shows the no_current_track toast; 1 is Toast.LENGTH_LONG.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(menuItem));
    }

    /**
     * True when the service holds this playlist by isSamePlaylist, whether or not anything is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes. Track info (group 6) is added only when the
     * row has an item, ringtone (1) also needs a phone, and notification (2), alarm (3) and share
     * (4) follow their flags; with the initializer's values only track info and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            final AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the instance initializer assigns these flags: ringtone, notification and alarm off,
     * share on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean contextShareEnabled;

    /**
     * Carries out a context action, reading the group id as the action and the item id as the
     * playlist position. An item id of -1 and unknown groups go to the base class; every handled
     * group returns true even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Track info stores the item and opens dialog 3, the progress dialog;
                // onPrepareDialog then starts the fetch for trackInfoItem.
                case 6: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through the cache service when connected,
                // otherwise by starting AudioCacheService with a DELETE intent carrying the uri.
                case 19: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Resets a track's stored progress to 0. For the service's current track it also
                // seeks to 0; for any other track it needs the cache service. The rows are redrawn
                // only when a reset happened.
                case 18: {
                    if (this.audioService == null || this.currentPlaylist == null) {
                        break;
                    }
                    final boolean isCurrentTrack = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId);
                    boolean positionReset = false;
                    if (isCurrentTrack) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Stop here, like pause in group 16, acts only on the track the service is
                // currently playing from this playlist; for any other row nothing happens.
                case 17: {
                    if (this.audioService == null || this.currentPlaylist == null) {
                        break;
                    }
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 16: {
                    if (this.audioService == null || this.currentPlaylist == null) {
                        break;
                    }
                    if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Groups 15 and 14 both play the row, the same as tapping it.
                case 15: {
                    this.playTrack(itemId);
                    buildEventName();
                    this.getString(R.string.Audio188394_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188394");
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    buildEventName();
                    this.getString(R.string.Audio188394_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188394");
                    break;
                }
                // Cancels a running download; it needs the connected cache service and has no
                // intent fallback.
                case 13: {
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Downloads without playing; live streams and items that are not downloadable are
                // skipped.
                case 12: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Downloads a track and plays it when done. A PLAY intent with the row index,
                // PLAYER_TYPE 0, playlist id, manager prefix, title and a PendingIntent for the
                // playlist LOAD intent is itself wrapped in a PendingIntent and given to the cache
                // service as the autoplay intent, directly or inside a DOWNLOAD intent.
                case 11: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras are
                            // otherwise matched as the same one.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.currentPlaylist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188394_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }
                            final Intent createLoadIntent = Audio188394_PlaylistManager.createLoadIntent(this, "Audio188394_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent ends with an error toast and no download.
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true, service);
                                } else {
                                    final Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                buildEventName();
                                this.getString(R.string.Audio188394_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio188394");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                }
                // Share from the context menu reuses describeTrack and falls back to TrackNames
                // for trackIndex when that yields nothing; a missing playlist or item shows a
                // toast instead.
                case 4: {
                    if (!this.contextShareEnabled) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (this.currentPlaylist != null) {
                        final AudioItem item = this.currentPlaylist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, TrackNames.getName(this, this.trackIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    break;
                }
                // Groups 3, 2 and 1 share one chain: write-settings permission first, then storage
                // permission, then setSoundFromTrack. The group number becomes the pending type
                // and is mapped later to sound types 4, 2 and 1.
                case 3: {
                    if (!this.alarmSoundEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(3, itemId);
                    break;
                }
                case 2: {
                    if (!this.notificationSoundEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(2, itemId);
                    break;
                }
                case 1: {
                    if (!this.ringtoneEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, itemId);
                        break;
                    }
                    this.checkWriteSettingsPermission(1, itemId);
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of the sound chain. It stores type and position as pending, then sets the sound
     * straight away when WRITE_EXTERNAL_STORAGE is granted (0 is PERMISSION_GRANTED), or requests
     * it with the type as the request code so onRequestPermissionsResult knows which sound to set.
     */
    private void checkStoragePermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale should be shown, the permission is requested only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; -2, BUTTON_NEGATIVE, and any
                            // other button clear the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio188394.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio188394.this.pendingPermissionType);
                                return;
                            }
                            case -2:
                            default: {
                                Audio188394.this.pendingPermissionType = -1;
                                Audio188394.this.pendingPermissionPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio188394.this.pendingPermissionType = -1;
                        Audio188394.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type 3, the alarm, maps to sound type 4; types 1 and 2 keep their numbers. The
            // pending state is cleared once the sound has been requested.
            switch (type) {
                case 1: {
                    this.setSoundFromTrack(position, 1);
                    break;
                }
                case 2: {
                    this.setSoundFromTrack(position, 2);
                    break;
                }
                case 3: {
                    this.setSoundFromTrack(position, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by checkStoragePermission. An empty
     * grantResults, which Android delivers when a request is interrupted, counts as denied, and
     * pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingPermissionPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingPermissionPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingPermissionPosition, 4);
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * First step of the sound chain: explains why system-settings access is needed and, on OK,
     * opens the MANAGE_WRITE_SETTINGS screen for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void checkWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        Audio188394.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio188394.this.pendingPermissionType = -1;
                        Audio188394.this.pendingPermissionPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio188394.this.pendingPermissionType = -1;
                Audio188394.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Uri of the last live stream whose metadata fetch reported error -3 or -1; later track-info
     * requests for that same uri skip the fetch. volatile so a value written in the callback is
     * seen by later reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * Fills the track-info fields from a live stream's metadata and opens dialog 2. The work is
     * posted to the handler so it runs on the main thread whichever thread delivered the metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 closes the progress dialog and discards it, so the next
                    // request builds a fresh one.
                    Audio188394.this.removeDialog(3);
                    if (trackMetadata == null || trackMetadata == TrackMetadata2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the platform line separator. For example, title
                        // "Radio" and song title "Live" give "Radio", two line breaks, then
                        // "Live"; an empty song title leaves just "Radio".
                        final String property = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The server section lists online or offline by status (non-zero is
                        // online), then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio188394.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Stream metadata carries no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label only records whether the uri differs from lastBadHtml.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null uri never counts as different, so it takes the same path as the last bad uri.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 inflates a fresh audio_track_info view into
     * trackInfoView each time it is created, and closing it by OK or cancel clears
     * showingTrackInfo so it is not restored after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a fetch is running: it cancels the task, forgets the
                // item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * The fetch in progress and its item; trackInfoItem is saved under GettingTrackInfo and read
     * back in onCreate.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Values shown in dialog 2, where a null or empty value hides that section; they are saved and
     * restored with the instance state so an open dialog comes back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts fetching metadata for
     * trackInfoItem, choosing stream metadata, asset tags or file tags by the item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows track_has_no_title. Each following section hides its
                    // heading, line and text together (8 is View.GONE) when its value is null or
                    // empty, and shows them (0, View.VISIBLE) otherwise.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text; it is only restored when a description is shown.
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
        } else if (id == 3) {
            // The listeners capture this local copy. The field is cleared inside onMetadataLoaded
            // before the title and description are read, so those reads resolve to the local and
            // still see the item.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Live streams get server metadata through MetadataTask unless their uri equals
                // lastBadHtml, in which case the dialog opens at once with empty metadata, showing
                // only the item's title and description.
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final MetadataTask.DownloadCallback metadataListener = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(final TrackMetadata2 metadata) {
                                Audio188394.this.showTrackInfo(trackInfoItem, metadata);
                            }

                            @Override
                            public void onError(final String url, final int errorCode) {
                                // Only codes -3 and -1 keep the url as lastBadHtml.
                                if (errorCode == -3 || errorCode == -1) {
                                    Audio188394.this.lastBadHtml = url;
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        this.trackInfoTask = new MetadataTask(metadataListener);
                        ((MetadataTask) this.trackInfoTask).execute(new String[]{trackInfoItem.uri});
                    } else {
                        this.showTrackInfo(trackInfoItem, TrackMetadata2.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    // File and asset tags share this listener: it clears the task, closes the
                    // progress dialog and fills the fields, using the item's title when the
                    // metadata is null or its title is empty, and empty album, artist and year
                    // without metadata.
                    final MetadataListener tagListener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            Audio188394.this.trackInfoTask = null;
                            Audio188394.this.trackInfoItem = null;
                            Audio188394.this.removeDialog(3);
                            trackInfoTitle = (metadata != null && metadata.title.length() > 0) ? metadata.title : trackInfoItem.title;
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened as file descriptors, with the playlist's folder prefixed
                    // when set; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (trackInfoItem.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(tagListener);
                        try {
                            String assetPath = trackInfoItem.uri;
                            final String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            ((AssetInfoTask) this.trackInfoTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the request is abandoned and the
                            // progress dialog is replaced by an error toast posted to the main
                            // thread.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio188394.this.removeDialog(3);
                                        Toast.makeText(Audio188394.this, R.string.error_could_not_get_selected_item, 1).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by uri with FileInfoTask.
                        this.trackInfoTask = new FileInfoTask(tagListener);
                        ((FileInfoTask) this.trackInfoTask).execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the progress dialog is removed with
                // an error toast and the failure is logged to analytics.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio188394.this.removeDialog(3);
                            Toast.makeText(Audio188394.this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If the permission is now held and a sound
     * action is pending, the chain continues with the storage check; otherwise the pending action
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionPosition != -1) {
                    this.checkStoragePermission(this.pendingPermissionType, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise only PHONE_TYPE_NONE, value 0, marks
     * a device without telephony.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Final step of the sound chain: checks storage, playlist, item and type, then starts
     * SetRingtoneService with the item, the playlist folder and the sound type (1 ringtone, 2
     * notification, 4 alarm). Each rejection is a long toast.
     */
    private void setSoundFromTrack(final int position, final int soundType) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string "mounted"; any other storage state stops here
        // with a toast naming the sound type.
        if ("mounted".equals(externalStorageState)) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(position)) {
                    item = this.currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(soundType)), 1).show();
                    } else if (!this.isPhoneDevice() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(soundType)), 1).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names and throws IllegalArgumentException for anything
     * else; the callers in this class pass only those three.
     */
    private String getTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Builds a share sentence: the title, then artist, album and year in parentheses separated by
     * commas with empty parts skipped, then a space and the uri when shareable. For example, title
     * "T", artist "A", no album and year "Y" give "T (A, Y)". Without a title only a non-empty uri
     * is used. A non-empty result is wrapped in listening_to; a null item or empty values give "".
     */
    private String describeTrack(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    boolean appended = false;
                    if (hasArtist) {
                        appended = true;
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        appended = true;
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        appended = true;
                        details += year;
                    }
                    title = details;
                    if (appended) {
                        title = details + ")";
                    }
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = "";
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        title = audioItem.uri;
                    }
                }
            }
        }
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play needs a connected service and otherwise does nothing; unlike playTrack it
            // neither binds the service nor changes auto-resume.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service, clears startPosition and requests
                    // the playlist's current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndexToPlay;
                    if (this.currentPlaylist != null) {
                        trackIndexToPlay = this.currentPlaylist.getCurrentIndex();
                    } else {
                        trackIndexToPlay = 0;
                    }
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", trackIndexToPlay);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getString(R.string.Audio188394_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188394");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist;
                // otherwise they move the local current index and redraw the rows without starting
                // playback, and with no playlist a toast is shown.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // mode with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is remembered instead and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears a remembered request, so a
     * later onCreateOptionsMenu does not start one.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls bar in line with the service. Only while the service holds this playlist
     * is the seek bar enabled and filled from position and duration; otherwise the bar, times,
     * buttons and title return to the idle state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up, nothing was shown yet, or no_track is showing, so a title or error set
                    // by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    // -1 from the service means no position and is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead and then
                    // reschedules itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags move playback, and only
                // while this playlist is the service's; the elapsed-time text follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.setControlsPlaying(this.audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button shown, both times 0:00, title
                // no_track and no blinking.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setControlsPlaying(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file with the given max age in milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFile(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.action.LOAD", (Uri) null, this, Audio188394_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188394_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylistFile() {
        final Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.action.SAVE", (Uri) null, this, Audio188394_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188394_playlist.json");
        // The playlist is set as the manager's current playlist before the SAVE intent is sent,
        // the same static slot expandPlaylist fills and the receivers read.
        Audio188394_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Shows pause while playing and play otherwise, but playing counts only when the service holds
     * this playlist, so another playlist's playback leaves play visible here.
     */
    private void setControlsPlaying(boolean playing) {
        if (playing && this.isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * SHUFFLE only tints the current icon with activeColor; SEQUENTIAL and any other value put
     * back the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
     * end with different tints, activeColor for all tracks and inactiveColor for off.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused for every message, so consecutive taps update the
     * same toast; 0 is Toast.LENGTH_SHORT, and null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the view up once and reuses it; setCurrentTimeText and setTrackTitle follow the same
     * lazy pattern.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String statusText) {
        // statusText is stored even when the view cannot be found, so the text is kept before the
        // controls exist.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Blinks the elapsed-time text while playback is paused; started by the Paused state
     * broadcast, onServiceConnected and a playlist load, and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer;

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the timer and leaves
     * the text visible (0 is View.VISIBLE) whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private CacheStateTask cacheStateTask;
    private boolean blinkVisible;
    /**
     * Created in the instance initializer on the thread that constructs the activity, the main
     * thread, so runnables posted to it can update views.
     */
    private final Handler handler;

    /**
     * Background pass that lines up the cache service's records for every playlist item with the
     * files on disk and with what the service is playing. owner must be set before execute, since
     * doInBackground and onPostExecute both read through it; onPostExecute redraws the list only
     * if something changed and the task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask<Object, Integer, Boolean> {
        Audio188394 owner;

        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean changed = false;
            // Both a playlist and a cache service are needed; without a cache service nothing is
            // reconciled and false is returned.
            if (this.owner.currentPlaylist != null && this.owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean playlistActive = this.owner.currentPlaylist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // playingItem is AudioItem.empty() when the service plays another playlist;
                    // isPlayingItem is only acted on together with playlistActive.
                    final AudioItem playingItem = playlistActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.currentPlaylist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it at
                    // the next row.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A cached file only counts while caching is enabled and the file is still on disk.
                                final boolean fileCached = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                // For example, cached=true with the file gone clears the flag.
                                // State DOWNLOADED with cached=false sets the flag if the file
                                // exists, and otherwise resets the state to NONE.
                                if (cacheItem.cached) {
                                    if (!fileCached) {
                                        this.owner.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCached) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are started if downloadable
                                // and not live; otherwise items still marked PLAYING or STREAMING
                                // that are not the service's current track are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isPlayingItem)) {
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its record is
                            // left as it is and the loop moves on.
                            if (playlistActive && isPlayingItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-flag and DOWNLOADED reconciliation
                    // runs; playback states are not touched.
                    final int count = this.owner.currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                final boolean fileCached = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(cacheItem.fileName)).exists();
                                if (cacheItem.cached) {
                                    if (fileCached) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileCached) {
                                        this.owner.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.currentPlaylist != null) {
                final AudioCacheService cacheService = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns playlist manager broadcasts into the activity's playlist. LOADED and EXPANDED adopt
     * the manager's current playlist with the stored modes and try to keep the service on the
     * right track; NOT_LOADED falls back to expanding; ERROR stops the spinner after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced: the new list is handed to the
                // service later if the service has no playlist or holds one that isSamePlaylist
                // with the old currentPlaylist.
                final boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Modes come from preferences, so the user's last choice overrides whatever the
                // loaded file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio188394_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio188394.this.currentPlaylist = loadedPlaylist;
                    Audio188394.this.currentPlaylist.repeatMode = repeatMode;
                    Audio188394.this.currentPlaylist.shuffleMode = shuffleMode;
                    if (Audio188394.this.audioService != null && Audio188394.this.currentPlaylist != null) {
                        final Playlist servicePlaylist = Audio188394.this.audioService.getPlaylist();
                        boolean unrelatedPlaylist = false;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            // The very same list needs no repair. If they differ but isSamePlaylist
                            // still holds, the current index is worked out again so the loaded
                            // copy points at the track the service is on.
                            if (!servicePlaylist.matches((Object) Audio188394.this.currentPlaylist)) {
                                if (servicePlaylist.isSamePlaylist(Audio188394.this.currentPlaylist)) {
                                    // The service's index is kept if it points at the service's
                                    // current item; otherwise the loaded copy is searched for that
                                    // item, first by indexOf, then by uri. For example, index 3
                                    // pointing at another item and the current item found at 5
                                    // give setCurrentIndex(5); -1 from both searches leaves the
                                    // index unchanged.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio188394.this.audioService.getCurrentItem())) {
                                        final AudioItem currentItem = Audio188394.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = Audio188394.this.currentPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = Audio188394.this.currentPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (Audio188394.this.currentPlaylist.isValidIndex(index)) {
                                        Audio188394.this.currentPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    // A service on an unrelated playlist keeps it: no state is
                                    // copied and the new list is not handed over at this point.
                                    unrelatedPlaylist = true;
                                }
                            }
                            if (!unrelatedPlaylist) {
                                // Copying the service state keeps the playerState that
                                // savePosition stores in step with the service.
                                Audio188394.this.currentPlaylist.playerState = Audio188394.this.audioService.getState();
                            }
                        }
                        if (!unrelatedPlaylist) {
                            Audio188394.this.audioService.setPlaylist(Audio188394.this.currentPlaylist);
                            Audio188394.this.audioService.startPosition = 0;
                        }
                    }
                    // The rows are redrawn, the indicators updated and the merged playlist written
                    // back to the file.
                    Audio188394.this.refreshAdapter();
                    Audio188394.this.updateShuffleIndicator(Audio188394.this.getShuffleMode());
                    Audio188394.this.updateRepeatIndicator(Audio188394.this.getRepeatMode());
                    Audio188394.this.savePlaylistFile();
                    // attachToService, decided before the swap, hands the new list to the service
                    // independently of the matching above.
                    if (attachToService) {
                        Audio188394.this.audioService.setPlaylist(Audio188394.this.currentPlaylist);
                        Audio188394.this.audioService.startPosition = 0;
                    }
                    Audio188394.this.updatePlaybackUi();
                    // A service paused on this playlist starts the blink, as onServiceConnected
                    // does.
                    if (Audio188394.this.audioService != null && Audio188394.this.isCurrentPlaylistPlaying() && Audio188394.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio188394.this.blinkTimer != null) {
                            Audio188394.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was found, so the playlist is rebuilt from the resource arrays.
                Audio188394.this.expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without a save here, since expandPlaylist
                // asked the manager to save after expanding, and without updatePlaybackUi; the
                // spinner is hidden even when the manager has no playlist.
                final boolean attachToService = Audio188394.this.audioService != null && (Audio188394.this.audioService.getPlaylist() == null || Audio188394.this.audioService.getPlaylist().isSamePlaylist(Audio188394.this.currentPlaylist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio188394_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio188394.this.currentPlaylist = expandedPlaylist;
                    Audio188394.this.currentPlaylist.repeatMode = repeatMode;
                    Audio188394.this.currentPlaylist.shuffleMode = shuffleMode;
                    if (Audio188394.this.audioService != null && Audio188394.this.currentPlaylist != null) {
                        final Playlist servicePlaylist = Audio188394.this.audioService.getPlaylist();
                        boolean unrelatedPlaylist = false;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.matches((Object) Audio188394.this.currentPlaylist)) {
                                if (servicePlaylist.isSamePlaylist(Audio188394.this.currentPlaylist)) {
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio188394.this.audioService.getCurrentItem())) {
                                        final AudioItem currentItem = Audio188394.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            index = Audio188394.this.currentPlaylist.indexOf(currentItem);
                                            if (index == -1) {
                                                index = Audio188394.this.currentPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            index = -1;
                                        }
                                    }
                                    if (Audio188394.this.currentPlaylist.isValidIndex(index)) {
                                        Audio188394.this.currentPlaylist.setCurrentIndex(index);
                                    }
                                } else {
                                    unrelatedPlaylist = true;
                                }
                            }
                            if (!unrelatedPlaylist) {
                                Audio188394.this.currentPlaylist.playerState = Audio188394.this.audioService.getState();
                            }
                        }
                        if (!unrelatedPlaylist) {
                            Audio188394.this.audioService.setPlaylist(Audio188394.this.currentPlaylist);
                            Audio188394.this.audioService.startPosition = 0;
                        }
                    }
                    Audio188394.this.refreshAdapter();
                    Audio188394.this.updateShuffleIndicator(Audio188394.this.getShuffleMode());
                    Audio188394.this.updateRepeatIndicator(Audio188394.this.getRepeatMode());
                    if (attachToService) {
                        Audio188394.this.audioService.setPlaylist(Audio188394.this.currentPlaylist);
                        Audio188394.this.audioService.startPosition = 0;
                    }
                }
                Audio188394.this.hideRefreshProgress();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and valueOf throws for a name that is not a
                // PlaylistStatus constant; only an expansion error changes the UI, by hiding the
                // spinner.
                final String statusExtra = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio188394.this.hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, ignoring every one of them while the
     * service holds some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio188394.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                final String stateExtra = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the exact constant name carried in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Playing refreshes the whole bar, which also restarts progressUpdater, then
                    // shows pause and stops the blink.
                    case Playing: {
                        Audio188394.this.updatePlaybackUi();
                        Audio188394.this.setControlsPlaying(true);
                        Audio188394.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the elapsed time.
                    case Paused: {
                        Audio188394.this.setControlsPlaying(false);
                        if (Audio188394.this.blinkTimer != null) {
                            Audio188394.this.blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped zeroes the bar and elapsed time, shows play, stops the blink and
                    // blanks the title unless no_track is already showing.
                    case Stopped: {
                        if (Audio188394.this.seekBar == null) {
                            Audio188394.this.seekBar = (SeekBar) Audio188394.this.findViewById(R.id.seekbar);
                        }
                        if (Audio188394.this.seekBar != null) {
                            Audio188394.this.seekBar.setProgress(0);
                        }
                        Audio188394.this.setCurrentTimeText("0:00");
                        Audio188394.this.setControlsPlaying(false);
                        Audio188394.this.stopBlinking();
                        if (Audio188394.this.statusText != null && !Audio188394.this.statusText.equals(Audio188394.this.getString(R.string.no_track))) {
                            Audio188394.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the next title and the pause button before audio starts,
                    // with the position reset to 0:00.
                    case Preparing: {
                        if (Audio188394.this.audioService != null) {
                            Audio188394.this.setTrackTitle(Audio188394.this.audioService.getNowPlayingText());
                        }
                        Audio188394.this.setControlsPlaying(true);
                        Audio188394.this.stopBlinking();
                        if (Audio188394.this.seekBar != null) {
                            Audio188394.this.seekBar.setProgress(0);
                        }
                        Audio188394.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state broadcast, whatever the state.
                final RecyclerView.Adapter adapter = Audio188394.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move an already looked-up seek bar; after onStop it is
                // null and they are dropped.
                if (Audio188394.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    Audio188394.this.seekBar.setProgress(seekPosition);
                    Audio188394.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, new text is replaced with an empty string, matching the Stopped case.
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio188394.this.getString(R.string.no_track);
                } else if (Audio188394.this.audioService != null && Audio188394.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio188394.this.statusText != null && !Audio188394.this.statusText.equals(Audio188394.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio188394.this.setTrackTitle(nowPlaying);
            } else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs no handling; ERROR shows its message in the title line when
                // one is present.
                if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio188394.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection;
    private Runnable progressUpdater;
    private ServiceConnection cacheServiceConnection;

    {
        // Instance initializer, run during construction before onCreate: -1 marks no pending
        // permission, no autoplay track, no track index and unknown rotation; the three sound
        // flags start off and both share flags on. Both colour fields share one starting value
        // until applyColor replaces it.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.trackIndex = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.contextShareEnabled = true;
        this.shareActionEnabled = true;
        // Each tick flips the elapsed-time text between visible (0) and INVISIBLE (4), which hides
        // it while keeping its space so the controls do not shift.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(0);
                    } else {
                        currentTimeView.setVisibility(4);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // A Handler built without a looper argument binds to the looper of the current thread.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection used for the binds made in onStart and playTrack.
        this.playerConnection = new ServiceConnection() {
            // Takes the service from the binder, refreshes the controls and reconciles playlists:
            // a non-empty service playlist that isSamePlaylist with ours replaces currentPlaylist,
            // while an empty or missing one receives ours. Then any pending autoplay runs and the
            // indicators follow the stored modes.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio188394.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio188394.this.serviceBound = true;
                Audio188394.this.updatePlaybackUi();
                if (Audio188394.this.audioService != null && Audio188394.this.isCurrentPlaylistPlaying() && Audio188394.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio188394.this.blinkTimer != null) {
                        Audio188394.this.blinkTimer.start();
                    }
                }
                if (Audio188394.this.currentPlaylist != null && Audio188394.this.audioService != null) {
                    final Playlist servicePlaylist = Audio188394.this.audioService.getPlaylist();
                    // A service playlist of size 0 is treated like none.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio188394.this.currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's own instance makes both sides share one
                            // object, so later index and mode changes apply to both.
                            // setShuffleMode relies on this through hasSameOrder.
                            Audio188394.this.currentPlaylist = servicePlaylist;
                            Audio188394.this.audioService.startPosition = 0;
                            Audio188394.this.audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio188394.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // startPosition 0 and auto-resume off make a later play start from the
                        // beginning of the track.
                        Audio188394.this.audioService.setPlaylist(Audio188394.this.currentPlaylist);
                        Audio188394.this.audioService.startPosition = 0;
                        Audio188394.this.audioService.setAutoResume(false);
                    }
                    // Same rule as refreshAdapter: autoPlayTrack plays when the service is
                    // stopped, or paused on another playlist, and is consumed either way;
                    // autoPlayFirst instead plays track 0 without that check.
                    if (Audio188394.this.autoPlayTrack >= 0) {
                        if (Audio188394.this.audioService.isStopped() || (Audio188394.this.audioService.isPaused() && !Audio188394.this.currentPlaylist.isSamePlaylist(Audio188394.this.audioService.getPlaylist()))) {
                            Audio188394.this.playTrack(Audio188394.this.autoPlayTrack);
                        }
                        Audio188394.this.autoPlayTrack = -1;
                        Audio188394.this.autoPlayFirst = false;
                    } else if (Audio188394.this.autoPlayFirst) {
                        Audio188394.this.playTrack(0);
                        Audio188394.this.autoPlayFirst = false;
                    }
                }
                Audio188394.this.updateShuffleIndicator(Audio188394.this.getShuffleMode());
                Audio188394.this.updateRepeatIndicator(Audio188394.this.getRepeatMode());
            }

            // Only serviceBound is cleared; audioService keeps the old reference.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio188394.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                // switchTo receives the shared cache file name before mergeAndDelete receives this
                // activity's own cache file name.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio188394_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Disconnection clears the bound flag and trackInfoLoader but leaves
                // audioCacheService set.
                cacheServiceBound = false;
                trackInfoLoader = null;
            }
        };
        // Repeats every 1000 ms while the service is playing and stops rescheduling once playback
        // stops or onStop has cleared seekBar. A position of -1 goes to the bar, which clamps
        // values below 0, and is shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }
}
