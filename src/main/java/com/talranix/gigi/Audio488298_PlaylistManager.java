/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. Every status change is also written to private
 * shared preferences, so other components can query it through the static helpers without binding
 * to the service. The static currentPlaylist links the requests: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it to a file. CANCEL is handled in onStartCommand on the main
 * thread as soon as it arrives; it sets the cancelled flag, marks the loader and expander
 * cancelled and stops the service, and the volatile fields let the worker thread see this.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio488298_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status passed to setStatus. It is volatile because onDestroy
	 * reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save and by each expansion, so a cancel always reaches the object
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives a single service instance and getCurrentPlaylist can reach
	 * it.
	 */
	private static Playlist			currentPlaylist;

	/**
	 * Only ever set to true, in onStartCommand. A new service instance starts with it false again.
	 */
	private volatile boolean		cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audio488298_PlaylistManager() {
		super("Audio488298_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load the given playlist file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context ctx, String loadFileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when maxAgeMillis is greater than 0.
		Intent intent = new Intent("com.talranix.gigi.Audio488298.PlaylistManager.action.LOAD", null, ctx,
				Audio488298_PlaylistManager.class);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", loadFileName);
		// for loading/reloading NOT use default max age
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;

	}

	/**
	 * Loads the playlist from the given file, rejecting it when it is older than maxAgeMillis
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		// The time is taken before loading, and the age is that time minus the loader's timestamp.
		// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the
		// result is STALE. A timestamp in the future gives a negative age, which is also STALE. A
		// cancelled load returns null without setting a status, and onHandleIntent then reports
		// CANCELLED_LOADING.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, loadFilename);
				// check if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						return playlist;
					}
				}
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
	 * Returns UNKNOWN when no status has been stored yet. The stored string goes through valueOf,
	 * so it must be the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.talranix.gigi.Audio488298.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(keyPlaylistStatus)) {
			status = PlaylistStatus.valueOf(prefs.getString(keyPlaylistStatus, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final String			keyPlaylistStatus	= "STATUS";

	static public String getPrefsName() {
		return "com.talranix.gigi.Audio488298.PlaylistManager" + ".";//$NON-NLS-1$ //$NON-NLS-2$
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING. An IOException does the same after printing the stack trace. Only a successful
	 * save sends the saved broadcast, and it returns before the error path runs.
	 */
	private void savePlaylist(Playlist playlist, String savedFilename) {
		if (playlist != null && savedFilename != null && !"".equals(savedFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", savedFilename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savedFilename, null);

	}

	/**
	 *Set Status and save in preferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		// Blocking here is acceptable because this runs on the worker thread.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.talranix.gigi.Audio488298.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyPlaylistStatus, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The current status is sent as the reason. The filename and id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String requestedFileName, String requestedId) {
		Intent intent = new Intent();
		intent.setAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
		if (requestedFileName != null) {
			intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", requestedFileName);
		}
		if (requestedId != null) {
			intent.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", requestedId);
		}
		broadcastManager.sendBroadcast(intent);

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx)==PlaylistStatus.EXPANDING;

	}

	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request is handled, because every broadcast goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a save is in progress, so stopping the service does not
		// mark an unfinished save as cancelled. A pending or running expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null){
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
			if ("com.talranix.gigi.Audio488298.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFileName = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
				// Falls back to one day (24*60*60*1000 = 86,400,000 ms) when the extra is missing.
				// Intents from createLoadIntent always carry 0.
				long maxAgeMillis = intent.getLongExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (loadFileName == null || "".equals(loadFileName)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeMillis);
					// Cancellation is checked after loading and wins over the result, so even a
					// playlist that loaded successfully is discarded.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
					} else if (loadedPlaylist != null) {
						// send broadcast
						if (loadedPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before AudioService is notified and before
							// the broadcast goes out, so receivers of the broadcast already find
							// it through getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							AudioService.onPlaylistLoaded(loadedPlaylist);
							bIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", loadFileName);
							bIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						// send broadcast
						Intent bIntent = new Intent();
						bIntent.setAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist.
						bIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.STATUS", status.name());
						bIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", loadFileName);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
				// expand
			} else if ("com.talranix.gigi.Audio488298.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in currentPlaylist. Without one, it
				// reports ERROR_EXPANDING with no filename or id.
				Playlist orig = currentPlaylist;
				if (orig == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				String origPlaylistId = orig.id;
				Playlist playlist = null;
				// All four resource ids default to 0. getStringArray with an id that does not
				// exist throws Resources.NotFoundException, so callers must supply all four.
				int filesResId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrResId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savedFilename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. savePlaylist then rejects it and
				// reports ERROR_SAVING after the expansion itself has succeeded.
				boolean savePlaylist = (!"".equals(savedFilename) && intent
						.getBooleanExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// This catches a cancel that arrived before expansion started. A cancel during
				// expansion is caught by the expander check further down.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig.id);
					return;
				} else {
					// expand playlist
					if(orig != null){
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(orig.id, orig.name);
							
							if (expander!= null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy values from original playlist
								expander.description = orig.description;
								expander.category = orig.category;
								expander.author = orig.author;
								expander.version = orig.version;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// An expander cancelled during expand takes priority over any playlist that was
				// built.
				if (expander != null && expander.isCancelled()) {
					// expansion cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, origPlaylistId);
				} else if (playlist != null) {
					// AudioService is given the expanded playlist, which currentPlaylist then
					// becomes too.
					setStatus(PlaylistStatus.EXPANDED);
					// let the audio service know about the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
	
						// send broadcast
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
	
						// Saving starts only after the expanded broadcast has been sent, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, savedFilename);
						}
	
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, origPlaylistId);
					}


			} else if ("com.talranix.gigi.Audio488298.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at the time this request runs. A null
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// get filename to save to
				String savedFilename = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, savedFilename);

			} else if ("com.talranix.gigi.Audio488298.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * This runs on the main thread when an intent is delivered, before the intent joins the worker
	 * queue. That lets a cancel reach a request that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
			// with it. The real work happens here, and stopSelf then leads to onDestroy.
			if ("com.talranix.gigi.Audio488298.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null){
					expander.cancel();
					
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
