/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and under the "STATUS" key
 * of a private SharedPreferences file, so the static query helpers can read it from other
 * components. LOAD fills the static currentPlaylist and notifies AudioService. EXPAND builds a new
 * playlist from string-array resources on top of currentPlaylist and may then save it, while SAVE
 * writes currentPlaylist to a file. Outcomes go out as local broadcasts, and a CANCEL intent is
 * acted on in onStartCommand on the main thread, before it is queued.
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

public class Audio488293_PlaylistManager extends IntentService {

	/**
	 * Last status this instance set; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent on the main thread and never reset, so once set it affects every
	 * later LOAD and EXPAND in this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the current load or save, kept in a field so CANCEL and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the current EXPAND, reachable from CANCEL and onDestroy in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist shared across the process: replaced by LOAD and EXPAND results and by
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio488293_PlaylistManager() {
		super("Audio488293_PlaylistManager");
	}

	/**
	 * Reads the status persisted by setStatus, so callers without this instance can see it;
	 * returns UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.talranix.gigi.Audio488293.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.talranix.gigi.Audio488293.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, unlike the 86400000 ms (24 hour)
	 * default that onHandleIntent uses when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.talranix.gigi.Audio488293.PlaylistManager.action.LOAD", null, context, Audio488293_PlaylistManager.class);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads filename through a new PlaylistLoader and turns the outcome into a status; only the
	 * FRESH path calls createPlaylist, so every other outcome returns null. The loader is stored
	 * in the field before load so a concurrent CANCEL can reach it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; a cancellation sets no status here and is detected by the caller,
				// while a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// With maxAgeMillis 86400000, a timestamp 90000000 ms before now gives STALE. A
				// timestamp in the future gives a negative age, which is also STALE. A max age of
				// 0 or less skips the check.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all leave saved false and end
	 * in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the field, but onDestroy does not cancel it while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						saved = true;
						Intent intent = new Intent();
						intent.setAction("com.talranix.gigi.Audio488293.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.talranix.gigi.Audio488293.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers set the status first; filename and playlistId
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.talranix.gigi.Audio488293.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this, so it has to be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so a save can run on; otherwise a
		// running or pending loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL has no branch here: onStartCommand has already acted on it, and the queued CANCEL
	 * intent falls through unhandled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talranix.gigi.Audio488293.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename is checked, so an empty filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority: even a successfully loaded playlist is dropped
					// if the flag, the loader or a leftover expander reports cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talranix.gigi.Audio488293.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before AudioService and receivers are told, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcast.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached whenever loadPlaylist returned null; the status extra carries
						// the reason, such as NOT_FOUND or STALE.
						Intent broadcast = new Intent();
						broadcast.setAction("com.talranix.gigi.Audio488293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.talranix.gigi.Audio488293.PlaylistManager.action.EXPAND".equals(action)) {
				// The base is currentPlaylist; with none loaded, the request goes straight to
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				String filename = "";
				String playlistId = null;
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// The four resource ids are read with a default of 0 and passed to expand as
					// files, titles, descriptions and track types.
					int resFilesId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", 0);
					int resTitlesId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resDescriptionsId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resTrackTypesId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs a filename other than "" and the
					// SAVE_AFTER_EXPANDING flag, which defaults to false.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived earlier aborts before any resources are read; the
					// return skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist == null) {
						} else {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the original id and name, and the
								// remaining metadata is copied from the original before expand
								// runs.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(resFilesId);
									String[] titles = resources.getStringArray(resTitlesId);
									String[] descriptions = resources.getStringArray(resDescriptionsId);
									String[] trackTypes = resources.getStringArray(resTrackTypesId);
									expander.description = originalPlaylist.description;
									expander.source = originalPlaylist.source;
									expander.author = originalPlaylist.author;
									expander.version = originalPlaylist.version;
									expander.category = originalPlaylist.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build(); //may be null
								}
							}
						}
					}
					// Checked before the result, so a cancellation during expand is reported even
					// if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talranix.gigi.Audio488293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so listeners hear of the new playlist
						// first; savePlaylist then moves status through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.talranix.gigi.Audio488293.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
	 * expander the worker is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.talranix.gigi.Audio488293.PlaylistManager.action.CANCEL".equals(action)) {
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
