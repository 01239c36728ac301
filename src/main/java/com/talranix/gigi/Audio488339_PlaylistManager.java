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
 * Manager for playlists that runs in background.
 *
 * @see AudioService
 */
public class Audio488339_PlaylistManager extends IntentService {
	/** The intent action that causes the playlist manager to load a playlist. */
    private static final String ACTION_LOAD = "com.talranix.gigi.Audio488339.PlaylistManager.action.LOAD";
    /** The intent action that causes the playlist manager to save a playlist. */
    private static final String ACTION_SAVE = "com.talranix.gigi.Audio488339.PlaylistManager.action.SAVE";
    /** The intent action that causes the playlist manager to cancel a request that is in progress. */
    private static final String ACTION_CANCEL = "com.talranix.gigi.Audio488339.PlaylistManager.action.CANCEL";
    /** The intent action that causes the playlist manager to expand the shared playlist. */
    private static final String ACTION_EXPAND = "com.talranix.gigi.Audio488339.PlaylistManager.action.EXPAND";
    /** The intent filter action that indicates a playlist manager error. */
    private static final String BROADCAST_ERROR = "com.talranix.gigi.Audio488339.PlaylistManager.broadcast.ERROR";
    /** The intent filter action that indicates the playlist manager loaded a playlist. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.talranix.gigi.Audio488339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The intent filter action that indicates the playlist manager failed to load a playlist. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talranix.gigi.Audio488339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** The intent filter action that indicates the playlist manager expanded the shared playlist. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talranix.gigi.Audio488339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The intent filter action that indicates the playlist manager saved a playlist. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.talranix.gigi.Audio488339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** The file name extra key for the playlist manager. */
    private static final String EXTRA_FILENAME = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    /** The playlist ID extra key for the playlist manager. */
    private static final String EXTRA_PLAYLIST_ID = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
    /** The maximum cache file age extra key for the playlist manager. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The playlist manager status extra key. */
    private static final String EXTRA_STATUS = "com.talranix.gigi.PlaylistManager.extra.STATUS";
    /** The resource ID of the file list extra key for the playlist manager. */
    private static final String EXTRA_FILES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    /** The resource ID of the list of titles extra key for the playlist manager. */
    private static final String EXTRA_TITLES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    /** The resource ID of the list of descriptions extra key for the playlist manager. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The resource ID of the list of track types extra key for the playlist manager. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The save-after-expanding flag for the playlist manager. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The preference file name for the playlist manager. */
    private static final String PREFERENCES_FILE = "com.talranix.gigi.Audio488339.PlaylistManager";
    /** The preference key for the playlist manager state. */
    private static final String STATUS = "STATUS";
    /** The shared playlist object. */
    private static Playlist sharedPlaylist;
    /** The playlist loader used to read, parse and save playlist files. */
    private volatile Playlist.PlaylistLoader loader;
    /** The playlist expander used to expand the shared playlist. */
    private volatile Playlist.PlaylistExpander expander;
    /** The state of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The indicator that is set when the cancel action is requested. */
    private volatile boolean cancelled;
    /** The local broadcast manager used by the playlist manager for sending result intents. */
    private LocalBroadcastManager broadcaster;
 
