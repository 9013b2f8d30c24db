/*
 * Runs a playlist screen for audio. It builds or loads the track list, binds to AudioService for
 * playback, and copies that service's state into a seek bar, play and pause buttons, time labels
 * and a title line. Commands go out as intents started on AudioService, and state comes back as
 * local broadcasts handled by AudioServiceReceiver; PlaylistManagerReceiver handles the results of
 * load, expand and save requests sent to Audio188402_PlaylistManager. currentPlaylist is the
 * shared state: the service connection can swap it for the service's own instance, and
 * isPlaylistActive lets service state reach the controls only when both hold the same playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop, and shuffle and
 * repeat modes come from shared preferences whenever a playlist arrives.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.dalvitix.dev36.nigerianmusicandartistes.AudioService.PlaybackState;
import com.dalvitix.dev36.nigerianmusicandartistes.CacheItem.CacheState;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.AdvanceReason;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistBuilder;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.PlaylistSource;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.RepeatMode;
import com.dalvitix.dev36.nigerianmusicandartistes.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row click and context menu callbacks, so
 * the adapter built in refreshAdapter gets this activity as both listeners and sends row taps to
 * onItemClick and menu creation to onCreateItemContextMenu.
 */
public class Audio188402 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debug = true;

    /**
     * Static, so one resolver serves every instance of this screen; resolveTheme passes it this
     * activity together with the fixed key "none".
     */
    private static ThemeResolver themeResolver = new ThemeResolver();

    /**
     * Passed to TrackNames.getName for the generic share text when no track can be described.
     */
    int trackTypeIndex = -1;

    @Override
    protected final String getActivityType() { return "Audio"; }
    /**
     * Produces "audio_event": the type word lower-cased with a suffix appended.
     */
    private static String audioEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected final boolean resolveTheme() { return themeResolver.resolve(this, "none"); }

    /**
     * Reads the class list from the shared string-array resource on every call rather than caching
     * it.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio188402_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color of the music controls container; it is set only when applyThemeColors
     * receives a toolbar color other than -1.
     */
    private int controlsColor;

    /**
     * Last text passed to setTitleText, including the no_track string and empty strings. Broadcast
     * handlers compare it with no_track to decide whether a stop blanks the title, and it is saved
     * across recreation so the title survives rotation.
     */
    private String statusText;

    /**
     * Pending ringtone-style request: the menu type (1, 2 or 3) and the playlist position it
     * targets, both -1 when nothing is pending. requestWriteSettings and requestStoragePermission
     * set them, and onActivityResult and onRequestPermissionsResult read them to resume the
     * request after a system screen returns.
     */
    private int permissionType = -1;
    private int permissionItemId = -1;

    /**
     * Service taken from the binder in serviceConnection; null until the first connection and
     * again after onDestroy. Broadcasts and clicks can arrive before binding finishes, which is
     * why almost every use is preceded by a null check.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;

    /**
     * Reused by showToast so that a new mode message replaces the one already on screen instead of
     * queueing a second toast behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is true from the bindService call until onStop, and serviceBound becomes true
     * on connection. onStart binds only when both are false, so a start while a bind is still
     * pending does not bind a second time.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with these starting values, sharing is the only one of
     * the four that is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon; when
     * false, the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Filled by cacheConnection. When it is null, download and delete requests go out as intents
     * started on AudioCacheService instead of direct calls, while cancel requests are dropped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate; all three receivers register on it, so they only see broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * needRefreshAction is true for expandable (remote) playlists and keeps the refresh item in
     * the menu. startProgressWhenActionReady records a refresh begun before the menu existed, so
     * onCreateOptionsMenu can start the progress once refreshItem is found.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenActionReady;
    private MenuItem refreshItem;
    /**
     * Request to play track 0 once both a playlist and a service are available. refreshAdapter and
     * the service connection clear it; onCreate starts it as false.
     */
    private boolean playFirstPending;
    /**
     * True when the track resources need expanding by the playlist manager rather than being built
     * locally; it decides between loading the stored file and building directly, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Copies AudioService broadcasts into the controls. Every broadcast is ignored unless this
     * activity's playlist is the one the service holds, so a service busy with another screen's
     * playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is examined, so error and text broadcasts are dropped as
            // well while another playlist is active.
            if (! isPlaylistActive()) return;

            if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent, so a STATE_CHANGED sender must
                // always include a valid PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(
                        intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE"));
                intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A track is loading: show its text, switch to the pause button, end any
                    // paused blinking and reset the elapsed time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        setPlayingButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // seekBar is nulled in onStop, so it is looked up again here. The title is
                    // blanked unless it already shows no_track, which lets the no-track message
                    // survive a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayingButtons(false);
                        stopBlink();
                        if (statusText != null && (! statusText.equals(
                                getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    // updateControls reloads duration, position and title from the service and,
                    // because the service is playing, starts the one-second progress loop.
                    case Playing:
                        updateControls();
                        setPlayingButtons(true);
                        stopBlink();
                        break;
                    // The button flips back to play and the elapsed time starts blinking;
                    // stopBlink in the other states ends the blinking.
                    case Paused:
                        setPlayingButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn after every state change so each row can reflect the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra serves both as seek bar progress and, formatted, as elapsed
                // time, so it must use the same unit as the duration that updateControls sets as
                // the maximum; a missing extra gives 0.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. Otherwise, while the service is
                // stopped and the title is not already no_track, the text becomes empty, matching
                // the blank title the Stopped case leaves. Example: service stopped, statusText
                // "Song A", incoming "Song B" gives an empty title.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        (! statusText.equals(getString(R.string.no_track)))) {
                    value = "";
                }
                setTitleText(value);
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; an error broadcast without one
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of playlist manager requests. The loaded and expanded cases take the new
     * playlist from the manager's static slot rather than from the intent, copy in the stored
     * shuffle and repeat modes, hand it to the service and rebuild the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cleared when the service is unbound or holds a different, non-null playlist. Because
            // && binds tighter than ||, a service with no playlist keeps it true, so the new
            // playlist is pushed to an idle service but never replaces one that belongs to another
            // playlist.
            boolean updateService = true;
            if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the manager leaves currentPlaylist, the list and the icons
                // unchanged.
                Playlist playlist = Audio188402_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The modes come from preferences rather than the file, so a playlist saved
                    // under other modes still follows the user's current choice.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back through the manager right after loading, now
                    // carrying the modes just applied.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        // startPosition goes back to 0 every time a playlist is handed to the
                        // service, as in every other hand-off in this class.
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restarts the blinking time label when the service is still paused on this
                    // playlist after the list has been replaced.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from the resources
                // through an expand request, which also starts the refresh progress.
                expandPlaylist();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the
                // controls are not refreshed; the refresh progress stops even when no playlist
                // came back.
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio188402_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Saving and loading errors are dropped; only an expanding error stops the refresh
                // progress that expandPlaylist started. A missing status does nothing, and an
                // unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop so a pending result is not applied to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    // CacheSyncTask updates the playlist items' cache states to match what is stored in the cache.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio188402 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone, even though cache states it already changed
            // remain changed.
            if (isCancelled())
                return;
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}


        /**
         * Runs off the main thread and reads activity fields directly. It reconciles each tracked
         * entry's cache record with the files on disk and, when the service is bound, with its
         * live playback state, returning whether anything changed so that onPostExecute redraws
         * the list only then. Nothing happens without a playlist or a cache service.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean updated = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled, allowCache is false and every file counts as absent, so
                // cached flags are cleared and DOWNLOADED entries drop to NONE.
                boolean allowCache = CacheSettings.isCacheEnabled();
                // With auto-download enabled, QUEUED entries are passed to download in the
                // bound-service branch below.
                boolean clearQueueFirst = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    // No audio service available; only check whether downloaded files still exist.
                    int size = activity.currentPlaylist.size();
                    for (int pos = 0; pos < size; pos++) {
                        // Checked for each item so a cancel from onStop ends the loop early;
                        // changes already made stay in place.
                        if (isCancelled())
                            break;
                        AudioItem entry = activity.currentPlaylist.getItem(pos);
                        if (entry == null)
                            continue;
                        String path = entry.uri;
                        if (activity.audioCacheService.isTracked(path)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(path);
                            // The cached flag is kept only while caching is allowed and the named
                            // file still exists. Example: a cached entry whose file was deleted
                            // gets its flag cleared, and the pass reports an update.
                            if (cache.cached) {
                                boolean setIt = allowCache && activity.isCachedFilePresent(cache.fileName);
                                if (! setIt) {
                                    // Reset it to not-downloaded.
                                    activity.audioCacheService.setFlag(path, false);
                                    updated = true;
                                }
                            } else if (cache.state == CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the flag gains the flag if its file
                                // exists; both outcomes count as an update.
                                boolean setIt = allowCache && activity.isCachedFilePresent(cache.fileName);
                                if (setIt) {
                                    activity.audioCacheService.setFlag(path, true);
                                } else {
                                    // The file has been deleted. Reset it from DOWNLOADED to NONE.
                                    activity.audioCacheService.setState(path, CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Audio service is available - check its status for each playlist item.
                    boolean isActivePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Per-item play state only means something when the service holds this same
                    // playlist; otherwise AudioItem.empty() is what each entry is compared with.
                    AudioItem currentItem = isActivePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int pos = 0; pos < size; pos++) {
                        if (isCancelled())
                            break;
                        AudioItem entry = activity.currentPlaylist.getItem(pos);
                        if (entry == null)
                            continue;
                        String path = entry.uri;
                        // Matching the service's current item is used below only together with
                        // isActivePlaylist.
                        boolean isCurrentTrack = entry.isSameAs(currentItem);

                        // If cache entry exists, update playlist item's state
                        if (activity.audioCacheService.isTracked(path)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(path);

                            if (cache.cached) {
                                boolean setIt = allowCache && activity.isCachedFilePresent(cache.fileName);
                                if (! setIt) {
                                    activity.audioCacheService.setFlag(path, false);
                                    updated = true;
                                }
                            } else if (cache.state == CacheState.DOWNLOADED) {
                                boolean setIt = allowCache && activity.isCachedFilePresent(cache.fileName);
                                if (setIt)
                                    activity.audioCacheService.setFlag(path, true);
                                else
                                    activity.audioCacheService.setState(path, CacheState.NONE);
                                updated = true;
                            }

                            CacheState state = cache.state;

                            // A QUEUED downloadable entry is handed to download when auto-download
                            // is on; this alone does not count as an update.
                            if (clearQueueFirst && state == CacheState.QUEUED) {
                                // Live streams are never enqueued, even when downloadable.
                                if (entry.isDownloadable()) {
                                    if (! entry.type.isLiveStream())
                                        activity.audioCacheService.download(entry.uri);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A track marked as playing that the audio service isn't playing is stopped.
                                boolean currentlyPlaying = false;
                                // Example: an entry left STREAMING after the service moved on to
                                // another track is set to STOPPED here.
                                if (isActivePlaylist && isCurrentTrack)
                                    currentlyPlaying = true;
                                if (! currentlyPlaying) {
                                    activity.audioCacheService.setState(path, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // If the item is currently playing or paused, update its state
                        if (isActivePlaylist && isCurrentTrack) {
                            // Runs after the fix-ups above so the service's live state wins: a
                            // playing current track becomes STREAMING or PLAYING depending on
                            // isStreaming, a paused one PAUSED, and a stopped one keeps whatever
                            // was set above.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(path, CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(path, CacheState.PLAYING);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(path, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed explicitly; onPostExecute unboxes it in its result test.
            return new Boolean(updated);
        }
    }

    /**
     * Set when the activity hands over its state for a configuration change and reset on the next
     * onPause.
     */
    private boolean retainingInstance;


    /**
     * Inflates the controls, wires the buttons, restores saved dialog and title state, then sets
     * up the playlist in one of three ways: a remote playlist is loaded from its stored file by
     * the manager, a static one is built from resources right away, and when the manager is
     * already busy the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio188402_activity_title);

        // The stub is replaced by the music controls layout; with an inflated id of -1, which is
        // View.NO_ID, the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View stubView = viewStub.inflate();
            if (stubView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because setPlayingButtons toggles them later; the
        // other buttons are only wired here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler: it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true only when a track info request was in flight at save time, and together
        // with showingTrackInfo it selects a zero maximum age for the load below.
        boolean hasSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // Restoring pendingItem lets onPrepareDialog, when the progress dialog is shown again,
            // restart the lookup for the same item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasSavedState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title keeps it across rotation, and later broadcasts compare against
            // this value.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A fresh start takes the track to auto-play from the launching intent; after
            // recreation the saved value wins, so a track already auto-played, saved as -1, is not
            // started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // Avoids sending a second request while the manager is still working on one, for example
        // one started by an earlier instance before rotation.
        if (! Audio188402_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio188402_track_types,
                    R.array.Audio188402_track_files);
            if (playlistExpandable) {
                // Remote tracks
                needRefreshAction = true;
                long maxAgeMilliseconds;
                // maxAgeMilliseconds goes to the manager as the LOAD request's MAX_AGE_MILLISECS
                // extra; a recreation with track info open or pending passes 0 instead of one day.
                if (showingTrackInfo || hasSavedState) {
                    maxAgeMilliseconds = 0;
                } else {
                    // Refresh remote playlist once a day.
                    maxAgeMilliseconds = 86400000L;
                }
                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                // Static tracks
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // expandPlaylist sets the same path, source, modes and id, so both ways of
                // building describe this activity's playlist identically.
                builder.path = "Audio188402/playlist_555693_214224_188402";
                builder = builder.addTracks(
                        this,
                        R.array.Audio188402_track_files,
                        R.array.Audio188402_track_titles,
                        R.array.Audio188402_track_descriptions,
                        R.array.Audio188402_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                // The list appears at once, but refreshAdapter returns before autoplay while no
                // service is bound; the service connection serves autoplay later.
                refreshAdapter();
            }
        } else {
            // A manager is already refreshing the activity's playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved flags
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio188402_track_types,
                        R.array.Audio188402_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Requests the refresh progress; before the menu exists startRefreshing only records
            // the request for onCreateOptionsMenu.
            if (Audio188402_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the foreground color from the toolbar theme.
        applyColors(-1);
    }

    // Current auto-playing track number. If >= 0, autoplay this track when ready.
    private int autoPlayTrack = -1;

    /**
     * The playlist shown in the list. It can be replaced by the service's own instance on
     * connection or by the manager's on load or expand; it stays null until one of those or the
     * static build in onCreate sets it.
     */
    private Playlist currentPlaylist;

    // Playlist RecyclerView (main view)
    protected RecyclerView recyclerView;
    /**
     * Used by savePosition to read the first visible row and by refreshAdapter to scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;

    // Time values
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Progress bar
    private SeekBar seekBar;

    // Playback buttons (play and pause are different buttons - only one will be visible at once)
    private ImageButton playButton;
    /**
     * Only one of the two buttons is visible at a time; setPlayingButtons looks them up again if
     * these fields are still null.
     */
    private ImageButton pauseButton;

    // Track metadata
    private TextView titleView;

    /**
     * primaryColor tints the play controls and the time and title text; secondaryColor, derived
     * from the toolbar theme and primaryColor, tints the shuffle and repeat indicators. With no
     * forced color and no toolbar theme, primaryColor keeps its previous value and secondaryColor
     * equals it.
     */
    private void applyColors(int controlsColorForce /* -1 means use the toolbar theme */) {
        if (controlsColorForce != -1) {
            primaryColor = controlsColorForce;
        } else {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getForegroundColor(themeContext);
            }
        }
        // secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme is
        // found.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
        }

        ImageView icon;

        // Buttons
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView view;
        view = (TextView)findViewById(R.id.track_title);
        if (view != null) view.setTextColor(primaryColor);

        view = (TextView)findViewById(R.id.time_current);
        if (view != null) view.setTextColor(primaryColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat indicators
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = (TextView)findViewById(R.id.time_total);
        if (view != null) view.setTextColor(primaryColor);

    }

    /**
     * A newToolbarColor of -1 leaves the controls background unchanged; controlsColorForce passes
     * through to applyColors with the same -1 meaning.
     */
    @Override
    protected final void applyThemeColors(int newToolbarColor, int controlsColorForce) {

        if (newToolbarColor != -1) {
            controlsColor = newToolbarColor;
            LinearLayout musicContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicContainer != null)
                musicContainer.setBackgroundColor(controlsColor);
        }
        applyColors(controlsColorForce);
    }

    /**
     * Binds to AudioService and registers the three local receivers, each guarded so a repeated
     * start registers nothing twice. updateControls runs before the connection completes, so if no
     * service reference is held yet the controls first show the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The START action targets AudioService directly; BIND_AUTO_CREATE creates the service
            // if needed, and the connection result arrives in serviceConnection.
            Intent audioIntent = new Intent(
                    "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateControls();
    }

    /**
     * Receivers are unregistered while stopped, so results sent in the meantime are not seen. For
     * remote playlists the stored status decides what to request again: EXPANDED triggers a new
     * expand, SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio188402_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);	// max age = 24 hrs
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
     * Scroll position and current track are saved on every pause, because the process can be
     * killed before onStop runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Undoes onStart: saves a remote playlist unless the manager is already saving or expanding
     * it, cancels the cache sync, stops blinking, unbinds and unregisters. Clearing titleView and
     * seekBar forces fresh lookups after the screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio188402_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlink();

        // Unbinds a held or pending bind. Both flags are reset so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels the in-flight track info lookup and drops the pending item and service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that state is being handed over for a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The scroll offset is read from the live
     * dialog only while track info is showing; otherwise no scroll key is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is either forced into the toolbar or removed. The refresh item is kept only
     * for remote playlists and remembered in refreshItem, and a refresh that began before the menu
     * existed starts its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the stored modes so
     * changes made with the indicator buttons show up. Any shuffle mode other than SEQUENTIAL
     * checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkItem;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                    checkItem = R.id.shuffle_mode_off;
                else
                    checkItem = R.id.shuffle_mode_on;
                MenuItem checkMenuItem = submenu.findItem(checkItem);
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkItem = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem checkMenuItem = submenu.findItem(checkItem);
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = null;
        switch (item.getItemId()) {
            // This item only shows the no_current_track message and never scrolls.
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                handled = true;
                break;
            // The scroll position is saved before expanding replaces the list; two events are
            // sent, one labelled with this screen's name and one without a label.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                audioEventName();
                getString(R.string.Audio188402_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio188402");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Share text is chosen in order: the service's now-playing text plus a shareable uri,
            // then a description of the playlist's current item, then a generic line from
            // TrackNames. Example: service playing "Song" with no shareable uri gives listening_to
            // with "Song".
            case R.id.share:
                String nowPlayingTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlayingTitle.length() > 0)
                            nowPlayingTitle += " ";
                        nowPlayingTitle += item1.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingTitle = describeItem(currentPlaylist.getCurrentItem());
                }
                if (nowPlayingTitle.length() == 0) {
                    String type = TrackNames.getName(this, trackTypeIndex);
                    nowPlayingTitle = getString(R.string.listening_to, type);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only when a playlist exists; otherwise the item goes on to the
            // base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Sends the service its own stop action; with no service bound the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only while bound and while the service holds a playlist that isSamePlaylist accepts as
     * this one; it gates nearly every transfer of service state into this screen's controls.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
            	currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Group ids carry the action and item ids carry the row position, which onContextItemSelected
     * decodes: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Ringtone
     * also needs voice service, and an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasVoiceService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Completes a bind started in onStart or playTrack. An empty service receives this activity's
     * playlist; a service holding the same playlist becomes the source, its instance replacing
     * currentPlaylist; a service holding another playlist is left alone. Pending autoplay is then
     * served, with autoPlayTrack taking precedence over playFirstPending.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service in a reference field whose get() may return null; the
            // checks below allow for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so isPlaylistActive here reflects what the
            // service held before this connection handed anything over.
            updateControls();
            if (audioService != null && isPlaylistActive()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Audio service is empty - start with activity's playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Audio service and activity share the same playlist; use the service's copy.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the same instance, so rows and service share
                        // one playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay needs both a playlist and a service, so a request made earlier waits
                // until this point.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its old reference and serviceBinding
        // is left as it was, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and prepares its data: switchTo receives the shared cache file
     * name, then mergeAndDelete receives this screen's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio188402_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };


    /**
     * Dialog work is posted to handler, which was created with the activity on the main thread.
     * The task and pending item are cleared at once so a new request can start. Missing or empty
     * metadata shows only the item title; otherwise the song title follows after a blank line and
     * listener statistics fill the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // onPrepareDialog() handles displaying any combination of metadata, including none.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                // Example: item "Radio X" with song title "Tune" gives "Radio X", two line
                // separators, then "Tune"; with an empty song title only "Radio X" remains.
                if (metadata == null || metadata == TrackMetadata2.empty()) {
                    // no shoutcast metadata
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 reads as offline and any other value as online; each statistic
                    // goes on its own line.
                    trackInfoShoutcast = getString(
                            metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // The event label records whether this item's uri differs from the one last marked
                // bad, and is sent after the dialog is requested.
                if (isNewTrackHtml(item.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * True for any non-null uri other than the last one marked bad by a metadata error. Only one
     * bad uri is remembered, so once a second stream fails, the first one is tried again.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && ! uri.equals(lastBad7Html);
    }

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Text for the track info dialog: filled before showDialog, read in onPrepareDialog, and saved
     * across recreation. A null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The item whose information is being fetched; non-null from the context menu request until a
     * result, a failure or a cancel.
     */
    AudioItem pendingItem;

    private TrackInfoLoader trackInfoLoader;

    // track info task
    TrackInfoTask trackInfoTask;

    /**
     * volatile so that a write from the metadata error callback is visible to later reads on
     * another thread.
     */
    volatile String lastBad7Html;

    // if the user has asked to see track information
    boolean showingTrackInfo;


    /**
     * Builds each managed dialog once; the framework keeps it, so content for each showing belongs
     * in onPrepareDialog. removeDialog on the progress dialog drops the kept instance, so the next
     * request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog abandons the lookup; when no task exists, nothing
                // is cleared and the dialog stays kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								// Both OK and cancel clear showingTrackInfo, so
								// onSaveInstanceState stops recording the scroll and a recreated
								// activity does not treat the dialog as showing.
								public void onClick(final DialogInterface dialogInterface, final int which) {
                                    showingTrackInfo = false;
								}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
						}
					})
					.create();
		        break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Track info fills each section, or hides its heading, line and text together when the field
     * is empty. The progress dialog starts the lookup for pendingItem: live streams use
     * MetadataTask unless their uri was last marked bad, assets use AssetInfoTask on an opened
     * descriptor, and other items use FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    // Title
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows track_has_no_title rather than an empty line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(android.view.View.VISIBLE); }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(android.view.View.VISIBLE); }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(android.view.View.VISIBLE); }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(android.view.View.VISIBLE); }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    // Description; restores the saved scroll position
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) { textView.setText(trackInfoDescription); textView.setVisibility(android.view.View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get listener statistics rather than file tags.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        boolean newTrackHtml = isNewTrackHtml(item.uri);
                        if (newTrackHtml) {
                            pendingItem = item;
                            MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                                public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                public void onError(String url, int errorCode) {
                                    // Only a bad response (-1) or an invalid page (-3) marks the stream.
                                    if (errorCode == -3 || errorCode == -1) lastBad7Html = url;
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // no metadata at all.
                            TrackMetadata2 metadata = TrackMetadata2.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener callback = new MetadataListener() {
                            // A null metadata leaves artist, album and year empty, which hides
                            // those sections in onPrepareDialog.
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                // The tags of the file give the artist, album and year.
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTask = null;
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                                // empty folder uses the uri as it is.
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                String path;
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + uri;
                                } else {
                                    path = uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] {assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            TrackMetadata2 metadata = TrackMetadata2.empty();
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed through handler and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }

    }


    /**
     * Request code for the system write-settings screen; onActivityResult checks it.
     */
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * On return from the write-settings screen, the result code is ignored and canWriteSettings
     * decides: if access now holds, the saved request moves on to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestedResult, int resultCode, Intent data) {
        if (requestedResult == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionItemId != -1) {
                    requestStoragePermission(permissionType, permissionItemId);
                }
            } else {
                permissionType = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestedResult, resultCode, data);
    }

    /**
     * A device without telephony reports PHONE_TYPE_NONE, for example a Wi-Fi-only tablet; when no
     * TelephonyManager is available the device counts as voice-capable.
     */
    private boolean hasVoiceService() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager == null)
            return true;	// Cannot determine status, assume device has voice
        int type = tManager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setRingtoneFor(int position, int type) {
        // Hands the work to SetRingtoneService after checks: external storage must be mounted, the
        // position must be valid, the item must not be a live stream and, for ringtones only, the
        // device must have voice service. Each failed check shows a toast instead.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    // Live streams can't be used as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (! hasVoiceService()) {
                        if (type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }

                    // The item travels as a parcel extra together with the playlist folder and the
                    // sound type code.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the sound type codes used by setRingtoneFor (1, 2, 4) to display names; any other
     * value, 3 included, throws, so menu type 3 must be converted to 4 first, as
     * requestStoragePermission and onRequestPermissionsResult do.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 4:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }


    /**
     * Example: title "Song", artist "Art", no album, year "1999" gives "Song (Art, 1999)". A
     * remote item then gets a space and its uri. Without a title, only the uri is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            // Without a title the uri alone is used, and neither the details nor the shareable-uri
            // suffix are added.
            if (itemTitle == null || itemTitle.length() <= 0) {
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    title = item.uri;
            } else {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in the order artist, album, year. Example:
                // album "Best" and year "2001" without an artist give " (Best, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position given by
     * onCreateItemContextMenu. Item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int group = item.getGroupId();
            AudioItem entry;
            switch (group) {
                // Showing the progress dialog triggers onPrepareDialog, which starts the lookup
                // for pendingItem.
                case 6:
                    // Track Info
                    if (currentPlaylist != null) {
                        entry = currentPlaylist.getItem(itemId);
                        if (entry != null) {
                            entry.type.isLiveStream();
                            pendingItem = entry;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // Ringtone-style actions have up to two permission stages: write-settings access
                // first if it is missing, then storage; permissionType and permissionItemId carry
                // the choice between them.
                case 1:
                    // Set Ringtone
                    if (canSetRingtone)
                        if (! canWriteSettings()) {
                            requestWriteSettings(1, itemId);
                        } else {
                            requestStoragePermission(1, itemId);
                        }
                    handled = true;
                    break;
                case 2:
                    // Set Notification Sound
                    if (canSetNotification)
                        if (! canWriteSettings()) {
                            requestWriteSettings(2, itemId);
                        } else {
                            requestStoragePermission(2, itemId);
                        }
                    handled = true;
                    break;
                case 3:
                    // Set Alarm Sound
                    if (canSetAlarm)
                        if (! canWriteSettings()) {
                            requestWriteSettings(3, itemId);
                        } else {
                            requestStoragePermission(3, itemId);
                        }
                    handled = true;
                    break;
                // Describes the chosen row rather than the playing track, falling back to the
                // generic TrackNames line when the description is empty.
                case 4:
                    // Share
                    if (canShare) {
                        String nowPlayingTitle = "";
                        if (currentPlaylist != null) {
                            entry = currentPlaylist.getItem(itemId);
                            if (entry != null) {
                                nowPlayingTitle = describeItem(entry);
                                if (nowPlayingTitle.length() == 0)
                                    nowPlayingTitle = getString(R.string.listening_to,
                                            TrackNames.getName(this, trackTypeIndex));
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;
                // Builds a PLAY intent for the chosen row, wraps it in a PendingIntent and passes
                // it to the download request as its autoplay intent. The intent also carries a
                // PendingIntent for the manager's load request on the stored playlist file. Live
                // streams and items that cannot be downloaded are skipped.
                case 11:
                    // Download and play
                    if (currentPlaylist != null) {
                        entry = currentPlaylist.getItem(itemId);
                        if (entry != null && entry.isDownloadable() && ! entry.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since PendingIntents with equal request
                            // codes and equal intents are treated as one.
                            int autoplayRequestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = entry.title;
                            Intent audioIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio188402_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio188402_PlaylistManager.createLoadIntent(this, "Audio188402_playlist.json");
                            audioIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, audioIntent, 0);
                            // A null PendingIntent shows the error toast instead of starting a
                            // download.
                            if (autoplayIntent != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes as a DOWNLOAD intent through startService with
                                // the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(entry.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", entry.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                audioEventName();
                                getString(R.string.Audio188402_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio188402");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same checks as download-and-play, but the request carries no autoplay intent, so
                // nothing starts afterward.
                case 12:
                    // Download
                    if (currentPlaylist != null) {
                        entry = currentPlaylist.getItem(itemId);
                        if (entry != null && entry.isDownloadable() && ! entry.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(entry.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        entry = currentPlaylist.getItem(itemId);
                        if (entry != null) {
                            audioCacheService.cancelDownload(entry.uri);
                        }
                    }
                    handled = true;
                    break;

                // Plays the row whether or not something else is playing.
                case 14:
                case 15:
                    // Play item, regardless of whatever else is happening.
                    playTrack(itemId);
                    audioEventName();
                    getString(R.string.Audio188402_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188402");
                    handled = true;
                    break;
                // Pause and stop act only on the current track of the playlist the service holds;
                // startPosition and auto-resume are reset before the command goes out.
                case 16:
                    // Pause
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                // For the current track the player seeks to 0 and the stored progress is zeroed;
                // for any other row only the stored progress is zeroed, and only when the cache
                // service is bound. The list is redrawn when something changed.
                case 18:
                    // Rewind to the start
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            // reset GUI states
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // With the cache service bound the delete is a direct call; otherwise it goes out
                // as a DELETE intent carrying the item's uri.
                case 19:
                    // Delete the cached file
                    if (currentPlaylist != null) {
                        entry = currentPlaylist.getItem(itemId);
                        if (entry != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(entry.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", entry.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        if (handled)
            return true;

        return super.onContextItemSelected(item);
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermission(final int type, int itemId) {

        // Last permission step: with storage already granted it acts at once, mapping menu type 3
        // to sound type 4; otherwise it asks, showing a rationale first when the system suggests
        // one. The menu type doubles as the permission request code that
        // onRequestPermissionsResult switches on.
        permissionType = type;
        permissionItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener okayListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // permissionType is read when the button is pressed, so it
                                        // carries the type stored on entry unless another request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio188402.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    }
                                    default: {
                                        // Any other button cancels the request
                                        permissionType = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                }
                            }
                        };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItemId = -1;
                    }
                };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        okayListener,
                        cancelListener);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission.
            switch (type) {
                case 1:
                    setRingtoneFor(itemId, 1);
                    break;
                case 2:
                    setRingtoneFor(itemId, 2);
                    break;
                case 3:
                    setRingtoneFor(itemId, 4);
                    break;
            }
            permissionType = -1;
            permissionItemId = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         android.content.DialogInterface.OnClickListener listener,
                                         android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the menu types passed by requestStoragePermission, with 3 mapped to
     * alarm type 4. An empty result array, as when the request is interrupted, counts as denied.
     * The pending request is cleared afterward in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(permissionItemId, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionType = -1;
        permissionItemId = -1;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Stores the pending request and explains the need; OK opens the system screen for this
     * package's write-settings access, and onActivityResult continues from there.
     */
    private void requestWriteSettings(final int type, int itemId) {

        permissionType = type;
        permissionItemId = itemId;

        final DialogInterface.OnClickListener okayListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // Any other button cancels the request.
                                permissionType = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionItemId = -1;
            }
        };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                okayListener,
                cancelListener);
    }


    /**
     * Before API 23 this access is granted at install time, so true is returned; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Settings.System.canWrite(this);
    }


    int displayRotation;

    /**
     * Play hands currentPlaylist to the service and plays its current index. Prev and next go to
     * the service only when it holds this playlist; otherwise they just move the playlist's
     * selection and redraw the list.
     */
    public void onClick(View v) {
        if (v != null) { switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playing the playlist's own index means a selection moved by prev or next
                    // while inactive is the track that starts.
                    int position = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    audioEventName();
                    getString(R.string.Audio188402_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio188402");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                if (isPlaylistActive())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two shuffle modes, with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat:
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;


        }}
    }


    /**
     * A negative position, which RecyclerView uses for no position, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        audioEventName();
        getString(R.string.Audio188402_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio188402");
    }


    /**
     * Selects the index in currentPlaylist, then plays it through the service only when the
     * adapter has an item at that index and a service reference exists; otherwise only the
     * selection changes.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem entry = null;
        if (adapter != null)
            entry = (AudioItem) adapter.getItem(index);
        if (entry != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateControls reload the title from the service.
            titleView = null;

            // Bind to service in order to receive broadcasts (which trigger UI updates)
            if (! serviceBound) {
                // Binds with the PLAY intent itself; onServiceConnected then refreshes the
                // controls, whereas an existing binding refreshes them right away.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }


    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores its name
     * under REPEAT_MODE for getRepeatMode; commit writes synchronously, so an immediate read sees
     * the new value.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * This file holds the shuffle and repeat modes; savePosition and refreshAdapter use the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity",
                MODE_PRIVATE);
    }


    /**
     * Switching to SHUFFLE reshuffles the local playlist; the service's playlist gets the mode too
     * and is reshuffled only when hasSameOrder reports that its order differs from the local one.
     * The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || ! servicePlaylist.hasSameOrder(currentPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Preferences are read first, defaulting to OFF when nothing is stored; the playlist and
     * service fallbacks apply only when no preferences object is returned. An unknown stored name
     * makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeat == null) {
            if (currentPlaylist != null)
                repeat = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = RepeatMode.OFF;
        }
        return repeat;
    }


    /**
     * Same order of sources as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            shuffle = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffle == null) {
            if (currentPlaylist != null)
                shuffle = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }


    /**
     * Stores the first completely visible row, or 0 when none is, plus the playlist's player state
     * and current index; refreshAdapter scrolls back to that row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save playlist position and track position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == android.widget.ListView.INVALID_POSITION)
                listIndex = 0;
            android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playerState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * Expanding the refresh action view shows progress. Before onCreateOptionsMenu has found the
     * item, the request is kept in startProgressWhenActionReady and replayed there.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }


    /**
     * Collapses the refresh view if the menu exists and drops any pending start request.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }



    /**
     * When the service holds this playlist, rebuilds seek range, position, times, title and
     * buttons from it, and starts the progress loop while it plays; otherwise everything resets to
     * zero and no_track. Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // With the duration as maximum, positions from broadcasts and polling map
                    // directly onto progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the view was just reset or shows no_track,
                    // so text set by a broadcast is not overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // From here the progress loop reposts itself every second while the
                        // service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is active; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int origin, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(origin);
                            }
                            setCurrentTime(TimeFormatter.format(origin));
                        }
                    }
                });
                setPlayingButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick flips currentTimeView between visible and invisible; blinking starts
                // on pause and ends in stopBlink.
                @Override public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            });

    /**
     * Stops the timer and leaves the label visible, both only once the time label has been looked
     * up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; runnables posted to it touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();


    /**
     * Polls the service position once a second. The chain ends when the service stops playing, the
     * seek bar is cleared in onStop, or no service reference is held.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else  {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Asks the playlist manager to load the stored JSON file, subject to the given maximum age;
     * PlaylistManagerReceiver handles the result broadcasts.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.LOAD",
                null,
                this,
                Audio188402_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188402_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }



    /**
     * The playlist reaches the manager through its static slot, not the intent, so the slot is set
     * before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.SAVE",
                null,
                this,
                Audio188402_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188402_playlist.json");
        Audio188402_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }



    /**
     * Builds a playlist with the same path, source, modes and id as the static build in onCreate
     * but adds no tracks, places it in the manager's slot, and asks the manager to fill it from
     * the four resource arrays and then save it to the same file. The refresh progress starts now.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.dalvitix.dev36.nigerianmusicandartistes.Audio188402.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio188402_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio188402/playlist_555693_214224_188402";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio188402_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio188402_track_files);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio188402_track_titles);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio188402_track_descriptions);
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188402_track_types);

        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
                "Audio188402_playlist.json");
        intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }


    /**
     * Creates the adapter on first use, with this activity as both listeners, or points the
     * existing one at currentPlaylist, then scrolls to the row savePosition stored. Pending
     * autoplay starts only when the service is stopped, or paused on another playlist, so a track
     * already playing or paused here is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio188402));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist == null || audioService == null)
            return;

        // Example: autoPlayTrack 3 with the service paused on this same playlist starts nothing,
        // yet 3 is still cleared.
        if (autoPlayTrack >= 0) {
            boolean playlistMatchesService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatchesService)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            // Play first track
            boolean playlistMatchesService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatchesService)) {
                playTrack(0);
            }
        }
        // Cleared even when nothing was started, so the first-track request is served at most
        // once.
        playFirstPending = false;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's playlist does not match, the new one is used only if it is the same
        // playlist, and its selection is taken from the service's index if that still points at
        // the service's current item, otherwise looked up by item and then by uri. Example: the
        // current item moved from index 2 to 5 in the reloaded list selects 5.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(currentPlaylist)) {
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        // A service playing another playlist is left untouched and receives
                        // nothing.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever it holds a playlist,
                // whether or not the playlists matched.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether a file
     * exists at the path the cache service builds from the name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reuses one toast, creating it on first use with an empty text, so quick mode changes replace
     * the message instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * SHUFFLE tints the current drawable with primaryColor; every other mode resets the shuffle
     * drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffle) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK switches to the repeat-one drawable; the active modes use primaryColor and OFF
     * uses secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Pause shows only while playing and this playlist is active, otherwise play shows, so when
     * both buttons exist exactly one of them is visible after each call.
     */
    private void setPlayingButtons(boolean isPlaying) {
        boolean display = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Looks the view up once and caches it; the blink timer and stopBlink use the same cached
     * field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the title view is missing, so comparisons with no_track
     * always see the latest text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
