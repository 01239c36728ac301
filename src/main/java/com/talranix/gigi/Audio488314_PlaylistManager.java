/*
 * Runs playlist loading, expanding and saving on a background worker. Each request is an intent
 * whose action picks a branch in onHandleIntent, and each outcome is reported through local
 * broadcasts and a status kept in shared preferences. A load or expand that succeeds replaces the
 * static current playlist and notifies AudioService before broadcasting, and expand and save both
 * work on that same playlist. Cancel requests are handled in onStartCommand before they are
 * queued, so they can flag the loader or expander that is running through volatile fields. Error
 * broadcasts copy the in-memory status field, so the branches record a status before sending them.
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

public class Audio488314_PlaylistManager extends IntentService {
	
	/**
	 * Passed to the IntentService constructor, which uses it as the name of the worker thread.
	 */
	private static final String CLASS_NAME = "Audio488314_PlaylistManager";
	
	/**
	 * Begins all four request actions and all five broadcast actions. A receiver can rebuild a
	 * broadcast action as getActionPrefix() plus a suffix such as "broadcast.PLAYLIST_SAVED".
	 * Extras use the separate EXTRA_PREFIX.
	 */
	static final String ACTION_PREFIX = "com.talranix.gigi.Audio488314.PlaylistManager.";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Builds a load request that accepts a saved playlist of any age. A max age of 0 takes the
	 * maxAgeMillis <= 0 branch in loadPlaylist, so the one-day default is skipped.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio488314_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// Tell PlaylistManager to override staleness checking:
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    public Audio488314_PlaylistManager() {
        super(CLASS_NAME);
    }


    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
     * save never overlap. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. Intents from createLoadIntent
                // carry 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading entirely, records ERROR_LOADING and sends
                // the generic error broadcast rather than PLAYLIST_NOT_LOADED.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from three places: the cancelled flag set by
                    // onStartCommand, the loader's own state, or an expander left in the field.
                    // Any one of them routes to CANCELLED_LOADING, even when a playlist was built.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                    if (playlist != null) {
	                        if (playlist != null) {
	                            // Broadcast success
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The current playlist is stored and AudioService is told before
	                            // the broadcast goes out. A receiver that calls getCurrentPlaylist
	                            // therefore already sees the new playlist. The status stays FRESH,
	                            // as loadPlaylist set it.
	                            Audio488314_PlaylistManager.currentPlaylist = playlist;
	                            AudioService.onPlaylistLoaded(playlist);
	                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            
	                            broadcaster.sendBroadcast(broadcastIntent);
	                        }
	                    } else {
	                    	// Broadcast failure
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(PLAYLIST_LOAD_ERROR_BROADCAST_ACTION);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Holds the reason loadPlaylist left, such as STALE, NOT_FOUND or
	                        // ERROR_LOADING.
	                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        
	                        broadcaster.sendBroadcast(broadcastIntent);
	                    }
                    } else {
                    	// loading was cancelled
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                } else {
                	// filename null, empty, or absent => extra error
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                	// playlist currently loaded
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                	
                    // An absent extra reads as 0. All four string-array resources are fetched
                    // below, so the caller must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename still reads the flag, and
                    // if the flag is true, savePlaylist rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancelled flag is never cleared, so once a cancel has arrived, any
                    // expand this service instance handles afterwards ends here.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else {
                    	if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                            	// The expander is put in the field before it expands, so
                            	// onStartCommand and onDestroy can call cancel on it while
                            	// expansion is running.
                            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                	String[] files = r.getStringArray(filesResId);
                                	String[] titles = r.getStringArray(titlesResId);
                                	String[] descriptions = r.getStringArray(descriptionsResId);
                                	String[] trackTypes = r.getStringArray(trackTypesResId);
                                	
                                	// The expander is constructed with only id and name, so the
                                	// remaining metadata is copied over for the expanded playlist.
                                	expander.author = playlist.author;
                                	expander.version = playlist.version;
                                	expander.description = playlist.description;
                                	expander.category = playlist.category;
                                	
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null) {
                    	// A cancel that arrives during expansion discards the result, even if
                    	// build returned a playlist.
                    	if (expander.isCancelled()) {
	                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    	broadcastError(null, playlistId);
	                    	return;
                    	}
                    }
                    if (expandedPlaylist != null) {
                        // Broadcast success
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService hears of the expansion before currentPlaylist is replaced
                    	// and before the broadcast goes out.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);

                    	if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio488314_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcaster.sendBroadcast(broadcastIntent);
                    	}

                        // Saving moves the status on to SAVING and then SAVED, or to ERROR_SAVING.
                        // After an expand with save, the recorded status is therefore the save's
                        // outcome, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                } else {
            		// playlist absent => extra error
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With no current playlist, or a null or empty
                // filename, the save ends as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand()
            }
        }
    }

    
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
    	if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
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
    	// Every intent, cancel included, is still passed on to be queued. onHandleIntent does
    	// nothing for a cancel.
    	return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Written by the worker thread and read or changed from the main thread in onStartCommand and
	 * onDestroy, hence volatile. Loads and saves share this field, so each replaces the other's
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * The in-memory copy of the last status written by setStatus. Broadcasts read it, and
	 * onDestroy reads it to spare a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null when the load is cancelled, fails, is not found or is stale. Every outcome
	 * except a cancel records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	    		// The time is taken before loading, so time spent reading the file does not add to
	    		// the age. Example: with a timestamp 2 hours earlier, age is 7,200,000 ms, which
	    		// is within the default 86,400,000 ms, so the playlist is FRESH.
	    		long now = System.currentTimeMillis(); // UTC
	        	loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long age = now - loader.timestamp;
		            // A negative age, meaning a timestamp later than now, counts as STALE unless
		            // the age check is turned off by maxAgeMillis <= 0.
		            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			            playlist = loader.createPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
		            }

	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException fnf) {
	            // happens when the playlist file can't be found
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioex) {
	            ioex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return playlist;
	}
	
	

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOAD_ERROR_BROADCAST_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = ACTION_PREFIX+"broadcast.ERROR";

    private static final String PREFS_NAME = "com.talranix.gigi.Audio488314.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Reads the persisted status, so it can report the outcome of an earlier service instance. A
	 * missing key gives UNKNOWN. A stored name must match a PlaylistStatus constant, because
	 * valueOf throws for any other name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus cr = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				cr = PlaylistStatus.valueOf(status);
			}
		}
		return cr;
	}
	/**
	 * Updates the field and persists the name with commit, which writes synchronously. Another
	 * component calling getStatus straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the generic error broadcast with the current status. Filename and playlist id are
	 * added only when they are non-null. For example, an expand with no current playlist sends
	 * ERROR_EXPANDING and neither id.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sets SAVED and broadcasts only on success, then returns. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Wraps the playlist in a new loader and replaces the shared loader field. onDestroy
        	// leaves this loader alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) return;
        	try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            // Upon success return Intent broadcast
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(Audio488314_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

	            broadcaster.sendBroadcast(broadcastIntent);
	            return;
        	} catch (IOException ioex) {
	            ioex.printStackTrace();
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	
	/**
	 * Set in onCreate, which runs before any intent is handled. Every broadcast in this class goes
	 * through it.
	 */
	private LocalBroadcastManager broadcaster;

    /**
     * Each of these checks reads the persisted status, so they also work from components that are
     * not this service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context)==PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static, so it outlives each service instance. Successful loads and expands write it, expand
     * and save read it, and other code can read or replace it through the static accessors.
     */
    private static Playlist currentPlaylist;
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
        
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading and expanding, if loader and expander exist and are busy,
        // but NOT while saving, so that action finishes
        if (status!=PlaylistStatus.SAVING && loader!=null) {
        	// Only a loader that is running or pending is marked cancelled, so a finished loader
        	// keeps its state.
        	if (loader.isRunning() || loader.isPending())
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (expander!=null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
    
    
}
