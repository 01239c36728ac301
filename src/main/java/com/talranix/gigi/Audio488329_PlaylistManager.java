/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in shared preferences, so the static query methods can read progress from other components.
 * A successful load or expand stores the result in a static field and tells AudioService before
 * broadcasting. Cancel requests are caught in onStartCommand on the main thread, which marks the
 * running loader or expander cancelled. onHandleIntent checks those marks once the work returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio488329_PlaylistManager extends IntentService {
    /** Actions that clients can send to the service. */
    
    public static final String ACTION_CANCEL = "com.talranix.gigi.Audio488329.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.talranix.gigi.Audio488329.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = "com.talranix.gigi.Audio488329.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.talranix.gigi.Audio488329.PlaylistManager.action.SAVE";

    /** Broadcasts that this service sends to clients. */
    
    public static final String BROADCAST_ERROR       = "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_LOADED      = "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED  = "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED    = "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED       = "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Extras that clients send and this service broadcasts back. */
    
    public static final String EXTRA_FILENAME        = "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID     = "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID    = "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID   = "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS         = "com.talranix.gigi.PlaylistManager.extra.STATUS";
    
    /** Keys used for persistent storage that can be accessed before this service is next invoked. */
    public static final String PREFERENCE_FILENAME  = "com.talranix.gigi.Audio488329.PlaylistManager";
    public static final String KEY_STATUS           = "STATUS";

    /**
     * Shared by the static accessors and the worker thread. It is held at class level, so it
     * outlives any one service instance within the process, and each successful load or expand
     * replaces it.
     */
    private static Playlist loadedPlaylist;
    
    /** Maximum playlist age sent with load requests; 0 means no limit. */
    public static final long MAX_AGE_MILLISECS = 0L;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request. It is checked after a load returns and before expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences. Error and not-loaded broadcasts report it as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the persisted status, so it works without a running service instance. A missing key or
     * missing preferences give UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(
        		prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Intents built here carry a max age of 0, which disables the staleness check. A load intent
     * lacking the extra instead gets the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String prefsFilename) {
        Intent playlistLoadIntent =        
            new Intent(ACTION_LOAD, null, context, 
                       Audio488329_PlaylistManager.class);
        playlistLoadIntent.putExtra(
            EXTRA_FILENAME, prefsFilename);
		playlistLoadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        return playlistLoadIntent;
    }

    /**
     * Yields "com.talranix.gigi.Audio488329.PlaylistManager.", which prefixes every action and
     * broadcast name here but none of the extras.
     */
    public static String getActionPrefix() {
		return PREFERENCE_FILENAME + '.';
	}

	static Playlist getLoadedPlaylist() {
		return Audio488329_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since expansion works on a
	 * loaded playlist and may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist p) {
    	Audio488329_PlaylistManager.loadedPlaylist = p;
    }
    
    public Audio488329_PlaylistManager() {
        super("Audio488329_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader created by savePlaylist is left alone while a save is in progress, so
    	// destroying the service does not mark the write cancelled. The expander is cancelled
    	// regardless of status.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
    	// Respond to action to cancel immediately, not on next call to onHandleIntent()
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Runs on the main thread while onHandleIntent may still be busy, so it sets the
    			// shared marks that the worker checks after its current step.
    			cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
    			stopSelf();
        	}
    	}
    	// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
    	return super.onStartCommand(intent, flags, startId);
    }

	private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as NOT_FOUND or CANCELLED_EXPANDING, so
        // receivers can tell failures apart.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    	
	}

    
	/**
	 * Returns the created playlist and sets FRESH, or returns null and leaves the status to tell
	 * why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist _playlist = null;
		
		if (playlistLoader != null) {
    		try {
    			long whenLoaded = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
	        		// Age is measured from the moment just before the read, against the timestamp
	        		// the loader reports. For example, with maxAge 86400000 and a timestamp
	        		// 90000000 ms earlier, age is 90000000, which gives STALE. A timestamp in the
	        		// future gives a negative age and is also stale. A maxAge of 0 or less skips
	        		// the check.
	        		long age = whenLoaded - playlistLoader.timestamp;
	        		if (maxAge > 0L && (age < 0L || age > maxAge)) {
	        			setStatus(PlaylistStatus.STALE);
	        			return null;
	        		}
	            	_playlist = playlistLoader.createPlaylist(this);
	            	// The status is persisted here. The caller tells AudioService and broadcasts
	            	// only after this method returns.
	            	setStatus(PlaylistStatus.FRESH);
                }
                else if (playlistLoader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before IOException because it is a subclass; in
            	// the other order it would be reported as ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
		
		// Null means stale, missing, unreadable, failed or cancelled. The status says which,
		// except that cancelled leaves it at LOADING.
		return _playlist;
	}

	private void savePlaylist(Playlist _playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if (_playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.PlaylistLoader(_playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
			try {
	            playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(BROADCAST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // Returning here is what keeps a successful save from falling through to the error
                // report.
                return;
		    }
			catch (IOException e) {
				e.printStackTrace();
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
		
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
    		Playlist _playlist = null;
    		String filename;
    		String playlistId;
            if (ACTION_LOAD.equals(action)) {
                // Set before any check, so isLoading reports true while the request is handled.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours and applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		    	broadcastError(filename, null);
    				return;
    			}
            	_playlist = loadPlaylist(filename, maxAge);
    			// Cancellation wins over the load result: even a playlist that loaded is discarded
    			// and reported as CANCELLED_LOADING.
    			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
    				(playlistExpander != null && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    	broadcastError(filename, null);
    				return;
    			}
    			
    			// Broadcast success
            	if (_playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before AudioService is told and before the broadcast, so receivers
                    // calling getLoadedPlaylist see the new playlist.
                    Audio488329_PlaylistManager.loadedPlaylist = _playlist;
                    AudioService.onPlaylistLoaded(_playlist);
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            	else {
            		Intent not_loaded = new Intent();
                    not_loaded.setAction(BROADCAST_NOT_LOADED);
                    not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Reports the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    not_loaded.putExtra(EXTRA_STATUS, status.name());
                    not_loaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(not_loaded);
            	}
				return;
            }
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs an earlier successful load or expand. Without one, the request
            	// ends with ERROR_EXPANDING and a broadcast with no filename or id.
            	_playlist = Audio488329_PlaylistManager.loadedPlaylist;
            	if (_playlist != null) {
            		playlistId = _playlist.id;
        			// All four ids must name string-array resources, since getStringArray throws
        			// Resources.NotFoundException for the 0 default.
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes this test. With the flag set, savePlaylist then
            		// rejects it and reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Checked once before the work starts. A cancel that arrives during expansion
            		// is seen through playlistExpander.isCancelled below.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, _playlist.id);
            			_playlist = null;	// Discard work up to this point
            			return;
            		}
            		else if (_playlist != null) {
                		Resources res = getResources();
                		if (res != null) {
	                    	playlistExpander = new Playlist.PlaylistExpander(_playlist.id, _playlist.name);
		        		    if (playlistExpander != null) {
		        			    String[] files = res.getStringArray(filesResId);
		        			    String[] titles = res.getStringArray(titlesResId);
		        			    String[] descriptions = res.getStringArray(descriptionsResId);
		        			    String[] trackTypes = res.getStringArray(trackTypesResId);
		        			    // The expander starts from the current playlist's metadata
		        			    // before the resource arrays are passed to withTracks.
		        			    playlistExpander.description = _playlist.description;
		        			    playlistExpander.author = _playlist.author;
		        			    playlistExpander.version = _playlist.version;
		        			    playlistExpander.category = _playlist.category;
		        			    _playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		        		    } 
		        		    else {
		        		    	_playlist = null;
		        		    }
                        }
                		else {
                			_playlist = null;
                		}
            		}
		        	// playlistId is the id of the playlist before expansion, so receivers can
		        	// match the report to their request.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
		        		return;
		        	}

		    		if (_playlist != null) {
	            		// When saveAfterExpanding is set, the final status moves on from EXPANDED
	            		// to SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	    	        	AudioService.onPlaylistExpanded(_playlist);
	            		if (_playlist != null) {
	                        Intent expanded = new Intent();
	                        expanded.setAction(BROADCAST_EXPANDED);
	                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replaces the loaded playlist, so a later ACTION_SAVE writes the
	                        // expanded version.
	                        Audio488329_PlaylistManager.loadedPlaylist = _playlist;
	                        expanded.putExtra(EXTRA_PLAYLIST_ID, _playlist.id);
	                        broadcastManager.sendBroadcast(expanded);
	                    }
	            		if (saveAfterExpanding) {
	                        savePlaylist(_playlist, filename);
	            		}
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
        		return;
        	}
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the last load or expand stored. With none, savePlaylist reports
            	// ERROR_SAVING.
            	_playlist = Audio488329_PlaylistManager.loadedPlaylist;
    			filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(_playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
            	return;	 // Handled in onStartCommand()
        	}
        }
    }

    private void setStatus(PlaylistStatus _status) {
    	status = _status;
    	SharedPreferences prefs = 
            getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
    			editor.putString(KEY_STATUS, status.name());
    			// commit writes synchronously, so getStatus in other components sees the new
    			// status as soon as this method returns.
    			editor.commit();
        	}
        }
	}

}
