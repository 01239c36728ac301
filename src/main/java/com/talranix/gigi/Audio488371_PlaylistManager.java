/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status.
 * Progress is kept both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving queries can read it from any component without a service
 * instance. The loaded or expanded playlist lives in a static field shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on whatever that field holds, so
 * a LOAD or setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the worker's loader or expander and stops the service.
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
 * An {@link IntentService} subclass for handling playlist-related actions:
 * <ul>
 * <li>load a playlist from a file
 * <li>expand a playlist
 * <li>save a playlist to a file
 * </ul>
 */
public class Audio488371_PlaylistManager extends IntentService {
	/**
	 * STATUS_PREFS is this prefix without its trailing dot, giving
	 * "com.talranix.gigi.Audio488371.PlaylistManager".
	 */
	public static String getActionPrefix() {return "com.talranix.gigi.Audio488371.PlaylistManager.";}
	// status values reflect the last task requested of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load or save, and kept in a field so onStartCommand and onDestroy can mark
     * the one in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept in a field for the same reason as playlistLoader, so a CANCEL or onDestroy can call
     * cancel() on an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander; 
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it, so they stay within this process.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Handled in onStartCommand rather than the worker queue, so it takes effect while an earlier
	 * intent is still running.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so a receiver can tell a
	 * STALE or NOT_FOUND file from a read error.
	 */
	private static final String EXTRA_STATUS = "com.talranix.gigi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or below turns the age check off; when the extra is absent onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_PREFS = getActionPrefix().substring(0, getActionPrefix().length()-1);
    private static final String KEY_STATUS = "STATUS";

    /**
     * Creates an IntentService.  Invoked by the Android OS.
     */
    public Audio488371_PlaylistManager() {
        super("Audio488371_PlaylistManager");
    }

