/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intents, plus a CANCEL intent handled at once on arrival. Every step records a
 * PlaylistStatus in a field and persists it to SharedPreferences, so the static getters can report
 * progress without a running service. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that survives service instances.
 * Playlist.PlaylistLoader and Playlist.PlaylistExpander do the file and expansion work, and
 * AudioService is told of each new playlist before the broadcast.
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

public class Audio488291_PlaylistManager extends IntentService {
    /**
     * Only LOAD, EXPAND and SAVE reach onHandleIntent with work; CANCEL acts in onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.talranix.gigi.Audio488291.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.talranix.gigi.Audio488291.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.talranix.gigi.Audio488291.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.talranix.gigi.Audio488291.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME =
        "com.talranix.gigi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.talranix.gigi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * ERROR always carries the status name, plus the filename and/or playlist id when they are
     * known.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.talranix.gigi.Audio488291.PlaylistManager.broadcast.ERROR";

    /**
     * These volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL, and nothing resets it while this instance lives, so a later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives service instances; it is replaced after a successful load or expand
     * and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Audio488291_PlaylistManager() {
        super("Audio488291_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(
            ACTION_LOAD, null, ctx, Audio488291_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // no maximum age: a stored playlist is never treated as stale
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Reads the persisted value and yields UNKNOWN if none was stored; valueOf throws
     * IllegalArgumentException if the stored text is no enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.talranix.gigi.Audio488291.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String k = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(k);
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public static String getPrefsName() {
        return "com.talranix.gigi.Audio488291.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled; a running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can stop a
     * LOAD or EXPAND already running on the worker thread; the CANCEL intent is still queued by
     * super, where onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result; it checks the flag, the loader and the
                    // expander left from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before AudioService and receivers are told,
                            // so getCurrentPlaylist already returns it; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = p;
                            AudioService.onPlaylistLoaded(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps one playlist for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String originalPlaylistId = original.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; savePlaylist
                    // also rejects a null filename.
                    final boolean saveAfterExpanding = 
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;

                    // Checked before the expander is built, so a CANCEL that arrived earlier skips
                    // the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                original.id,
                                original.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The constructor takes only id and name, so the remaining
                                // metadata is copied here to carry over into the expanded
                                // playlist.
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.version = original.version;
                                expander.category = original.category;
                                expanded = expander.expand(files,
                                                        titles,
                                                        descriptions,
                                                        trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while expand runs, so
                    // this is checked after the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which currentPlaylist then
                        // becomes too.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Saving changes the status to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the last persisted status in that case.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, which may be an
                // expanded one.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, after setting the matching
     * status. Only a fresh load sets FRESH.
     */
    private Playlist loadPlaylist(
        String filename, final long maxAgeMillis) {
        Playlist p = null; 
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so time spent reading the file does not add to the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load leaves the status at LOADING; the caller then records
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long ageMillis = now - loader.timestamp;
                // A max age of 0 disables the check; a timestamp in the future gives a negative
                // age and counts as stale, and with the 24 h default a file saved 25 h ago
                // (90,000,000 ms) is stale.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    p = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so onDestroy finds it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(i);
                return; // success
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The field is set first so following broadcasts read the same value; commit writes
        // synchronously, so getStatus elsewhere sees it once this returns.
        status = s;
        SharedPreferences prefs = getSharedPreferences(
            "com.talranix.gigi.Audio488291.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

}