    /**
     * Creates the "load playlist" intent.
     * @param c The application context.
     * @param filename The full path of the playlist file to load.
     * @return The intent that loads the playlist.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	final Intent load = new Intent(ACTION_LOAD, null, c, Audio488339_PlaylistManager.class);
    	load.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist skip the age check, so an explicit load always parses
    	// the file. Without this extra, onHandleIntent would fall back to a one-day limit.
    	load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a playlist from the specified file.
     * 
     * @param filename The name of the playlist file to load.
     * @param maxAgeMilliSecs The maximum age of the cache file that can be
     * reused. Set to 0 to ignore the cache.
     * @return The playlist loaded from the specified file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist nowPlaying = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before reading, so age is measured from when the read started
            	// and a slow read does not make the file look older.
            	final long now = System.currentTimeMillis();                
                loader.load(this, filename);
            	// A cancelled read writes no status here, so onHandleIntent decides it, and a failed
            	// read saves ERROR_LOADING. Both return null.
            	if (!(loader.isCancelled() || loader.hasFailed())) {
	            	// Check the age of the file that was read.
	                final long age = now - loader.timestamp;
	                // Age is checked only when maxAge is above 0. A negative age, meaning a
	                // modified time after now, also counts as stale. For example, with a limit of
	                // 86,400,000 ms and a file modified 25 hours ago, the age is 90,000,000 ms, so
	                // the status becomes STALE and null is returned.
	                if (maxAgeMilliSecs > 0
	                        && (age < 0 || age > maxAgeMilliSecs)) {
                        // [1.1] The cache file is too old.
                        saveStatus(PlaylistStatus.STALE);
	                } else {
	                    // Parse the playlist.
	                	nowPlaying = loader.createPlaylist(this);
	                    
	                    saveStatus(PlaylistStatus.FRESH);
	                }
            	} else if (!loader.isCancelled()) {
            		saveStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
                // The playlist file was not found.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // There was an error reading the playlist.
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null means stale, not found, read error, or a cancelled or failed read. Callers tell
        // these apart only by the cancel flags and the saved status.
        return nowPlaying;
    }

    /**
     * Returns the playlist manager state.
     * 
     * @param ctx The context wrapper.
     * @return PlaylistStatus object representing the playlist manager state.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN when no status has been stored. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = ctx.getSharedPreferences(
        		PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            rc = PlaylistStatus.valueOf(settings.getString(STATUS,
            		PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }
    
    /**
     * @return The intent action prefix associated with the playlist manager.
     */
    public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ name starts with this prefix. The EXTRA_ keys do not.
		return "com.talranix.gigi.Audio488339.PlaylistManager.";
	}

	/**
     * Sets the shared playlist instance.
     * 
     * @param playlist The instance to be shared with the playlist manager.
     */
    static void setSharedPlaylist(Playlist playlist) {
        // The static field is shared by every instance and caller, and the last write wins.
        sharedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified file.
     * 
     * @param playlist
     *            The playlist object to save.
     * @param filename
     *            The file name of the saved playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	saveStatus(PlaylistStatus.SAVING);
        	// Create a new loader object.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) return;
        	try {
        		loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                
                // Broadcast a local message that the playlist has been saved.
                final Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
                // Returning here keeps a successful save away from the error path below. Only bad
                // arguments or an IOException reach it.
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // The status is saved before broadcastError because that method reads the status field.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the playlist manager state.
     * 
     * @param newStatus The new playlist manager state.
     */
    private void saveStatus(PlaylistStatus newStatus) {
    	// The field is set first so broadcasts built right after see the new value. The preference
    	// copy lets the static readStatus callers see it without an instance. commit() writes
    	// synchronously on this worker thread.
    	status = newStatus;
    	final SharedPreferences settings = getSharedPreferences(
        		PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
	        final SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString(STATUS, newStatus.name());
	            editor.commit();
	        }
        }
    }
    
    /**
     * Broadcast a local message containing error information.
     * 
     * @param filename The playlist file name, or null.
     * @param playlistId The playlist ID, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call saveStatus before this method.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Returns the shared playlist instance.
     * 
     * @return The playlist instance being shared with the playlist manager.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Returns whether the playlist is being expanded.
     * 
     * @param ctx The context wrapper.
     * @return True if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist manager is loading a playlist.
     * 
     * @param ctx The context wrapper.
     * @return True if the playlist manager is loading a playlist,
     * or expanding a playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	// EXPANDING counts as loading as well as saving, because isSaving also accepts it.
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether a playlist is being saved.
     * 
     * @param ctx The context wrapper.
     * @return True if the playlist is being saved, false otherwise.
     */
    static boolean isSaving(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }

	/**
     * Constructor.
     */
    public Audio488339_PlaylistManager() {
        // The IntentService name is used for its worker thread.
        super("Audio488339_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call. All results go only to receivers in this app
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Stop playlist loading unless a playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // Loading is stopped only while the loader is pending or running. A save in progress
            // is left to finish.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Make sure playlist expansion is stopped.
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                
                // Extract participating items from the intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the
                // extra is absent. createLoadIntent always sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                
                if (filename == null || "".equals(filename)) {
                	// Error - did not receive the name of the file to load.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                	final Playlist nowPlaying = loadPlaylist(
                			filename, maxAgeMilliSecs);
                	// Cancellation is checked after loading. Even a parsed playlist is then
                	// reported as CANCELLED_LOADING and is not stored by setSharedPlaylist.
                	if (cancelled || (loader != null && loader.isCancelled())
                			|| (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (nowPlaying != null) {
                        if (nowPlaying != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // that call getSharedPlaylist get the new one.
                            setSharedPlaylist(nowPlaying);
                            AudioService.onPlaylistLoaded(nowPlaying);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, nowPlaying.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // The playlist could not be loaded.
                    	final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Update the state to indicate that the playlist is being expanded.
                saveStatus(PlaylistStatus.EXPANDING);
                
                // The static field is read once, so a concurrent setSharedPlaylist cannot swap the
                // playlist during expansion.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist == null) {
                    // There is no shared playlist to expand.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, and savePlaylist then rejects it
                // with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(
                		filename) && intent.getBooleanExtra(
                		EXTRA_SAVE_AFTER_EXPANDING, false);
                // The flag from onStartCommand is checked only before the expander exists. After
                // that, cancellation is seen through expander.isCancelled().
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (currentPlaylist != null){
                	// Read the resource arrays used by the expander.
                	final Resources res = getResources();
                	if (res != null) {
	                	expander = new Playlist.PlaylistExpander(
	                			currentPlaylistId, currentPlaylist.name);
	                	if (expander != null) {
	                		final String [] files = res.getStringArray(filesResId);
	                		final String [] titles = res.getStringArray(titlesResId);
	                		final String [] descriptions = res.getStringArray(descriptionsResId);
	                		final String [] trackTypes = res.getStringArray(trackTypesResId);
		                	expander.description = currentPlaylist.description;
		                	expander.author = currentPlaylist.author;
		                	expander.version = currentPlaylist.version;
		                	expander.category = currentPlaylist.category;
		                	expandedPlaylist = expander.expand(files, titles, descriptions,
		                			trackTypes).build();
	                	}
                	}
                }
                if (expander != null && expander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                	// Update the state to indicate success.
                    saveStatus(PlaylistStatus.EXPANDED);
                    // Share the playlist with the service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        setSharedPlaylist(expandedPlaylist);
                        result.putExtra(EXTRA_PLAYLIST_ID,
                        		expandedPlaylist.id);
                        broadcaster.sendBroadcast(result);
                    }
                    // The save runs after the EXPANDED broadcast, so the final status is SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    if (saveAfterExpanding) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Update the state to indicate that the update failed.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update the state to indicate that the save is in progress.
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is at this moment. If it is null, the result
                // is ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No operation. Cancellation is handled in onStartCommand.
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				// Stop any operations that are in progress.
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
				// Stopping the service leads to onDestroy, which also cancels any active loader or
				// expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