    /**
     * create intent to load the specified playlist file, without a maximum age
     * @param playlistFileName
     */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// Naming this class as the component makes the intent start this service, while the action
		// selects the branch in onHandleIntent.
		Intent intent = new Intent(Audio488371_PlaylistManager.ACTION_LOAD, null, context, Audio488371_PlaylistManager.class);
		intent.putExtra(Audio488371_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		// Zero disables the staleness check in loadPlaylist, because fileTooOld requires a
		// positive limit.
		intent.putExtra(Audio488371_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
    
    /**
     * return the playlist if successful, null if not successful
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Stored in the field before loading so a concurrent CANCEL or onDestroy can reach it.
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return playlist;
    	}
    	try {
    		// The clock is read before the load, so the file's age is measured from when the
    		// request started.
    		long now = System.currentTimeMillis();
    		playlistLoader.load(this, fileName);
    		// A cancelled or failed load sets no status here, leaving the caller's LOADING in
    		// place and returning null.
    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    			long fileDate = playlistLoader.timestamp;
    			long fileAge = now - fileDate;
    			// Example: with the one-day limit 86400000 and a file stamped two days earlier,
    			// fileAge is 172800000, so the status becomes STALE and no playlist is built; a
    			// timestamp in the future gives a negative age and is treated as stale too.
    			boolean fileTooOld = maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs);
    			if (fileTooOld) {
    				setStatus(PlaylistStatus.STALE);
    			} else {
	    			playlist = playlistLoader.createPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
    			}
    		}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }

    /**
     * Retrieve status stored in preferences
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preference file that setStatus writes, so any component with a Context
        // sees the last status even when the service is not running.
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(KEY_STATUS)) {
        		// valueOf throws IllegalArgumentException if the stored text names no
        		// PlaylistStatus constant.
        		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }

    /**
     * @param playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Lets callers supply the playlist that a later EXPAND or SAVE intent will act on.
    	Audio488371_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	// No playlist, or a missing or empty name, fails at once with ERROR_SAVING and an error
    	// broadcast carrying the name when there is one.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(fileName, null);
    	} else {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Wraps the playlist in a loader only to write it; keeping it in the field lets
	    	// onStartCommand cancel it, while onDestroy leaves it alone during SAVING.
	    	this.playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader == null) {
	    		return;
	    	}
	    	try {
				playlistLoader.save(this, fileName);
		    	// SAVED is stored before the broadcast goes out, so a receiver that calls isSaving
		    	// already sees the save as finished.
		    	setStatus(PlaylistStatus.SAVED);
	            Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(Audio488371_PlaylistManager.BROADCAST_PLAYLIST_SAVED); 
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(Audio488371_PlaylistManager.EXTRA_FILENAME, fileName); 
		        broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(fileName, null);
			}
    	}
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
        // Every status change is written through to preferences, and commit() blocks until it is
        // stored, so the static queries agree with the field once this returns.
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(KEY_STATUS, newStatus.name());
		        prefsEditor.commit();
	    	}
    	}
    }    

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR); 
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers of the single ERROR action tell which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName); 
        }
        if (playlistId != null) {
           	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
        }
        broadcastManager.sendBroadcast(broadcastIntent);    	
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		// LOADING and EXPANDING both count as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if in middle of saving
	 */
	static boolean isSaving(ContextWrapper context) {
		// Like isLoading, this reads the persisted status, so it reports the last recorded status
		// even after the service has stopped; EXPANDING counts as saving as well.
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, which sends
		// its broadcasts through this manager.
		broadcastManager =  LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a running or pending load is cancelled by
		// setting its state.
		if (this.status != PlaylistStatus.SAVING) {
			// if we're saving don't cancel saving
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			} 
		}
		// The expander is cancelled whatever the current status is.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
    
    /**
     * Handle the LOAD, EXPAND and SAVE actions in the provided background
     * thread with the provided parameters.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction(); 
    	if (ACTION_LOAD.equals(action)) {
	        // Persisted first so isLoading reports true for the whole load.
	        setStatus(PlaylistStatus.LOADING);
	    	final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME); 
	    	// default maximum age is one day
	    	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
		    if (playlistFileName == null || "".equals(playlistFileName)) {
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(playlistFileName, null);
		    } else { 
		    	Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
		    	// Cancellation is checked first, so a CANCEL that arrives during the load wins
		    	// even if a playlist was built.
		    	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(playlistFileName, null);
		    	} else if (newPlaylist != null) {
			        if (newPlaylist != null) {
			            // broadcast an Intent indicating playlist has been loaded
			            Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(Audio488371_PlaylistManager.BROADCAST_PLAYLIST_LOADED); 
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The static playlist is replaced before AudioService is told, so its
				        // callback can already read it through getCurrentPlaylist.
				        Audio488371_PlaylistManager.currentPlaylist = newPlaylist;
				        AudioService.onPlaylistLoaded(newPlaylist);
				        broadcastIntent.putExtra(Audio488371_PlaylistManager.EXTRA_FILENAME, playlistFileName); 
				        broadcastIntent.putExtra(Audio488371_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id); 
				        broadcastManager.sendBroadcast(broadcastIntent); 
			        }
		        } else {
		            // broadcast an Intent indicating playlist has NOT been loaded
		            Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(Audio488371_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED); 
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND; it stays
			        // LOADING when the loader failed or was cancelled without throwing.
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(Audio488371_PlaylistManager.EXTRA_FILENAME, playlistFileName); 
			        broadcastManager.sendBroadcast(broadcastIntent);    	
		        }
			}
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Expansion starts from the static current playlist, so a LOAD or setCurrentPlaylist
	    	// must come first.
	    	Playlist playlist = Audio488371_PlaylistManager.currentPlaylist;
	    	Playlist expandedPlaylist = null;
	    	if (playlist == null) {
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
	    	} else {
		    	String playlistId = playlist != null ? playlist.id : null; // null in case playlist is null
				// An absent id defaults to 0, and each id is passed straight to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
		    	// Saving requires both the flag and a file name other than the empty string.
		    	final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	// A CANCEL already received stops the request here, before any resource is read.
		    	if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlist.id);
			    	return;
		    	} else if (playlist == null) {
		    		expandedPlaylist = null;
		    	} else {
					Resources resources = getResources();
					String[] resourceFileNames = null;
					String[] resourceTitles = null;
					String[] resourceDescriptions = null;
					String[] resourceTrackTypes = null;
					String titleRegexReplace = null;
					String titleRegexPattern = null;
					String descriptionRegexPattern = null;
					String descriptionRegexReplace = null;
					if (resources != null) {
						// The metadata is copied from the source playlist to the expanded one.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							resourceFileNames = resources.getStringArray(filesResId);
							resourceTitles = resources.getStringArray(titlesResId);
							resourceDescriptions = resources.getStringArray(descriptionsResId);
							resourceTrackTypes = resources.getStringArray(trackTypesResId);
							// The source playlist's description, author, version and category are
							// copied onto the expander through these locals.
							titleRegexReplace = playlist.description;
							titleRegexPattern = playlist.author;
							descriptionRegexPattern = playlist.version;
							descriptionRegexReplace = playlist.category;
							playlistExpander.description = titleRegexReplace;
							playlistExpander.author = titleRegexPattern;
							playlistExpander.version = descriptionRegexPattern;
							playlistExpander.category = descriptionRegexReplace;
							// The four arrays are passed to expand, and build() produces the new
							// playlist.
							expandedPlaylist = playlistExpander.expand(resourceFileNames, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
						}
					} 
				}
		    	// A cancel that lands during expand takes priority over a built result.
		    	if (playlistExpander != null && playlistExpander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
		    	} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
			        if (expandedPlaylist != null) {
			            // broadcast an Intent indicating playlist has been expanded
			            Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist replaces the loaded one, so a later SAVE writes
				        // the expanded version.
				        Audio488371_PlaylistManager.currentPlaylist = expandedPlaylist;
				        broadcastIntent.putExtra(Audio488371_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
				        broadcastManager.sendBroadcast(broadcastIntent); 
			        }
					if (saveAfterExpanding) { 
						// Saves to the file named in the same intent; savePlaylist sets its own
						// statuses and sends its own broadcasts.
						savePlaylist(expandedPlaylist, saveFileName);
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
				}
		    }
	    } else if (ACTION_SAVE.equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	savePlaylist(Audio488371_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// nothing to do here--onStartCommand handles cancelling
	    }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flags are set here on the main thread because the worker may still be busy
				// with an earlier intent; the CANCEL intent itself reaches onHandleIntent only
				// after that and does nothing there.
				cancelled = true;
		        if (playlistLoader != null) {
		        	this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which cancels anything still running or
	        	// pending.
	        	stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, so every action, including CANCEL,
		// still passes through the worker.
		return super.onStartCommand(intent, flags, startId);
	}
  
}
