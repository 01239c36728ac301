/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a single static current playlist that those requests read and replace. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static is*
 * helpers read back, and reports results as local broadcasts. A load checks content age against a
 * limit before parsing, and an expand can chain into a save of the same result. Cancel requests
 * are caught in onStartCommand on the main thread, so they reach a loader or expander that an
 * earlier queued request is still running.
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
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 * It records its current {@link PlaylistStatus} in shared preferences, so that other
 * components can query it, and broadcasts the results of its tasks locally.
 */
public class Audio488320_PlaylistManager extends IntentService {

    /**
     * Work actions dispatched by onHandleIntent; the cancel action is intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST =
        "com.talranix.gigi.Audio488320.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE_PLAYLIST =
        "com.talranix.gigi.Audio488320.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND_PLAYLIST =
        "com.talranix.gigi.Audio488320.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL_PLAYLIST =
        "com.talranix.gigi.Audio488320.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String PLAYLIST_NOT_LOADED_ACTION =
        "com.talranix.gigi.Audio488320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_ACTION =
        "com.talranix.gigi.Audio488320.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED_ACTION =
        "com.talranix.gigi.Audio488320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_LOADED_ACTION =
        "com.talranix.gigi.Audio488320.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ERROR_ACTION =
        "com.talranix.gigi.Audio488320.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for receivers use a shorter prefix than the action and broadcast strings, so
     * getActionPrefix matches only the latter.
     */
    static final String STATUS_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.STATUS";

    static final String PLAYLIST_ID_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.PLAYLIST_ID";

    static final String FILENAME_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.FILENAME";

    /**
     * Zero or less disables the age check in loadPlaylist; a load intent without this extra gets
     * the one-day default in onHandleIntent.
     */
    private static final String MAX_AGE_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING_EXTRA =
        "com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences holding the last recorded status
    private static final String PREFERENCES_FILE_NAME =
        "com.talranix.gigi.Audio488320.PlaylistManager";

    /**
     * Holds PlaylistStatus.name(), which getStatus turns back into the enum with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance; loads and expands replace it, while saves
     * and expands read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value written to preferences, and is what both broadcast paths put into
     * STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread assigns loader and expander, and onStartCommand and onDestroy cancel them
     * from the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio488320_PlaylistManager() {
        super("Audio488320_PlaylistManager");
    }

    /**
     * Creates an intent asking the manager to load the playlist stored in the given
     * file, without any limit on the age of its content.
     * @param context the caller
     * @param filename a filename identifying the playlist
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so only this service receives it.
        final Intent intent =
            new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio488320_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // Zero fails the maxAge > 0 test in loadPlaylist, so content of any age is accepted.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads the playlist data from a file and, if it is not older than {@code maxAge},
     * parses it into a new {@link Playlist} instance, recording the outcome as a
     * {@link PlaylistStatus PlaylistStatus}.
     * @param filename a filename identifying the playlist
     * @param maxAge the maximum content age in milliseconds; zero or less means no limit
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            try
            {
                // Taken before load, so the age is measured from when loading began.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is left unchanged, so it stays LOADING as set by
                // onHandleIntent.
                if(!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: timestamp 1000, current time 5000 gives an age of 4000; with maxAge
                    // 3000 that is STALE and no playlist is created, while a timestamp later than
                    // now gives a negative age, which is also STALE whenever a limit applies.
                    final long contentAge = currentTime - loader.timestamp;
                    if(maxAge > 0 && (contentAge < 0 || contentAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last playlist status recorded in shared preferences, or
     * {@link PlaylistStatus#UNKNOWN} if none was recorded.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
            ctx.getSharedPreferences(Audio488320_PlaylistManager.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        if(sharedPrefs != null) {
            if(sharedPrefs.contains(STATUS_KEY)) {
                final String statsName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statsName);
            }
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = Audio488320_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio488320_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = Audio488320_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.talranix.gigi.Audio488320.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Expands the current playlist with the entries of the given string array
     * resources, broadcasts the expanded playlist and optionally saves it,
     * recording the outcome as a {@link PlaylistStatus PlaylistStatus}.
     * @param recoveryDataFileName the file to save the expanded playlist to
     * @param saveAfterExpanding true if the expanded playlist should be saved
     */
    private void expandAndSavePlaylist(
        String recoveryDataFileName,
        int filesResourceId,
        int titlesResourceId,
        int descriptionsResourceId,
        int trackTypesResourceId,
        boolean saveAfterExpanding) {

        // Expanding needs a playlist already set by an earlier load or expand, or by
        // setCurrentPlaylist; without one it fails with no filename or ID in the error.
        final Playlist currPlaylist = Audio488320_PlaylistManager.getCurrentPlaylist();

        if(currPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        // A cancel that arrived before this request was taken off the queue stops it before any
        // resources are read.
        if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylist.id);
            return;
        }

