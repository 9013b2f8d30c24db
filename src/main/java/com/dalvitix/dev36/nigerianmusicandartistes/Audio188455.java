/*
 * Runs one playlist screen: it builds or loads the track list, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat requests to AudioService, which it binds in
 * onStart and unbinds in onStop. Player updates come back as local broadcasts handled by
 * AudioServiceReceiver, while Audio188455_PlaylistManager loads, expands and saves the list in the
 * background and reports through PlaylistManagerReceiver. On load and expand reports the shared
 * field playlist is replaced by the manager's copy and pushed to the service when the service is
 * not holding some other list. Shuffle and repeat choices live in a named SharedPreferences file
 * and override whatever a loaded list carries. Context-menu actions set system sounds after a
 * write-settings then storage permission chain, share, manage cached files, and fetch track
 * details shown through managed dialogs 3 (progress) and 2 (details).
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
 * Audio player screen for the Audio188455 playlist.
 */

public class Audio188455 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean liveDefault = true;

    /**
     * Static, so every instance of this screen uses the same resolver; resolveTheme hands it this
     * activity and the fixed key "none".
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Last non -1 background color given to applyThemeColors(int, int); it is also painted onto
     * the music controls bar at that moment.
     */
    private int toolbarColor;

    /**
     * Copy of the text last written through setTrackTitle, kept even when the title view cannot be
     * found. It is saved as "StatusText", and comparing it with R.string.no_track decides whether
     * a stopped player blanks the title and whether updateControls rewrites it.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * value after onServiceDisconnected or an unbind in onStop. Uses guard it against null, either
     * directly or through isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null doubles as the
     * not-registered marker, so onStart never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Tracks cacheServiceConnection: true after its connect callback, false after its disconnect
     * callback.
     */
    private boolean cacheBound;
    /**
     * Filled in by cacheServiceConnection. Download, cache-and-play and delete actions fall back
     * to sending an intent to AudioCacheService while this is null, and the reset-position and
     * cancel-download actions need it to be set.
     */
    private AudioCacheService audioCacheService;

    /**
     * Both receivers follow the same register-in-onStart, unregister-and-null-in-onStop pattern as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register with it, so they only hear broadcasts
     * sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption allowed and dropped in onStop, so a running pass stops at its
     * next cancellation check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown by dialog 2. Each field is written to the saved state and read
     * back in onCreate, so after recreation the dialog can be rebuilt with the same sections and
     * position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details dialog 3 is fetching. It is set before showDialog(3), saved as a
     * Parcelable under "GettingTrackInfo", and cleared when the fetch finishes, fails or is
     * cancelled. A restored non-null value sets displayProgress in onCreate, which makes the
     * playlist load pass a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch feeding dialog 3; onDestroy and cancelling the progress dialog both cancel
     * it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose metadata came back empty; written by the stream metadata
     * callback and saved as "LastBad7Html". hasNewTrackInfo compares against it so a repeated
     * request for that same URI skips the fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that Audio188455_PlaylistManager must expand,
     * rather than one built directly in onCreate. It gates loading in onCreate and onRestart,
     * saving in onStop, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshPlaylistAdapter starts track 0 once both a playlist
     * and the service exist; both reset it to false after acting, and onCreate resets it too.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the activity is being torn
     * down for recreation, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Created in onCreate; service, broadcast and click callbacks call getAdapter on it directly,
     * so it must exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created and whenever
     * needRefreshAction removed it. While it is null, spinner starts are deferred through
     * refreshSpinnerPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner start requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is showing, cleared by its OK button or by cancelling it. A restored
     * true value reopens nothing by itself, but it forces a max age of 0 on the playlist load in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Current list for this screen. Load and expand reports replace it with the manager's
     * instance, so the adapter and the service are given the new object through setPlaylist each
     * time.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataTask;

    /**
     * Views looked up on first use. seekBar and trackTitleText are nulled in onStop, and
     * trackTitleText also in playTrack, which makes the next use look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index handed to TrackNames.getName for the fallback share text when no other text can be
     * built; starts at -1.
     */
    int lastTrackIndex = -1;

    /**
     * Sound request carried across the asynchronous permission dialog, the system permission
     * prompt and the write-settings screen; -1 in both fields means nothing is pending. Every
     * finish or decline path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Codes 1 to 3 name the sound to set and are also passed as permission request codes, so
     * onRequestPermissionsResult can tell them apart; 50 identifies the write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible message
     * instead of queueing a new toast for each.
     */
    private Toast toast = null;
    /**
     * Initial tints, used only until applyThemeColors assigns primaryColor from the toolbar theme
     * or a passed color; secondaryColor is recomputed from primaryColor on every such call.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks while bindRequested records that bindService
     * was called. onStop unbinds when either is set, which also covers a bind whose connection
     * never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for which context-menu and action-bar entries appear; the three sound switches
     * start off, so their context-menu items are not added while they stay false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick, so the label
     * alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread's Looper when the activity is constructed, which is the main thread;
     * fetch callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once playback can begin, taken from the "AutoPlayTrack" launch extra on
     * a fresh start or from saved state after recreation; -1 means none. Whoever plays it sets it
     * back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when a bind from onStart or playTrack completes: it takes the service from the binder,
     * syncs the controls, adopts or installs the playlist, and then starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef.get(); the checks that follow
            // allow for a null result, and updateControls handles one too.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // When reconnecting to a service that is paused on this same list, the time label
            // starts blinking again so the paused state is visible.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Get latest playlist
            if (playlist != null && audioService != null) {
                // If the service already holds this same list, for example after the activity was
                // recreated, its instance replaces the screen's so the current index and state
                // match the player, and the adapter is pointed at it. If the service has no list
                // or an empty one, the screen's list is handed over instead. A service holding a
                // different non-empty list is left alone.
                Playlist latestPlaylist = audioService.getPlaylist();
                if (latestPlaylist != null && latestPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(latestPlaylist)) {
                        playlist = latestPlaylist;
                        // Zeroing startPosition and turning off auto-resume keeps any earlier
                        // offset or resume setting from carrying into the next play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(latestPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent takes priority over the generic start
                // of track 0; both markers are cleared here so a later reconnect does not replay
                // them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing default track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which may differ from the modes
            // the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Keeps audioCacheService for the context-menu cache actions; on connect it calls switchTo
     * with the shared cache file name before mergeAndDelete with this screen's own file name, and
     * a disconnect also drops metadataTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio188455_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Handles the player broadcasts registered in onStart. Every broadcast is ignored unless the
     * service is known and holds this screen's list, so playback started from another screen never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the blink timer on the time label; Playing, Preparing and
                    // Stopped each stop it, which leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Preparing shows the new track's title at once, resets the bar and label to
                    // zero, and keeps the pause button showing because playback is about to begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may still be null here, for example before updateControls first ran,
                    // so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A custom title, meaning anything other than the no-track text, is
                        // blanked once playback stops; the no-track text itself is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every row is redrawn so the list reflects the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the bar's max, which updateControls sets
                // from getDuration; TimeFormatter turns it into a label in the same style as the
                // "0:00" default.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string. A real title is swapped for
                // an empty one while the player is stopped and the screen shows a custom title,
                // matching what the Stopped branch does.
                String text = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; an error broadcast without a message leaves the
                // title unchanged.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's reports. Loaded and expanded lists replace the screen's
     * playlist with the manager's current copy, keep the user's repeat and shuffle choices, and
     * reach the service; a not-loaded report falls back to a fresh expansion, and an expansion
     * error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the service is compared with the old
                // list. It is true when the service exists and either has no list yet or holds
                // this same list. Example: service present with no playlist gives !(false ||
                // false), which is true; no service gives !(true), which is false.
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle are set by the user and override the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the latest updated playlist
                Playlist updated = Audio188455_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over into the new list before the
                    // adapter is refreshed, so the current row stays on the track being played.
                    updatePlaylistPosition(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Loaded lists are written back at once through the manager's SAVE action;
                    // expanded lists are not saved here because startPlaylistExpand already asks
                    // the manager to save after expanding.
                    savePlaylistToFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // As on reconnect, a list that is paused in the service resumes the blinking
                    // time label.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get a fresh copy
                startPlaylistExpand();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updated = Audio188455_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistPosition(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops on every expanded report, including one where no list was
                // produced.
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure needs handling: it ends the spinner that
                // startPlaylistExpand started. PlaylistStatus.valueOf throws on a status name it
                // does not know.
                String statusString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each tracked item's cache record with the
     * files on disk and with the player. A record marked cached loses the flag when caching is off
     * or its file is gone; a DOWNLOADED record gains the flag if its file exists or drops to NONE
     * otherwise. It returns whether any record changed, so onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads its fields without checking
         * it for null.
         */
        Audio188455 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;

            // With no playlist or no bound cache service there is nothing to reconcile and the
            // result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only items of the list the service is playing can be its current selection;
                    // for any other list the comparison is made against AudioItem.empty().
                    final AudioItem currentTrack = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop at the next item rather than midway through one.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        String key = null;
                        if (item != null) {
                            key = item.uri;
                            boolean currentSelection = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // A cached record is accepted only while caching is on, it
                                    // names a file, and that file still exists under the cache
                                    // service's path; otherwise its cached flag is cleared.
                                    if (!cachingEnabled
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the flag is checked the same
                                    // way: an existing file sets the flag and a missing one resets
                                    // the state to NONE. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cachingEnabled
                                                || activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0
                                                || !(new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists()) {
                                            // No longer available
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(key, true);
                                        }

                                        modified = true;
                                    }
                                }

                                // With auto-download on, QUEUED items start downloading unless
                                // they cannot be downloaded or are live streams; PLAYING or
                                // STREAMING records on anything other than the service's current
                                // track of this list are set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !currentSelection) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Mirror the player state on the current track
                            if (sameList && currentSelection) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else { // activity.audioService == null
                    // Without a service only the file checks run; no record's player state is
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        String key;
                        if (item != null) {
                            key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (!cachingEnabled
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(key, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cachingEnabled
                                                || activity.audioCacheService == null
                                                || cacheItem.fileName == null
                                                || cacheItem.fileName.length() == 0
                                                || !(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                            // No longer available
                                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(key, true);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask passes results as Object to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean)result).booleanValue();

            // A cancelled task skips the redraw, and an unchanged pass leaves the adapter alone.
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Alternates the current-time label between shown and hidden on each tick, with the timing
     * left to BlinkTimer; stopTimeBlink stops it and forces the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second while the service reports playing, by
     * reposting itself on the seek bar; it stops reposting by itself once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        // A position of -1 means none is known; ProgressBar clamps the negative
                        // progress to 0, and the label shows "0:00".
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting only while playing lets the chain end on its own after a pause
                        // or stop without any explicit removal.
                        seekBar.postDelayed(Audio188455.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean resolveTheme() {
        return themeResolver.resolve(this, "none");
    }

    /**
     * Returns "audio_event": "Audio" lowercased gives "audio", and the suffix is appended.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188455_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Sets up the controls and list, restores saved UI state, then either starts a manager load,
     * builds the list from resource arrays, or, when the manager is already busy, leaves the list
     * to arrive through its broadcast. Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio188455_activity_title);

        // The stub is inflated first so that views it brings in can be found by the lookups that
        // follow.
        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated layout keeps its own root id. applyThemeColors
            // looks that root up as R.id.music_controls, so that id must stay on the layout.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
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
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents, so content
        // changes need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean displayProgress = false;
        // A shown details dialog or a pending details fetch sets displayProgress, which later
        // selects a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            displayProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = displayProgress;

            // Keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling both use.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                displayProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores both the title view and statusText from the saved text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner, menu and expandable flags are restored so onCreateOptionsMenu and the
            // branch below see the same values as before recreation.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        // Launch extras count only on a fresh start; after recreation the saved AutoPlayTrack
        // value is kept.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, the list is built now; if it is loading or expanding, its
        // broadcast delivers the list once the receiver is registered.
        if (!Audio188455_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager with a one-day max age, or a max age of 0
            // when a details dialog was showing or a fetch was pending.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188455_track_types, R.array.Audio188455_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !displayProgress ? 86400000L : 0L);   // 1 day
            } else {
                // Non-expandable lists are built straight from the four resource arrays, with
                // source AUTOMATIC, the stored shuffle and repeat modes, and the class name as id,
                // the same id startPlaylistExpand uses, and are shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio188455/playlist_555693_214224_188455";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio188455_track_files,
                        R.array.Audio188455_track_titles, R.array.Audio188455_track_descriptions,
                        R.array.Audio188455_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Reload whatever is still in memory
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio188455_track_types, R.array.Audio188455_track_files);
            }

            // An expansion already underway gets the spinner, deferred until the menu exists if
            // needed.
            if (Audio188455_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Display rotation is sampled once per creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means derive the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the player controls: primaryColor for play, pause, prev, next and the title and time
     * texts, secondaryColor for the shuffle and repeat indicators. color -1 takes the toolbar
     * theme's foreground color when a theme attribute is set; secondaryColor starts equal to
     * primaryColor and is replaced by the theme's secondary color when the theme exists.
     */
    private void applyThemeColors(int color) {
        // Color of play/pause, title, time and prev/next controls
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryColor = color;
        }

        // Color of shuffle and repeat indicators
        secondaryColor = primaryColor;
        // Looked up again, so even a passed-in color gets a theme-derived secondary color.
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These are local lookups; the cached fields of the same names are not touched.
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Two-color override: a -1 background leaves the bar's color unchanged, and a -1 foreground
     * falls through to the theme lookup in the one-color method.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Binds the service once, guarded by both flags so a bind still in progress is not repeated,
     * then registers each of the three receivers only if it is not already registered, and finally
     * refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel in the bind intent that the service receives in onBind.
            Intent startIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            // A filter with CATEGORY_DEFAULT still matches broadcasts that carry no categories,
            // and rejects any that carry a category other than that one.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        updateControls();
    }

    /**
     * Coming back from stopped, an expandable list is refreshed: after an expansion the manager is
     * asked to expand again, after a save the saved copy is reloaded with a one-day max age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio188455_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Records the scroll position and playlist state whenever the screen leaves the foreground,
     * then clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Undoes onStart in turn: saves an expandable list unless the manager is busy saving or
     * expanding, cancels the cache pass, stops the blink, unbinds, unregisters the receivers,
     * forgets two cached views, and ends the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio188455_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopTimeBlink();

        // Unbinding while only bindRequested is set also releases a bind whose connection has not
        // yet arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes the next setTrackTitle or updateControls look them up
        // again.
        if (trackTitleText != null) {
            trackTitleText = null;
        }

        if (seekBar != null) {
            seekBar = null;
        }

        stopRefreshSpinner();
    }

    /**
     * Cancels any pending details fetch and clears audioService, which onServiceDisconnected
     * leaves set.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * configChanging stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the item being fetched, the last bad URI, the pending
     * autoplay track, the dialog fields, the spinner and menu flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static current playlist with a list built without tracks but carrying
     * this screen's path, id and modes, then sends EXPAND with the four resource array ids and the
     * JSON file name, asking the manager to save afterward. The PLAYLIST_EXPANDED broadcast then
     * swaps the result in and stops the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent refreshIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio188455_PlaylistManager.class);

        // This is the default playlist for Playlist Manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio188455/playlist_555693_214224_188455";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio188455_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio188455_track_files);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio188455_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio188455_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188455_track_types);
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188455_playlist.json");
        refreshIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);
        startRefreshSpinner();
    }

    /**
     * Points the list view at the current playlist, creating the adapter the first time, restores
     * the scroll position saved by savePlaylistState, and, when the service is known, handles any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio188455));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, distinct from getPrefs; "listIndex"
        // is written by savePlaylistState, and a missing key scrolls to row 0.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int lastIndexOnExit = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndexOnExit);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track starts only when the player is stopped, or paused on another list;
            // playing anything, or paused on this list, is not interrupted. The request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    // Start the requested track when stopped, or when paused on another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whenever the service is known, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Track info needs a real item, the
     * ringtone entry also needs a phone radio, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the row position: groups 1 to 3 set system
     * sounds, 4 shares, 6 fetches details, and 11 to 19 act on playback or the cache. Unknown
     * groups go to the base class; every known group returns true even when its guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuPosition = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the base class.
        if (menuPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Plays a sound when the phone rings
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs the write-settings grant first; once that
                        // is in place storage permission is checked next, and only then is the
                        // sound set.
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_RINGTONE, menuPosition);
                        } else {
                            checkWriteSettingsPermission(REQUEST_RINGTONE, menuPosition);
                        }
                    }
                    break;
                case 2:
                    // Plays a sound when a notification arrives
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_NOTIFICATION, menuPosition);
                        } else {
                            checkWriteSettingsPermission(REQUEST_NOTIFICATION, menuPosition);
                        }
                    }
                    break;
                case 3:
                    // Plays a sound when the alarm goes off
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_ALARM, menuPosition);
                        } else {
                            checkWriteSettingsPermission(REQUEST_ALARM, menuPosition);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(menuPosition);
                            if (shareItem != null) {
                                // If buildShareText yields nothing, the fallback names the track
                                // at lastTrackIndex.
                                String shareText = buildShareText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            TrackNames.getName(this, lastTrackIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Cache and play
                    if (playlist != null) {
                        // Cache and play: downloads the item with a PendingIntent attached that
                        // later sends PLAY for this position and list to AudioService; live
                        // streams and items that cannot be downloaded are skipped.
                        AudioItem chosenItem = playlist.getItem(menuPosition);
                        if (chosenItem != null) {
                            if (chosenItem.isDownloadable()) {
                                if (!chosenItem.type.isLiveStream()) {
                                    // IdGenerator.next gives each PendingIntent its own request
                                    // code, so the system does not treat it as an earlier one that
                                    // differs only in extras and reuse that one's extras.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = chosenItem.title;

                                    Intent playIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                            null, this, AudioService.class);

                                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", menuPosition);
                                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio188455_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                                    }

                                    Intent loadPlaylistIntent;
                                    loadPlaylistIntent = Audio188455_PlaylistManager.createLoadIntent(this, "Audio188455_playlist.json");

                                    // The play intent also carries a PendingIntent that loads
                                    // "Audio188455_playlist.json" through the manager.
                                    playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                                    PendingIntent playPendingIntent =
                                            PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (playPendingIntent != null) {
                                        // With the cache service bound the call is direct;
                                        // otherwise the same request goes out as a DOWNLOAD intent
                                        // that also starts the service if needed.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(chosenItem.uri, false,
                                                    true, playPendingIntent);
                                        } else {
                                            Intent downloadCmdIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                                    chosenItem.uri);
                                            downloadCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                            downloadCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(downloadCmdIntent);
                                        }

                                        getEventPrefix();
                                        getString(R.string.Audio188455_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio188455");
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        // Plain download without autoplay, under the same downloadable and
                        // not-live checks as cache and play.
                        AudioItem chosenItem = playlist.getItem(menuPosition);
                        if (chosenItem != null
                                && chosenItem.isDownloadable()) {
                            if (!chosenItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(chosenItem.uri);
                                } else {
                                    Intent downloadCmdIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                            chosenItem.uri);
                                    downloadCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                    startService(downloadCmdIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem chosenItem = playlist.getItem(menuPosition);
                        if (chosenItem != null) {
                            audioCacheService.cancelDownload(chosenItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play in Audio Player
                    playTrack(menuPosition);
                    getEventPrefix();
                    getString(R.string.Audio188455_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188455");
                    break;
                case 15:
                    // Play in Podcast Player
                    playTrack(menuPosition);
                    getEventPrefix();
                    getString(R.string.Audio188455_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188455");
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds; any other row does nothing.
                case 16:
                    // Pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the playing row the player seeks to 0 and the stored cache progress is zeroed
                // if the cache service is bound; on another row only the stored progress is
                // zeroed, which needs the cache service. The list redraws only when something was
                // reset.
                case 18:
                    // Reset the playback position
                    boolean handled = false;
                    if (audioService != null
                            && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuPosition), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(menuPosition);
                        if (chosenItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(chosenItem.uri);
                            } else {
                                Intent deleteCacheItemCmdIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheItemCmdIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI",
                                        chosenItem.uri);
                                startService(deleteCacheItemCmdIntent);
                            }
                        }
                    }
                    break;
                // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
                // pendingItem.
                case 6:
                    // Get Track Information
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(menuPosition);
                        if (chosenItem != null) {
                            chosenItem.type.isLiveStream();

                            pendingItem = chosenItem;
                            showDialog(3);
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Finishes a storage request started by checkStoragePermission: on grant, the sound is set for
     * the remembered row. Empty results from a cancelled request, or a denial, only clear the
     * pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request, then sets the sound at once if storage access is already granted;
     * otherwise it asks, first showing an explanation dialog when the platform suggests one. From
     * that dialog the request code passed on is the remembered pendingRequestType.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio188455.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User pressed Back or touched outside the dialog
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Have permission, do the thing
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen for this app's write-settings grant; the
     * answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS and uses the request
     * remembered here.
     */
    private void checkWriteSettingsPermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

            showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User cancelled the dialog
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show Android System Settings so user can grant
                                    // WRITE_SETTINGS permission
                                    Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // A "package:" URI with this app's name makes the settings
                                    // screen open on this app.
                                    grantIntent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User pressed Back or touched outside the dialog
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers Back and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                               DialogInterface.OnClickListener clickListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * After the write-settings screen closes, the grant itself is rechecked rather than
     * resultCode, and a remembered request continues to the storage check; without the grant the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted, do the thing
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime check here, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        return (sdkVersion >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only devices reporting PHONE_TYPE_NONE lose
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // PHONE_TYPE_NONE means the device has no phone radio
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;    // assume phone
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Trying to set a live stream as a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);

                        setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws, so callers must pass one of
     * the three types used in this class.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Makes position current in the list, then, if the adapter has an item there and the service
     * is known, gives the service this list and sends PLAY with the index. Without a service
     * nothing is sent, though the current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);

                startService(playIntent);
                // Dropping the cached title view makes updateControls replace the title with the
                // service's now-playing text.
                trackTitleText = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Binding with the play intent reconnects a service that is no longer bound;
                    // onServiceConnected then refreshes the controls.
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from the file getPreferences
     * returns.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the screen's list, updates the icon, and saves it
     * with commit, so the value is on disk before the method returns and later getRepeatMode calls
     * see it. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();    // save now
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the screen's list and the service's list. Switching to SHUFFLE
     * reshuffles the screen's list, and the service's list as well unless it already has the same
     * order as the screen's. The mode is saved with commit, and a null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist latestPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (latestPlaylist != null) {
            latestPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !latestPlaylist.hasSameOrder(playlist)) {
                    latestPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();    // save now
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, and with nothing stored the OFF default comes back; the
     * fallbacks below run only if getPrefs returned null. valueOf throws if the stored text is not
     * a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Stored value first
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode with SEQUENTIAL as the stored default, so the playlist and
     * service fallbacks run only without a preferences file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Stored value first
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String savedShuffleMode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves in the activity's own preferences the first fully visible row, using 0 when the layout
     * reports -1 because no row is fully visible, plus the list's player state and current index.
     * Example: row 3 half off screen and row 4 fully shown stores 4.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int lastIndexOnExit = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndexOnExit == -1) {
                lastIndexOnExit = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", lastIndexOnExit);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Publishes playlist through the manager's static slot before sending SAVE, so the service
     * finds this list when the intent is handled.
     */
    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.action.SAVE",
                null, this, Audio188455_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188455_playlist.json");

        Audio188455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * refreshSpinnerPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Shows share as an action when enabled, keeps the refresh item only when needRefreshAction is
     * set and replays a deferred spinner start, then returns through the base class's
     * createOptionsMenu with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the sub-menu entries that match the stored shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int subItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleSubMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = repeatSubMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text plus a shareable URI, then text built from
            // the list's current item, then the lastTrackIndex name. Example: now-playing "Song A"
            // with a shareable uri gives the listening_to text for "Song A", a space, and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null
                            && playerTitle.length() > 0
                            && !playerTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackNames.getName(this, lastTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Saves scroll and state, then asks the manager to rebuild the list from resources;
            // the PLAYLIST_EXPANDED report brings the result back.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getEventPrefix();
                getString(R.string.Audio188455_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188455");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is known and holds this same list, whatever its play state;
     * broadcasts, buttons and the seek bar all check it before reacting to the service.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playlistPlaying;
    }

    /**
     * Negative positions mean no row and are ignored; any other position plays at once and logs a
     * Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio188455_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188455");
    }

    /**
     * Play resumes at the list's current index after handing the list to the service; prev and
     * next go through the service only when it holds this list, otherwise they move the list's
     * current index. Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Unlike playTrack, this does not call setAutoResume(false).
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventPrefix();
                        getString(R.string.Audio188455_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio188455");
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void updatePlaylistPosition(Playlist updated) {
        // If the service's list differs from the screen's (matches is false) but is the same
        // playlist, its current index is carried over: the service's own index while it still
        // points at the service's current item, else that item's position in updated, else its
        // URI's position. Example: service index 5 holding another item, current item found at 7
        // in updated, sets 7. A different playlist returns without giving the service anything.
        if (audioService != null && updated != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updated)) {
                        return;
                    }
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = updated.indexOf(currentItem);
                            if (newPosition == -1) {
                                newPosition = updated.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    if (updated.isValidIndex(newPosition)) {
                        updated.setCurrentIndex(newPosition);
                    }
                }
                // The player's state is copied onto the list whenever the service had a list.
                updated.playerState = audioService.getState();
            }
            audioService.setPlaylist(updated);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops the blink only when the time label is known, and leaves it visible afterward.
     */
    private void stopTimeBlink() {
        if (blinkTask != null) {
            if (currentTimeText != null) {
                blinkTask.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-syncs the seek bar, times, title and buttons with the service. When it holds this list
     * and has a track, the bar's max is the duration and the one-second progress loop starts if
     * playing; the seek listener is reattached on every call. Otherwise the bar is disabled and
     * zeroed, both times show "0:00" and the title shows the no-track text.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when it is unknown, shows the no-track text, or
                    // its view was forgotten; a custom title stays.
                    if (trackTitleText == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Drags seek the player only while it holds this list, but the label follows the
                // drag whenever the service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this list;
     * otherwise play is visible. Example: playing true while another screen's list plays still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean switchButtons = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (switchButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (switchButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor; every other mode sets the plain
     * shuffle icon tinted with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * primaryColor, OFF and other modes with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks and saved state
     * still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Asks the manager to load "Audio188455_playlist.json", passing preferredAge as its
     * MAX_AGE_MILLISECS extra; the result arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long preferredAge) {
        final Intent loadPlaylistIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188455.PlaylistManager.action.LOAD",
                null, this, Audio188455_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188455_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS",
                preferredAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Finishes a stream details fetch: clears the pending fetch, then on the main thread removes
     * dialog 3, fills the dialog fields and opens dialog 2. Metadata, when present, adds the song
     * title under the item title and a five-line status block; artist, album and year stay empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoTitle = item.title;

                    // TrackMetadata2.empty() is compared by identity, so only that exact instance
                    // counts as no data.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline, any other value as online.
                        String shoutcastStatus =
                                getString((metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        String currentListeners =
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        String bitRate =
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast =
                                shoutcastStatus + crlf + currentListeners + crlf +
                                        peakListeners + crlf + maxListeners + crlf + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether this URI is currently marked bad; an empty result was marked
                    // just before this runs, so it logs as invalid.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // True unless the URL is the one that last returned bad data
    private boolean hasNewTrackInfo(String trackUrl) {
        // A null URL counts as not new. Example: after an empty fetch of a stream URI, asking for
        // the same URI returns false, so onPrepareDialog skips the fetch and shows the empty
        // result.
        boolean result = (trackUrl != null && !trackUrl.equals(lastBadHtml));
        return result;
    }

    /**
     * Managed dialogs: 2 is the details dialog around trackInfoView, 3 an indeterminate progress
     * dialog whose cancel aborts the fetch. onPrepareDialog fills or starts them each time
     * showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = (View)inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Dismissing by OK or cancel clears showingTrackInfo, so the
                                // dialog is not reopened after recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no fetch running, the progress dialog closes normally and
                        // removeDialog is not called.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section, namely artist, album, year, stream status and description, shows
                // its heading, divider and text only when its text is non-empty, and hides all
                // three otherwise.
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

                            // The saved offset is applied by posting, so it runs after the new
                            // description text has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            case 3:
                // Starts the fetch for pendingItem: live streams go to MetadataTask unless their
                // URI last came back empty, assets are read through an AssetFileDescriptor, and
                // other items through FileInfoTask. Each path ends by removing dialog 3, and a
                // result then opens dialog 2.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            MetadataTask.DownloadCallback metadataListener = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onError(String url, int errorCode) {
                                    // the empty result that follows marks the URL below
                                }

                                @Override
                                public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                    if (metadata == null || metadata == TrackMetadata2.empty()) {
                                        // An empty result marks this URI so the next request for
                                        // it skips the fetch.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataTask streamTask = new MetadataTask(metadataListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener listener =
                                new MetadataListener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metadata) {
                                        // Tags that could not be read count as none.
                                        final String title = (metadata != null) ? metadata.title : null;
                                        // With no metadata, album, artist and year become empty
                                        // strings and the item's own title is used.
                                        final String album = (metadata != null) ? metadata.album : "";
                                        final String artist = (metadata != null) ? metadata.artist : "";
                                        final String year = (metadata != null) ? metadata.year : "";
                                        pendingTask = null;
                                        pendingItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    // A metadata title replaces the item title only when
                                                    // it is non-empty.
                                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; an
                                // empty or null folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, and the catch then clears the pending fetch and
                                // removes dialog 3.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Should never see this
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                // nothing to do
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three parts exist, appends the
     * URI when shareable, and wraps the result in listening_to. Example: title "T", artist "A",
     * year "Y", no album gives "T (A, Y)". An item without a title shares its URI alone, shareable
     * or not; a null item, or one with neither, gives an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                    } else { // hasYear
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
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
}
