/*
 * Loads, expands and saves a single playlist on the service's worker thread and reports each
 * outcome to the app through local broadcasts. Callers send intents with a LOAD, EXPAND, SAVE or
 * CANCEL action. onStartCommand handles CANCEL on the main thread by flagging cancellation and
 * stopping the active loader or expander. onHandleIntent handles the other actions one at a time.
 * The loaded or expanded playlist lives in a static field that AudioService callbacks and the
 * static accessors share. Every step also writes a status name to shared preferences, so
 * readStatus and the is* helpers can query progress without a service instance.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488335_PlaylistManager extends IntentService {
	/**
	 * Extra keys use a different stem from the action and broadcast prefixes, so senders must
	 * build them from EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.talranix.gigi.Audio488335.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.talranix.gigi.Audio488335.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.extra.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Preferences file where setStatus stores the status name under the key "STATUS".
	 */
	private static final String SHARED_PREFS = "com.talranix.gigi.Audio488335.PlaylistManager";


	/**
	 * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy, on the main thread, can
	 * cancel whichever loader is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the stem common to ACTION_PREFIX and BROADCAST_PREFIX, without the trailing
	 * "action." or "broadcast." part.
	 */
	public static String getActionPrefix() {
		return "com.talranix.gigi.Audio488335.PlaylistManager.";
	}

	public Audio488335_PlaylistManager() {
		super("Audio488335_PlaylistManager");
	}


	/**
	 * Sends the ERROR broadcast carrying the current status name, so receivers can tell which
	 * phase failed; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {


		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default is 24 hours, 86,400,000 ms; createLoadIntent passes 0, which turns
				// off the staleness check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The cancel check runs after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null playlist covers a stale file, a missing file, an I/O error and a failed
					// load. The STATUS extra below tells receivers which one it was.
					boolean loadedSuccessfully = (playlist != null);
					if (loadedSuccessfully) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is set before AudioService and the receivers are
							// told, so a getCurrentPlaylist call from either returns the new
							// playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							intent2.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						intent2.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						intent2.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a setCurrentPlaylist call during the expansion does not
				// change the playlist being expanded.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// Each of the four array resource ids defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (intent.getBooleanExtra(
							EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) && !"".equals(filename));



					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final android.content.res.Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// handled on the main thread can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

								// The metadata fields are copied onto the expander here because
								// its constructor receives only the id and the name.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expander.category = playlist.category;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();						
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist. currentPlaylist is switched to it just
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						// Saving runs after the EXPANDED broadcast; savePlaylist then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist was loaded or set beforehand, so the error carries
					// neither an id nor a filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Passes the static playlist through; a null playlist or a missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent; super still queues the intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader, replacing the field, and on success sends
	 * PLAYLIST_SAVED; an IOException leads to ERROR_SAVING and the ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);

					intent2.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Returns null when the load was cancelled or failed, the data is stale, the file is missing, or
	 * an I/O error occurs. In each case except a cancelled load, the status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The timestamp is taken before loading and compared with the loader's own
				// timestamp to get the data's age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that was only cancelled leaves the status at LOADING; the caller then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, with a maxAge of 86,400,000 and data 90,000,000 ms old, the age
				// exceeds the limit and the result is STALE with null returned; a negative age is
				// also stale; a maxAge of 0 or less skips the check.
				long howOldIsLoaderMillis = timestamp - loader.timestamp;
				if (maxAgeMillis > 0 && (howOldIsLoaderMillis < 0 
						|| howOldIsLoaderMillis > maxAgeMillis)) {
					// playlist data is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
		
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; setStatus writes enum names, so valueOf
	 * reads them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(SHARED_PREFS, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	/**
	 * Updates the field and the preferences together; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio488335_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * The max age of 0 turns off the staleness check, so a saved file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio488335_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Counts an expansion as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
		status == PlaylistStatus.LOADING || 
		status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true for SAVING and also for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 
		status == PlaylistStatus.SAVING || 
		status == PlaylistStatus.EXPANDING;		
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;			
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The loader is left alone while the status is SAVING, so a save in progress is not cancelled;
	 * a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
