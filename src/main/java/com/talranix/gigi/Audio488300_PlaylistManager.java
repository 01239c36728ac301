package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that runs in the background.
 * It loads, expands and saves playlists.
 * @see com.talranix.gigi.Playlist
 * 
 * It uses broadcasts for communication with other components of the app.
 * It has a static field for saving the currently active playlist and provides other static
 * utility methods for working with the service, such as creating load
 * playlist Intents and reading the stored status. 
 *
 */
public class Audio488300_PlaylistManager extends IntentService {

	/**
	 * CANCEL is also intercepted in onStartCommand on the main thread; the other actions only run
	 * on the worker thread in onHandleIntent.
	 */
	private static final String ACTION_SAVE = "com.talranix.gigi.Audio488300.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.talranix.gigi.Audio488300.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.talranix.gigi.Audio488300.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.talranix.gigi.Audio488300.PlaylistManager.action.CANCEL";

	/**
	 * The four *_RES_ID extras must each carry a string-array resource id for EXPAND; an absent
	 * extra reads as 0, which getStringArray rejects.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.talranix.gigi.PlaylistManager.extra.STATUS";

	private static final String prefsName = "com.talranix.gigi.Audio488300.PlaylistManager";
	private static final String prefsNameSpace = prefsName + ".";
	private static final String preferencesStatusKey = "STATUS";

	/**
	 * These go through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			prefsNameSpace + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			prefsNameSpace + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			prefsNameSpace + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			prefsNameSpace + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = prefsNameSpace + "broadcast.ERROR";
	
	/**
	 * 86,400,000 ms. It is the load age limit only when a LOAD intent lacks
	 * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sends 0 instead.
	 */
	private static final long milliSecsDay = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Per-instance, but setStatus mirrors every change into SharedPreferences so the static
	 * readers see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static and shared across service instances; EXPAND and SAVE act on it, so a successful LOAD
	 * or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; nothing resets
	 * it, so later intents on this instance also see it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	/** Creates a playlist manager intent for loading a playlist file 
	 * from a stored location. 
	 * 
	 * @param context
	 * @param filename
	 * @return Intent to be used for starting a playlist manager service.
	 * 
	 * The calling code is responsible for registering to receive broadcasts 
	 * from the playlist manager intent service. Not all broadcasts are sent 
	 * by all intents to the service. 
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// create playlist manager intent
		Intent intent = new Intent(ACTION_LOAD, null /* Uri */, context,
				com.talranix.gigi.Audio488300_PlaylistManager.class);

		// add file name to intent
		intent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}			

	/** 
	 * Loads the playlist from the filesystem file with {@code filename}.
	 * If maxAgeMillis is greater than 0, will only return a playlist 
	 * loaded up to maxAgeMillis before current time. Otherwise will
	 * return null. 
	 * @param filename
	 * @param maxAgeMillis
	 * @return loaded playlist or null if playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader == null) {
			return playlist;
		}
		try {			
			// record current time
			long nowMillisecs = System.currentTimeMillis();
			// The time is taken before loading, so the load itself does not add to the measured
			// age.
			this.loader.load(this, filename);
			
			// stop if the loader was cancelled or interrupted
			if(this.loader.isCancelled() || this.loader.hasFailed()) {
				// On cancellation status is left at LOADING here; onHandleIntent then sees the
				// cancellation and sets CANCELLED_LOADING.
				if(!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long loadedMillisecs = this.loader.timestamp;
			long diffMillisecs = nowMillisecs - loadedMillisecs;
			// Example: maxAge 86,400,000 and a file stamped 25 hours ago gives diff 90,000,000, so
			// the result is STALE and null. A future timestamp (diff < 0) also counts as stale.
			if(maxAgeMillis > 0) {
				// if maxAge > 0 and too old return null
				if(diffMillisecs < 0 || diffMillisecs > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			// load and return playlist
			playlist = this.loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told when onHandleIntent stores the playlist in currentPlaylist.
		}
		// if error happens, just return null
		catch(FileNotFoundException e) {
			// This handler must stay ahead of the IOException one, since FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works without a service instance. valueOf throws if the
	 * stored string no longer names a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String statusString = PlaylistStatus.UNKNOWN.name();
		if(prefs != null && prefs.contains(preferencesStatusKey)) {
			statusString = prefs.getString(preferencesStatusKey, statusString);
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	public static String getActionPrefix() {
		// "\\.action." is a regex, so the final dot matches any character. Example: ACTION_SAVE
		// yields "com.talranix.gigi.Audio488300.PlaylistManager.".
		return ACTION_SAVE.split("\\.action.")[0] + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** 
	 * Saves the given playlist to the filesystem file with {@code filename},
	 * then broadcasts PLAYLIST_SAVED, or an error if saving failed.
	 * @param playlist
	 * @param filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename ends with ERROR_SAVING and an error broadcast; nothing is
		// written.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running, so a save is not cut
		// short.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null) {
			return;
		} 
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast PLAYLIST_SAVED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			
			}
			// report error
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(preferencesStatusKey, this.status.name());
				editor.commit();
		}
		}
	}

	// broadcast an error together with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if expanding is underway
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio488300_PlaylistManager() {
		super("Audio488300_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// create broadcastManager in order to broadcast load, expand and save events
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when it is not saving.
		if(this.status != PlaylistStatus.SAVING && 
			this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, 
	 * IntentService stops the service, as appropriate.
	 * Here it is used to handle playlist LOAD, EXPAND 
	 * and SAVE from service intents, doing the appropriate work and broadcasting
	 * the necessary events to listeners.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// set playlist manager status to LOADING
			setStatus(PlaylistStatus.LOADING);
			// initialise intent variables
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; an explicit 0 disables
			// the age check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, milliSecsDay);

			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// load on the worker thread
			playlist = loadPlaylist(filename, maxAgeMillis);

			// if cancelled or interrupted, then broadcast cancelled event and finish
			if(cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()) ) {
				// Cancellation wins even if a playlist was loaded: it is discarded and
				// currentPlaylist keeps its old value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// if playlist is null, broadcast error and finish
			if(playlist == null) {
				
				// broadcast PLAYLIST_NOT_LOADED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			// broadcast PLAYLIST_LOADED
			if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// currentPlaylist is replaced only when a playlist was actually loaded.
				currentPlaylist = playlist;
				AudioService.onPlaylistLoaded(playlist);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
		} else if(ACTION_EXPAND.equals(action)){
			
			// set playlist manager status to EXPANDING
			setStatus(PlaylistStatus.EXPANDING);
			
			// expand the currently loaded playlist. 
			Playlist expandedPlaylist = null;
			
			// Expanding needs a previously loaded playlist.
			if(currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept now because currentPlaylist is replaced after a successful expansion.
			final String playlistId = currentPlaylist.id;
			
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// if cancelled, then broadcast cancelled event and finish
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				expandedPlaylist = null;
				return;
				
			} else if (currentPlaylist != null) {

				// hold onto Resources object
				Resources res = getResources();
				if(res != null) {
				
					// instantiate the expander with the playlist id and db
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
							currentPlaylist.name);
					if(expander != null) {
						
						// expand with the currently loaded playlist 
						String[] files = res.getStringArray(filesResourceId);
						String[] titles = res.getStringArray(titlesResourceId);
						String[] descriptions = res.getStringArray(descriptionsResourceId);
						String[] trackTypes = res.getStringArray(trackTypesResourceId);
						
						// copy the playlist's fields onto the expander
						expander.description = currentPlaylist.description;
						expander.version = currentPlaylist.version;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						
						expandedPlaylist = expander.expand(files, titles, 
								descriptions, trackTypes).build();
					}
				}
			}

			// A CANCEL arriving during expand() is caught here and wins over any result.
			if(this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// if playlist is null, broadcast error and finish
			if(expandedPlaylist != null) {
				// At this point currentPlaylist still refers to the loaded playlist; it is swapped
				// for expandedPlaylist just below, which AudioService gets now.
				setStatus(PlaylistStatus.EXPANDED);
				// update audio service's copy of playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// broadcast PLAYLIST_EXPANDED
				if(expandedPlaylist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);			
				
					// The save starts only after the EXPANDED broadcast, so receivers see the
					// status move from EXPANDED to SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		} else if(ACTION_SAVE.equals(action)) {
			// SAVING is set before the filename is checked; savePlaylist overwrites it with
			// ERROR_SAVING on bad input.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);			
		} else if(ACTION_CANCEL.equals(action)){
			// All cancel work happens in onStartCommand; this queued copy has nothing left to do.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			String action = intent.getAction();
			
			// This runs before queuing, so it can reach a loader or expander that is busy on the
			// worker thread.
			if(ACTION_CANCEL.equals(action)) {
				// mark expander or loader as cancelled
				this.cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a running or pending loader or
				// expander.
				stopSelf();
			}
		}
		
		// queues the intent for onHandleIntent(intent)
		return super.onStartCommand(intent, flags, startId);
	}

}
