package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Intent service that loads, expands and saves one playlist at a time and broadcasts the results
// locally. The last status is also stored in the shared preferences, so that it can be read
// statically by the other components.
public class Audio488323_PlaylistManager extends IntentService {

	// Basic action prefix.

	private static final String ACTION_PREFIX = "com.talranix.gigi.Audio488323.PlaylistManager.";

	// Basic prefix of the intent extras.

	private static final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.";

	// Intent transaction related data identifiers.

	// Playlist filename when loading/saving.
	//
	private static final String EXTRA_PARAM1 = EXTRA_PREFIX + "extra.FILENAME";

	// Maximum age for the saved playlist file.
	//
	private static final String EXTRA_PARAM2 = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Resource ids of the string arrays used for expanding the playlist.
	//
	private static final String EXTRA_PARAM4 = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM5 = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM6 = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM7 = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Extra information-specific identifiers.

	// Whether to save the playlist to a file after an expanding operation is finished.
	//
	private static final String EXTRA_PARAM8 = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Identifier of the playlist.
	//
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Current status (of the playlist management operation).
	//
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Intent action identifiers.

	// Action identifier commanding the IntentService to load a playlist.
	//
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// Action identifier commanding the IntentService to expand the current playlist.
	//
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Action identifier commanding the IntentService to save the current playlist.
	//
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Action identifier commanding the IntentService to cancel the current loading or expanding
	// operation.
	//
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// A broadcast action sent whenever a playlist is loaded.
	//
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// A broadcast action sent whenever a playlist could not be loaded.
	//
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// A broadcast action sent whenever the current playlist was expanded.
	//
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// A broadcast action sent whenever a playlist was saved to a file.
	public static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// A broadcast action sent whenever the loading, expanding or saving of a playlist failed or
	// was cancelled.
	//
	public static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	// Last status of the manager. It is also stored in the shared preferences (see setStatus).
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The broadcaster used to send status-related notifications to subscribers.
	//
	private LocalBroadcastManager broadcaster;

	// The PlaylistLoader in charge of loading and/or saving a playlist.
	//
	private volatile Playlist.PlaylistLoader playlistStore;

	// The PlaylistExpander in charge of expanding a playlist with the items of resource arrays.
	//
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Whether a cancel action was received.
	//
	private volatile boolean cancelled;

	// The last loaded or expanded playlist.
	//
	private static Playlist currentPlaylist;

	// Basic constructor. Sets the name of the IntentService.
	public Audio488323_PlaylistManager() {
		super("Audio488323_PlaylistManager");
	}

	// Returns the intent needed for starting an operation for loading the specified playlist,
	// without a maximum age.
	static Intent createLoadIntent(final Context context, final String filename) {
		// No maximum age is passed, so loadPlaylist skips the age check. An intent without this
		// extra gets the one-day default in onHandleIntent instead.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio488323_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PARAM1, filename);
		loadIntent.putExtra(EXTRA_PARAM2, 0L);
		return loadIntent;
	}

