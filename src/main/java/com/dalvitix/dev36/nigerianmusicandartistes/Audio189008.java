/*
 * Shows one playlist of audio tracks in a list with player controls, and drives a bound audio
 * service that does the playback. onStart binds that service and registers local broadcast
 * receivers; the service connection then reconciles the activity's playlist with the service's,
 * and the receivers keep the seek bar, buttons, title and list in step with playback. The playlist
 * is either built at once from resource arrays or, when expandable, loaded from or expanded into a
 * saved JSON file by a playlist manager service; that result arrives by broadcast and replaces the
 * playlist field. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local and the service's playlist. Row context menu actions download or play tracks, share them,
 * open a track info dialog fed by background metadata tasks, or set a track as a sound after a
 * chain of permission requests.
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
 * Listens to its own control buttons through onClick, and receives row taps and context menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu. updateList
 * registers it with the adapter for both.
 */
public class Audio189008 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	public Audio189008() {}
	
	//AndroMo classes begin
	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Audio189008_activity_title);
	}
					
	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}
					
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	private static boolean ready = true;
	
	/**
	 * One resolver shared by every instance of this activity; resolveTheme hands it this activity
	 * and the fixed value "none".
	 */
	private static AndromoActivity.ThemeResolver andromoHelper = new AndromoActivity.ThemeResolver();
	
	@Override
	protected final boolean resolveTheme()
	{
		return Audio189008.andromoHelper.resolve(this, "none");
	}
					
	//AndroMo classes end
	
	//Private members
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager obtained in onCreate. onStart registers the three receivers with it
	 * and onStop unregisters them, so broadcasts from the audio service, the ringtone service and
	 * the playlist manager reach this activity only between those two calls.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Root view of the track info dialog, inflated once in onCreateDialog and kept so
	 * onPrepareDialog can fill its fields and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
	 * is showing, is reapplied by a posted scrollTo when the dialog is prepared, and is reset to 0
	 * for each freshly fetched dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog should be showing; the OK button and cancelling clear it,
	 * and onPrepareDialog leaves the fields untouched when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The text blocks the info dialog shows, written by showTrackInfo or by the file metadata
	 * listener and kept across rotation under the matching TrackInfo keys; an empty or null field
	 * hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before DIALOG_PROGRESS is shown, because
	 * onPrepareDialog starts the fetch from it, and it is saved as a parcelable across rotation.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata task currently running for the info dialog; cancelling the progress dialog or
	 * destroying the activity cancels it with interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata could not be read; hasNewTrackInfo compares
	 * against it so that stream is not fetched again. It is declared volatile because it is
	 * written from a task callback.
	 */
	volatile String lastBadTrackHtml;
	/**
	 * True when the track list comes from the playlist manager service instead of being built
	 * directly from resource arrays. It decides whether onStop saves the playlist and whether
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started as soon as both a playlist and the audio service are
	 * available, by either updateList or the service connection, and the flag is then cleared.
	 */
	private boolean autoStartPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu, or null when the menu is not built yet or has no
	 * refresh action; the spin helpers only touch it when it is set.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spin request made while refreshItem was null, so onCreateOptionsMenu can start the
	 * spin once the item exists; kept across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is set for expandable playlists and saved
	 * across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * The list this activity shows. It can be replaced by the service's own instance when both
	 * describe the same playlist, or by the playlist manager's result after a load or expansion,
	 * so code should not hold on to an old reference across those events.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader dialogTask;
	/**
	 * View references looked up lazily with findViewById by the methods that use them; onStop
	 * clears seekBar and trackTitleView so they are found again on the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Index passed to TrackNames.getName to build the fallback share text when no better text is
	 * found.
	 */
	int selectedIndex = -1;
	 
	//Private constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Request code for the system screen that grants permission to write settings;
	 * onActivityResult matches it to continue the sound setting flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Which sound type and which track a pending permission flow is for, with -1 meaning none. The
	 * sound type is one of the ringtone, notification or alarm menu group ids, which also serve as
	 * the storage permission request codes.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Player type read from PodcastPreferences on every start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	
	/**
	 * Single toast reused by showToast, so each new message sets the text of the same toast.
	 */
	private Toast toast = null;
	
	//UI stuff
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tints for the controls: primaryColor for the active state and for the time and title text,
	 * secondaryColor for the shuffle and repeat indicators when they are off. Both start as a
	 * translucent white with alpha 0xDF and are replaced by applyThemeColors.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Background color of the controls bar, set only when a toolbar color other than -1 is
	 * applied.
	 */
	private int controlsColor;
	
	//Service stuff
	private boolean serviceBound = false;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice; serviceBound is set on connection and cleared on disconnection.
	 * onStop unbinds if either flag is set and clears both.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Feature switches for the row context menu: onCreateItemContextMenu adds an entry only when
	 * its switch is on, and onContextItemSelected checks the same switch again before acting. The
	 * ringtone entry also needs a device with a phone radio.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	
	/**
	 * shareEnabled controls the share entry in the row context menu; shareMenuEnabled keeps the
	 * share action in the options menu, which is removed otherwise.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Playback service taken from the binder in playerConnection. It stays null until the first
	 * connection and is cleared only in onDestroy, which is why most methods check it for null.
	 */
	private AudioService audioService;
	/**
	 * Cache service state set by cacheConnection; when there is no cache service, the context menu
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private boolean cacheBound;
	
	private AudioCacheService cacheService;
	
	/**
	 * Reconciles each playlist track's cache record with the files on disk and, when the audio
	 * service is known, with what the service is playing. It runs in the background, stops early
	 * when cancelled, and returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask <Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist and services are read; doInBackground dereferences it
		 * without a check, so it must be set before the task is executed.
		 */
		Audio189008 activity;
		
		@Override
		protected final Boolean doInBackground(Void... voids)
		{
			// Set whenever a cache flag or state is written, even when the written value equals
			// the old one, which at most causes an extra list redraw.
			boolean updated = false;
			
			//Without a playlist or a cache service there is nothing to do
			if (activity.playlist != null && activity.cacheService != null)
			{
				//Determine whether caching is enabled and whether queueing is enabled
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				// Both settings are read once per run, so a change made while the task runs takes
				// effect on the next run.
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				
				int count;
				String uri;
				
				//If we have an audio service, grab the current playlist and track
				if (activity.audioService != null)
				{
					// The service's current track only matters when the service plays this same
					// playlist; otherwise AudioItem.empty() is used for the comparisons below.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentTrack;
					count = activity.playlist.size();
					// The cancel check lets onStop end a long pass between tracks.
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;
						
						uri = track.uri;
						isCurrentTrack = track.isSameAs(currentTrack);
						
						String cacheDir = null;
						File file = null;
						
						//Get cache item
						CacheItem item;
						// Tracks without a cache record skip the file checks but can still have
						// their playing state written below.
						if (activity.cacheService.isTracked(uri))
						{
							item = activity.cacheService.getCacheItem(uri);
							
							//If manually cached
							if (item.cached)
							{
								file = null;
								
								cacheDir = item.fileName;
								if (cacheDir != null && cacheDir.length() > 0)
									file = new File(activity.cacheService.getPath(cacheDir));
								// A manually cached track keeps its flag only while caching is
								// enabled and its file exists; an empty or missing file name
								// counts as a missing file. For example, with caching turned off,
								// every manually cached track loses its flag here.
								if (!cacheEnabled || file == null || !file.exists())	//File has been deleted or cache has been disabled, so remove from cache
								{
									activity.cacheService.setFlag(uri, false);
									updated = true;
								}
							}
							
							//Else if automatically cached
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								file = null;
								cacheDir = item.fileName;
								if (cacheDir != null && cacheDir.length() > 0)
									file = new File(activity.cacheService.getPath(cacheDir));
								// An automatically downloaded file that still exists while caching
								// is enabled gets the cached flag; otherwise the record drops back
								// to NONE.
								boolean fileExists = file != null && file.exists();
								if (cacheEnabled && fileExists)
									activity.cacheService.setFlag(uri, true);
								else	//File has been deleted or cache is disabled, so reset state
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								updated = true;
							}
							
							// Queued tracks start downloading only when auto download is on and
							// the track is downloadable and not a live stream. A PLAYING or
							// STREAMING mark on any track other than the service's current one
							// becomes STOPPED, so at most the current track keeps a playing mark.
							CacheItem.CacheState state = item.state;
							
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
									activity.cacheService.download(track.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						
						// Only the service's current track of this playlist goes on to have its
						// state written from the player.
						if (!isCurrentPlaylist || !isCurrentTrack)
							continue;
						
						//This is the current track of the current playlist, so update state accordingly
						if (activity.audioService.isPlaying())
						{
							// A streaming player marks the track STREAMING and a local one
							// PLAYING; when the service is neither playing nor paused, the record
							// keeps whatever state it had.
							if (activity.audioService.isStreaming())
								activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
							updated = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							updated = true;
						}
					}
				}
				
				//Else no audio service, just sync state
				else
				{
					// Without the audio service no playback state is known, so only the file
					// checks run and untracked uris are skipped entirely.
					count = activity.playlist.size();
					boolean exists;
					String cacheDir;
					File file;
					CacheItem item;
					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;
						
						uri = track.uri;
						if (!activity.cacheService.isTracked(uri))
							continue;
						
						//Get cache item
						item = activity.cacheService.getCacheItem(uri);
						
						//If manually cached
						if (item.cached)
						{
							file = null;
							
							cacheDir = item.fileName;
							if (cacheDir != null && cacheDir.length() > 0)
								file = new File(activity.cacheService.getPath(cacheDir));
							// Here an intact manual cache needs no write, so the loop moves on
							// without setting updated.
							exists = file != null && file.exists();
							if (cacheEnabled && exists)	//File has been cached manually
								continue;
							
							//File has been deleted, so remove from cache
							activity.cacheService.setFlag(uri, false);
							updated = true;
						}
						
						//Else if automatically cached
						else if (item.state == CacheItem.CacheState.DOWNLOADED)
						{
							file = null;
							
							cacheDir = item.fileName;
							if (cacheDir != null && cacheDir.length() > 0)
								file = new File(activity.cacheService.getPath(cacheDir));
							exists = file != null && file.exists();
							if (cacheEnabled && exists)
								activity.cacheService.setFlag(uri, true);
							else	//File has been deleted, so reset state
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							updated = true;
						}
					}
				}
			}
			
			return new Boolean(updated);
		}
		
		@Override
		protected final void onPostExecute(Boolean updated)
		{
			// Redraws only when the task was not cancelled, something changed and the list still
			// exists; notifyDataSetChanged rebinds every row so the new cache states show.
			if (!this.isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled() {}
	}
	
	private CacheSyncTask cacheTask;	//Cancelled when the activity stops
	
	/**
	 * Runs when the audio service binds. In order, it refreshes the controls, starts the pause
	 * blink, reconciles the activity's playlist with the service's, starts any requested track,
	 * and updates the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService; any other binder type would throw a ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
			serviceBound = true;
			
			// Controls are refreshed before the playlist is reconciled, so they first show the
			// service state as it was on connection.
			updatePlayerState();
			
			//If the audio service is paused on our playlist, blink the time
			if (audioService != null)
			{
				if (isPlaylistActive())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			
			//If current playlist isn't null, ensure its state reflects this activity's playlist
			if (playlist != null && audioService != null)
			{				
				// There are three cases. If the service has no tracks, it takes ours. If it holds
				// the same playlist, we adopt its instance so both sides share one object. If it
				// holds another playlist, that playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				//If audio service doesn't have a playlist, or has an empty one
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					//Give audio service activity's playlist
					audioService.setPlaylist(playlist);
					// The service's start position is zeroed and auto resume is turned off along
					// with handing it the playlist.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				//Else if the audio service's playlist matches ours, use the service's instance
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					//Update list so UI reflects audio service's active playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				//If we have an index to auto play, start it
				if (autoPlayIndex >= 0)
				{
					// The requested track starts only when the service is stopped, or paused on a
					// different playlist; the request is cleared either way so a later
					// reconnection does not replay it. For example, with AutoPlayTrack 3 while the
					// service plays another playlist, nothing starts and the index becomes -1.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoStartPending = false;
				}
				
				//Else if autostart pending, start playing the first track
				else if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}
			
			//Update shuffle/repeat icon state
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
			
			cacheBound = true;
			// The shared store is selected with switchTo before mergeAndDelete is called with this
			// activity's own cache file name.
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio189008_cache.dat");
		}
		
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The dialog task reference is dropped together with the cache binding.
			dialogTask = null;
		}
	};
	
	//Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
		// flag, so the time alternates between shown and hidden at the timer's rate. Ticks that
		// arrive before the time view exists do nothing.
		public final void run()
		{
			if (currentTimeView == null)
				return;
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
	/**
	 * Phase of the next blink tick; it starts false, so the first tick hides the time.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted by
	 * the metadata callbacks run there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read in onCreate, or -1 when no display was available.
	 */
	private int rotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
	 * and reset by the service connection or by updateList, whichever first finds both a playlist
	 * and the service.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Updates the seek bar and current time once per second while the service plays. It
	 * reschedules itself only while the service is playing, so the chain ends on its own after a
	 * pause or stop; updatePlayerState starts a new one. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Inflates the controls, wires the buttons and list, and restores saved state. It then either
	 * builds the playlist from resources or asks the playlist manager to load it, and finally
	 * applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setActivityTitle(R.string.Audio189008_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			
	        View inflated = stub.inflate();
	        if (inflated == null)
	        	stub.setVisibility(View.GONE);
		}
		
		// The buttons are looked up here and again lazily in updatePlayButtons; this activity is
		// the click listener for all six controls.
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		
		ImageButton ib = (ImageButton) this.findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) this.findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		
		ib = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);
		
		//Initialize recycler view
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// True when a rotation happened while the info dialog was showing or its data was being
		// fetched; it picks the max age passed to loadPlaylist below.
		boolean savedCoverFlipState;
		
		if (savedInstanceState != null)
		{
			//If we are rotating and we were showing or getting track info, then continue
			savedCoverFlipState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedCoverFlipState;
			// The keys read here must match the ones written in onSaveInstanceState.
			lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				savedCoverFlipState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title text shown before rotation is restored and written straight back to the
			// title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			savedCoverFlipState = false;
		
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning nothing should start automatically.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoStartPending = false;
        // If the playlist manager is idle, the activity decides here how its playlist is built; if
        // the manager is busy loading or expanding, the playlist will arrive later by broadcast.
        if (!Audio189008_PlaylistManager.isLoadingOrExpanding(this))
		{
	        playlistExpandable =
	        	Playlist.isExpandable(this,
	        		R.array.Audio189008_track_types,
	        		R.array.Audio189008_track_files);
	        
	        //Expandable playlists are loaded from the saved copy
	        if (playlistExpandable)
	        {
	        	needRefreshAction = true;
	        	// The max age is 86400000 ms, that is 24 hours, on a normal start; when the info
	        	// dialog is being restored after rotation, 0 is passed instead.
	        	this.loadPlaylist(!showingTrackInfo && !savedCoverFlipState ? 86400000L : 0L);
	        }
	        
	        //Else build the simple playlist
	        else
	        {
	        	// A plain playlist is built directly from the four resource arrays. It uses the
	        	// same path, source and id as the one expandPlaylist hands the manager, plus the
	        	// stored shuffle and repeat modes.
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.path = "Audio189008/"
	        		+ "playlist_555693_214224_189008";
	        	builder = builder.addTracks(this,
	        		R.array.Audio189008_track_files,
	        		R.array.Audio189008_track_titles,
	        		R.array.Audio189008_track_descriptions,
	        		R.array.Audio189008_track_types);
	        	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	        	builder.shuffleMode = this.getShuffleMode();
	        	builder.repeatMode = this.getRepeatMode();
	        	builder.id = this.getClass().getName();
	        	playlist = builder.build();
	        	
	        	// Attaches the adapter right away, since no load broadcast follows for a plain
	        	// playlist.
	        	this.updateList();
	        }
		}
        else
        {
        	//If this is not a rotation
            if (savedInstanceState == null)
            	needRefreshAction = playlistExpandable =
            		Playlist.isExpandable(this,
            			R.array.Audio189008_track_types,
            			R.array.Audio189008_track_files);
            // While the manager is busy, the saved values are kept on rotation and only a fresh
            // start recomputes whether the playlist is expandable; an expansion in progress starts
            // the refresh spin.
            if (Audio189008_PlaylistManager.isExpanding(this))
            	this.startRefreshSpin();
        }
		
		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		//Init ad layout
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        
		Display display =
			((WindowManager)
				getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        
        //Color stuff
        this.applyThemeColors(-1);
	}
	
	/**
	 * Tints the controls. primaryColor comes from the argument, or from the toolbar theme's
	 * foreground when the argument is -1, and secondaryColor is derived from it through the
	 * toolbar theme. When the argument is -1 and no toolbar theme is set, primaryColor keeps its
	 * previous value, initially the translucent white. Play, pause, previous, next, title and both
	 * times get the primary color; shuffle and repeat get the secondary.
	 */
	private void applyThemeColors(int backgroundColor)
	{
		//-1 means take the color from the toolbar theme
        if (backgroundColor == -1)
        {
        	int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        	if (themeId != 0)
        		primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else
        	primaryColor = backgroundColor;
        // Without a toolbar theme the secondary color simply equals the primary one.
        secondaryColor = primaryColor;
    	int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (themeId != 0)
    		secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null)
        	iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null)
        	iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null)
        	tv.setTextColor(primaryColor);
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null)
        	tv.setTextColor(primaryColor);
        iv = (ImageView) this.findViewById(R.id.prev);
        if (iv != null)
        	iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) this.findViewById(R.id.next);
        if (iv != null)
        	iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iv != null)
        	iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iv != null)
        	iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null)
        	tv.setTextColor(primaryColor);
	}
	
	/**
	 * Called by the base activity with the theme colors. A toolbar color of -1 leaves the controls
	 * background unchanged. The background color is passed on, where -1 again means use the
	 * toolbar theme.
	 */
	@Override
	protected final void applyThemeColors(int toolbarColor, int backgroundColor)
	{
		//Controls
		if (toolbarColor != -1)
		{
        	controlsColor = toolbarColor;
	        LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
	        if (ll != null)
	        	ll.setBackgroundColor(controlsColor);
	    }
		
		//Main display
        this.applyThemeColors(backgroundColor);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Reads the player type, binds the audio service once, registers the three receivers if they
	 * are not already registered, and then refreshes the controls. Because audioService is only
	 * cleared in onDestroy, that refresh on a restart can show the service state from the previous
	 * binding before the new connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//Get stream mode
		streamMode = PodcastPreferences.getPlayerType(this);
        
        //Bind the audio service if necessary, so the initial state gets sent back to this activity
		if (!serviceBound && !bindRequested)
		{
			// The flag is set before binding so a second onStart before the connection does not
			// bind again; BIND_AUTO_CREATE creates the service if it is not running.
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev36.nigerianmusicandartistes.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
	    	this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		//Create new receiver for audio service broadcasts
		if (serviceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters and
			// nulls them, so each start registers exactly one of each.
			IntentFilter filter = new IntentFilter();
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    serviceReceiver = new AudioServiceReceiver();
		    if (serviceReceiver != null)
		    	broadcastManager.registerReceiver(serviceReceiver, filter);
		}
		
		//Create new receiver for ringtone results
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		    	broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		//Create new receiver for playlist manager broadcasts
		if (playlistReceiver == null)
		{
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	            broadcastManager.registerReceiver(playlistReceiver, filter);
		}
        
        //Update state
        this.updatePlayerState();
	}
	
	/**
	 * Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
	 * starts expandPlaylist again, a SAVED status reloads the file with a 24 hour max age, and any
	 * other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
	    	
	    	//Get status
	    	PlaylistStatus status = Audio189008_PlaylistManager.getStatus(this);
	    	
	    	if (status == PlaylistStatus.EXPANDED)
	    	{
	        	this.expandPlaylist();
	        	return;
	    	}
	    	
	    	if (status == PlaylistStatus.SAVED)
	    	{
	    		//Load saved playlist
				this.loadPlaylist(86400000L);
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
	protected void onPause()
	{
		super.onPause();
		
		//Save our last position
		this.saveListPosition();
		
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(
			this,
			(LinearLayout)
			this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache task. It then unbinds the service, stops the blink and the spin, unregisters the
	 * receivers, and drops the cached title and seek bar views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		//Save playlist
		if (playlistExpandable && !Audio189008_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
				
		//Cancel cache initializing task
		if (cacheTask != null)
		{
			// Cancelling with interruption lets doInBackground stop at its next cancel check.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		//Unbind player audioService
		if (serviceBound || bindRequested)
		{
			// Unbinding also when only bindRequested is set covers a bind whose connection has not
			// arrived yet.
			unbindService(playerConnection);
	    	serviceBound = false;
	    	bindRequested = false;
	    }
	    // onServiceConnected starts the blink again after the next bind, when paused.
	    stopTitleBlink();

		//Deregister receivers
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		//Null view references
		trackTitleView = null;
		// The seek bar is found again by updatePlayerState, and the cleared title view makes that
		// method rewrite the title, since it sets the title whenever that view reference is null.
		seekBar = null;
		
		//Stop spinner
		this.stopRefreshSpin();
	}
	
	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled and the pending item dropped before the base class is
		// destroyed.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		//Clean up variables
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll offset is taken from its
	 * view only while the dialog is showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle restoreState)
	{
		super.onRestoreInstanceState(restoreState);
	}
	
	/**
	 * Starts a full rebuild of the playlist by the playlist manager. The manager first gets an
	 * empty playlist carrying this activity's path, source, modes and id; the EXPAND intent then
	 * passes the resource array ids and the file name and asks for the result to be saved. The
	 * outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spin runs
	 * until then.
	 */
	private void expandPlaylist()
    {
    	Intent intent =
    		new Intent(
    			"com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.action.EXPAND",
    			null,
    			this.getApplicationContext(),
    			Audio189008_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.path = "Audio189008/"
    		+ "playlist_555693_214224_189008";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = this.getShuffleMode();
    	builder.repeatMode = this.getRepeatMode();
    	builder.id = this.getClass().getName();
    	
    	Audio189008_PlaylistManager.setCurrentPlaylist(builder.build());
    	
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio189008_track_files);
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio189008_track_titles);
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio189008_track_descriptions);
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio189008_track_types);
    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME", "Audio189008_playlist.json");
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	this.startService(intent);
    	this.startRefreshSpin();
    }
	
    /**
     * Attaches the adapter the first time and later only swaps its playlist, scrolls to the saved
     * list position, then starts a requested track if the service is bound. The start rules match
     * the service connection: only when the service is stopped, or paused on another playlist.
     */
    private void updateList()
    {
    	if (recyclerView == null)
    		return;
    	
		//Attach adapter to recycler view
		if (recyclerView.getAdapter() == null)
	        recyclerView.setAdapter(
	        	new PlaylistAdapter(
	        		this,
	        		this,
	        		this,
	        		playlist,
	        		R.layout.audio_list_row_audio189008));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
    	
    	//Scroll to saved list position
    	SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
    	// The list position was stored by saveListPosition in this activity's own preferences; it
    	// is 0 when none was stored.
    	if (p != null)
    	{
    		int listIndex = p.getInt("listIndex", 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
    	}
    	
    	//If we have a pending track, start it unless something else is playing from our playlist
    	if (playlist != null && audioService != null)
    	{
    		//Handle request to play specific track right away
    		if (autoPlayIndex >= 0)
    		{
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped()	//Nothing is playing
    				||	//Or we're not on the current playlist
    				(audioService.isPaused() && !isCurrentPlaylist))
    			{
        			playTrack(autoPlayIndex);
    			}
    			autoPlayIndex = -1;
    			autoStartPending = false;
    		}
    		
    		//Else if auto start pending, start the first track, otherwise, do nothing
    		else if (!autoStartPending)	
    			return;
    		else
    		{
    			// Track 0 starts under the same condition as an AutoPlayTrack request, and the
    			// pending flag is cleared even when nothing started.
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() ||	//Nothing is playing
    				(audioService.isPaused() && !isCurrentPlaylist))
    			{
		    		playTrack(0);
    			}
    			
    			//We're starting, clear autostart
	    		autoStartPending = false;
	    	}
    	}
    }
    
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		
		playTrack(position);
		getEventName();
		this.getString(R.string.Audio189008_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio189008");
	}
	
	/**
	 * Makes position the playlist's current index, hands the playlist to the service and sends it
	 * the play action with that index. Nothing is sent when the adapter has no item at that
	 * position or the service is not bound, though the current index is still changed in that
	 * case.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", position);
			
			this.startService(intent);
			// Clearing the title view makes the next updatePlayerState rewrite the title for the
			// new track.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and the
			// connection callback refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
		    	this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    }
			else
				this.updatePlayerState();
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the activity's
	 * own getPreferences file that holds the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return
			this.getSharedPreferences(
				"com.dalvitix.dev36.nigerianmusicandartistes.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode name for getRepeatMode, and shows msg when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String msg)
    {	
    	if (audioService != null)
    		audioService.setRepeatMode(value);
    	
    	if (playlist != null)
    		playlist.repeatMode = value;
    	
    	this.updateRepeatIcon(value);
    	
    	SharedPreferences p = this.getPlayerPreferences();
        if (p != null)
        {
        	SharedPreferences.Editor ed = p.edit();
        	if (ed != null)
        	{
        		ed.putString("REPEAT_MODE", value.name());
        		// commit writes the value before returning, so the next getRepeatMode reads the
        		// new mode.
        		ed.commit();
        	}
        }
        
        if (msg != null && msg.length() > 0)
	        this.showToast(msg);
    }
	
	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, shuffling each
	 * when shuffle is turned on. The service's list is not shuffled again when hasSameOrder
	 * reports that it already has the same order as ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String msg)
    {
    	//Store in playlist
    	if (playlist != null)
    	{
    		playlist.shuffleMode = value;
    		
    		if (value == Playlist.ShuffleMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	
    	//Store in audioService
    	Playlist servicePlaylist =
    		audioService != null ?
    			audioService.getPlaylist() :
    			null;
    	if (servicePlaylist != null)
    	{
    		servicePlaylist.shuffleMode = value;
    		
    		//Shuffle the service's list too unless it is the same one we just shuffled
    		if (value == Playlist.ShuffleMode.SHUFFLE &&
    			(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
    			servicePlaylist.shuffle();
    	}
    	
    	this.updateShuffleIcon(value);
    	
    	SharedPreferences p = this.getPlayerPreferences();
        if (p != null)
        {
        	SharedPreferences.Editor ed = p.edit();
        	if (ed != null)
        	{
        		ed.putString("PLAYLIST_MODE", value.name());
        		ed.commit();
        	}
        }
        
        if (msg != null && msg.length() > 0)
	        this.showToast(msg);
    }
	
	/**
	 * Reads the stored mode, defaulting to OFF. Enum.valueOf never returns null and throws for an
	 * unknown name, so the fallback chain of playlist, then service, then OFF only runs when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences p = this.getPlayerPreferences();
        if (p != null)
        	repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
	    	if (playlist != null)
	    		repeatMode = playlist.repeatMode;
	    	else if (audioService != null)
	    		repeatMode = audioService.getRepeatMode();
	    	else
	    		repeatMode = Playlist.RepeatMode.OFF;
        }
    	return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences p = this.getPlayerPreferences();
        if (p != null)
        	shuffleMode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
	    	if (playlist != null)
	    		shuffleMode = playlist.shuffleMode;
	    	else if (audioService != null)
	    		shuffleMode = audioService.getShuffleMode();
	    	else
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    	return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row for updateList, using 0 when no row is fully visible.
     * When a playlist exists, it also stores the playlist's player state name and current index.
     */
    private void saveListPosition()
    {
    	if (layoutManager != null)
    	{
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION)
    			listIndex = 0;
    		
    		SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
	    	if (p != null)
	    	{
	    		SharedPreferences.Editor editor = p.edit();
	    		if (editor != null)
	    		{
    				editor.putInt("listIndex", listIndex);
    				if (playlist != null)
    				{
    					editor.putString("playerState", playlist.playerState.name());
    					editor.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				editor.commit();
	    		}
	    	}
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
	    //Show share menu item, but only if it is enabled
		if (this.shareMenuEnabled)
		{
	        MenuItem miShare = menu.findItem(R.id.share);
	        if (miShare != null)
	        {
	        	miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            
	    		if (miShare != null)
	    		{
	                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                miShare.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
	    }
	    else
	        menu.removeItem(R.id.share);
	    
	    // The refresh action stays only when needed; a spin requested before the menu existed
	    // starts now that refreshItem is set.
	    if (needRefreshAction)
	    {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady)
	    		this.startRefreshSpin();
	    }
	    else
	    {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		
		return super.createOptionsMenu(mi, menu);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes. SEQUENTIAL checks the off entry and
	 * any other shuffle mode checks the on entry; repeat modes other than ONE_TRACK and ALL_TRACKS
	 * check off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	//Update check marks based on the stored shuffle and repeat modes
       	MenuItem item = menu.findItem(R.id.shuffle_mode);
       	if (item != null)
       	{
       		SubMenu sm = item.getSubMenu();
       		if (sm != null)
       		{
       			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
       			int itemId =
       				(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
       					R.id.shuffle_mode_off :
       					R.id.shuffle_mode_on);
       			item = sm.findItem(itemId);
       			if (item != null)
       				item.setChecked(true);
       		}
       	}
       	
       	item = menu.findItem(R.id.repeat_mode);
       	if (item != null)
       	{
       		SubMenu sm = item.getSubMenu();
       		if (sm != null)
       		{
       			Playlist.RepeatMode repeatMode = this.getRepeatMode();
       			int itemId;
       			switch (repeatMode)
       			{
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
       			item = sm.findItem(itemId);
       			if (item != null)
       				item.setChecked(true);
       		}
       	}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handled items set ret and return true. Everything else goes to the base class, including the
	 * two shuffle entries and any repeat entry chosen while there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					ret = true;
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					ret = true;
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					ret = true;
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			// Share text is chosen in order: the service's now playing text plus the current
			// item's shareable uri; otherwise the text for this playlist's current item; otherwise
			// a name from TrackNames. For example, now playing "Song A" with shareable uri u gives
			// the listening_to text for "Song A", then a space, then u.
			case R.id.share:
			{
				ret = true;
				String msg = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					// A title equal to the no_track text is treated as no title.
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(this.getString(R.string.no_track)))
						msg = this.getString(R.string.listening_to, title);
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
		    			if (item2.hasShareableUri())
		    			{
			        		if (msg.length() > 0)	//We already have title, now separate it from the URL
			        			msg += " ";
			        		msg += item2.uri;
		    			}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					msg = this.buildShareText(playlist.getCurrentItem());
				
				if (msg.length() == 0)
					msg = this.getString(R.string.listening_to, TrackNames.getName(this, this.selectedIndex));
			    
			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, msg);
			    this.startActivity(intent);
				break;
			}
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
			{
				ret = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off:
			{
				//Store shuffle mode
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				//Store shuffle mode
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				ret = true;
				break;
			}
			case R.id.refresh:
			{
				ret = true;
	    		// The list position is saved first, so it is restored when the expanded playlist
	    		// is shown.
	    		this.saveListPosition();
	            this.expandPlaylist();
	            getEventName();
	            this.getString(R.string.Audio189008_activity_title);
	    		Analytics.trackEvent("Audio", "Refresh", "Audio189008");
	    		Analytics.trackEvent("Audio", "Refresh", null);
	            break;
			}
		}
		return ret ? ret : super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when the service is bound and plays the same playlist as this activity; receivers
	 * and controls use it to ignore another playlist's playback.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds the row context menu. Each entry's item id is the row position and its group id is
	 * the action, which is how onContextItemSelected knows what to do with which track. An invalid
	 * position adds nothing; a null item still gets the generic header and the enabled sound and
	 * share entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (this.ringtoneEnabled && this.isPhoneCapable())
			menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		
		if (this.notificationEnabled)
			menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (this.alarmEnabled)
			menu.add(MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (this.shareEnabled)
			menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Context menu group ids. The ringtone, notification and alarm values double as
	 * pendingSoundType values and as the storage permission request codes checked in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_ITEM_GROUP_RINGTONE = 1;
	private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
	private static final int MENU_ITEM_GROUP_ALARM = 3;
	private static final int MENU_ITEM_GROUP_SHARE = 4;
	private static final int MENU_ITEM_GROUP_DETAILS = 6;
	private static final int MENU_ITEM_GROUP_PLAY_TRACK = 11;
	private static final int MENU_ITEM_GROUP_CACHE_TRACK = 12;
	private static final int MENU_ITEM_GROUP_STOP_TRACK_DOWNLOAD = 13;
	private static final int MENU_ITEM_GROUP_STREAM_TRACK = 14;
	private static final int MENU_ITEM_GROUP_PLAY_TRACK_NOW = 15;
	private static final int MENU_ITEM_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_ITEM_GROUP_STOP_TRACK = 17;
	private static final int MENU_ITEM_GROUP_REPLAY_TRACK = 18;
	private static final int MENU_ITEM_GROUP_REMOVE_FROM_CACHE_TRACK = 19;
	
	/**
	 * Dispatches on the group id, with the item id as the track index. Every listed group returns
	 * true even when its conditions are not met; groups without a case go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case MENU_ITEM_GROUP_RINGTONE:
			{
				if (this.ringtoneEnabled)
				{
					// Setting a sound needs two permissions in turn: the system write settings
					// permission and then storage. When settings can already be written, the
					// storage step starts at once; otherwise the settings screen comes first and
					// onActivityResult continues from there.
					if (this.canWriteSettings())
						this.requestStoragePermission(MENU_ITEM_GROUP_RINGTONE, index);
					else
						this.requestWriteSettingsPermission(MENU_ITEM_GROUP_RINGTONE, index);
				}
				break;
			}
			
			case MENU_ITEM_GROUP_NOTIFICATION:
			{
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
						this.requestStoragePermission(MENU_ITEM_GROUP_NOTIFICATION, index);
					else
						this.requestWriteSettingsPermission(MENU_ITEM_GROUP_NOTIFICATION, index);
				}
				break;
			}
			
			case MENU_ITEM_GROUP_ALARM:
			{
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
						this.requestStoragePermission(MENU_ITEM_GROUP_ALARM, index);
					else
						this.requestWriteSettingsPermission(MENU_ITEM_GROUP_ALARM, index);
				}
				break;
			}
			
			case MENU_ITEM_GROUP_SHARE:
			{
				if (this.shareEnabled)
				{
					Intent intent = null;
    				AudioItem item2 = null;
    				if (playlist != null)
    				{
    					item2 = playlist.getItem(index);
    					if (item2 != null)
    					{
				    		String msg = this.buildShareText(item2);
				    		// An empty share text falls back to the TrackNames name, as in the
				    		// options menu share.
				    		if (msg.length() == 0)
				    			msg = this.getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
						    
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
    					else
    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    				else
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				if (intent != null)
    					this.startActivity(intent);
				}
				break;
			}
			
			case MENU_ITEM_GROUP_DETAILS:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						// pendingItem must be set before the progress dialog is shown, because
						// preparing that dialog starts the metadata fetch for it.
						pendingItem = selectedItem;
						this.showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			
			// Downloads the track and plays it when the download finishes. A play intent for the
			// service is wrapped in a PendingIntent and handed to the cache side. Live streams and
			// tracks that are not downloadable are ignored.
			case MENU_ITEM_GROUP_PLAY_TRACK:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					//Only downloadable tracks that are not live streams
					if (selectedItem != null &&
						selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream())
					{
						//Request ID
						int messageId = IdGenerator.next();
						
						Playlist currentPlaylist = playlist;
						
						String selectedItemTitle = selectedItem.title;
	        			Intent intent =
	        				new Intent(
	        					"com.dalvitix.dev36.nigerianmusicandartistes.audio.action.PLAY",
	        					null,
	        					this,
	        					AudioService.class);
	        			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", index);
	        			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
	        			if (currentPlaylist != null)
		    	    		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_ID", currentPlaylist.id);
		    			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_MANAGER_PREFIX", Audio189008_PlaylistManager.getActionPrefix());
		    	    	if (selectedItemTitle != null && !selectedItemTitle.isEmpty())
		    	    		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TITLE", selectedItemTitle);
	        			
		    	    	//Lets the audio service reload the playlist if it needs to
		    			Intent loadIntent =
		    				Audio189008_PlaylistManager.createLoadIntent(this, "Audio189008_playlist.json");
		    			PendingIntent loadPendingIntent =
		    				PendingIntent.getService(
		    					this,
		    					IdGenerator.next(),
		    					loadIntent,
		    					0);
		    			intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		    			
			    	    // The play intent is wrapped as a service PendingIntent with messageId as
			    	    // its request code, so the cache side can start playback later.
			    	    PendingIntent pendingOK =
			    	    	PendingIntent.getService(
			    	        	this,
			    	        	messageId,
			    	        	intent,
			    	        	0);
				    	// When the cache service is bound, it starts the download directly;
				    	// otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
				    	// set and the PendingIntent attached.
				    	if (pendingOK != null)
				    	{
				    		//Download the track and play it when done
				    		if (cacheService != null)
				    			cacheService.startDownload(selectedItem.uri, false, true, pendingOK);
				    		else
				    		{
				    			intent =
				    				new Intent(
				    					"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
				    					null,
				    					this.getApplicationContext(),
				    					AudioCacheService.class);
						    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
						    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", true);
						    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY_INTENT", pendingOK);
				    			this.startService(intent);
				    		}
				    		
				    		getEventName();
							this.getString(R.string.Audio189008_activity_title);
                    		Analytics.trackEvent("Audio", "Play", "Audio189008");
				    	}
				    	else
			    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			// Caches the track without playing it, under the same rules: downloadable and not a
			// live stream. An unbound cache service is reached through a DOWNLOAD intent with
			// AUTOPLAY false.
			case MENU_ITEM_GROUP_CACHE_TRACK:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null &&
						selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(selectedItem.uri);
						else
						{
			    			//Start caching process
			    			Intent intent =
			    				new Intent(
			    					"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DOWNLOAD",
			    					null,
			    					this.getApplicationContext(),
			    					AudioCacheService.class);
					    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
					    	intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.AUTOPLAY", false);
					    	this.startService(intent);
						}
			    	}
			    }
				break;
			}
				
			// Cancelling a download needs the bound cache service; otherwise nothing happens.
			case MENU_ITEM_GROUP_STOP_TRACK_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			}
			
			// Both streaming and playing now go through playTrack, so they behave the same.
			case MENU_ITEM_GROUP_STREAM_TRACK:
			{
				this.playTrack(index);
				getEventName();
				this.getString(R.string.Audio189008_activity_title);
        		Analytics.trackEvent("Audio", "Play", "Audio189008");
				break;
			}
			
			case MENU_ITEM_GROUP_PLAY_TRACK_NOW:
			{
				this.playTrack(index);
				getEventName();
				this.getString(R.string.Audio189008_activity_title);
        		Analytics.trackEvent("Audio", "Play", "Audio189008");
				break;
			}
			
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; any other row is ignored.
			case MENU_ITEM_GROUP_PAUSE_TRACK:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			
			case MENU_ITEM_GROUP_STOP_TRACK:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			
			// Rewinds a track. The current playing track is sought to 0 and its stored progress
			// reset; any other track only has its stored progress reset, which needs the cache
			// service. The list is redrawn only when something was reset.
			case MENU_ITEM_GROUP_REPLAY_TRACK:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					//Current track: rewind the player and the stored position
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			
			// Deletes the cached file directly through a bound cache service, or through a DELETE
			// intent otherwise.
			case MENU_ITEM_GROUP_REMOVE_FROM_CACHE_TRACK:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(selectedItem.uri);
						else
						{
							Intent intent =
								new Intent(
									"com.dalvitix.dev36.nigerianmusicandartistes.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.FROM_URI", selectedItem.uri);
							this.startService(intent);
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
	 * Records the sound type and track. If storage permission is missing, it asks for it, showing
	 * an explanation dialog first when the system suggests one; if storage is already granted, it
	 * sets the sound at once and clears the pending values. The request code is the sound type, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStoragePermission(int soundType, int trackIndex)
	{
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		    	this.showPermissionDialog(
		    		this.getString(R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener()
		    		{
		    		    // Cancel and any other button clear the pending sound, so a later result
		    		    // does nothing.
		    		    public final void onClick(DialogInterface dialog, int which)
		    		    {
		    		    	switch (which)
		    		    	{
		    		    		case DialogInterface.BUTTON_POSITIVE:
		    		    		{
		    		    			// Request the permission.
		    		    			ActivityCompat.requestPermissions(
		    		    				Audio189008.this,
		    		    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		    				pendingSoundType);
		    		    			break;
		    		    		}
		    		    		case DialogInterface.BUTTON_NEGATIVE:
		    		    		default:
		    		    		{
		    		    			pendingSoundType = -1;
		    		    			pendingTrackIndex = -1;
		    		    			break;
		    		    		}
		    		    	}
		    		    }
		    		},
		    		new DialogInterface.OnCancelListener()
		    		{
		    			@Override
				        public void onCancel(DialogInterface dialog)
		    			{
		    				pendingSoundType = -1;
		    				pendingTrackIndex = -1;
		    			}
		    		});
		    }
		    else
		    {
		    	// No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
		    }
		}
		else
		{
			// Sound types other than the three sound groups set nothing here.
			switch (soundType)
			{
		    	case MENU_ITEM_GROUP_RINGTONE:
		    	{
		    		this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    		break;
		    	}
		    	case MENU_ITEM_GROUP_NOTIFICATION:
		    	{
		    		this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		    	}
		    	case MENU_ITEM_GROUP_ALARM:
		    	{
		    		this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		    		break;
		    	}
		    }
		    
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * The request code is the sound group from requestStoragePermission. The sound is set only
     * when the first result is granted, using the recorded track. The pending values are cleared
     * afterwards for every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
    	int requestCode,
    	String[] permissions,
    	int[] grantResults)
    {
    	switch(requestCode)
    	{
	    	case MENU_ITEM_GROUP_RINGTONE:
	    	{
	    		// If request is cancelled, the result arrays are empty.
	    		if (grantResults.length > 0
	    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
	    			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);			
		    	}
	    		
	    		break;
	    	}
	    	case MENU_ITEM_GROUP_NOTIFICATION:
	    	{
	    		if (grantResults.length > 0
	    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	    			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);			
		    	}
	    		break;
	    	}
	    	case MENU_ITEM_GROUP_ALARM:
	    	{
	    		if (grantResults.length > 0
	    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        {
	    			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);			
		    	}
	    		break;
	    	}
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
    	}
    	this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
    }
    
    /**
     * Records the sound and track, then asks the user to open the system page that lets this
     * package write settings. The pending values stay set while that page is open, and
     * onActivityResult uses them when it returns.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		this.pendingSoundType = soundType;
		this.pendingTrackIndex = trackIndex;
		
		this.showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
			    public final void onClick(DialogInterface dialog, int which)
			    {
			    	switch (which)
			    	{
			    		case DialogInterface.BUTTON_POSITIVE:
			    		{
				    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    		intent.setData(Uri.parse("package:" + Audio189008.this.getPackageName()));
			    			Audio189008.this.startActivityForResult(
			    				intent,
			    				REQUEST_WRITE_SETTINGS);
			    			break;
			    		}
			    		case DialogInterface.BUTTON_NEGATIVE:
			    		default:
			    		{
			    			pendingSoundType = -1;
			    			pendingTrackIndex = -1;
			    			break;
			    		}
			    	}
			    }
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
		        public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
    
    private boolean canWriteSettings()
    {
    	boolean can = true;
    	// Before API 23 there is no runtime check, so the result is always true there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		can = Settings.System.canWrite(Audio189008.this);
    	return can;
    }
	
	/**
	 * Fills the info dialog fields for a live stream and shows it. The work is posted to the
	 * handler, so it runs on the main thread whichever thread delivered the metadata. Null
	 * metadata, or the empty metadata object, gives just the item title; otherwise the song title
	 * is added after a blank line and the stream statistics fill the shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					public final void run()
					{
						removeDialog(DIALOG_PROGRESS);
				    	
				    	String newline = System.getProperty("line.separator");
				    	
				    	if (metadata == null ||
				    		metadata == TrackMetadata2.empty())
				    	{
				    		trackInfoTitle = item.title;
				    		trackInfoShoutcast = "";
				    	}
				    	else
				    	{
				    		// For example, item title "Radio X" with song title "Track Y" gives
				    		// "Radio X", two line separators, then "Track Y"; an empty song title
				    		// leaves just "Radio X".
				    		String titleHtml = metadata.getSongTitle();
				    		if (titleHtml.length() > 0)
				    			trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
				    		else
				    			trackInfoTitle = item.title;
			    			// A status of 0 reads as offline and any other value as online; the
			    			// listener counts, peak, maximum and bitrate follow, one per line.
			    			trackInfoShoutcast =
				    			getString(metadata.status != 0 ?
				    				R.string.metadata_status_online :
				    				R.string.metadata_status_offline) +
				    			newline +
				    			getString(
				    				R.string.metadata_current_listeners,
				    				metadata.currentListeners,
				    				metadata.uniqueListeners) +
				    			newline +
				    			getString(
				    				R.string.metadata_peak_listeners,
				    				metadata.peakListeners) +
				    			newline +
				    			getString(
				    				R.string.metadata_max_listeners,
				    				metadata.maxListeners) +
				    			newline +
				    			getString(
				    				R.string.metadata_bitrate,
				    				metadata.bitrate);
				    	}
				    	
				    	// Streams have no artist, album or year, so those sections are cleared
				    	// here and hidden when the dialog is prepared.
				    	trackInfoArtist = "";
			    		trackInfoAlbum = "";
			    		trackInfoYear = "";
			    		trackInfoDescription = item.description;
			    		trackInfoScrollY = 0;
			    			
				    	showingTrackInfo = true;
						
						// showDialog creates the dialog on first use and calls onPrepareDialog on
						// each show, which copies these fields into its views.
						showDialog(DIALOG_TRACK_INFO);
						
						// The analytics label records whether this uri differs from the last one
						// whose metadata failed.
						if (hasNewTrackInfo(item.uri))
							Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						else
							Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				});
		}
	}
	
	/**
	 * False for a null uri or for the stream that failed last; any other uri is worth fetching.
	 */
	private boolean hasNewTrackInfo(String uri)
	{
		return uri != null && !uri.equals(lastBadTrackHtml);
	}
	
	/**
	 * Builds the two managed dialogs. The track info dialog is built once and refilled in
	 * onPrepareDialog on every show; the progress dialog is removed after each use, so it is built
	 * again each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
		    	// Inflated with no parent because the dialog becomes its parent through setView.
		    	trackInfoView = LayoutInflater.from(this)
	 				.inflate(R.layout.audio_track_info, null);
	 				
		        android.support.v7.app.AlertDialog.Builder builder =
		        	new android.support.v7.app.AlertDialog.Builder(this);
		        builder
		        	.setTitle(R.string.track_info_dialog_title)
		        	.setView(trackInfoView)
		        	.setPositiveButton(android.R.string.ok,
		        		new DialogInterface.OnClickListener()
		        		{
		        			// Both closing paths clear showingTrackInfo, so the dialog is not
		        			// refilled and is not restored after rotation.
		        			public final void onClick(DialogInterface dialog, int which)
		        			{
		        				showingTrackInfo = false;
		        			}
		        		})
		        	.setOnCancelListener(
				    	new DialogInterface.OnCancelListener()
				    	{
				    		public final void onCancel(DialogInterface dialog)
				    		{
				    			showingTrackInfo = false;
				    		}
						});
		        dialog = builder.create();
				break;
			}
			
			case DIALOG_PROGRESS:
			{
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        dialog = progressDialog;
		        progressDialog.setMessage(this.getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        
		        //Cancelling the dialog cancels the track info task
		        progressDialog.setOnCancelListener(
		        	new DialogInterface.OnCancelListener()
		        	{
		        		@Override
		        		public final void onCancel(DialogInterface dialog)
		        		{
		        			// Cancelling while a fetch runs stops the task and drops the pending
		        			// item, so no info dialog follows.
		        			if (infoTask != null)
		        			{
		        				//Cancel task and release it
		        				infoTask.cancel(true);
		        				infoTask = null;
		        				pendingItem = null;
		        				
		        				//Remove dialog
		        				removeDialog(DIALOG_PROGRESS);
		        			}
		        		}
		        	});
		        break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Refills the info dialog from the trackInfo fields on every show, or starts the metadata
	 * fetch when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
	    switch (id)
	    {
	    	case DIALOG_TRACK_INFO:
	    	{
	    		// Skips filling when the dialog is no longer wanted or its view was never
	    		// inflated.
	    		if (!showingTrackInfo || trackInfoView == null)
	    			return;
	    		
	    		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (tv != null)
	    		{
	    			// An empty title shows the track_has_no_title text instead.
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		    			tv.setText(trackInfoTitle);
		    		else
		    			tv.setText(this.getString(R.string.track_has_no_title));
	    		}
	    		
		    	// Each section is a heading, a divider line and a text view, shown or hidden
		    	// together depending on whether its text is empty.
		    	View v = trackInfoView.findViewById(R.id.artist_heading);
	    		View v1 = trackInfoView.findViewById(R.id.artist_line);
	    		TextView tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
		    	{
		    		if (v != null)
	    				v.setVisibility(View.GONE);
	    			if (v1 != null)
	    				v1.setVisibility(View.GONE);
					if (tv1 != null)
	    				tv1.setVisibility(View.GONE);
		    	}
		    	else
		    	{
					if (v != null)
		    			v.setVisibility(View.VISIBLE);
		    		if (v1 != null)
		    			v1.setVisibility(View.VISIBLE);
					if (tv1 != null)
		    		{
		    			tv1.setText(trackInfoArtist);
		    			tv1.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	
		    	v = trackInfoView.findViewById(R.id.album_heading);
	    		v1 = trackInfoView.findViewById(R.id.album_line);
	    		tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
		    	{
		    		if (v != null)
	    				v.setVisibility(View.GONE);
	    			if (v1 != null)
	    				v1.setVisibility(View.GONE);
					if (tv1 != null)
	    				tv1.setVisibility(View.GONE);
		    	}
		    	else
		    	{
					if (v != null)
		    			v.setVisibility(View.VISIBLE);
		    		if (v1 != null)
		    			v1.setVisibility(View.VISIBLE);
					if (tv1 != null)
		    		{
		    			tv1.setText(trackInfoAlbum);
		    			tv1.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	
		    	v = trackInfoView.findViewById(R.id.year_heading);
	    		v1 = trackInfoView.findViewById(R.id.year_line);
	    		tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear == null || trackInfoYear.length() <= 0)
		    	{
		    		if (v != null)
	    				v.setVisibility(View.GONE);
	    			if (v1 != null)
	    				v1.setVisibility(View.GONE);
					if (tv1 != null)
	    				tv1.setVisibility(View.GONE);
		    	}
		    	else
		    	{
					if (v != null)
		    			v.setVisibility(View.VISIBLE);
		    		if (v1 != null)
		    			v1.setVisibility(View.VISIBLE);
					if (tv1 != null)
		    		{
		    			tv1.setText(trackInfoYear);
		    			tv1.setVisibility(View.VISIBLE);
		    		}
		    	}
	    		
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v1 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		    	{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (v1 != null)
						v1.setVisibility(View.VISIBLE);
					if (tv1 != null)
					{
						tv1.setText(trackInfoShoutcast);
						tv1.setVisibility(View.VISIBLE);
					}
		    	}
				else
		    	{
		    		if (v != null)
						v.setVisibility(View.GONE);
					if (v1 != null)
						v1.setVisibility(View.GONE);
					if (tv1 != null)
						tv1.setVisibility(View.GONE);
		    	}
	    		
				v = trackInfoView.findViewById(R.id.description_heading);
				v1 = trackInfoView.findViewById(R.id.description_line);
				tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		    	{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (v1 != null)
						v1.setVisibility(View.VISIBLE);
					if (tv1 != null)
					{
						tv1.setText(trackInfoDescription);
						tv1.setVisibility(View.VISIBLE);
						
						//Scroll to where the user was before the rotation
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out; the
							// saved offset is only reapplied when the description section is
							// shown.
							scrollView.post(
								new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
		    	}
				else
		    	{
					if (v != null)
						v.setVisibility(View.GONE);
					if (v1 != null)
						v1.setVisibility(View.GONE);
					if (tv1 != null)
						tv1.setVisibility(View.GONE);
		    	}
	    		
	    		break;
	    	}
	    	
	    	case DIALOG_PROGRESS:
	    	{
    			// Chooses the fetch by item kind: live streams use MetadataTask on the uri,
    			// bundled assets use AssetInfoTask on a file descriptor, and any other item uses
    			// FileInfoTask on the uri. The task is stored in infoTask so cancelling the
    			// progress dialog can stop it.
    			final AudioItem item = pendingItem;
    			if (item != null)
    			{
    				boolean liveStream = item.type.isLiveStream();
    				if (liveStream)
    				{
						// A stream that failed last time is not fetched again; the dialog opens at
						// once with empty metadata.
						if (hasNewTrackInfo(item.uri))
						{
							pendingItem = item;
							MetadataTask.DownloadCallback listener =
								new MetadataTask.DownloadCallback()
								{
									public final void onError(String failedUri, int errorCode)
									{
										//Remember the stream whose metadata could not be read; the task
										//then delivers empty metadata
										lastBadTrackHtml = failedUri;
								 	}

									// showTrackInfo clears the task state and posts the dialog
									// work to the main thread.
									public final void onMetadataDownloaded(TrackMetadata2 metadata)
									{
										showTrackInfo(item, metadata);
								 	}
								};
							MetadataTask task = new MetadataTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else	//Metadata was marked as bad before
							showTrackInfo(item, TrackMetadata2.empty());
    				}
    				else
    				{
    					pendingItem = item;
    					MetadataListener listener =
			    			new MetadataListener()
			    			{
			    				public final void onMetadataLoaded(TrackMetadata metadata)
			    				{
			    					// For files and assets the dialog shows the tags (empty when
			    					// they could not be read) with the title and description.
			    					removeDialog(DIALOG_PROGRESS);
			    					infoTask = null;
			    					pendingItem = null;
			    					trackInfoTitle = item.title;
			    					trackInfoArtist = metadata != null ? metadata.artist : "";
			    					trackInfoAlbum = metadata != null ? metadata.album : "";
			    					trackInfoYear = metadata != null ? metadata.year : "";
			    					trackInfoShoutcast = "";
			    					trackInfoDescription = item.description;
			    					trackInfoScrollY = 0;
			    					showingTrackInfo = true;
			    					showDialog(DIALOG_TRACK_INFO);
			    					Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
						    	}
			    			};
	    				// Asset paths are relative to the playlist folder; for example, folder
	    				// "music" and uri "a.mp3" open "music/a.mp3". With no playlist or an empty
	    				// folder, the uri is used as is.
	    				if (item.isAsset())	//A bundled asset
	    				{
	    					AssetInfoTask task = new AssetInfoTask(listener);
	    					infoTask = task;
	    					try
	    					{
	    						String uripath = item.uri;
	    						String assetpath = (playlist != null) ? playlist.folder : null;
	    						if (assetpath != null && !"".equals(assetpath))
	    							uripath = assetpath + "/" + uripath;
	    						AssetFileDescriptor afd = getAssets().openFd(uripath);
	    						task.execute(new AssetFileDescriptor[]{afd});
	    					}
	    					catch (IOException e)
					    	{
			    				// If the asset cannot be opened, the task state is cleared, and
			    				// the dialog removal and error toast are posted to the handler.
			    				e.printStackTrace();
	    						infoTask = null;
	    						pendingItem = null;
	    						if (handler != null)
	    						{
						    		handler.post(
					    				new Runnable()
					    				{
					    					public final void run()
					    					{
					    						removeDialog(DIALOG_PROGRESS);
										    	Toast.makeText(
										    		Audio189008.this,
										    		R.string.error_could_not_get_selected_item,
										    		Toast.LENGTH_LONG).show();
										    }
					    				});
				    			}
					    	}
	    				}
	    				else
	    				{
	    					FileInfoTask task = new FileInfoTask(listener);
	    					infoTask = task;
	    					task.execute(new String[]{item.uri});
	    				}
    				}
    			}
	    		else
	    		{
	    			// With no pending item there is nothing to fetch, so the progress dialog is
	    			// removed again through the handler.
	    			if (handler != null)
		    			handler.post(
							new Runnable()
							{
								public final void run()
								{
									removeDialog(DIALOG_PROGRESS);
								}
							});
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    		}
	    		break;
	    	}
	    }
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Returning from the write settings screen: if writing is now allowed and a sound is still
	 * pending, the storage step runs next; otherwise the pending sound is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
	        	if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1)
					this.requestStoragePermission(this.pendingSoundType, this.pendingTrackIndex);
			}
	    	else
	    	{
	    		this.pendingSoundType = -1;
	    		this.pendingTrackIndex = -1;
	    	}
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True when the device reports a phone type, or when no telephony manager is available. For
	 * example, a device that reports PHONE_TYPE_NONE gets false, and the ringtone entry is left
	 * out of the context menu.
	 */
	private boolean isPhoneCapable()
    {
	    TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	/**
	 * Asks SetRingtoneService to set a track as ringtone, notification or alarm sound. It first
	 * checks that external storage is mounted, that a playlist and a valid item exist, that the
	 * item is not a live stream and, for ringtones, that the device has a phone. Each failed check
	 * shows a toast instead.
	 */
	private void setAsSound(int index, final int type)
	{
		//If we have external storage, then proceed
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist == null)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item == null)
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			else
    			{
    				//Live streams can't be used as sounds
    				if (!item.type.isLiveStream())
    				{
    					if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
        					Toast.makeText(
        						this,
        						R.string.unable_to_set_ringtone_on_wifi,
        						Toast.LENGTH_LONG).show();
    					else
    					{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM", item);
	    					intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
    					}
    				}
    				else
    				{
    					Toast.makeText(
    						this,
    						this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
    						Toast.LENGTH_LONG).show();
    				}
    			}
			}
		}
		else
		{
			//External storage is not available, so let user know and do nothing
			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for anything else; this class only passes those three types.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundName = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundName;
	}
	
	/**
	 * Builds share text from the item's title, whichever of album, artist and year are present,
	 * and a shareable uri. For example, title "T" with album "A" and year "Y" gives "T (A, Y)";
	 * with only an artist "B" it gives "T (B)". A shareable uri is appended after a space, and
	 * with no title the uri alone is used.
	 */
	private String buildShareText(AudioItem item)
	{        
        String msg = "";
		if (item != null)
		{
			String title = item.title;
	    	if (title != null && title.length() > 0)
	    	{
	    		String album = item.album;
	    		String artist = item.artist;
	    		String year = item.year;
	    		
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		if (hasAlbum || hasArtist || hasYear)
	    		{
	    			msg = title + " (";
	    			
	    			if (hasAlbum)
	        		{
	        			msg += album;
	        			if (hasArtist)
	        				msg += ", " + artist;
	        			if (hasYear)
	        				msg += ", " + year;
	        		}
	        		else if (hasArtist)
	        		{
	        			msg += artist;
	        			if (hasYear)
	        				msg += ", " + year;
	        		}
	        		else if (hasYear)
	        			msg += year;
	        		
	        		msg += ")";
	        	}
	        	else
	        		msg = title;
	    		
			    if (item.hasShareableUri())
			    {
			    	if (msg.length() > 0)	//We already have title, now separate it from the URL
			    		msg += " ";
			    	msg += item.uri;
			    }
		    }
		    else if (item.uri != null && item.uri.length() > 0)
		    	msg = item.uri;
		}
		// A non-empty result is wrapped in listening_to; an empty one, for example with no item or
		// with neither title nor uri, is returned as is. Callers check its length.
		return msg.length() > 0 ? this.getString(R.string.listening_to, msg) : "";
	}
	
	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	/**
	 * Receives the audio service's broadcasts and updates the controls, but only while the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			//Only handle events for our own playlist
			if (!isPlaylistActive())
				return;
			
			//Handle state changed
			if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// null or any other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
					// Playing refreshes the whole control state, which also restarts the progress
					// updater, swaps play for pause and ends the blink.
					case Playing:
					{
						updatePlayerState();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					}
					// Paused keeps the position shown and starts blinking the time.
					case Paused:
					{
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
					// Stopped zeroes the bar and the time, shows play, ends the blink, and blanks
					// the title unless it already shows no_track.
					case Stopped:
					{
						//Reset progress
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						// The seek bar is looked up again because onStop clears the reference.
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						
						//Clear title
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Preparing shows the new title and the pause button before playback begins,
					// with the position at zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayButtons(true);
						stopTitleBlink();
						
						//Reset progress bar to zero
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					default:
						break;
				}
				
				// Every state change redraws the list so rows reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			//Handle track position changed
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until updatePlayerState has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			
			//Handle now playing text changes
			else if ("com.dalvitix.dev36.nigerianmusicandartistes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track text. A non-empty text that arrives while the
				// service is stopped blanks the title, unless the title currently shows no_track.
				String msg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.NOW_PLAYING_TEXT");
				if (msg == null || msg.length() == 0)	//No text, so use default
					msg = getString(R.string.no_track);
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
				}
				setTrackTitle(msg);
			}
			
			//Handle error messages
			else if (!"com.dalvitix.dev36.nigerianmusicandartistes.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalvitix.dev36.nigerianmusicandartistes.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED needs no handling here; an ERROR broadcast with a message puts
				// that message in the title.
				String msg = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	//Hands the given playlist to the audio service, keeping the current track if it is in the new playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. If the service has no
		// playlist, newPlaylist is handed over directly.
		if (audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// When the service's list does not match playlist and is not the same playlist as
			// newPlaylist either, the service keeps its own list and this method returns without
			// changes.
			if (!servicePlaylist.matches((Object) playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				//Get current index and item if set on player playlist
				int index = servicePlaylist.getCurrentIndex();
				// The current position is carried over. The service list's current index is used
				// as is when its item is the service's current item; otherwise the current item is
				// searched in newPlaylist, first as an item and then by uri. For example, if the
				// current item's uri is the fifth entry of newPlaylist, index 4 becomes the
				// current index.
				if (index == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				
				// An index that is -1 or out of range in newPlaylist leaves its current index
				// unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			
			// The player state is copied whenever the service had a playlist, even when no index
			// was carried over.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this
	 * activity's, a missing saved playlist triggers an expansion, and an expansion error stops the
	 * spin.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old playlist; the new list is pushed to the service only if the service had no
				// list or was on this one.
				boolean needsUpdate = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The stored modes override whatever the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist saved = Audio189008_PlaylistManager.getCurrentPlaylist();
	        	if (saved != null)
	        	{
	        		playlist = saved;
					playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncServicePlaylist(playlist);
	        		
					updateList();
	
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	
					// The freshly loaded playlist is saved back with the applied modes.
					savePlaylist();
					
					if (needsUpdate)
					{
						audioService.setPlaylist(playlist);
		    	    	audioService.startPosition = 0;
					}
					
					updatePlayerState();
					
					if (audioService != null && isPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
	    		}
	        }
			
			//No saved playlist, so expand it
	        else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	        	// No saved copy could be loaded, so the playlist is rebuilt from its sources.
	        	expandPlaylist();
	        }
			
	        else if ("com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
		    	// Handled like a load, except there is no save afterwards, since the expansion was
		    	// requested with saving. The refresh spin stops whether or not a playlist came
		    	// back.
		    	boolean needsUpdate = audioService != null
		    		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
		    	
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist saved = Audio189008_PlaylistManager.getCurrentPlaylist();
				
	        	if (saved != null)
	        	{
	        		playlist = saved;
					playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncServicePlaylist(playlist);
	        		
					updateList();
	
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (needsUpdate)
					{
						audioService.setPlaylist(playlist);
		    	    	audioService.startPosition = 0;
					}
	    		}
	        	
	        	//Stop progress
	        	stopRefreshSpin();
	        }
	        else if (!"com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	        	&& "com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	// PLAYLIST_SAVED needs no handling. An ERROR broadcast without a status is
	        	// ignored, and a status that is not a PlaylistStatus name makes valueOf throw.
	        	// Only ERROR_EXPANDING has an effect: it stops the spin.
	        	String statusName = intent.getStringExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.STATUS");
	        	if (statusName == null)
	        		return;
	        	
	        	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        	switch(status)
	        	{
		        	case ERROR_LOADING:
		        	case ERROR_SAVING:
		        		break;
		        	case ERROR_EXPANDING:
		        	{
		        		stopRefreshSpin();
		        		break;
		        	}
		        	default:
		        		break;
	        	}
	        }
		}
	}
	
	/**
	 * Handles the control buttons; shuffle and repeat cycle their modes and show a toast naming
	 * the new one.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int buttonId = v.getId();
		Intent intent;
		if (buttonId == R.id.play)
		{
			// Play hands the playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent =
					new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getString(R.string.Audio189008_activity_title);
        		Analytics.trackEvent("Audio", "Play", "Audio189008");
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				intent =
					new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				this.startService(intent);
	        }
	    }
		else if (buttonId == R.id.stop)
	    {
			if (audioService != null)
			{
				intent =
					new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				this.startService(intent);
	    	}
	    }
	    else if (buttonId == R.id.prev)
	    {
	    	// With the service on this playlist, previous and next are sent to the service;
	    	// otherwise only the local playlist's cursor moves and the list is redrawn, without
	    	// starting playback.
	    	if (this.isPlaylistActive())
	    	{
	    		intent =
	    			new Intent(
	    				audioService.getPreviousAction(),
	    				null,
	    				this,
	    				audioService.getClass());
	            this.startService(intent);
	        }
	    	else if (playlist != null)
	    	{
	    		playlist.previous();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    	else
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (buttonId == R.id.next)
	    {
	    	if (this.isPlaylistActive())
	    	{
	    		intent =
	    			new Intent(
	    				audioService.getNextAction(),
	    				null,
	    				this,
	    				audioService.getClass());
	            this.startService(intent);
	    	}
	    	else if (playlist != null)
	    	{
	    		playlist.next(Playlist.AdvanceReason.MANUAL);
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    	else
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (buttonId == R.id.indicator_shuffle)
	    {
	    	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	    		this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
	    	else
	            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
	    }
	    else if (buttonId == R.id.indicator_repeat)
	    {
	    	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	    	Playlist.RepeatMode repeatMode = getRepeatMode();
	    	switch (repeatMode)
	    	{
		    	case OFF:
		    	{
		    		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
		    		break;
		    	}
		    	case ONE_TRACK:
		    	{
		    		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
		    		break;
		    	}
		    	case ALL_TRACKS:
		    	{
		    		this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
		    		break;
		    	}
		    	default:
		    		break;
	    	}
	    }
	}
	
	/**
	 * Shows the refresh spin by expanding the refresh item's action view; if the menu is not built
	 * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpin()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	/**
	 * Collapses the action view if present and always clears any deferred spin request.
	 */
	private void stopRefreshSpin()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service is
	 * missing or on another playlist, everything is reset to the no-track state. Otherwise the bar
	 * gets the duration as its maximum, the current position and a seek listener, and the progress
	 * updater starts if the service is playing.
	 */
	private void updatePlayerState()
	{
		// Looked up on every call, so it works after onStop cleared the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !this.isPlaylistActive())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			
			seekBar.setEnabled(true);
			
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is only replaced when no title view is cached, there is no status
				// text, or the status shows no_track, so a message already in the title is kept.
				if (trackTitleView == null ||
					statusText == null ||
					statusText.equals(this.getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				// A duration of -1 shows 0:00 as the total.
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");
				
				// The first update comes one second later, after which progressUpdater reschedules
				// itself.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);
			
			// A fresh listener is set on each call. It seeks only for user drags and only while
			// this playlist is active, but always updates the time label.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (!fromUser || audioService == null)
							return;
						if (isPlaylistActive())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
	 * leads to an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent =
			new Intent(
				"com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.action.LOAD",
				null,
				this,
				Audio189008_PlaylistManager.class);
		intent.putExtra(
			"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
			"Audio189008_playlist.json");
	
		intent.putExtra("com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	/**
	 * The playlist is passed through the manager's current playlist, not the intent, so it has to
	 * be set before the SAVE action is started.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent(
				"com.dalvitix.dev36.nigerianmusicandartistes.Audio189008.PlaylistManager.action.SAVE",
				null,
				this,
				Audio189008_PlaylistManager.class);
		intent.putExtra(
			"com.dalvitix.dev36.nigerianmusicandartistes.PlaylistManager.extra.FILENAME",
			"Audio189008_playlist.json");
		
		Audio189008_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	/**
	 * Shows pause while playing on this playlist and play otherwise. For example, when the service
	 * plays another playlist, the play button shows even though playing is true.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && this.isPlaylistActive();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shuffle on keeps the current image and tints it primary; any other mode restores the shuffle
	 * image tinted secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode state)
	{
	    ImageButton ib = (ImageButton) this.findViewById(R.id.indicator_shuffle);
	    if (ib == null)
	        return;
	    switch (state)
	    {
			case SHUFFLE:
			    ib.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
				
			case SEQUENTIAL:
			default:
				ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Repeat off shows the plain repeat image in the secondary tint, ONE_TRACK the repeat-one
	 * image in primary, and ALL_TRACKS the plain image in primary; the last setColorFilter call
	 * decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode state)
	{
		ImageView iv = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (iv == null)
			return;
		
		switch (state)
		{
			case OFF:
			{
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
			
			case ONE_TRACK:
			{
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
			
			case ALL_TRACKS:
			{
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
			
			default:
			{
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg == null || msg.length() == 0)
			return;
		if (toast == null)
		    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
    	{
			toast.setText(msg);
	    	toast.show();
    	}
	}
	
	/**
	 * Takes already formatted text such as "0:00", not a number of seconds.
	 */
	private void setTotalTime(String seconds)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null)
	    	totalTimeView.setText(seconds);
    }

	private void setCurrentTime(String seconds)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
	    	currentTimeView.setText(seconds);
    }
	
	/**
	 * Last text written to the title, kept across rotation; several places compare it with the
	 * no_track text to tell an empty player from a real title.
	 */
	private String statusText;
	
	/**
	 * Stores the text even when the title view is missing, so it can be saved and restored.
	 */
	private void setTrackTitle(String name)
	{
		statusText = name;
		if (trackTitleView == null)
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null)
	    	trackTitleView.setText(name);
    }
	
	//Stops the time blinking and leaves the time visible
	private void stopTitleBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
