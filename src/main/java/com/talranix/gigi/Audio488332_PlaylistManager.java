/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, which handles the
 * LOAD, EXPAND and SAVE intents in arrival order. Each step writes its status both to the status
 * field and to SharedPreferences, so any component can query progress through readStatus and the
 * is* helpers. Results go out as local broadcasts. The static currentPlaylist hands a loaded
 * playlist to a later EXPAND or SAVE, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * intercepted on the main thread in onStartCommand, and onHandleIntent checks the flags it sets
 * once the work returns.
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

/**
 * @remarks Loads, expands, and saves playlists. Reports the status of playlist
 *          changes, such as progress or errors, with local broadcast
 *          messages. Only one intent at a time is processed by this service.
 * @see PlaylistStatus
 */
public class Audio488332_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy change the loader's state from the main thread
	 * while the worker thread is running it; load and save both store their loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true; nothing in this class clears it, so LOAD or EXPAND intents handled
	 * later by the same instance take their cancellation branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts read it as
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist stays available after the service instance is destroyed and to
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;

	public Audio488332_PlaylistManager() {
		super("Audio488332_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.talranix.gigi.Audio488332.PlaylistManager.action.LOAD", null, context,
				Audio488332_PlaylistManager.class);
		i.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the cached file however old it is, unlike the
		// 24-hour default onHandleIntent uses when this extra is absent.
		i.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * @brief This function is called by onHandleIntent() to do the actual load.
	 * 
	 * @param file
	 *            Name of playlist file to load.
	 * @param maxAgeMillis
	 *            Maximum age of playlist file in milliseconds.
	 * @return Loaded Playlist, or null if error.
	 * 
	 * @remarks Loads playlist from file. If all is ok, the status, returned
	 *          by readStatus(), is set to FRESH, otherwise it may be one of
	 *          the following: ERROR_LOADING, NOT_FOUND, STALE.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		if (null == loader) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before load() so the file's age is measured from when loading started.
			long now = java.lang.System.currentTimeMillis();
			loader.load(this, file);

			// loader.load() can be cancelled at any time from another
			// thread, by modifying the corresponding state of loader. Check if
			// that has happened.
			if (loader.isCancelled() || loader.hasFailed()) {
				// On cancellation status is not changed here. It stays LOADING, and onHandleIntent
				// reports the cancellation.
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which is
			// fresh for a max age of 86,400,000 but STALE for a max age of 50,000.
			long ageInMillis = now - loader.timestamp;

			// If maxAgeMillis <= 0, always use cached file.
			// If maxAgeMillis > 0, check if cached file age is too old,
			// or system clock has been changed to wrong time (ageInMillis < 0).
			if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told when onHandleIntent stores currentPlaylist and broadcasts.
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any component whether or not the service is
	 * running; a missing key yields UNKNOWN, and a stored string that names no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.talranix.gigi.Audio488332.PlaylistManager", MODE_PRIVATE);
		PlaylistStatus m = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			m = PlaylistStatus.valueOf(s);
		}
		return m;
	}

	public static String getActionPrefix() {
		return "com.talranix.gigi.Audio488332.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio488332_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist skips the write and ends in ERROR_SAVING with an
	 * error broadcast; a successful write broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (null == playlist || null == filename || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus m) {
		this.status = m;
		SharedPreferences prefs = getSharedPreferences(
				"com.talranix.gigi.Audio488332.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", m.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failing status before
	 * calling this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus m = readStatus(context);
		return (m == PlaylistStatus.LOADING || m == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus m = readStatus(context);
		return (m == PlaylistStatus.SAVING || m == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so an ongoing save is not marked
		// cancelled.
		if (PlaylistStatus.SAVING != status && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.talranix.gigi.Audio488332.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
			// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms and applies only when the extra
			// is absent.
			long maxAgeMillis = intent.getLongExtra(
					"com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // 24
																			// hours
			Playlist playlist = null;
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return; // must return since filename is used below
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			// This check must come before the null check, because loadPlaylist returns null on
			// cancellation without changing the LOADING status.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else if (null == playlist) {
				Intent i = new Intent();
				i.setAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING or STALE.
				i.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			} else if (null != playlist) {
				Intent i = new Intent();
				i.setAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before AudioService is told and before the broadcast, so receivers
				// calling getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				AudioService.onPlaylistLoaded(playlist);
				i.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
				i.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if ("com.talranix.gigi.Audio488332.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on the playlist already held in currentPlaylist; without one it
			// fails at once with ERROR_EXPANDING.
			Playlist loadedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String loadedPlaylistId = null;
			if (loadedPlaylist != null) {
				loadedPlaylistId = loadedPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			// get string array resource IDs
			int filesRes = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesRes = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descRes = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesRes = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			String filename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so SAVE_AFTER_EXPANDING set to true
			// with no filename leads to savePlaylist reporting ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							loadedPlaylist.id, loadedPlaylist.name);
					if (null == expander) 
						return;
					String[] files = res.getStringArray(filesRes);
					String[] titles = res.getStringArray(titlesRes);
					String[] descs = res.getStringArray(descRes);
					String[] trackTypes = res.getStringArray(trackTypesRes);

					expander.description = loadedPlaylist.description;
					expander.version = loadedPlaylist.version;
					expander.category = loadedPlaylist.category;
					expander.author = loadedPlaylist.author;
					// The expander copies its metadata fields from the loaded playlist and builds
					// a new Playlist from the four resource arrays.
					expandedPlaylist = expander.expand(files, titles, descs,
							trackTypes).build();
				}
			}
			// onStartCommand can cancel the expander from the main thread while expand() runs, so
			// the result is discarded in that case.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs after currentPlaylist is replaced and PLAYLIST_EXPANDED is sent,
				// so a failed save does not undo the expansion.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, loadedPlaylistId);
			}
		} else if ("com.talranix.gigi.Audio488332.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.talranix.gigi.Audio488332.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talranix.gigi.Audio488332.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
