/*
 * Runs an audio playlist screen that shows a track list, hands it to a bound AudioService for
 * playback and mirrors the service's state in a seek bar, time labels, title and play/pause
 * buttons. Expandable lists are loaded, expanded and saved by Audio191378_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver turns into a new playlist; other lists are built at
 * once from resource arrays. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters. The item context menu offers track info fetched behind a
 * progress dialog, sharing, and setting a ringtone after a permission chain. Shuffle and repeat
 * modes persist in named preferences.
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
 * Audio activity.
 */
public class Audio191378 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean sFlag = true;
    private static AndromoActivity.ThemeResolver helper = new AndromoActivity.ThemeResolver();

    /**
     * The theme is resolved through the static helper, which every instance of this class shares,
     * with the fixed argument "none". Its boolean result goes back to the superclass unchanged.
     */
    @Override
    protected final boolean resolveTheme() {
        return helper.resolve(this, "none");
    }

    /**
     * Reads the activity_000_classes string array from resources on each call; nothing here caches
     * the result.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev36.nigerianmusicandartistes.R.array.activity_000_classes);
    }

    /**
     * Obtained in onCreate. The three receivers below are registered on it in onStart and
     * unregistered in onStop, so their broadcasts arrive within this process and only while the
     * activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interrupt and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.dalvitix.dev36.nigerianmusicandartistes.R.layout.audio_main);
    }

    /**
     * Stores the background given to applyThemeColors when it is not -1. It is applied to the
     * music_controls layout at that moment.
     */
    private int layoutBackgroundColor;
    /**
     * Starts at a fixed default and is overwritten by applyThemeColors(int), with either the given
     * color or the toolbar theme's foreground color. Play, pause, previous, next, title and time
     * views are tinted with it, and so are the shuffle and repeat indicators when their mode is
     * on.
     */
    private int accentColor = -536870913;
    /**
     * Equals accentColor unless the toolbar_theme attribute resolves, in which case
     * ThemeUtils.getSecondaryColor derives it from the themed context and accentColor. The shuffle
     * and repeat indicators use it in their off state.
     */
    private int secondaryColor = -536870913;

    /**
     * A background of -1 leaves the stored background and the layout untouched. The accent value
     * is forwarded in every case, and -1 there means "read it from the theme" in the one-argument
     * overload.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout layout =
                (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With -1 the accent comes from the toolbar theme's foreground color, and if the toolbar_theme
     * attribute does not resolve (id 0), accentColor keeps whatever value it had. Any other value
     * is used as is. Each view is then looked up by id and skipped when the current layout lacks
     * it, so calling this before the controls are inflated changes only the fields.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Get the accent color from the theme, if we have one
            int themeId =
                ThemeUtils.getThemeResId(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        // Reset to the accent first, so that without a toolbar theme the on and off states of the
        // shuffle and repeat indicators share one color.
        secondaryColor = accentColor;

        int themeId =
            ThemeUtils.getThemeResId(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView;

        // SRC_IN paints the filter color wherever the icon has pixels and keeps the icon's alpha,
        // so the glyph shape is filled with accentColor.
        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in secondaryColor here. updateShuffleIcon and updateRepeatIcon
        // later switch the tint to accentColor when a mode is on.
        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * Toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 once a playlist and the
     * service both exist. onCreate clears it, and those two places clear it after use.
     */
    private boolean startPlaybackPending;
    /**
     * Passed to TrackNames.getName to build a fallback share text when the current item yields
     * none.
     */
    int selectedPosition = -1;
    /**
     * pendingType and pendingPosition carry the permission request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist index across the settings screen and the permission
     * dialog. A value of -1 in either means no request is pending, and onActivityResult continues
     * only when both are set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the EXTRA_AUTO_PLAY_TRACK intent extra, or -1 when it is absent. It is used
     * once: refreshPlaylistView or onServiceConnected, whichever first sees both a playlist and
     * the service, resets it to -1 whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * URI of the last live stream whose metadata fetch reported error code -3 or -1. isNewPage
     * compares against it so that stream is not fetched again. It is written from the metadata
     * callback and survives rotation through the instance state.
     */
    volatile String lastBadPageHtml;
    private boolean configChanging;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound entries of the item
     * context menu and the matching branches of onContextItemSelected. The ringtone entry also
     * requires isPhoneCapable.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share entry of the item context menu. showShareAction decides in
     * onCreateOptionsMenu whether the toolbar share item is kept and pinned as an action or
     * removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Creation wires the controls, restores saved state and then takes one of three playlist
     * paths: load the saved file through the playlist manager, build the list at once from
     * resources, or wait for a load or expansion the manager already has running. Playback waits
     * for the service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);

        // Bind to the music controls, inflate stub if present
        ViewStub vs = (ViewStub) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(com.dalvitix.dev36.nigerianmusicandartistes.R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
            // taking an id from the stub.
            vs.setInflatedId(View.NO_ID);

            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a fresh instance, so these lookups fill the fields that
        // updatePlayButtons later toggles. Missing buttons are skipped, so a layout may leave out
        // any control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean refreshList;

        // The layout must contain the recycler view, because it is used without a null check here
        // and in later methods. A fixed size lets RecyclerView skip re-measuring itself when its
        // items change.
        recyclerView = (RecyclerView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // refreshList becomes true when track info was showing, or still being fetched, at save
        // time. Its only effect is on the max age passed to loadPlaylistFile below.
        if (savedInstanceState != null) {
            refreshList = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = refreshList;
            lastBadPageHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            pendingItem =
                (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item means info was being fetched, which also counts for the refresh
            // decision below.
            if (pendingItem != null) {
                refreshList = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text goes through setTrackTitle so the title view shows it
            // before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let a refresh animation requested before the menu existed, and the
            // expandable state, survive rotation.
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            refreshList = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        startPlaybackPending = false;

        // When the manager is idle, an expandable playlist is fetched from its saved file, and any
        // other list is built synchronously. For example, a fresh start with no dialog passes
        // 86400000 ms (one day) as the maximum file age, while a restart with track info open
        // passes 0.
        if (!Audio191378_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio191378_track_types,
                R.array.Audio191378_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Don't auto-refresh the playlist while track info is shown or being fetched
                loadPlaylistFile(!showingTrackInfo && !refreshList ? 86400000L : 0L);
            } else {
                // The builder reads four parallel resource arrays (files, titles, descriptions,
                // types) and takes shuffle and repeat from the settings preferences; the class
                // name becomes the playlist id. refreshPlaylistView then attaches the adapter and
                // handles any pending autoplay.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = PLAYLIST_PATH;
                expander = expander.addTracks(this,
                    R.array.Audio191378_track_files,
                    R.array.Audio191378_track_titles,
                    R.array.Audio191378_track_descriptions,
                    R.array.Audio191378_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start.
            // After rotation the restored values are kept, and the list itself arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio191378_track_types,
                    R.array.Audio191378_track_files);
            }

            if (Audio191378_PlaylistManager.isExpanding(this)) {
                // In case we rotated while expanding in the background
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; refreshAds reloads it into the same layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the accent from the toolbar theme rather than use a
        // given color.
        applyThemeColors(-1); // Apply colors immediately
    }

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Extras read from the launching intent in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * PLAYLIST_PATH goes into each Playlist.PlaylistBuilder built here. PLAYLIST_FILENAME names
     * the file that the playlist manager loads and saves. SETTINGS_PREFS_NAME is the preferences
     * file that holds the shuffle and repeat modes.
     */
    private static final String PLAYLIST_PATH = "Audio191378/playlist_555693_214224_191378";
    private static final String PLAYLIST_FILENAME = "Audio191378_playlist.json";
    private static final String SETTINGS_PREFS_NAME =
        "com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity";

    /**
     * Actions and extras placed on intents for AudioService, and extras read from its broadcasts.
     */
    private static final String ACTION_AUDIO_START =
        "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START";
    private static final String ACTION_AUDIO_PLAY =
        "com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY";
    private static final String EXTRA_PLAYER_TYPE =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE =
        "com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE";

    /**
     * The five actions that AudioServiceReceiver listens for; onStart builds its filter from them.
     */
    private static final String BROADCAST_STATE_CHANGED =
        "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
        "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
        "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR =
        "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR";

    /**
     * Actions of the ringtone service's result broadcasts, and the extras put on the intent that
     * starts it in setRingtoneOrSound.
     */
    private static final String BROADCAST_RINGTONE_SET =
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM =
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER =
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
        "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcasts from Audio191378_PlaylistManager handled by PlaylistManagerReceiver, the actions
     * sent to that service, and the extras of those requests.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPAND =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_LOAD =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE =
        "com.dalvitix.dev36.nigerianmusicandartistes.Audio191378.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS";

    /**
     * Actions sent to AudioCacheService by intent when the cache service is not bound.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE =
        "com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE";

    /**
     * Ids passed to showDialog and dispatched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while needRefreshAction holds, and null otherwise. A null
     * value makes startRefreshAnimation defer the animation instead of running it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was null.
     * onCreateOptionsMenu starts it once the item exists, and stopRefreshAnimation clears the
     * flag.
     */
    private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable says the track list
     * comes through the playlist manager, which enables the save in onStop and the status check in
     * onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Track info dialog state. These fields outlive the dialog, so onSaveInstanceState can save
     * them and onPrepareDialog can redraw the same text after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save, reapplied by a post in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Task fetching track info. */
    TrackInfoTask metadataTask;
    /** Item whose track info is currently being fetched. */
    AudioItem pendingItem;

    /** True if the service is bound. */
    private boolean serviceBound = false;
    /** True if the service is binding. */
    private boolean serviceBinding = false;

    /**
     * Set by cacheConnection. While it is null, cache actions fall back to intents sent to
     * AudioCacheService, and the cancel-download action in the context menu does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheStatus;

    /**
     * Looked up on first use and then kept. updatePlayButtons shows exactly one of the two when
     * both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    /**
     * titleView is nulled in playTrack and onStop, so setTrackTitle looks it up again. The two
     * time views are looked up once and kept.
     */
    private TextView titleView;
    private TextView totalTimeView;

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved and restored, and several branches compare it with the no_track string.
     */
    private String statusText;

    private SeekBar seekBar;
    /**
     * The list shown by the adapter. It is replaced by the manager's playlist after a load or
     * expansion, and by the service's own instance when onServiceConnected finds that the service
     * holds the same list.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Unbinding does not clear
     * it, so between onStop and the next connection it still refers to the last service.
     */
    private AudioService audioService;

    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Lower-cases the category and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Binding happens only when the activity is neither bound nor binding, so a bind already in
     * flight is not repeated. Each receiver is created only after onStop has cleared it, so each
     * start registers it once. updatePlayerUi may run here before the connection; it then shows
     * the reset state until onServiceConnected repeats the call.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();

    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED starts a new expansion and
     * skips the file check. SAVED requests a load with the one-day age limit. Any other status
     * leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio191378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L); // older than 1 day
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
     * Persists the list scroll position and current track before the activity leaves the
     * foreground; refreshPlaylistView reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: save, cancel background work, unbind and unregister. It then drops
     * the cached title view and seek bar, so the next updatePlayerUi looks them up again and
     * progressUpdater stops rescheduling itself.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio191378_PlaylistManager.isSavingOrExpanding(this)) {
            // After this point we can't be sure we'll have more time to finish saving
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // serviceBinding is included because a bindService call that is still waiting for its
        // connection must also be undone with unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Ends the blink; onServiceConnected starts it again while paused.
        stopTitleBlink();
    }

    /**
     * Cancels any running track-info task with interrupt and drops the pending item and the
     * service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when a fetch is in progress; onCreate treats its presence as
     * a sign that info was being fetched.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        state.putString(KEY_LAST_BAD7_HTML, lastBadPageHtml);

        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while info is showing.
        // Otherwise no offset is saved, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Sends an expansion request to the playlist manager. The empty playlist built here carries
     * the path, modes and id, and is placed in the manager's static current-playlist slot before
     * the service is started. The intent names the four resource arrays and the file to save to
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
            null, getApplicationContext(), Audio191378_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio191378_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio191378_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio191378_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio191378_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio191378_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on the first call and swaps its playlist on later calls, restores the
     * scroll position saved by saveListState, and then handles a pending autoplay. Nothing is
     * played until both the playlist and the service exist; until then autoPlayTrack is left for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {

            recyclerView
                .setAdapter(new PlaylistAdapter(Audio191378.this,
                    Audio191378.this, Audio191378.this, playlist,
                    R.layout.audio_list_row_audio191378));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean same;

            // An explicit track takes precedence over startPlaybackPending. Playback starts only
            // when the service is stopped, or paused on a different list. Example: autoPlayTrack 3
            // with the service paused on this same list plays nothing, and autoPlayTrack still
            // becomes -1.
            if (autoPlayTrack >= 0) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so startPlaybackPending stays as it is.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Keys in the activity's own preferences (getPreferences), separate from the settings file
     * that stores shuffle and repeat.
     */
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_LIST_INDEX = "listIndex";

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
        // The analytics event records the play with a fixed category, action and label.
        Analytics.trackEvent("Audio", "Play", "Audio191378");
    }

    /**
     * Moves the local playlist's current index first, then takes the item from the adapter. The
     * service is handed this playlist, told to start at position 0 without auto-resume, and sent a
     * play intent that carries the index. Nothing is sent when the adapter has no item or the
     * service has not connected yet. recyclerView must be set, because its adapter is read without
     * a check.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The intent targets the service's own class and play action, so the same intent also
            // serves for binding below.
            Intent intent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            titleView = null;

            // If the connection was lost, binding again lets onServiceConnected refresh the UI;
            // otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named file, unlike getPreferences, so every activity that opens the same name sees the
     * same shuffle and repeat modes.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(SETTINGS_PREFS_NAME,
            Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it with
     * a synchronous commit. The toast appears only for a non-empty message; the menu callers pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The local playlist is reshuffled when switching to SHUFFLE. The service's playlist is
     * reshuffled only when its order differs from the local one. If both fields refer to one
     * Playlist object, as onServiceConnected can arrange, that object was shuffled just above and
     * is not shuffled a second time. The mode is then shown and committed like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = playlist != null && servicePlaylist.hasSameOrder(playlist);

                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Reads the stored name and converts it with valueOf, so an unknown stored name throws
     * IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Follows the same pattern as getRepeatMode, with SEQUENTIAL as both the stored default and
     * the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when no row is fully visible, so
     * refreshPlaylistView can scroll back to it. When a playlist exists, its player state name and
     * current index are saved too.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE,
                            playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * When showShareAction holds, the share item is pinned as an action with its own icon;
     * otherwise it is removed. The refresh item is kept only while needRefreshAction holds, and a
     * refresh animation requested before the menu existed starts here. The final result comes from
     * the superclass's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev36.nigerianmusicandartistes.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches the mode read from the settings preferences each time
     * the menu opens, so changes made with the on-screen indicators show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_off
                    : com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_on;

                MenuItem item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId;
                // Any mode other than ONE_TRACK and ALL_TRACKS falls to the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = sub.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. The two shuffle entries leave it
     * false, so they reach super.onOptionsItemSelected after changing the mode. The repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Saving the scroll position first lets refreshPlaylistView return to it when the
            // expanded list arrives.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio191378");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;

                break;
            }
            // The text is chosen in this order. First, when the service has a track, its
            // now-playing text plus the current item's URI. Next, the local current item through
            // getNowPlayingText. Last, the listening_to string around TrackNames.getName. For
            // example, now-playing text "Song" and a shareable URI give the formatted "Song"
            // string, a space, then the URI.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track placeholder is not quoted.
                    if (s != null && s.length() > 0
                        && !s.equals(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track))) {
                        text = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.listening_to, s);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // Append the current item URL as well
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String trackName = TrackNames.getName(this, selectedPosition);
                    text = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.listening_to, trackName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // This entry only reports that there is no current track.
            case com.dalvitix.dev36.nigerianmusicandartistes.R.id.goto_current_track: {
                Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Items not handled above, including the two shuffle entries, go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when a service is connected and Playlist.isSamePlaylist treats its playlist as the
     * local one.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu group id encodes the action, and the item id carries the row position that
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item =
                playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_title);
            }

            // A device without telephony gets no ringtone entry.
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, Menu.NONE, com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the superclass; any other id is taken as a playlist index, and the group
     * id picks the action. Each listed group returns true, even when its flag or a null field
     * makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // When system settings are writable, the flow goes straight to the storage permission.
            // Otherwise the user is first sent to the write-settings screen, and onActivityResult
            // resumes with the storage step.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE,
                            index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE,
                            index);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND,
                            index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND,
                            index);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND,
                            index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND,
                            index);
                    }
                }
                break;
            }

            // Builds the share text for the chosen row and falls back to TrackNames.getName when
            // getNowPlayingText returns nothing. A missing item or playlist shows an error toast,
            // and no share intent is started.
            case 4: {
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String trackName = TrackNames.getName(this, selectedPosition);
                                text = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.listening_to, trackName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch from pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download with autoplay, for downloadable items that are not live streams. The
            // AudioService play intent carries the track index, playlist id, manager action
            // prefix, optional title and a PendingIntent for the manager's load intent. It is
            // itself wrapped in a PendingIntent and handed to the cache download together with the
            // autoplay flag.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With flags 0, PendingIntent.getService returns an existing PendingIntent
                        // whose intent matches, ignoring extras, and it keeps the old extras.
                        // Fresh request codes from IdGenerator keep these from matching earlier
                        // ones.
                        int requestCode = IdGenerator.next();
                        Playlist thePlaylist = playlist;
                        String audioItemTitle = audioItem.title;

                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY,
                            null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (thePlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID,
                                thePlaylist.id);
                        }

                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                            Audio191378_PlaylistManager.getActionPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE,
                                audioItemTitle);
                        }

                        // The load intent names the same playlist file that this activity loads
                        // and saves.
                        Intent playlistManagerIntent =
                            Audio191378_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);

                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                playlistManagerIntent,
                                0));

                        // When no PendingIntent is returned, no download starts and an error toast
                        // is shown.
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                    autoPlayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio191378");
                        } else {
                            Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, skipped for live streams and for items that cannot be
            // downloaded.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the chosen track.
            case 14: {
                playTrack(index);

                getEventName();
                getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio191378");
                break;
            }

            case 15: {
                playTrack(index);

                getEventName();
                getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio191378");
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean same =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (same) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                null, Audio191378.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean same =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (same) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                null, Audio191378.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Rewind. For the current track, the service seeks to 0 and the cached progress is
            // reset. For any other row only the cached progress is reset, which needs the bound
            // cache service. The list is redrawn when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    boolean same =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (same) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service or, when it is not bound, through
            // an ACTION_CACHE_DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DELETE,
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI,
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request codes shared by the permission callbacks; their values match context-menu groups 1
     * to 3.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Records the pending request first, so the later callbacks can find it. Without the
     * permission, it either explains in a dialog (when the system says a rationale should be
     * shown) or asks directly, and the answer arrives in onRequestPermissionsResult. With the
     * permission already granted, it sets the sound at once and clears the pending state.
     */
    private void requestWriteStoragePermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;

        if (ContextCompat
            .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission
                String message = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks again with the stored code; the negative button
                        // and any other button clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request again
                                ActivityCompat.requestPermissions(Audio191378.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // We already have the permission
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so nothing is left for onActivityResult to resume.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the first grant result is checked. The index comes from pendingPosition, not from the
     * callback, and the pending state is cleared after every code, including the codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request and asks the user, through the shared dialog, to grant
     * write-settings access on the system screen. The result returns to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;

        // Explain why we need the permission and send the user to Settings App
        String message = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the system screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Android M there is no runtime check for this, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows track info.
     *
     * @param item     Original item data.
     * @param metadata Loaded stream metadata, if any.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // Clears the fetch state at once, then posts the dialog swap to handler. handler was
        // created during construction and is bound to that thread's looper. The analytics label
        // records whether the item's URI differs from lastBadPageHtml.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (isNewPage(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadPageHtml. Example: with lastBadPageHtml
     * null, any non-null URI counts as new; after a failed fetch of URI u has recorded u,
     * isNewPage(u) is false.
     */
    private boolean isNewPage(String html) {
        return html != null && !html.equals(lastBadPageHtml);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog's
     * cancel handler stops a running task and removes the dialog, so the next showDialog builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track info dialog
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(com.dalvitix.dev36.nigerianmusicandartistes.R.layout.audio_track_info, null);

                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(com.dalvitix.dev36.nigerianmusicandartistes.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog for getting track info
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Managed dialogs are prepared on each showDialog, so both dialogs get their content here. The
     * info dialog fills its views from the trackInfo fields; the progress dialog starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.title_text);
                    if (view != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.artist_text);
                    // Each optional field hides its heading, rule line and text together when it
                    // is empty, so no blank section shows.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_heading);
                    line = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_heading);
                    line = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_heading);
                    line = trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local, so the callbacks below keep the item after pendingItem is
            // cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams go through MetadataTask and TrackMetadata2. Other items read their
                // tags through AssetInfoTask for assets, or FileInfoTask otherwise, and both share
                // one MetadataListener.
                if (item.type.isLiveStream()) {
                    // A live-stream URI equal to lastBadPageHtml is not fetched again. The dialog
                    // shows only the item's own data through TrackMetadata2.empty().
                    if (isNewPage(item.uri)) {
                        pendingItem = item;
                        // On success the downloaded metadata is passed to showTrackInfo.
                        MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadataDownloaded(TrackMetadata2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -3 and -1 record the url as lastBadPageHtml.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadPageHtml = url;
                                }
                            }
                        };
                        // The task is kept in metadataTask, so the dialog's cancel handler and
                        // onDestroy can cancel it.
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Known bad page; show the item data without fetching it again
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }

                pendingItem = item;
                MetadataListener callback = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        // The tags fill artist, album and year (blank without them); the title
                        // and description come from the item.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        metadataTask = null;
                        pendingItem = null;
                        trackInfoScrollY = 0;
                        trackInfoTitle = item.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
                    }
                };

                // Assets are opened as file descriptors here, on the calling thread, and handed to
                // the task.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is relative to the playlist folder. With folder "music"
                        // and uri "a.mp3" it becomes "music/a.mp3". A null or empty folder, or no
                        // playlist yet, leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The fetch state is then cleared, and removal of the progress
                        // dialog plus an error toast are posted.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio191378.this,
                                        com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets pass their URI string to
                // FileInfoTask.
                FileInfoTask task = new FileInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, the progress dialog is removed and an error is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio191378.this,
                            com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * After the write-settings screen, a granted permission continues to the storage step with the
     * stored request, and a refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a dialog cancel in the meantime leaves
                // them at -1, and the flow stops.
                if (pendingType != -1 && pendingPosition != -1) {
                    requestWriteStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes phone capability when no TelephonyManager is available; otherwise any phone type
     * other than NONE counts.
     */
    private boolean isPhoneCapable() {
        boolean canPhone = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            canPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return canPhone;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and phone capability for ringtones. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            com.dalvitix.dev36.nigerianmusicandartistes.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent =
                            new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
                        serviceIntent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER,
                            playlist.folder);
                        serviceIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other value throws. The
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the URI when
     * the item reports a shareable URI, and falls back to the bare URI when the title is empty.
     * Example: title "Song", an empty album, artist "Artist A" and no year give "Song (Artist A)",
     * which is then wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {

                // The local named composer holds item.year.
                String album = item.album;
                String artist = item.artist;
                String composer = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveComposer = composer != null && composer.length() > 0;

                // See if we need to append album, artist, and/or composer
                if (haveAlbum || haveArtist || haveComposer) {
                    itemTitle += " (";

                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveComposer) {
                            itemTitle += ", " + composer;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;
                        if (haveComposer) {
                            itemTitle += ", " + composer;
                        }
                    } else if (haveComposer) {
                        itemTitle += composer;
                    }

                    itemTitle += ")";
                }

                // Include the link, if any
                if (item.hasShareableUri()) {
                    text = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    text = itemTitle;
                }
            } else {
                // Without a title, only the URI is used, with no detail suffix.
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        text = text.length() > 0 ? getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.listening_to, text) : "";

        return text;
    }

    /**
     * Play, pause and stop send the service's own action intents and do nothing before the service
     * connects. Previous and next go through the service only while it plays this list; otherwise
     * they just move the local current index and redraw the list. The shuffle button toggles the
     * mode and the repeat button cycles it, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Play resumes from the local current index, or from 0 when there is no
                    // playlist.
                    Intent intent =
                        new Intent(audioService.getPlayAction(),
                            null, Audio191378.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.Audio191378_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio191378");
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                            null, Audio191378.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                            null, Audio191378.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.prev) {
                boolean playing = isPlayingOurPlaylist();

                if (playing) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(),
                            null, Audio191378.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.next) {
                boolean playing = isPlayingOurPlaylist();

                if (playing) {
                    Intent intent =
                        new Intent(audioService.getNextAction(),
                            null, Audio191378.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.dalvitix.dev36.nigerianmusicandartistes.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle) {
                // The toggle reads the current mode from the preferences, not from the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only sets
     * progressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when it exists, and clears the deferred request in either
     * case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on each call, and
     * without it nothing changes. When the service plays this list, the bar is enabled, sized to
     * the duration, positioned, and polled each second while playing. Otherwise the controls reset
     * to the no-track state and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar =
            (SeekBar) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.seekbar);

        if (seekBar != null) {
            // The seek bar follows the service only while it plays this playlist. Otherwise the
            // controls are reset.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                // hasTrack decides whether there is a position to show. A position or duration of
                // -1 from the service is shown as 0:00.
                boolean playing = audioService.hasTrack();

                if (playing) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no title view is cached, or
                    // the title text is null or the no_track placeholder. With a cached view, an
                    // error message set earlier therefore stays visible.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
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

                    // progressUpdater reschedules itself while playing, so starting it here keeps
                    // the bar moving.
                    playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // list is playing; once a service exists, the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, not hasTrack, so a paused track shows the play
                // button.
                playing = audioService.isPlaying();
                updatePlayButtons(playing);

            } else {
                // The service is absent or plays another list, so the controls show the no-track
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed file
     * age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
            null, this, Audio191378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set here
     * just before the save request starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
            null, this, Audio191378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio191378_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Pause shows only while this activity's list is playing; otherwise play shows. When both
     * buttons exist, exactly one is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean ourPlaylist = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon in secondaryColor. SHUFFLE keeps
     * the current icon and switches the tint to accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK uses the repeat-one icon in
     * accentColor, and ALL_TRACKS ends with the plain icon tinted in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
            (ImageView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, com.dalvitix.dev36.nigerianmusicandartistes.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.dalvitix.dev36.nigerianmusicandartistes.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use and then stay cached; when a view is missing,
     * these setters do nothing.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated before the view check, so the text is kept for saving even when there
     * is no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView =
                (TextView) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Despite the names, the blink runnable toggles currentTimeView between visible and invisible,
     * and flips titleBlinkVisible on each run while that view is known.
     */
    private boolean titleBlinkVisible = false;
    /**
     * BlinkTimer receives the toggle runnable, and startTitleBlink and stopTitleBlink start and
     * stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Ends the blinking (BlinkTimer blinks while paused) and leaves the view visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts the blinking, for the paused state.
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the trackInfo fields from a live-stream item and its metadata. Artist, album and year
     * are cleared, and the description comes from the item. Example: item title "Radio" and song
     * title "Tune" give "Radio", two line separators, then "Tune".
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        // TrackMetadata2.empty() is compared by identity. A song title from the stream goes below
        // the item's own value, separated by a blank line.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            // The statistics block has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate, each formatted from a string resource.
            String lineSep = System.getProperty("line.separator");
            // A blank song title leaves the item title on its own.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status other than 0 counts as online.
            trackInfoShoutcast = getString(metadata.status != 0
                ? com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_status_online
                : com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_status_offline)
                + lineSep + getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners)
                + lineSep + getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_peak_listeners,
                metadata.peakListeners)
                + lineSep + getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_max_listeners,
                metadata.maxListeners)
                + lineSep + getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.metadata_bitrate,
                metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks up the seek bar if needed, sets it to zero and shows 0:00 as the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.dalvitix.dev36.nigerianmusicandartistes.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no list, the new list is simply handed over. If the service
            // list matches the local one, only the playback state is copied. Otherwise the new
            // list must be the same list as the service's, or the method returns without changing
            // the service.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // equality and then by URI. Example: the service plays an item at index 4 that
                    // now sits at index 2 in the new list, so the new list's current index becomes
                    // 2. An index that is not valid in the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both icons are redrawn from the preferences, which hold the modes the user last chose.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Created with the activity and bound to the looper of the constructing thread. showTrackInfo
     * and the error paths post dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar to the service position every second while playing. It stops rescheduling
     * when the service stops playing, when the service is null, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's current playlist, keep the user's shuffle and repeat modes, sync the service
     * and redraw; LOADED also saves the list and refreshes the player. NOT_LOADED starts an
     * expansion. Among the errors, only ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or holds one that isSamePlaylist treats as the old local
                // list. Example: no service gives false; a service with a null playlist gives
                // true.
                boolean same = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat and shuffle modes, if changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes were read from the preferences before the replacement, so the incoming
                // list cannot override the user's choice.
                Playlist incomingPlaylist = Audio191378_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist aligns the service first. When same held, the service is
                    // then handed this list again, starting at position 0.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Saving right after loading writes the modes just applied back to the file.
                    savePlaylistFile();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingOurPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // When no usable saved file is reported, a full expansion runs from the resource
                // arrays.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean same = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current repeat and shuffle modes, if changed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incomingPlaylist = Audio191378_PlaylistManager.getCurrentPlaylist();

                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // A broadcast without a status extra is ignored.
                String statusString =
                    intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Load and save
                    // errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Music service connection

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the service is taken from the binder, the player UI is refreshed, and
        // blinking starts if the service is paused on this list. If the service already holds a
        // non-empty list that is the same as ours, its instance replaces the local one, so both
        // share one Playlist. If it holds no list or an empty one, ours is given to it. Any
        // pending autoplay runs afterwards.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingOurPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist incomingPlaylist = audioService.getPlaylist();

                if (incomingPlaylist != null && incomingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(incomingPlaylist)) {
                        playlist = incomingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incomingPlaylist);
                        }
                    }
                } else {
                    // A service without a usable list gets this one, starting at position 0
                    // without auto-resume.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Follows the same start rule as refreshPlaylistView. startPlaybackPending is
                // cleared too, so track 0 is not started on top of the chosen track.
                if (autoPlayTrack >= 0) {
                    // As in refreshPlaylistView, playback running or paused on this list is not
                    // interrupted.
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    // Unlike refreshPlaylistView, a pending start plays track 0 here without
                    // checking the service state.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy or the
        // next connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service reference, then switches the service to the shared cache data file
     * before merging and deleting the per-activity file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio191378_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };

    // Service broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service plays this activity's list, so playback of
         * another list does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString =
                    intent.getStringExtra(EXTRA_STATE);

                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // stateString must be a PlaybackState name; valueOf throws on a missing or unknown
                // value.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service text and the pause button and resets the
                    // position. Stopped resets the bar, shows play and blanks a title other than
                    // no_track. Playing rebuilds the player UI. Paused shows play and starts
                    // blinking. The list is redrawn after any state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();

                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates move the bar and time label without touching the buttons.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already shows
                // no_track.
                String s = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (s == null || s.length() == 0) {
                    s = getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(com.dalvitix.dev36.nigerianmusicandartistes.R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title and stays until a later state or text update
                // overwrites it.
                final String errorMessage =
                    intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Refreshes the cache state of the playlist items in the background.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The task reads the activity's fields through this reference, so it must be set before
         * the task runs.
         */
        Audio191378 owner;

        /**
         * Reconciles each row's cache record with the files on disk and with what the service
         * plays, and returns whether any record changed, so onPostExecute can redraw. It needs
         * both a playlist and a bound cache service; without an audio service, the current-track
         * pass is skipped.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean redrawList = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean automaticStart = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingOurPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service plays another list, the empty item matches no row, so no
                    // row is treated as current.
                    AudioItem currentItem = playingOurPlaylist
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                    final int trackCount = owner.playlist.size();
                    // The loop checks isCancelled between rows, so cancel(true) in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String file = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.isTracked(file)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(file);

                                // A record flagged as cached loses the flag when its file is gone
                                // or caching is off. A DOWNLOADED record that is not yet flagged
                                // gets the flag when its file exists and caching is on, and is
                                // otherwise set back to NONE.
                                if (cacheItem.cached) {
                                    // Downloaded file is gone or caching is off
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(file, false);
                                        redrawList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(file, true);
                                    } else {
                                        owner.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                    redrawList = true;
                                }

                                // Clean up playing and queued modes
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, QUEUED rows that can be downloaded
                                // are started. PLAYING or STREAMING rows that are not the current
                                // track of this list become STOPPED.
                                if (automaticStart && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingOurPlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setState(file, CacheItem.CacheState.STOPPED);
                                    redrawList = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (playingOurPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(file, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setState(file, CacheItem.CacheState.PAUSED);
                                }
                                redrawList = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run, and rows whose record
                    // already agrees with the disk are skipped.
                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String file = audioItem.uri;

                            if (owner.audioCacheService.isTracked(file)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(file);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(file, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no file
                                    // check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(file, true);
                                    } else {
                                        owner.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                redrawList = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }

            // The result is boxed because the task is declared with raw types.
            return new Boolean(redrawList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean redrawList = (Boolean) result;

            // The adapter is left alone when the task was cancelled or no record changed.
            if (!isCancelled() && redrawList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
