/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static isLoading, isExpanding and isSaving queries can
 * read progress without a reference to the service. A loaded or expanded playlist goes into a
 * static field, which later expand and save requests work on, and AudioService is told of it.
 * Cancel requests are handled in onStartCommand: they set a flag and mark the current loader and
 * expander cancelled, and onHandleIntent checks these marks after its work returns.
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

public class Audio488299_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix. The action and broadcast strings below begin with it, but the
     * extra keys use a different prefix.
     */
    private static final String PREFIX = "com.talranix.gigi.Audio488299.PlaylistManager.";
    /**
     * Name of the preferences file that holds the persisted status, stored under the STATUS key as
     * a PlaylistStatus name.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.talranix.gigi.Audio488299.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATE_KEY = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.talranix.gigi.Audio488299.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.talranix.gigi.Audio488299.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.talranix.gigi.Audio488299.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.talranix.gigi.Audio488299.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.talranix.gigi.Audio488299.PlaylistManager.broadcast.ERROR";

    /**
     * STATUS carries a PlaylistStatus name. The four RES_ID extras carry string-array resource
     * ids, which are read only by EXPAND.
     */
    private static final String EXTRA_STATUS =
            "com.talranix.gigi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each load and each save replaces it. It is volatile because onStartCommand and onDestroy run
     * on the main thread and must see the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last value passed to setStatus. Broadcasts and onDestroy read this copy rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and by callers of the static accessors, and it
     * outlives a destroyed service while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true by a CANCEL intent and never cleared in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio488299_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio488299_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis > 0. Without this extra, onHandleIntent would use its 86400000 ms default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio488299_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Cancel leaves the
     * status at LOADING, and the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is stored in the field before load runs, so a cancel that arrives during the
        // load can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            final long start = System.currentTimeMillis();
            playlistStore.load(this, filename);

            // A cancel is tested before a failure, so a cancelled load is never recorded as
            // ERROR_LOADING.
            if (playlistStore.isCancelled() ||
                    playlistStore.hasFailed()) {
                if (!playlistStore.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Age is measured from the time the load started
            final long age = start - playlistStore.timestamp;
            // Example: maxAgeMillis 1000 with a timestamp 1500 ms before start gives age 1500 >
            // 1000, so STALE. A timestamp later than start gives a negative age, which is also
            // STALE.
            if (maxAgeMillis > 0 && (age < 0 ||
                    age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // createPlaylist runs only after the cancel, failure and age checks pass.
            Playlist playlist = playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first for a missing
            // file to map to NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works from any context while the service is not running.
     * It returns UNKNOWN if nothing was written. valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name. Only setStatus writes this key, and it writes
     * name(), so values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statePrefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        if (statePrefs != null) {
            if (statePrefs.contains(SHARED_PREFERENCES_STATE_KEY)) {
                status = PlaylistStatus.valueOf(statePrefs.getString(
                        SHARED_PREFERENCES_STATE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the playlist that later SAVE and EXPAND requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. An IOException during save falls through to the same path. On success it
     * broadcasts SAVED with the filename and returns early, which skips the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then writes the name with commit(). commit() writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences statePrefs =
                getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
        if (statePrefs != null) {
            SharedPreferences.Editor statePrefsEditor = statePrefs.edit();
            if (statePrefsEditor != null) {
                statePrefsEditor.putString(SHARED_PREFERENCES_STATE_KEY, newStatus.name());
                statePrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the status before calling. Receivers tell the
     * kinds of error apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio488299_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
     * queries return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio488299_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio488299_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order. A CANCEL intent arrives here too but
        // does nothing, since onStartCommand already acted on it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are read, so isLoading is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !filename.equals("")) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any one of the three marks counts, including a mark on an expander left from
                    // an earlier expand. A cancel takes precedence over a loaded playlist.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before AudioService and the broadcast are
                            // told, so getCurrentPlaylist already returns the new playlist when
                            // they react.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The status was
                        // set there.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error, without any load
                    // attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local snapshot shadows the static field for the rest of the expand.
                Playlist currentPlaylist = Audio488299_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                Playlist playlist = null;
                // Each id must name a string-array resource. getStringArray throws
                // Resources.NotFoundException for an id that does not.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save here. Example: filename null with the
                // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel before the expand starts returns without reading resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the current playlist's id and name and copies its
                        // author, version, description and category. The track data comes from the
                        // resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            playlistExpander.author =
                                    currentPlaylist.author;
                            playlistExpander.version =
                                    currentPlaylist.version;
                            playlistExpander.description =
                                    currentPlaylist.description;
                            playlistExpander.category =
                                    currentPlaylist.category;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during the expand wins even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The static field is replaced
                    // only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced after AudioService is notified and before
                        // receivers get the broadcast.
                        Audio488299_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save uses the same filename and replaces EXPANDED with SAVED or
                    // ERROR_SAVING. Its own broadcast follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio488299_PlaylistManager
                        .currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect at once
     * instead of waiting behind queued work. stopSelf() with no start id asks the service to stop
     * whatever other starts are pending. The cancel intent is still passed to super, which queues
     * it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
