/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they reach the
 * queue. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can poll it through getStatus and the is* helpers. Each step reports its
 * outcome with a local broadcast carrying the filename, the playlist id or the status name. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService. Expand
 * and save then work from that static playlist, so it must have been set by a load, an earlier
 * expand or setCurrentPlaylist.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service which loads, expands and saves audio playlists.
 */
public class Audio488369_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result goes through it, so results reach only receivers
	 * registered in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// save the current playlist in case needed for
	// re-expansion
	private static Playlist currentPlaylist;

	// status relevant to playlists, is set to prefs, in order to be
	// able to communicate it with Activities, which don't have a direct
	// connection to this service.
	private static final String STATUS_PREFS = "com.talranix.gigi.Audio488369.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.talranix.gigi.Audio488369.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_IO_ERROR = BROADCAST_PREFIX
			+ "ERROR";
	private static final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// set once a cancel request has been received
	private volatile boolean cancelled;

	// last status set by this service, also stored in the preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// obtain handle to workers so they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio488369_PlaylistManager() {
		super("Audio488369_PlaylistManager");
	}

	/**
	 * Builds a load request for the given file, ready for startService; the max age is set
	 * explicitly because onHandleIntent uses its own default when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audio488369_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME,
				playlistFileName);
		// a max age of 0 disables the age check
		long defaultMaxAge = 0;
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
		return load;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while status is SAVING because savePlaylist reuses the loader
	 * field for the write; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// stop workers that are still busy, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Requests arrive here one after another on a single worker thread; an intent with any other
	 * action, including a queued cancel, passes through with no effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {

			// checks if this is a load playlist request
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 86400000 ms, one day; createLoadIntent always
				// sets 0, which turns the check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// An empty or missing name fails at once; the error broadcast carries
				// ERROR_LOADING because broadcastError reads the status field set just before.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading returns so that a cancel arriving mid-load, which sets the
				// flag or the worker's state from the main thread, ends with CANCELLED_LOADING
				// instead of a result; an expander left cancelled by an earlier expand also
				// counts.
				if (cancelled || (loader!=null && loader.isCancelled())
						|| (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						 broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored before AudioService is told and before the broadcast, so
				        // receivers that call getCurrentPlaylist see the new playlist.
				        currentPlaylist =  playlist;
				        AudioService.onPlaylistLoaded(playlist);
				        
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					 broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        // A null playlist means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
			        // and the status name tells receivers which.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else  if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// work on the playlist that is current when the request starts
				Playlist sourcePlaylist = currentPlaylist;
				// The local snapshot keeps the source fixed even if the static field is replaced
				// while the expansion runs.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// resource ids of the arrays used for expansion
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				

				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				Playlist newPlaylist = null;

				// A cancel received before the work begins ends the request here, reporting the
				// source playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before the resource lookups so onStartCommand and
						// onDestroy can cancel it while it runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);

						if (expander != null) {
							// Any resource id missing from the intent arrives here as 0.
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descResId);
							trackTypes = res.getStringArray(trackTypesResId);

							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.version = sourcePlaylist.version;
							expander.category = sourcePlaylist.category;

							newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				boolean save = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than empty; a missing filename passes
				// this test and is then rejected inside savePlaylist with ERROR_SAVING.
				save = !("".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// Cancellation is checked before the result, so a playlist built by a cancelled
				// expander is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, sourcePlaylist.id);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Later expand and save requests work on the expanded playlist from here
						// on.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get that before SAVED
					// or a save error.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// cancel requests are handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the worker thread is busy with the
		// running request and would only reach a queued cancel after that request ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// This flag is only ever set to true, so it stays set for the rest of this service
			// instance.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			this.stopSelf();
		}

		// Passing the cancel intent on queues it as well; onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads without cancellation or failure and is fresh
	 * enough; each other path sets the matching status and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
				loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before the load so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageInMillis = now - loader.timestamp;
				// A max age of 0 or less skips the check. With a limit of 86400000 and a timestamp
				// 90000000 ms before now, the age exceeds the limit and the result is STALE; a
				// timestamp later than now gives a negative age, also STALE.
				if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Reads the last status any instance wrote, giving UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		
		if (prefs!=null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

/**
 * Lets other components replace the playlist that expand and save requests work on.
 */
static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
}
	/**
	 * On success sets SAVED and broadcasts the filename; a missing playlist or filename, or an
	 * IOException from the write, gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field, which onDestroy leaves alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			 broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the caller broadcasts,
	 * and a receiver that calls getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit!=null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
		
	}
	/**
	 * All failures use this one action; the status extra, read from the field, tells them apart,
	 * which is why callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		 Intent broadcast = new Intent();
		 broadcast.setAction(BROADCAST_IO_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		// LOADING and EXPANDING both count as loading.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving too, since an expand request can end with a save.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
