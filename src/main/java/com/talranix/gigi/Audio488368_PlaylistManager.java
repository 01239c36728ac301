/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome as a
 * local broadcast and writing the current status name to shared preferences so other components
 * can query it through the static helpers. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expander or savePlaylist, and every path calls setStatus before broadcasting
 * so the broadcast carries the new status. Cancellation arrives through onStartCommand on the main
 * thread and flags the loader and expander, which the worker checks once the work returns.
 * Expanding and saving both start from the static currentPlaylist, so a load or expand must have
 * succeeded first.
 */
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

public class Audio488368_PlaylistManager extends IntentService {
	/**
	 * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names.
	 */
	private static final String ACTION_PREFIX = 
		"com.talranix.gigi.Audio488368.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX =
		"com.talranix.gigi.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME =
		"com.talranix.gigi.Audio488368.PlaylistManager";
	/**
	 * The one key that setStatus writes and readStatus reads, holding a PlaylistStatus constant
	 * name.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	//----------------------------------------------------------
	// PUBLIC CONSTANTS
	//----------------------------------------------------------

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
		+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
		+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * read as the base for expanding and saving.
	 */
	private static Playlist currentPlaylist = null;

	public Audio488368_PlaylistManager() {
		super("Audio488368_PlaylistManager");
	}
	
	//----------------------------------------------------------
	// Instance vars
	//----------------------------------------------------------

	private LocalBroadcastManager broadcaster = null;
	/**
	 * Mirrors the value setStatus stores; volatile because onDestroy and onStartCommand read it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it after
	 * their work returns.
	 */
	private volatile boolean cancelled = false;
	
	//----------------------------------------------------------
	// STATIC METHODS
	//----------------------------------------------------------

	static Intent createLoadIntent(Context packageContext,
		String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
			Audio488368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true while an
		// expand is running.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREFERENCES_KEY_STATUS)) {
			String tmp = prefs.getString(PREFERENCES_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(tmp);
		}
		
		return retVal;
	}

	//----------------------------------------------------------
	// OVERRIDDEN IntentService METHODS
	//----------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while status is SAVING so a save in progress can finish, whereas a
	 * running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// If either loading or expanding and we're not saving
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
			&& (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
						((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Success!  Let the world know!
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out so receivers calling
							// getCurrentPlaylist find the new playlist.
							Audio488368_PlaylistManager.setCurrentPlaylist(playlist);
							AudioService.onPlaylistLoaded(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// We failed.  Let's make some noise!
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist nothing is expanded, playlist stays null and the branch
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist baseP = currentPlaylist;
				String baseId = (baseP != null) ? baseP.id : null;
				Playlist playlist = null;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// An empty filename turns saving off; a null filename still allows doSave, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean doSave = (("".equals(filename)) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Expand!
				if ((baseP != null) && this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
					playlist = null;
					return;
				} else if (baseP != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(baseP.id,
								baseP.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] dynamicTrackTypes = res.getStringArray(trackTypesResId);
							
							// Carries the modes and the metadata over to the expanded playlist.
							this.expander.shuffleMode =
								baseP.shuffleMode;
							this.expander.description =
								baseP.description;
							this.expander.repeatMode =
								baseP.repeatMode;
							this.expander.author =
								baseP.author;
							
							playlist = this.expander.expand(files, titles, descriptions,
									dynamicTrackTypes)
								.build();
						}
					}
				}
				
				// Covers a cancel that reached the expander while expand was running.
				if ((baseP != null) && (this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				} else if (playlist != null) {
					// Expansion was successful so it doesn't matter
					// whether we were asked to save or not.
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the expanded playlist, which currentPlaylist then becomes too.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Success!  Let the world know!
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio488368_PlaylistManager.setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					
					// Now try to save if that's what we're supposed to do
					if (doSave) {
						// Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
						// each with its own broadcast.
						savePlaylist(playlist, filename);
					} // ELSE: Nothing.
				} else {
					// The expand failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null one gives ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so the flags reach the worker
		// without waiting behind queued intents; the intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Get rid of us
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	//----------------------------------------------------------
	// HELPER METHODS
	//----------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
	
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus errStatus = PlaylistStatus.ERROR_LOADING;

			try {
				long startMSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMSecs = startMSecs - this.loader.timestamp;
					if ((maxAgeMSecs <= 0L) ||
						((ageMSecs >= 0) && (ageMSecs <= maxAgeMSecs)))
					{
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				errStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errStatus);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(errStatus);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces this.loader with one wrapping the playlist, so onDestroy's SAVING check applies to
	 * this save. Success returns early; a null playlist, an empty or null filename and an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
			
					// Yay!
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// We can only get here on failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so callers must call setStatus first; the filename and playlist id
	 * are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that usually
	 * follows and readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
}
