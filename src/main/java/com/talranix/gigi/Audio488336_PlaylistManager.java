/*
 * Loads, expands and saves one playlist as an IntentService, so the work in onHandleIntent runs
 * one request at a time on a worker thread. Progress is kept as a PlaylistStatus, both in a field
 * and in private SharedPreferences, so the static getStatus helpers can read it from any context.
 * Results go out as local broadcasts. A successful load or expand replaces the static
 * currentPlaylist and notifies AudioService. Expand and save both act on currentPlaylist, so a
 * load or setCurrentPlaylist has to come first. A cancel request is handled on the main thread in
 * onStartCommand by flagging the shared loader and expander, and the worker checks those flags
 * once its work returns.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488336_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so it always refers to the most recent file
	 * operation; onStartCommand and onDestroy reach into it from the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action; the worker checks it after a load returns and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any single service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate, which runs before any intent is handled, so every broadcast below has
	 * it.
	 */
	private LocalBroadcastManager broadcastManager; 

	public Audio488336_PlaylistManager() {
		super("Audio488336_PlaylistManager");
	}
	
	/**
	 * onHandleIntent falls back to one day when the max-age extra is absent; this helper always
	 * supplies the extra, so loads started from it never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio488336_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
	 * IOException occurs. Every path except cancel records a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load runs, so a cancel arriving on the main thread can mark
		// this loader while it is still working.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, and the file's age is measured against
				// loader.timestamp after the load.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// No status is set here for a cancelled load. The caller checks for cancellation
				// itself and reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days old,
				// elapsedTime is 172,800,000, which exceeds the limit, so the result is STALE; a
				// timestamp in the future gives a negative value and is also STALE.
				long elapsedTime = currentMillis - loader.timestamp;
				if (maxAgeMillis > 0
						&& (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename ends as ERROR_SAVING plus an error broadcast; the
		// filename, possibly null, is passed along as it is.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load; because status is SAVING during the write,
		// onDestroy leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				//Send a broadcast message to anyone who is listening
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns a getStatus call from another component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports whatever status is current, so callers set the failure status first, for example
	 * CANCELLED_LOADING before reporting a cancelled load.
	 */
	private void broadcastError(String filename, String playlistId) {
        //Send a broadcast message to anyone who is listening
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null) {
       		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until the first setStatus has stored a value; after that, the stored enum
	 * name is read back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is not saving and is still running or pending is marked cancelled; a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (this.ACTION_CANCEL.equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation takes priority over the load result. It is signalled by the service
				// flag, by the loader's state, or by the state of an expander kept from an earlier
				// expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
	                //Send a broadcast message to anyone who is listening
	                Intent broadcastIntent = new Intent();
	                // The status attached here is the one loadPlaylist recorded: STALE, NOT_FOUND
	                // or ERROR_LOADING.
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
	                //Send a broadcast message to anyone who is listening
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Set before AudioService is told and before the broadcast goes out, so
	                // receivers calling getCurrentPlaylist get the new playlist.
	                currentPlaylist = playlist;
	                AudioService.onPlaylistLoaded(playlist);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylistAfterExpanding = false;
				// A save is requested only when the filename is not empty; a null filename passes
				// this check, and savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylistAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and name and copies
						// its description, author, category and version, so the expanded playlist
						// keeps the same identity and metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;
							// The four arrays are passed in a fixed order: files, titles,
							// descriptions, then track types.
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel is checked before a null result, so a cancelled expand is reported as
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					//The new (expanded) playlist should be broadcast.
	                //Send a broadcast message to anyone who is listening
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                currentPlaylist = newPlaylist;
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs after the expanded broadcast has gone out, so status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist immediately replaces this status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
    /**
     * Name of the preferences file that holds the STATUS key shared by setStatus and getStatus.
     */
    private static final String PREFS_NAME =
            "com.talranix.gigi.Audio488336.PlaylistManager";
    /**
     * Shared by the action and broadcast names; the extras use their own separate prefix.
     */
    private static final String ACTION_PREFIX =
            "com.talranix.gigi.Audio488336.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.talranix.gigi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

}