	// Loads a playlist from the specified file. Returns null if it could not be loaded or if it is
	// older than the specified maximum age (when that is positive).
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader is created for every operation.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// This holds the current time, taken before the load. A playlist whose saved time
				// is later than this moment counts as stale below.
				long lastModified = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// When the load was cancelled, null is returned without a status change, so the
				// status stays LOADING unless a later step sets it. A failed load sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					if (maxAgeMillis > 0) {
						// Example: a save time 90,000,000 ms ago with the default maxAgeMillis of
						// 86,400,000 gives STALE. A negative age means the save time lies in the
						// future, and it is treated the same way.
						long dataAge = lastModified - playlistStore.timestamp;
						if ((dataAge < 0L) || dataAge > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					Playlist playlist = playlistStore.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					return playlist;
				}
				else {
					// The loading did not complete.
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
			}
			catch (final java.io.FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// Returns the last status of the manager, as stored in the shared preferences.
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot. It must match the
		// name used in setStatus.
		SharedPreferences privatePreferences = context.getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE
		);
		if (privatePreferences != null) {
			if (privatePreferences.contains("STATUS")) {
				// The stored string must be the name of a PlaylistStatus constant, because valueOf
				// accepts nothing else.
				result = PlaylistStatus.valueOf(privatePreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	// Whether the current playlist is being expanded.
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Whether a playlist is being loaded or expanded.
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Whether a playlist is being saved or expanded.
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Returns the prefix of the playlist manager actions.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Replaces the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		Audio488323_PlaylistManager.currentPlaylist = playlist;
	}

	// Saves the specified playlist (using the specified filename).
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();

				savedIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				savedIntent.putExtra(EXTRA_PARAM1, filename);

				broadcaster.sendBroadcast(savedIntent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	// Sets a new status for the manager and stores it in the shared preferences.
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences privatePreferences = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE
		);
		if (privatePreferences != null) {
			SharedPreferences.Editor privateEditor = privatePreferences.edit();
			if (privateEditor != null) {
				privateEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				privateEditor.commit();
			}
		}
	}

	// Broadcasts the current (error) status, with the filename and the playlist id when known.
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// This reads the status field, so callers set the error status before calling.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PARAM1, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}

	// Returns the last loaded or expanded playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Immediately after creation, the service prepares a broadcaster object for notifying
	// subscribers.
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Stops a running loading (unless saving) and a running expanding operation.
	@Override
	public void onDestroy() {
		// A save in progress is left to run. Only loads and expansions are stopped here.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Handles the load, expand and save actions.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PARAM1);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_PARAM2, 86400000L
				);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled
						|| ((playlistStore != null) && playlistStore.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
						return;
					}
					
					if (playlist != null) {
						// The playlist is kept as the current one.
						//
						if (playlist != null) {
							Intent loadedIntent = new Intent();

							loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// This is set before the broadcast so that receivers calling
							// getCurrentPlaylist already get the new playlist.
							Audio488323_PlaylistManager.currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							
							loadedIntent.putExtra(EXTRA_PARAM1, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(loadedIntent);
						}
						return;
					}
					else {
						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status carried here is the one left by loadPlaylist, such as STALE
						// or NOT_FOUND, so receivers can tell why the load did not succeed.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_PARAM1, filename);
						
						broadcaster.sendBroadcast(notLoadedIntent);
						
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistType = playlist.id;

					// Identifiers of the string arrays used as the source of the expanding operation.
					int filesArrayId = intent.getIntExtra(
						EXTRA_PARAM4, 0
					);
					int titlesArrayId = intent.getIntExtra(
						EXTRA_PARAM5, 0
					);
					int descriptionsArrayId = intent.getIntExtra(
						EXTRA_PARAM6, 0
					);
					int trackTypesArrayId = intent.getIntExtra(
						EXTRA_PARAM7, 0
					);
					
					final String filename = intent.getStringExtra(EXTRA_PARAM1);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM8, false)) {
						saveAfterExpanding = true;
					}
					
					Playlist expandedPlaylist = null;
					
					// If this instance has already received a cancel, the expansion is skipped
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Prepares a new playlist expander.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] expandedItemFileNames = resources.getStringArray(filesArrayId);
								String[] expandedItemTitles = resources.getStringArray(titlesArrayId);
								String[] expandedItemDescriptions = resources.getStringArray(descriptionsArrayId);
								String[] expandedItemTypes = resources.getStringArray(trackTypesArrayId);

								playlistExpander.category = playlist.category;
								playlistExpander.source = playlist.source;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;

								expandedPlaylist = playlistExpander.expand(
									expandedItemFileNames,
									expandedItemTitles,
									expandedItemDescriptions,
									expandedItemTypes).build();
							}
						}
					}
					
					// A cancel that arrives during expansion takes precedence over a built result,
					// which is then discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistType);
						
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();

							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, this is replaced before the broadcast, and before
							// the optional save below uses the expanded playlist.
							Audio488323_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistType);

						return;
					}
				}
				// This is reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_PARAM1)
				);
				
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	// Handles the cancel action immediately, before the intent is queued.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches an
		// operation already running in onHandleIntent. The volatile fields make these writes
		// visible to the worker thread.
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Stops the running loading and expanding operations.
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		// The cancel intent is still queued and ends in the empty CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
