/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. The static currentPlaylist links the steps: a successful LOAD or EXPAND sets
 * it, and EXPAND and SAVE read it, so one of those (or setCurrentPlaylist) must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets volatile flags that
 * the worker checks after its long calls.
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
 * A service that asynchronously loads, expands, and saves playlists,
 * and broadcasts the results.
 */

public class Audio488315_PlaylistManager extends IntentService {

    /** The broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status passed to setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader used by the latest load or save, replaced on each one. onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander created by the latest EXPAND. It is kept in a field so cancel() can reach it from
     * the main thread while expand() is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The shown code only ever sets this to true. Once it is set, every later LOAD or EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String PREFERENCES_FILENAME = "com.talranix.gigi.Audio488315.PlaylistManager" ;

    private static final String ACTION_PREFIX = "com.talranix.gigi.Audio488315.PlaylistManager." ;

    private static final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.extra." ;

    /**
     * Actions that can be sent to {@link #onHandleIntent(android.content.Intent)}. The value must begin with
     * the prefix returned by {@link #getActionPrefix()}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    /**
     * CANCEL is acted on in onStartCommand before it is queued, so it takes effect while another
     * intent is still being handled.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    /**
     * Holds a PlaylistStatus name() in the NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
    /**
     * Read as a long. When the extra is absent the default is 24 hours, and a value of 0 or less
     * skips the age check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
    /**
     * These resource-id extras default to 0 when absent. Each must name an existing string-array
     * resource.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    /**
     * Ignored when the filename is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;

    static final String BROADCAST_PREFIX = "com.talranix.gigi.Audio488315.PlaylistManager.broadcast." ;

    /**
     * Actions that this service may broadcast. The value will begin with
     * the prefix returned by {@link #getActionPrefix()}.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;

    /**
     * 86,400,000 ms, the max age a LOAD uses when the intent has no max-age extra.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 24L * 60L * 60L * 1000L ;

    public Audio488315_PlaylistManager () {
        // The name is used for the worker thread.
        super("Audio488315_PlaylistManager");
    }

    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent (final Context context, final String filename) {
        // The intent names this class explicitly, so it is delivered to this service and queued
        // for onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio488315_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so it is ready before the first onHandleIntent call sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader while a SAVE operation is running.

        if (status != PlaylistStatus.SAVING) {

            // Only a loader that is pending or running is marked. The state is written directly
            // instead of through a method.
            if ((null != loader) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
        }

        // The expander is cancelled whatever the status is, including during a save that follows
        // an expansion.
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, in arrival order. A null intent
     * or an unknown action does nothing.
     */
    @Override protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction() ;
            if (ACTION_LOAD.equals(action)) {
                // Saved first so that isLoading() reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME) ;

                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TWENTY_FOUR_HOURS_IN_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra if it was null.
                if ((null != filename) && ! "".equals(filename)) {

                    // Returns non-null only after setting FRESH. Otherwise the status is left as
                    // STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load because a cancel can arrive during it. The expander
                    // left by an earlier EXPAND, if any, also counts here.
                    if (! cancelled &&
                            ((null == loader) || ! loader.isCancelled()) &&
                            ((null == expander ) || ! expander.isCancelled())) {

                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before AudioService is notified and before the broadcast, so
                                // any code calling getCurrentPlaylist from there sees the new
                                // playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Replaces whatever status loadPlaylist left, so the error broadcast
                        // reports the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // While this is set, both isLoading() and isSavingOrExpanding() return true.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so that a later setCurrentPlaylist call cannot change the source
                // partway through.
                final Playlist originalPlaylist = currentPlaylist ;

                if (null != originalPlaylist) {
                    final String originalPlaylistId = originalPlaylist.id ;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: a filename of "" gives false. A null filename gives true if the
                    // extra is set, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (null != originalPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {

                            // Stored in the field before expand() runs, so onStartCommand or
                            // onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (null != expander) {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an id that does not exist, such as the default 0. That exception
                                // is not caught in this method.
                                final String[] files = resources.getStringArray(filesResId) ;
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The id and name come through the constructor. These metadata
                                // fields are copied so the expanded playlist keeps them.
                                expander.description = originalPlaylist.description;
                                expander.version = originalPlaylist.version;
                                expander.author = originalPlaylist.author;
                                expander.category = originalPlaylist.category;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // After expanding there are four outcomes: a cancel already reported, a cancel
                    // during expand(), a built playlist, or an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (null != expandedPlaylist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which currentPlaylist then
                        // becomes too.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Any SAVE queued after this one saves the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs in this same call, so SAVING and then SAVED or ERROR_SAVING follow
                        // the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is reached in the queue.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL is still passed to super, and
     * onHandleIntent then ignores it.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                // Unlike onDestroy, this marks the loader cancelled even while a save is in
                // progress.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or filename, then wraps the playlist in a new loader and writes it.
     * The result is SAVED with a broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {

        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null);
            return ;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so cancel handling can reach it. onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (final IOException e) {
            // Only IOException is handled here. Other exceptions from save() propagate.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null ;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // Taken before the load, so the time spent loading does not add to the computed
                // age.
                final long currentMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled without failing, neither branch runs and the status
                // stays LOADING. The caller then sees the cancel through loader.isCancelled().
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    final long ageMillis = currentMillis - loader.timestamp ;

                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms ago the
                    // playlist is STALE. A timestamp in the future gives a negative age, which is
                    // STALE too.
                    if ((maxAgeMillisecs <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this) ;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE) ;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist ;
    }

    private void setStatus (final PlaylistStatus newStatus) {
        status = newStatus ;

        // The status is persisted so that other components can read it with readStatus without a
        // reference to this service.
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

        if (null != sharedPreferences) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException for a
     * stored name that no PlaylistStatus has.
     */
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN ;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

        if ((null != sharedPreferences) && sharedPreferences.contains("STATUS")) {
            aStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return aStatus ;
    }

    private void broadcastError (final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status so receivers can tell the kind of error or cancel apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name()) ;

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isLoading (final ContextWrapper contextWrapper) {
        final PlaylistStatus aStatus = readStatus(contextWrapper) ;
        // EXPANDING also counts as loading here.
        return (aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING) ;
    }

    static boolean isExpanding (final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        final PlaylistStatus aStatus = readStatus(contextWrapper);
        return (aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING) ;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist ;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist ;
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX ;
    }
}