        Playlist playlist = null;
        final Resources res = getResources();

        if(res != null) {

            // Assigned to the field before the arrays are read, so onStartCommand or onDestroy can
            // cancel this expander mid-expand.
            expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

            if(expander != null) {
                // An id extra left out arrives as 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException, which is not caught here.
                final String[] expansionFiles = res.getStringArray(filesResourceId);
                final String[] expansionTitles = res.getStringArray(titlesResourceId);
                final String[] expansionDescriptions = res.getStringArray(descriptionsResourceId);
                final String[] expansionTrackTypes = res.getStringArray(trackTypesResourceId);

                // The expander starts from the current playlist's metadata before the resource
                // arrays are passed to expand.
                expander.description = currPlaylist.description;
                expander.author = currPlaylist.author;
                expander.version = currPlaylist.version;
                expander.category = currPlaylist.category;

                playlist = expander.expand(
                    expansionFiles, expansionTitles, expansionDescriptions,
                    expansionTrackTypes).build();
            }
        }

        // Cancellation is checked before the result, so a playlist built after a cancel is neither
        // broadcast nor saved.
        if(expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currPlaylist.id);
        }
        else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast goes out, so receivers see an already
            // updated service.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist != null) {
                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_EXPANDED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the shared playlist means a later SAVE intent writes the expanded
                // playlist, not the one that was loaded.
                currentPlaylist = playlist;
                intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                broadcaster.sendBroadcast(intent);
            }

            if(saveAfterExpanding) {
                // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                // EXPANDED does not stay recorded.
                savePlaylist(playlist, recoveryDataFileName);
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currPlaylist.id);
        }
    }

    /**
     * Saves the {@link Playlist Playlist} to the given file if the playlist exists and
     * the filename is not empty, and broadcasts the outcome.
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
        // carrying the filename, if any, and no playlist ID.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field; onDestroy skips cancelling it while the status is SAVING, so a
        // write in progress is not interrupted.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME_EXTRA, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, and every
        // broadcast path calls broadcaster without a null check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader by setting its state directly, the same way onStartCommand does.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stops any expansion still running when the service is torn down, for example after
        // stopSelf from a cancel.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if(ACTION_LOAD_PLAYLIST.equals(action)) {
                // Recorded before the filename is checked, so isLoading reports true from the
                // moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);

                    // The expander test also matches an expander left cancelled by an earlier
                    // request on this same instance.
                    if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        final Intent playlistIntent = new Intent();

                        if(playlist != null) {
                            playlistIntent.setAction(PLAYLIST_LOADED_ACTION);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            playlistIntent.putExtra(FILENAME_EXTRA, filename);
                            playlistIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(STATUS_EXTRA, status.name());
                        intent2.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(intent2);
                    }
                }
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Missing resource-id extras default to 0.
                int resourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int filesResId = resourceId;
                resourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int titlesResId = resourceId;
                resourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int descriptionsResId = resourceId;
                resourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final int trackTypesResId = resourceId;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes the empty-string test, so saving can still be requested
                // and then fails in savePlaylist as ERROR_SAVING.
                final boolean savePlaylist =
                    !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                expandAndSavePlaylist(filename, filesResId, titlesResId, descriptionsResId,
                    trackTypesResId, savePlaylist);
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever the shared playlist holds when this request is handled, which may
                // come from a load or an expand queued before it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when each intent arrives, before it is queued, so
        // a cancel takes effect while the worker is busy with an earlier request.
        if(intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {

            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            // Stops the service, which brings onDestroy and its cancellation of any running loader
            // or expander.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first so broadcasts sent right after carry the new status; commit writes
     * synchronously, so getStatus in other components sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs =
            getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if(editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error carrying the current status, plus whichever of the
     * filename and playlist ID are not null.
     * @param filename a caller-provided filename
     * @param playlistId the ID of the affected {@link Playlist Playlist}
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field rather than taking a status argument, so each caller sets the
        // status before calling.
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
