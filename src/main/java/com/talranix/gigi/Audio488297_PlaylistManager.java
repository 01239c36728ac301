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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.<br>
 * <br>
 * The caller can start the PlaylistManager using {@link android.content.Context#startService(Intent)}, e.g. with the intent from {@link #createLoadIntent(Context, String)}.<br>
 * <br>
 * To cancel a task already started, send the cancel action to this service.<br>
 * The PlaylistManager will self-stop when the cancel action is received.<br>
 * <br>
 * To monitor the current status of a task, use {@link Audio488297_PlaylistManager#getStatus(ContextWrapper)}<br>
 * <br>
 * Results of actions are broadcast back through the {@link LocalBroadcastManager}.<br>
 * Register a BroadcastReceiver to listen for these broadcasts.<br>
 * </p>
 *
 * <p>
 * IntentService runs the actions off the UI thread.<br>
 * Note that this is set up to handle one task at a time only.<br>
 * </p>
 */
public class Audio488297_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent is still using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	static final String PREFIX = "com.talranix.gigi.Audio488297.PlaylistManager.";
	
	// action names - received by this service
	private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// extra parameters - received with action names above
	private static final String EXTRA_FILENAME       = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE        = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID   = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRS_RES_ID  = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND  = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED    = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED     = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR              = PREFIX + "broadcast.ERROR";

	// extra info - sent with broadcasts above
	private static final String EXTRA_STATUS        = "com.talranix.gigi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID   = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio488297_PlaylistManager() {
		super("Audio488297_PlaylistManager");
	}

	/**
	 * Gets the prefix for all actions and broadcasts.
	 * 
	 * @return
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD with the given file name,
	 * without a limit on the age of the saved playlist.
	 * If the service is already performing a task this action will be queued.
	 *
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio488297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
		// extra gets the one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * <p>
	 * Loads the playlist saved in the given file.
	 * <br>
	 * <br>
	 * Returns null if loading was cancelled or failed, or if the saved playlist is older than maxAge.
	 * </p>
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, a file saved 90,000,000 ms earlier with a maxAge of 86,400,000 is
				// STALE.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (loader.isCancelled())
					return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.timestamp;
				// a max age of 0 or less disables the age check
				if (maxAge > 0) {
					// A negative age means the saved timestamp is later than now. It is treated as
					// stale rather than fresh.
					if ((age < 0) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * <p>
	 * Returns the current status of a PlaylistManager task, as last stored in the shared preferences.
	 * <br>
	 * <br>
	 * Returns UNKNOWN if no status was stored yet.
	 * </p>
	 * 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus, or this always
		// returns UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.talranix.gigi.Audio488297.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant, so renaming a constant affects previously saved values.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	/**
	 * These helpers read the persisted status, so they report the last state set even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING)
				|| (status==PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING)
			|| (status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the in-memory Playlist that will be available to whatever thread needs the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Returns the in-memory Playlist that was available to whatever thread needs the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether a cancellation was requested, stops the processing of the IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because an intent sent to onHandleIntent
			// would wait in the queue behind the task it is meant to cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also drops any intents still queued after the running task.
				stopSelf();	
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Initializes the PlaylistManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field also does saving, so a save in progress is not cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Performs the action requested. Processing will be blocked while this method runs.
	 * Starting this service while this method is running will cause the intent to be queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, /*86,400,000*/86400000); // Default max age = 1 day
				// With a null filename, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is rechecked after the load, because onStartCommand can set
					// these flags from the main thread while loading runs.
					if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
						if (playlist != null) {
							// Found fresh playlist on disk- broadcast it to listener.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Found stale or no playlist on disk - broadcast that it was not loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status that loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot keeps a concurrent setCurrentPlaylist from changing the source
				// playlist during expansion.
				final Playlist builtInPlaylist = currentPlaylist;
				if (builtInPlaylist != null) {
					final String playlistId = builtInPlaylist.id;
					// All four resource ids must be supplied. A missing extra gives 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean toSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (builtInPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(builtInPlaylist.id, builtInPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] tracktypes = resources.getStringArray(tracktypesResId);
									expander.description = builtInPlaylist.description;
									expander.author = builtInPlaylist.author;
									expander.version = builtInPlaylist.version;
									expander.category = builtInPlaylist.category;
									expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, builtInPlaylist.id);
						return;
					}
					// A cancelled expander takes precedence over any result, and the return skips
					// saving.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// read the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The SAVED or error broadcast is sent after the EXPANDED broadcast.
						if (toSave)
							savePlaylist(expandedPlaylist, filename); // saves and broadcasts the result
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current when the intent is handled. A null
				// playlist yields ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves the given playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		final boolean ok = !(playlist == null) && !(filename == null) && !"".equals(filename);
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy see the save through the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returning here skips the error path below, which is reached on invalid arguments
				// or a failed save.
				return;
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);						
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.talranix.gigi.Audio488297.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, which is acceptable on the worker thread, so
				// getStatus sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
