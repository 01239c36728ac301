/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the instance field and in shared preferences, so the static helpers can read progress
 * from any context. The current playlist lives in a static field that later expand and save
 * intents work from, so a successful load (or setLoadedPlaylist) must come first. Cancel intents
 * are intercepted in onStartCommand on the main thread, which sets flags that the worker checks
 * after each long step.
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

public class Audio488326_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds only the STATUS key, so the last status outlives this service
	 * instance, which stops once its queue drains.
	 */
	private static final String PREFS_NAME = "com.talranix.gigi.Audio488326.PlaylistManager";
	private static final String PACKAGE_PREFIX = "com.talranix.gigi.Audio488326.PlaylistManager.";
	private static final String FILENAME_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String STATUS_PREF_KEY = "STATUS";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so the playlist survives the service being destroyed between intents; load and expand
	 * replace it, and save reads it.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String LOAD_PLAYLIST_ACTION = PACKAGE_PREFIX + "action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = PACKAGE_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXPAND_ACTION = PACKAGE_PREFIX + "action.EXPAND";
	
	static final String FILES_RES_ID_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_ID_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS_INTENT_NAME = "com.talranix.gigi.PlaylistManager.extra.STATUS";
	
	static final String LOAD_ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expansionTask;
	private volatile PlaylistStatus status;
	/**
	 * Once set, this stays true for the rest of this instance's life, so any load or expand intent
	 * still queued to it ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an explicit intent addressed to this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio488326_PlaylistManager.class);
		i.putExtra(FILENAME_INTENT_NAME, filename);
		// 0 disables the age check
		i.putExtra(MAX_AGE_MILLISECS_INTENT_NAME, 0L);
		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. Cancelled
	 * loads leave the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the measured
				// age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistTask.load(this, filename);

				if (playlistTask.isCancelled() || playlistTask.hasFailed()) {
					// A cancelled load leaves the status alone so that onHandleIntent can record
					// CANCELLED_LOADING itself.
					if (!playlistTask.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				
				// For example, a timestamp 3600000 ms old with the one-day default is fresh, while
				// 90000000 ms is stale. A timestamp later than now gives a negative age, which
				// also counts as stale. A maximum of 0 skips the check entirely.
				long playlistAge = currentTimeMillisecs - playlistTask.timestamp;
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = playlistTask.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return result;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a string that matches no constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(STATUS_PREF_KEY)) {
				String statusString = settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename before writing anything. On success it
	 * sends PLAYLIST_SAVED carrying the filename; on IOException it sends the error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistTask = new Playlist.PlaylistLoader(playlist);
		if (playlistTask == null) {
			return;
		}
		
		try {
			playlistTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(FILENAME_INTENT_NAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already in place when the broadcast
	 * that follows goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(STATUS_PREF_KEY, status.name());
				settingsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must set the status before calling this. The filename and
	 * the playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(LOAD_ERROR_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_INTENT_NAME, status.name());
		if (filename != null)
			i.putExtra(FILENAME_INTENT_NAME, filename);
		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_INTENT_NAME, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy both here and in isSaving, so a check of either one sees an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	public Audio488326_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio488326_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left running. Otherwise a running or pending
		// loader is marked CANCELLED by setting its state directly. A running or pending expansion
		// is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null && (playlistTask.isRunning() || playlistTask.isPending())) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expansionTask != null && (expansionTask.isRunning() || expansionTask.isPending())) {
			expansionTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(FILENAME_INTENT_NAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_INTENT_NAME, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of three cancellation sources turns the result into CANCELLED_LOADING with an
			// error broadcast, even if a playlist was returned.
			if (cancelled
					|| (playlistTask != null && playlistTask.isCancelled())
					|| (expansionTask != null && expansionTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(STATUS_INTENT_NAME, status.name());
				i.putExtra(FILENAME_INTENT_NAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before AudioService is notified and before the broadcast, so any receiver
				// calling getLoadedPlaylist already sees the new list.
				loadedPlaylist = playlist;
				AudioService.onPlaylistLoaded(playlist);
				i.putExtra(FILENAME_INTENT_NAME, filename);
				i.putExtra(PLAYLIST_ID_INTENT_NAME, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		else
			if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist originalList = loadedPlaylist;
				String playlistId = null;
				
				if (originalList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = originalList.id;

				// A missing extra leaves 0, which is not a valid resource id for getStringArray
				// below.
				int filesResId = intent.getIntExtra(FILES_RES_ID_INTENT_NAME, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_INTENT_NAME, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_INTENT_NAME, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_INTENT_NAME, 0);
				String filename = intent.getStringExtra(FILENAME_INTENT_NAME);
				// Saving happens only when the flag is set and the filename is not the empty
				// string; a null filename still reaches savePlaylist, which then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_INTENT_NAME, false));
		
				// Checks the flag before any resources are read, so a cancel that arrived earlier
				// skips the expansion work.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalList.id);
					return;
				}
				else if (originalList != null) {
					Resources resources = getResources();
					if (resources != null) {
						
						// The expander receives the id and name through its constructor and the
						// remaining metadata by assignment, so the expanded list keeps the
						// original's identity.
						expansionTask = new Playlist.PlaylistExpander(originalList.id, originalList.name);
						
						if (expansionTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
			
							expansionTask.description = originalList.description;
							expansionTask.author = originalList.author;
							expansionTask.version = originalList.version;
							expansionTask.category = originalList.category;
							
							playlist = expansionTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel from onStartCommand or onDestroy that arrived while expand was
				// running, before any result is published.
				if (expansionTask != null && expansionTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the static playlist so that a later SAVE intent writes the expanded
					// version.
					loadedPlaylist = playlist;
					i.putExtra(PLAYLIST_ID_INTENT_NAME, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				// first, then PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else
				if (SAVE_PLAYLIST_ACTION.equals(action)) {
					// savePlaylist sets SAVING again; it saves whatever the static field holds,
					// which is null if nothing was loaded.
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(FILENAME_INTENT_NAME);
					savePlaylist(loadedPlaylist, filename);
				}
				else if (CANCEL_ACTION.equals(action)) {
					// Cancellation is handled in onStartCommand
				}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread before the intent is queued, so a job already running on
		// the worker sees the flags at once. stopSelf ends the service, which leads to onDestroy.
		// The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistTask != null) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expansionTask != null) {
				expansionTask.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
