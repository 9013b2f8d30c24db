/*
 * Drives a playlist screen. It builds or loads a playlist of audio tracks, shows it in a
 * RecyclerView, and forwards play, pause, seek, shuffle, repeat, share, ringtone and cache actions
 * to separate services. Playback runs in AudioService, which the activity binds to in onStart and
 * unbinds in onStop, and local broadcasts from that service, from the ringtone service and from
 * the playlist manager update the controls, the seek bar and the list. When the activity's
 * playlist field and the service's play queue hold the same playlist, they are kept as one object,
 * and the shuffle and repeat modes are saved in shared preferences. Expandable playlists are
 * loaded, expanded and saved through Audio188408_PlaylistManager, whose result is read from its
 * static current-playlist slot after it broadcasts, and track details come from background tasks
 * that open managed dialogs 3 (progress) and 2 (details).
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so taps on list rows and on buttons all end up working on this
 * instance's playlist and audioService fields.
 */
public class Audio188408 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen shares one resolver; resolveTheme passes it this
	 * activity and the fixed key "none".
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

	/**
	 * Set only when applyThemeColors gets a previous theme color other than -1; that color is then
	 * painted as the background of the music_controls bar.
	 */
	private int toolbarBackgroundColor;

	@Override
	protected final boolean resolveTheme() {
		return themeResolver.resolve(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio188408_activity_title);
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
	 * Lower-cases a fixed literal, so the result is always "audio_event".
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    public final String[] getActivityClasses() {
          return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Taken from the binder in audioServiceConnection and null until that bind completes, so most
	 * uses below check it first; onDestroy sets it back to null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate, which runs before onStart, where the three receivers are registered on
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when its field is null, and onStop unregisters it and clears the field, so a receiver
     * is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog. onCreateDialog(2) inflates it, onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved with instance state only while the
	 * dialog shows, and onPrepareDialog applies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. onPrepareDialog hides any section whose text is null or empty; all
	 * of them are saved in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being looked up. It is set before showDialog(3) starts a loader and
	 * cleared when the loader reports or is cancelled. It is parcelled into the saved state, and a
	 * non-null value there makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Last stream URL whose metadata lookup failed with error code -1 or -3. isNewStatusText
	 * compares against it so the same failing URL is not fetched again, and it is saved with
	 * instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist the playlist manager has to load or
	 * expand. onCreate, onRestart and onStop use it to decide whether the manager is involved at
	 * all.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started once both a playlist and a connected service exist. The
	 * connection callback and refreshAdapter act on it and then clear it, and onCreate resets it
	 * to false.
	 */
	private boolean autoPlayPending;
	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh item of the inflated options menu. It is null before onCreateOptionsMenu runs and
	 * when needRefreshAction removed the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Holds a request to show the refresh progress that came before the menu existed;
	 * onCreateOptionsMenu replays it through showRefreshAction, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. onCreate ties it to
	 * playlistExpandable, and it is saved with instance state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while info dialog 2 is meant to be shown. Both close paths of the dialog clear it, and
	 * after a restart it makes onCreate pass max age 0 when loading.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It may be replaced by the service's queue object (in the
	 * connection callback) or by the manager's loaded list (in PlaylistManagerReceiver), so a
	 * reference taken before such a swap can point to an outdated object.
	 */
	private Playlist playlist;
	private TrackInfoLoader playlistLoadState;
	int selectedIndex = -1;
	
	/**
	 * Ringtone request kept across the permission dialogs and the system settings screen: the type
	 * is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist row. -1
	 * in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
		
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * Created by the first showToast call and then reused by setting new text and showing it
     * again.
     */
    private Toast statusToast = null;

    /**
     * Tint for active controls, replaced by applyThemeColors at the end of onCreate.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat indicators, derived from primaryColor and the
     * toolbar theme in applyThemeColors.
     */
    private int secondaryColor = -536870913;
	
	/**
	 * Preference key under which savePlaylistState stores the name of the playlist's player state.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	
	/**
	 * serviceStarted is set as soon as bindService is called, and serviceBound only when the
	 * connection callback fires. onStart binds only when both are false, and onStop unbinds when
	 * either is true, which also covers a bind that has not completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;	
	
	/**
	 * With these values the context menu offers no ringtone, notification or alarm entries, and
	 * sharing is offered both in the context menu and as an action bar icon.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareIcon = true;
	
	/**
	 * Cached view lookups. seekBar and trackTitleView are cleared in onStop, and the setters look
	 * each view up again on demand.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Visibility that the next blink tick applies; it flips on every tick.
	 */
	private boolean timeBlinkVisible = false;	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the no-argument constructor on the thread that builds the activity, the main
	 * thread, so runnables posted from loader callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	// Blinks the current time while playback is paused.
	private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks do nothing until setCurrentTimeText has looked up the time view. Each tick
			// shows or hides the view and flips the flag, so two ticks make one blink.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra or from saved state; -1 means none. Whichever of
     * the connection callback or refreshAdapter first sees both the playlist and the service plays
     * it and resets it to -1, and the saved value carries that reset over to a recreated activity.
     */
    private int pendingAutoPlayTrack = -1;
    
    /**
     * Last text passed to setTrackTitle, saved with instance state. Comparing it with the no_track
     * string decides whether a stopped player blanks the title and whether updatePlaybackUi
     * refreshes it.
     */
    private String statusText; 
    
	/**
	 * Connection to AudioService. On connect it takes the service from the binder, repaints the
	 * controls, resumes the paused blink, reconciles the playlists and runs any pending autoplay,
	 * in that order.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Repaints before the playlists are reconciled, so the seek bar and title show the
			// service's state at once.
			updatePlaybackUi();
			
			// Receivers are unregistered while the activity is stopped, so a pause that happened
			// meanwhile sent no STATE_CHANGED here; the blink is started directly when the service
			// is paused on this playlist.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinkTimer != null) {
							timeBlinkTimer.start();
						}
					}
				}
			}
			
			// If the service queue is non-empty and the same playlist, the activity adopts the
			// service's object so both share one current index. If the queue is missing or empty,
			// it receives the activity's list. A non-empty queue holding a different playlist is
			// left alone, so that other playlist keeps playing.
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceQueue = audioService.getPlaylist();
					if (serviceQueue != null && serviceQueue.size() != 0) {
						// If the service play queue holds the same playlist,
						// share the service's playlist object.
						if (playlist.isSamePlaylist(serviceQueue)) {
							playlist = serviceQueue;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceQueue);
							}
						}
						
					} else {
						// Otherwise, initialize the service play queue 
						// with the loaded playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
							
					// Autoplay lands here when refreshAdapter ran before the service was
					// connected. An explicit index wins over the start-at-zero request, and both
					// are cleared so they run only once.
					if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			
			// The icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// before any in-memory value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean audioCacheBound;
    /**
     * Connection to the cache service. On connect it selects the shared "audio_cache.dat" data
     * file and then passes this screen's own cache file name to mergeAndDelete.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio188408_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			playlistLoadState = null;
		}
	};

	/**
	 * Background pass that brings the cache record of each tracked playlist item in line with the
	 * files on disk, the cache settings and the service's current track. It returns whether
	 * anything changed so the UI thread redraws the list once. The activity field must be set
	 * before execute, because doInBackground dereferences it.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		Audio188408 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			boolean refresh = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Bring the cache states of the playlist items in line with the
				// cache settings and with what the audio service is playing.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean clearQueued = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					Playlist audioQueue = audioService.getPlaylist();
					boolean thisPlaylist = playlist.isSamePlaylist(audioQueue);
					// When the service is playing another playlist, AudioItem.empty() is compared
					// instead, so no row counts as current.
					AudioItem mediaItem = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int length = playlist.size();
					AudioCacheService audioCacheService = activity.audioCacheService;
					AudioItem audioItem;
					boolean current;
					CacheItem cacheItem;
					CacheItem.CacheState state;
					boolean stillCached;
					// The loop ends early when the task is cancelled, as onStop does, and the
					// remaining rows are not checked.
					for (int i = 0; ((i < length) && (!isCancelled())); ++i) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							current = audioItem.isSameAs(mediaItem);
							if (audioCacheService.isTracked(location)) {
								cacheItem = audioCacheService.getCacheItem(location);
								// A cached flag survives only if caching is enabled and a
								// non-empty file name resolves to an existing file; otherwise the
								// flag is cleared and the row redrawn. Example: with caching
								// disabled, keepCached is false and every cached item on this path
								// loses its flag.
								if (cacheItem.cached) {
									stillCached = keepCached && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(audioCacheService.getPath(cacheItem.fileName))).exists();
									if (!stillCached) {
										audioCacheService.setFlag(location, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									stillCached = keepCached && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(audioCacheService.getPath(cacheItem.fileName))).exists();
									if (stillCached) {
										audioCacheService.setFlag(location, true);
									} else {
										audioCacheService.setState(location, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								// With auto-download enabled, a QUEUED item that is downloadable
								// and not a live stream is started now. Otherwise a PLAYING or
								// STREAMING mark on a row that is not the service's current track
								// of this playlist is lowered to STOPPED.
								state = cacheItem.state;
								if (clearQueued && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable())
										if (!audioItem.type.isLiveStream()) {
											audioCacheService.download(audioItem.uri);
										}
								} else {
									if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										if (!thisPlaylist || !current) {
											audioCacheService.setState(location, CacheItem.CacheState.STOPPED);
											refresh = true;
										}
									}
								}
							}
								
							// The current row of the playing playlist is marked STREAMING or
							// PLAYING from the service, or PAUSED; a stopped service leaves the
							// mark as it is. This runs even for items the cache service does not
							// track.
							if (thisPlaylist && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(location, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(location, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(location, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
					
				} else {
					// Without a connected audio service only the file checks run, and playback
					// marks stay as they are.
					int length = playlist.size();
					AudioItem audioItem;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					AudioCacheService audioCacheService = activity.audioCacheService;
					boolean stillCached;
					for (int i = 0; ((i < length) && (!isCancelled())); ++i) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String location = audioItem.uri;
							if (audioCacheService.isTracked(location)) {
								cacheItem = audioCacheService.getCacheItem(location);
								if (cacheItem.cached) {
									stillCached = keepCached && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(audioCacheService.getPath(cacheItem.fileName))).exists();
									if (!stillCached) {
										audioCacheService.setFlag(location, false);
										refresh = true;
									}
								} else {
									cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										stillCached = keepCached && audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& (new File(audioCacheService.getPath(cacheItem.fileName))).exists();
										if (stillCached) {
											audioCacheService.setFlag(location, true);
										} else {
											audioCacheService.setState(location, CacheItem.CacheState.NONE);
										}
										refresh = true;
									}
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(refresh);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled pass redraws nothing, and a successful one calls notifyDataSetChanged
			// once for all changed rows.
			Boolean refresh = (Boolean)result;
			if (!isCancelled()) {
				if (refresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Order of sources: stored preference, then the playlist, then the service, then SEQUENTIAL.
	 * getString defaults to SEQUENTIAL's name, so a non-null preferences object always yields a
	 * mode and the later sources apply only when prefs is null. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffle = null;
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}
	
	/**
	 * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeat = null;
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeat = audioService.getRepeatMode();
				} else {
					repeat = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeat;
	}

	/**
	 * Player-wide preferences opened by file name. They are separate from getPreferences, which
	 * holds this activity's list position and track.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
	 * scroll back to it, together with the playlist's player state name and current index. commit
	 * writes synchronously before returning.
	 */
	private void savePlaylistState() {
		if ((layoutManager != null)) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE, which creates the service if needed; the START
	 * action and player type 0 travel in the binding intent.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			if (!serviceStarted) {
				serviceStarted = true;

				Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
				i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

        // Receivers listen only between onStart and onStop. Each filter lists CATEGORY_DEFAULT,
        // and a broadcast without categories still matches it.
        if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }
		
        if (setRingtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    			
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    		}
        }
		
        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }
        
		// Repaints from the service if it is already connected, otherwise shows the stopped,
		// no-track state.
		updatePlaybackUi();
	}
	
	/**
	 * On return from the stopped state, an expandable playlist is refreshed: an EXPANDED status
	 * starts a new expansion, and a SAVED status loads the file with a max age of 86400000 ms,
	 * which is 24 hours. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
	    	AdManager.refresh();
	    	
			PlaylistStatus status = Audio188408_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Saves the scroll row, player state and current track on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the manager to save an expandable playlist unless it reports that a save or expansion
	 * is already running.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio188408_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistRequest();
		}
		
		// Cancelling the cache sync means its onPostExecute does not redraw the list of a stopped
		// screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		stopTimeBlink();

		// Either flag means bindService was called, so unbindService is paired with it. Both flags
		// are reset so the next onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
        
        // Clearing the cached views makes the setters look them up again after a restart; a null
        // seekBar also makes progressUpdater and POSITION_CHANGED skip their updates.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
	}
	
	/**
	 * Cancels any metadata lookup so its callback does not try to show a dialog for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys here match the reads in onCreate, and renaming one side alone loses that value. The
	 * scroll offset is written only while the info dialog shows, and onCreate falls back to 0
	 * without it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("AutoPlayTrack", pendingAutoPlayTrack);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
    /**
     * A previous color of -1 means there is none; any other value becomes the background of the
     * music controls bar. The new color then goes to the private overload, where -1 means the
     * toolbar theme's foreground color is used.
     */
    @Override
	protected final void applyThemeColors(final int oldThemeColor, final int newThemeColor) {
        if (oldThemeColor != -1) {
            toolbarBackgroundColor = oldThemeColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(newThemeColor);
	}

	/**
	 * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
	 * saved state, then gets a playlist by one of three routes (wait for a running manager job,
	 * load an expandable list, or build from resources) before the ad banner and the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio188408_activity_title);

		boolean saveTrackInfo = false;
		
		// Inflates music_controls into the stub. setInflatedId(-1) is View.NO_ID, so the inflated
		// layout keeps its own id.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			View inflated = null;
			controls.setInflatedId(-1);
			inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because setControlsVisible toggles them on every
		// state change; the other controls only need this activity as their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

        // The recycler must exist in audio_main, since it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote. A pending item means a lookup was interrupted,
        // which sets saveTrackInfo and forces max age 0 when loading below.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				saveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved title before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null) {
			// A fresh launch reads the track from the AutoPlayTrack extra. A recreated activity
			// reads the saved value, which is -1 once the track was played, so rotating the screen
			// does not play it again.
			pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While the manager is already loading or expanding, no new request is sent; only a fresh
		// launch recomputes expandability, and a running expansion shows the refresh progress. The
		// result arrives through PlaylistManagerReceiver.
		if (Audio188408_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio188408_track_types, R.array.Audio188408_track_files);
				needRefreshAction = playlistExpandable;
			}
		
			if (Audio188408_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		
		} else {
			// Otherwise an expandable list is loaded from file with a max age of 86400000 ms (24
			// hours), or 0 if track info was showing or being fetched; a non-expandable list is
			// built at once from the parallel resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188408_track_types, R.array.Audio188408_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || saveTrackInfo ? 0L : 86400000L);
				loadPlaylist(maxAge);
				
			} else {
				// Path, source, stored modes and class-name id are set here the same way as in
				// expandPlaylist, so both routes give the playlist the same id and path.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio188408/playlist_555693_214224_188408";
				builder = builder.addTracks(this, R.array.Audio188408_track_files, R.array.Audio188408_track_titles, R.array.Audio188408_track_descriptions, R.array.Audio188408_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				
				refreshAdapter();
			}
		}
		
		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
     
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // Runs last, after the control bar was inflated, so the views it tints exist.
        applyThemeColors(-1);
	}

	/**
	 * With -1, primaryColor becomes the foreground color of the toolbar theme if one is set, and
	 * otherwise keeps its current value. The secondary color is derived from primaryColor when a
	 * toolbar theme exists and equals it otherwise. Play, pause, previous, next and the time texts
	 * get the primary tint, shuffle and repeat the secondary one, which updateShuffleIcon and
	 * updateRepeatIcon later replace per mode.
	 */
	private void applyThemeColors(final int newThemeColor) {
		if (newThemeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = newThemeColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

            ImageView playImageView = (ImageView) findViewById(R.id.play);
            if (playImageView != null) {
                playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }

            playImageView = (ImageView) findViewById(R.id.pause);
            if (playImageView != null) {
                playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }

            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

            ImageView indicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (indicatorImageView != null) {
                indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }

            indicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (indicatorImageView != null) {
                indicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
	}
	
	/**
	 * Places a playlist with this screen's path, source, modes and id but no tracks in the
	 * manager's static slot, then starts the manager with the resource ids of the track arrays,
	 * the JSON file name and the flag to save after expanding.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188408_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio188408/playlist_555693_214224_188408";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio188408_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188408_track_files);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188408_track_titles);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188408_track_descriptions);
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188408_track_types);

		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188408_playlist.json");
		i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter and later calls hand it the current playlist; the list
	 * then scrolls to the row stored by savePlaylistState. With a connected service, a pending
	 * autoplay starts only when the service is stopped, or paused on another playlist, and the
	 * request is cleared either way. Example: pendingAutoPlayTrack 2 while the service plays this
	 * playlist starts nothing and resets the value to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188408));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null) {
            if (audioService != null) {
	            if (pendingAutoPlayTrack >= 0)  {
	            	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	            		playTrack(pendingAutoPlayTrack);
	            	}

	            	pendingAutoPlayTrack = -1;
	            	autoPlayPending = false;
	            } else if (autoPlayPending) {
	            	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	            		playTrack(0);
	            	}
	            	autoPlayPending = false;
	            }
            }
        }
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		
		getAudioEventName();
		getString(R.string.Audio188408_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio188408");
	}
	
	/**
	 * Moves the playlist's current index, gets the row's item from the adapter, and, if that item
	 * exists and the service is connected, sends the play intent for index with startService. A
	 * started service keeps running after it is unbound. Without a connected service only the
	 * local index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
				startService(i);
	
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				
				// If the connection has dropped, binding again with the same play intent brings
				// back service updates; otherwise the controls repaint now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
	
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, stores it with commit, and shows a toast
	 * only for non-empty text; the menu passes null so menu changes make no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}
	
	/**
	 * Sets the mode on both lists. With SHUFFLE the activity's list is reshuffled, and the service
	 * queue is reshuffled too unless it already has the same order as the activity's list; with no
	 * activity list the queue counts as the same and is not reshuffled. The mode is then stored
	 * and the icon updated.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioQueue = null;
		if (audioService != null) {
			audioQueue = audioService.getPlaylist();
		}
		if (audioQueue != null) {
			audioQueue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSamePlaylist = (playlist != null ? audioQueue.hasSameOrder(playlist) : true);
				if (!isSamePlaylist) {
					audioQueue.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}
	
	/**
	 * The share item is either pinned as an always-visible icon or removed. The refresh item stays
	 * only when needRefreshAction holds, and a progress request made before the menu existed is
	 * replayed. The result comes from the base class's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareIcon) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

    /**
     * Runs each time the menu opens and checks the submenu entries matching the stored modes; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
    	        int checkedItemId = R.id.shuffle_mode_off;
    	
    	        Playlist.ShuffleMode shuffleMode = getShuffleMode();
    	        checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    	
    	        menuItem = subMenu.findItem(checkedItemId);
    	        if (menuItem != null) {
    	        	menuItem.setChecked(true);
    	        }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
    	        int checkedItemId = R.id.repeat_mode_off;
    
    	        Playlist.RepeatMode repeatMode = getRepeatMode();
    	        switch (repeatMode) {
    	        case ONE_TRACK:
    	            checkedItemId = R.id.repeat_mode_single;
    	            break;
    	                
    	        case ALL_TRACKS:
    	            checkedItemId = R.id.repeat_mode_all;
    	            break;
    	            
    	        case OFF:
    	        default:
    	            checkedItemId = R.id.repeat_mode_off;
    	            break;
    	        }
    	
    	        menuItem = subMenu.findItem(checkedItemId);
    	        if (menuItem != null) {
    	        	menuItem.setChecked(true);
    	        }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so the base class also receives them after the mode is
     * set; the other entries set handled themselves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
	        case R.id.shuffle_mode_off:
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            handled = false;
	            break;
	
	        case R.id.shuffle_mode_on:
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            handled = false;
	            break;
	
	        case R.id.repeat_mode_off:
	        	// Repeat entries are handled only when a playlist exists; otherwise they go to the
	        	// base class.
	        	handled = (playlist != null ? true : false);
	        	if (handled) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	}
	            break;
	
	        case R.id.repeat_mode_single:
	        	handled = (playlist != null ? true : false);
	        	if (handled) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	}
	            break;
	
	        case R.id.repeat_mode_all:
	        	handled = (playlist != null ? true : false);
	        	if (handled) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	}
	            break;
	            
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
	        	handled = true;
	            break;
	            
	        // Prefers the service's now-playing text (unless it is no_track) followed by the
	        // shareable URI of its current item. Without a service track it describes the
	        // playlist's current item, and empty text falls back to a name from TrackNames.
	        case R.id.share: {
	        	String shareText = "";
	        	if (audioService != null && audioService.hasTrack()) {
	        		String itemText = audioService.getNowPlayingText();
	        		if (itemText != null && (itemText.length() > 0) && !itemText.equals(getString(R.string.no_track))) {
	        			shareText = getString(R.string.listening_to, itemText);
	        		}
	        		
	        		AudioItem currentItem = audioService.getCurrentItem();
	        		if (currentItem != null && currentItem.hasShareableUri()) {
	        			if (shareText.length() > 0) {
	        				shareText += " ";
	        			}
	        			shareText += currentItem.uri;
	        		}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		shareText = describeTrack(playlist.getCurrentItem());
	        	}
	        	
	        	if (shareText.length() == 0) {
            		shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
	        	}

	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        		sendIntent.setType("text/plain");
        		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        		startActivity(sendIntent);
        		
        		handled = true;
        		break;
	        }
        		
			// The scroll position is saved first because the expansion later swaps the adapter's
			// list, and refreshAdapter then scrolls back to the saved row.
			case R.id.refresh:
				savePlaylistState();
				
				expandPlaylist();

				getAudioEventName();
				getString(R.string.Audio188408_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio188408");
				Analytics.trackEvent("Audio", "Refresh", null);
				
				handled = true;
				break;

			// Sends the service's stop action; without a connected service nothing is sent, and
			// the item still counts as handled.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
        }
        
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

	/**
	 * True only when a service is connected and its queue is the same playlist as this screen's.
	 * Controls and broadcasts use it to ignore playback that belongs to another playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		
		if (audioService != null && playlist != null) {
	        Playlist audioQueue = audioService.getPlaylist();
	        isPlayingPlaylist = playlist.isSamePlaylist(audioQueue);
		}
		
		return isPlayingPlaylist;
	}
	
	/**
	 * The group id carries the action and the item id carries the row index, and
	 * onContextItemSelected reads them back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * The ringtone entry is left out on devices that report no phone.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
		    	if (showRingtoneOption && hasPhoneSupport()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Reads the row index from the item id and dispatches on the group id. Groups 11 to 19 are not
	 * added by onCreateItemContextMenu but are handled here as well; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION) {
			int itemId = item.getGroupId();
			// Track info: the item is recorded and progress dialog 3 opened, and its
			// onPrepareDialog starts the lookup.
			if (itemId == 6) {
				// Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			}

			switch (itemId) {
			// Sound requests need WRITE_SETTINGS first. Without it the settings screen is offered,
			// and onActivityResult resumes with the stored type and row.
			case 1:
				if (showRingtoneOption) {
			    	if (canWriteSettings()) {
			    		requestRingtoneWithPermission(1, index);
			    	} else {
			    		requestWriteSettingsPermission(1, index);
			    	}
				}
				break;
				
			case 2:
				if (showNotificationOption) {
			    	if (canWriteSettings()) {
			    		requestRingtoneWithPermission(2, index);
			    	} else {
			    		requestWriteSettingsPermission(2, index);
			    	}
				}
				break;

			case 3:
				if (showAlarmOption) {
			    	if (canWriteSettings()) {
			    		requestRingtoneWithPermission(3, index);
			    	} else {
			    		requestWriteSettingsPermission(3, index);
			    	}
				}
				break;

			case 4:
				if (showShareOption) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = describeTrack(selectedItem);
		    			
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
							}
	
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
				    		Toast.makeText(this, R.string.error_could_not_get_selected_item, 
				    				Toast.LENGTH_LONG).show();
						}
					} else {
			    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				
			// Download then play: builds a PLAY intent for the service with the row, playlist id,
			// manager prefix, title and a pending intent that loads the saved playlist file, wraps
			// it in a PendingIntent, and gives it to the cache service directly when connected or
			// through a DOWNLOAD intent otherwise. Items that are not downloadable or are live
			// streams are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Separate request codes from IdGenerator keep the two
								// PendingIntents apart, since the platform reuses a PendingIntent
								// when the intent and request code are equal.
								int requestCode = IdGenerator.next();
								
								Playlist queue = playlist;
								String description = audioItem.title;

								Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
								if (queue != null) {
									intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", queue.id);
								}
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio188408_PlaylistManager.getActionPrefix());
								if (description != null) {
									if (!description.isEmpty()) {
										intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", description);
									}
								}
	
								Intent loadIntent = Audio188408_PlaylistManager.createLoadIntent(this, "Audio188408_playlist.json");
								intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", 
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (autoplayIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
									} else {
										Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, 
												getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", 
												autoplayIntent);
										startService(cacheIntent);
									}
									
									getAudioEventName();
									getString(R.string.Audio188408_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio188408");
									
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
				
			// Download only: same checks as group 11, with AUTOPLAY false when the intent route is
			// used.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;
			}
				
			// Cancels a download only through a connected cache service; without one nothing
			// happens.
			case 13: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
		
			// Groups 14 and 15 both play the row and log the same event.
			case 14:
				playTrack(index);
				
				getAudioEventName();
				getString(R.string.Audio188408_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio188408");
				break;
	
			case 15:
				playTrack(index);
				
				getAudioEventName();
				getString(R.string.Audio188408_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio188408");
				break;
		
			// Pauses only when the row is the current track of the playlist the service is
			// playing; any other row is ignored.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSamePlaylist) {
							if (playlist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
				
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSamePlaylist) {
							if (playlist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;

			// Start over: the current track of the playing playlist is seeked to 0 and its stored
			// progress reset; for any other row only the stored progress is reset, which needs the
			// cache service. The list redraws only when something was reset.
			case 18:
				if (audioService != null) {
					if (playlist != null) {
						boolean stopped = false;

						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							stopped = true;
							
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							stopped = true;
						}

						if (stopped) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletes the cached file directly through a connected cache service, or otherwise
			// through a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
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
		
		return super.onContextItemSelected(item);
    }

	/**
	 * Stores type and row, then sets the sound at once if WRITE_EXTERNAL_STORAGE is granted.
	 * Otherwise it asks for the permission, after a rationale dialog when the platform suggests
	 * one, with the type as request code so onRequestPermissionsResult can map it back. Example:
	 * type 2 granted leads to TYPE_NOTIFICATION for pendingRequestIndex.
	 */
	private void requestRingtoneWithPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		
    	// Check if permission was already granted...
    	if (ContextCompat.checkSelfPermission(this, 
    			Manifest.permission.WRITE_EXTERNAL_STORAGE) 
    					!= PackageManager.PERMISSION_GRANTED) {
	    	// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    	    	String promptText = getString(R.string.file_save_permission_request);
    	    	
    	    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
		    	            // Uses the stored pendingRequestType as the request code, which equals
		    	            // type unless another request replaced it while the dialog was open.
		    	            ActivityCompat.requestPermissions(Audio188408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		        	            		pendingRequestType);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending request so a later return from settings
							// cannot act on it.
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				};

                showPermissionDialog(promptText, listener, cancelListener);

    			// After the prompt (or dialog), onRequestPermissionsResult() will
    			// be called with the result of the request.

            } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	            		type);
    			// After the prompt, onRequestPermissionsResult() will
    			// be called with the result of the request.
            }
            
		} else {
			// Permission was already granted - set the ringtone.
			switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}
	
	/**
	 * Positive and negative buttons share one listener, which tells them apart by its which
	 * argument; dismissing the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(final String promptText, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    AlertDialog dialog = builder
	    		.setMessage(promptText)
	    		.setPositiveButton(android.R.string.ok, listener)
	    		.setNegativeButton(android.R.string.cancel, listener)
	    		.setOnCancelListener(cancelListener)
	    		.create();
	    dialog.show();
	}
	
	/**
	 * An empty grantResults array means the request was interrupted and counts as denied. The
	 * pending request is cleared afterwards in every case, including request codes handled by the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    	case 1:
	    		// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted - set the ringtone.
	        		setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	            
	    	case 2:
	    		// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted - set the notification sound.
	        		setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	            
	    	case 3:
	    		// If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission was granted - set the alarm sound.
	        		setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;	            
	            
	    	default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
	    }

		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Asks for consent, then opens the system screen for this package's WRITE_SETTINGS permission
	 * with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		
		String promptText = getString(R.string.write_settings_permission_request);
    	
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
		            // Let the user grant the WRITE_SETTINGS permission in the system settings.
		            Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		            writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev36.nigerianmusicandartistes"));
		            startActivityForResult(writeSettingsIntent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestIndex = -1;
					break;
				}
			}
		};

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		};
		
        showPermissionDialog(promptText, listener, cancelListener);
	}

	
    // onActivityResult is called with request code 50 when returning 
    // from requesting the WRITE_SETTINGS permission.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is checked again, and on success the
        // storage-permission step runs with the stored type and row, while a denial clears them.
        if (requestCode == 50) {
	    	if (canWriteSettings()) {
	    		if (pendingRequestType != -1 && pendingRequestIndex != -1) {
		    		requestRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
	    		}
	    	} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
	    	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Before Android 6.0 (API 23) Settings.System.canWrite does not exist and the permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
    	boolean permit = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	permit = Settings.System.canWrite(this);
        }
        return permit;
    }

	/**
	 * A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneSupport() {
    	boolean hasPhone = true;
    	
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm != null) {
    		int phoneType = tm.getPhoneType();
    		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
    			hasPhone = false;
    		}
    	}
		return hasPhone;
	}
	
	/**
	 * Requires mounted external storage, a valid row and an item that is not a live stream, and on
	 * a device without phone support only TYPE_RINGTONE is refused. The work goes to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	AudioItem item = null;
	    	if (playlist != null) {
		    	if (playlist.isValidIndex(index)) {
		    		item = playlist.getItem(index);
		    	}
		    	if (item != null) {
		    		if (item.type.isLiveStream()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
	            				getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	            		return;
		    		}
	            	boolean hasPhone = hasPhoneSupport();
	            	if (!hasPhone) {
	            		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); 
		            		return;
	            		}
	            	}
			    	
		    		Intent intent = new Intent(this, SetRingtoneService.class);
		    		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", 
		    				item);
		    		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", 
		    				playlist.folder);
		    		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    		startService(intent);
		    		return;
		    		
		    	} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
		    	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
	    	}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    				getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show(); 
    	}
	}
	
	/**
	 * Label for the failure toasts; any type other than the three RingtoneManager constants throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
			
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". If
	 * the item has a URL, a space and the location are appended. An item without a title uses its
	 * location alone and gets no URL suffix. A null item yields an empty text.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
		    String itemTitle = item.title;
			if (itemTitle == null || itemTitle.length() <= 0) {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					title = item.uri;
				}
		
			} else {
				String title2 = item.artist;
				String title3 = item.album;
				String title4 = item.year;
				
				boolean hasTitle2 = (title2 != null && title2.length() > 0);
				boolean hasTitle3 = (title3 != null && title3.length() > 0);
				boolean hasTitle4 = (title4 != null && title4.length() > 0);
				
				// Artist, album and year are joined with commas in that order and blanks are
				// skipped; for example only album "B" and year "Y" gives "T (B, Y)", and all three
				// give "T (A, B, Y)".
				if (hasTitle2 || hasTitle3 || hasTitle4) {
					title = itemTitle + " (";
					if (hasTitle2) {
						title += title2;
						if (hasTitle3) {
							title += ", ";
							title += title3;
						}
						if (hasTitle4) {
							title += ", ";
							title += title4;
						}
						
					} else if (hasTitle3) {
						title += title3;
						if (hasTitle4) {
							title += ", ";
							title += title4;
						}
			
					} else if (hasTitle4) {
						title += title4;
					}
					title += ")";

				} else {
					title = itemTitle;
				}
				
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}
		
		// A non-empty description is wrapped in the listening_to string, and an empty one stays
		// empty, which callers test to pick their fallback.
		String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		
		return text;
	}

	/**
	 * Play sends the playlist and its current index to the service, making this list the service
	 * queue even if another was playing. Previous and next go through the service when it plays
	 * this playlist; otherwise only the local current index moves and the list redraws.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAudioEventName();
					getString(R.string.Audio188408_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio188408");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				// isPlayingPlaylist being true implies audioService is non-null here.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to save it to
	 * the playlist JSON file.
	 */
	private void savePlaylistRequest() {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.action.SAVE", null, this, Audio188408_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188408_playlist.json");

		Audio188408_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
	 * switches play and pause, the blink and the seek reset, then redraws the list so row states
	 * change. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean playingPlaylist = isPlayingPlaylist();
			if (!playingPlaylist) {
				return;
			}
			
			String stateString = null;
			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// valueOf fails when the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
				
				switch (playerState) {
				case Playing:
					updatePlaybackUi();
					setControlsVisible(true);
					stopTimeBlink();
					break;
						
				case Paused:
					setControlsVisible(false);
					if (timeBlinkTimer != null) {
						timeBlinkTimer.start();
					}
					break;
	
				// Stopped resets the seek bar and time, shows play, stops the blink, and blanks
				// any title other than no_track.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setControlsVisible(false);
					stopTimeBlink();
					
	                String no_track = getString(R.string.no_track);
					if (statusText != null && (!statusText.equals(no_track))) {
					    setTrackTitle("");
                    }
					break;
				}
	
				// Preparing shows the service's now-playing text and the pause button, and resets
				// the seek bar and time for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setControlsVisible(true);
					stopTimeBlink();
					   
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}
	
				// Every state change redraws the list so the playing, paused or stopped mark of
				// each row follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, until updatePlaybackUi looks
				// it up again.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, a title other than
				// no_track is blanked instead of replaced. Example: stopped, statusText "Song" and
				// new text "Song 2" leave the title empty.
				if (stateString == null || stateString.length() == 0) {
					stateString = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						String no_track = getString(R.string.no_track);
						if (statusText != null && (!statusText.equals(no_track))) {
							stateString = "";
						}
				    }
                }

				setTrackTitle(stateString);		
				
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action)) {
				stateString = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (stateString != null) {
					setTrackTitle(stateString);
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
	 * Leaves the time visible after stopping, since the blink may have stopped on its hidden
	 * phase; nothing happens before the time view has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinkTimer != null && currentTimeView != null) {
			timeBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the view up once and caches it; the blink timer only runs once this lookup has
	 * happened.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    /**
     * Null or empty text shows nothing; otherwise the one toast gets the new text and is shown
     * again.
     */
    private void showToast(final String statusText) {
        if (statusText != null && statusText.length() > 0) {
        	if (statusToast == null) {
        		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
        	}
        }
    }

	/**
	 * ONE_TRACK shows the repeat-one icon with the primary tint; OFF and ALL_TRACKS share the
	 * plain repeat icon and differ only by tint, secondary for OFF and primary for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
                	(Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_repeat_black_24dp : R.drawable.ic_repeat_black_24dp)));
				
				int filterColor = secondaryColor;
				indicatorRepeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
	                    (Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_one_black_24dp)));
				
				filterColor = primaryColor;
	        	indicatorRepeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
	            break;
	            
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
	                    (Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_repeat_black_24dp : R.drawable.ic_repeat_black_24dp)));
	
				filterColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicatorRepeat.setColorFilter(filterColor);
				
				filterColor = primaryColor;
	        	indicatorRepeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				break;
	
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
	                    (Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_repeat_black_24dp : R.drawable.ic_repeat_black_24dp)));
				
				filterColor = secondaryColor;
				indicatorRepeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE only switches the tint to
	 * primary and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
                    (Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_shuffle_black_24dp : R.drawable.ic_shuffle_black_24dp)));
				
				int filterColor = secondaryColor;
				indicatorShuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case SHUFFLE:
				filterColor = primaryColor;
				indicatorShuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
	            break;
	                	
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
                    (Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_shuffle_black_24dp : R.drawable.ic_shuffle_black_24dp)));
	            
				filterColor = secondaryColor;
				indicatorShuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
		}
	}
	
    /**
     * Pause replaces play only when visible is true and the service is playing this playlist;
     * false always shows play.
     */
    private void setControlsVisible(final boolean visible) {
		boolean isPlaying = visible && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks up the seek bar on every call, and without one nothing is updated. With the service on
	 * this playlist it enables seeking, sets the maximum to the duration, fills both times,
	 * refreshes a missing or no_track title and starts progressUpdater while playing. Otherwise it
	 * resets everything to 0:00 and no_track and redraws the list.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
            	seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
	            	int total = audioService.getDuration();
	    			seekBar.setMax(total);
	            	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
	            	int progress = audioService.getCurrentPosition();
	            	// A position or duration of -1 is shown as 0:00.
	            	if (progress != -1) {
		            	seekBar.setProgress(progress);
		            	setCurrentTimeText(TimeFormatter.format(progress));
	                } else {
	                	seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
	                }
	            	
	            	progress = audioService.getDuration();
	            	if (progress != -1) {
	            		setTotalTimeText(TimeFormatter.format(progress));
	                } else {
	            		setTotalTimeText("0:00");
	                }
	            	if (audioService.isPlaying()) {
	            		// The updater reposts itself every 1000 ms while the service keeps
	            		// playing.
	            		seekBar.postDelayed(progressUpdater, 1000);
	            	}
                } else {
                	seekBar.setProgress(0);
                }
		    	// Each call installs a new listener. Only user drags seek, and only while this
		    	// playlist is the service queue, but the time text follows the drag either way.
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar arg0) {
					}
					
					public void onStartTrackingTouch(SeekBar arg0) {
					}
					
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						if (fromUser) {
		            		if (audioService != null) {
				            	if (isPlayingPlaylist()) {
			        				audioService.seekTo(progress);
				            	}
			        			setCurrentTimeText(TimeFormatter.format(progress));
		            		}
						}
					}
				});

		    	setControlsVisible(audioService.isPlaying());
		    	
            } else {
    			seekBar.setEnabled(false);
            	seekBar.setProgress(0);
            	setControlsVisible(false);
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
	 * Handles the manager's results. LOADED and EXPANDED take the static current playlist, reapply
	 * the stored modes, sync it with the service and redraw; LOADED also saves the adjusted list
	 * and repaints the controls. NOT_LOADED falls back to expanding, and an expansion error hides
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, against the old list: true when the service has no
				// queue or queues the same playlist, and false without a service.
				boolean isSamePlaylist = 
					(audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false);

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist list = Audio188408_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncLoadedPlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the adjusted playlist.
					savePlaylistRequest();
					
					// Then the service takes the new object; syncLoadedPlaylist may already have
					// handed it over.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (timeBlinkTimer != null) {
									timeBlinkTimer.start();
								}
							}
						}
					}
				}
		    	
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
	    		
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = 
					(audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false);

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist list = Audio188408_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncLoadedPlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
	    		
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    	
			} else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.broadcast.ERROR".equals(action)) {
    			Object statusValue = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
    			if (statusValue != null) {
        	    	PlaylistStatus status = PlaylistStatus.valueOf((String)statusValue);
        	    	switch (status) {
        	    	case ERROR_LOADING:
		    			break;
		    			
        	    	case ERROR_EXPANDING:
        	    		hideRefreshAction();
		    			break;
		    			
        	    	case ERROR_SAVING:
		    			break;

					default:
						break;
        	    	}
    			}
			}
		}
		
		/**
		 * Hands the loaded playlist to the audio service, keeping the
		 * service's current track and playback state.
		 */
		private void syncLoadedPlaylist(Playlist loadedList) {
			if ((audioService != null) && (loadedList != null)) {
				Playlist audioQueue = audioService.getPlaylist();
				if (audioQueue != null) {
					Playlist.prepare();
					// The caller has already set playlist to the loaded list. If the queue matches
					// it, no index repair is needed; a queue holding some other playlist returns
					// here, leaving the service untouched.
					boolean isSamePlaylistObject = audioQueue.matches((Object) playlist);
					if (!isSamePlaylistObject) {
						boolean isSamePlaylist = audioQueue.isSamePlaylist(loadedList);
						if (!isSamePlaylist) {
							return;
						}
						// When the queue's index is unset or points at an item other than the one
						// playing, the playing item is searched in the loaded list, first as an
						// item and then by URI. Example: queue index 4 holds another item and the
						// playing item is at 7 in the loaded list, so index 7 is set. If it is not
						// found (-1), the index is left as it was.
						int currentIndex = audioQueue.getCurrentIndex();
						if (currentIndex == -1 || !AudioItem.areSame(audioQueue.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = loadedList.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = loadedList.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						
						if (loadedList.isValidIndex(currentIndex)) {
							loadedList.setCurrentIndex(currentIndex);
						}
					}

					// Copied whenever a queue exists, including when the queue already matches the
					// loaded list.
					loadedList.playerState = audioService.getState();
				}

				// Without a queue, the loaded list becomes the service queue directly.
				audioService.setPlaylist(loadedList);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Posted on the seek bar. Each run shows the service position and reposts itself after 1000 ms
	 * only while the service plays, so a pause ends the chain until updatePlaybackUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progressValue = audioService.getCurrentPosition();
					if (progressValue != -1) {
				    	seekBar.setProgress(progressValue);
				    	setCurrentTimeText(TimeFormatter.format(progressValue));
	                } else {
	                	seekBar.setProgress(progressValue);
				    	setCurrentTimeText("0:00");
	                }
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
    /**
     * Passes maxAge in milliseconds; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.Audio188408.PlaylistManager.action.LOAD", null, this, Audio188408_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio188408_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
	/**
	 * Expanding the refresh item's action view shows the progress. Without the menu item the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
		    startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu item, so a parked progress request is dropped too.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Clears the loader state at once, then on the UI thread replaces progress dialog 3 with info
	 * dialog 2. With stream metadata the title gets the song title after a blank line, and
	 * trackInfoShoutcast lists the online status, current and unique listeners, peak, maximum and
	 * bitrate; artist, album and year are always blank on this path.
	 */
	private void loadTrackInfo(final AudioItem item, final TrackMetadata2 metaData) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		
		if (uiHandler != null) {
			// Switch to the UI thread and show the dialog.
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					// Compares with TrackMetadata2.empty() by reference, so only null or that
					// exact object counts as no metadata.
					if (metaData == null || metaData == TrackMetadata2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (metaData.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline, any other value as online.
						String listenerStatus = (metaData.status != 0 
								? getString(R.string.metadata_status_online) 
								: getString(R.string.metadata_status_offline));
						trackInfoShoutcast = listenerStatus + lineSeparator + 
								getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)  + lineSeparator + 
					    		getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator +
			        			getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator +
				        		getString(R.string.metadata_bitrate, metaData.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					boolean isUniqueBadHtml = isNewStatusText(item.uri);
					if (isUniqueBadHtml) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	/**
	 * True for a non-null location that differs from the last failed one. Example: with
	 * lastBadHtml null, any URL gives true; the same URL after it failed with -1 or -3 gives
	 * false.
	 */
	private boolean isNewStatusText(final String location) {
		boolean uniqueBadHtml = (location != null) && !location.equals(lastBadHtml);
		return uniqueBadHtml;
	}
	
	/**
	 * Managed dialogs: 2 is the info dialog built around a freshly inflated trackInfoView, and 3
	 * the indeterminate progress. Both ways of closing dialog 2 clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 2: {
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	showingTrackInfo = false;
			            }
			        })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			            	showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
			
		case 3: {
			// Progress dialog while the track info is being loaded
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    // Cancelling the progress cancels the lookup and removes the dialog so the next
		    // showDialog(3) builds a new one; with no loader running nothing is done.
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						
						pendingTrackItem = null;
						
						removeDialog(3);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	
		return dialog;
	}

	/**
	 * Runs before each showing. For 2 it fills the view and hides heading, divider and text of
	 * each empty section. For 3 it starts the lookup, so showing dialog 3 is what triggers
	 * loading.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
		    	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (textView != null) {
		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			textView.setText(trackInfoTitle);
		    		} else {
		    			textView.setText(getString(R.string.track_has_no_title));
		    		}
		    	}

		    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
		    	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
		    	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
		    	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
		    	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

				    	// The scroll to trackInfoScrollY is posted so it runs after the current
				    	// pass, once the description text has been set.
				    	final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (sv != null) {
				    		Runnable sr = new Runnable() {
								@Override
								public void run() {
							    	sv.scrollTo(0, trackInfoScrollY);
								}
							};
							sv.post(sr);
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
			break;
		}

		case 3: {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// A live stream fetches stream metadata unless its URL failed last time; in that
				// case the dialog shows the basic item info at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewStatusText(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
							@Override
							public void onMetadataDownloaded(TrackMetadata2 result) {
								loadTrackInfo(trackItem, result);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only a bad response (-1) or an invalid page (-3) marks the stream.
								if (errorCode == -3 || errorCode == -1) lastBadHtml = url;
							}
						};
						MetadataTask loader = new MetadataTask(callback);
						trackInfoLoader = loader;
						loader.execute(new String[] {trackItem.uri});
					} else {
						loadTrackInfo(trackItem, TrackMetadata2.empty());
					}
					
				} else {
					// For files the tags come from AssetInfoTask for bundled assets, prefixed with
					// the playlist folder when one is set, or from FileInfoTask for other
					// locations.
					pendingTrackItem = trackItem;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata result) {
							// The tags of the file give the artist, album and year.
							removeDialog(3);
							trackInfoLoader = null;
							pendingTrackItem = null;
							trackInfoTitle = trackItem.title;
							trackInfoArtist = (result != null) ? result.artist : "";
							trackInfoAlbum = (result != null) ? result.album : "";
							trackInfoYear = (result != null) ? result.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(callback);
						trackInfoLoader = loader;

						try {
							String path = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3".
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							loader.execute(new AssetFileDescriptor[] {afd});

						} catch (IOException e) {
							// A missing asset falls back to the basic info dialog, posted so it
							// runs after onPrepareDialog has returned.
							e.printStackTrace();
							
							trackInfoLoader = null;
							pendingTrackItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										loadTrackInfo(trackItem, TrackMetadata2.empty());
									}
								});
							}
							
						}
					} else {

						FileInfoTask loader = new FileInfoTask(callback);
						trackInfoLoader = loader;
						loader.execute(new String[] {trackItem.uri});
						
					}
				}
				
			} else {
				// With no pending item, only the progress dialog is removed, on the UI thread.
				if (uiHandler != null) {
					// Switch to the UI thread and dismiss the dialog.
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		}
	}
}
