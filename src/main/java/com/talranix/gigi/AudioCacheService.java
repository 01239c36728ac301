/*
 * Runs as a started and bound Android service that keeps one map of audio cache entries, keyed by
 * source URI, as the current cache, downloads audio into it and persists it per cache file. Work
 * goes out by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Their results come back as local broadcasts to four inner receivers, which update the current
 * map, the pending-URI set and the active-download count, then re-broadcast AudioCache events to
 * the app. A static name-to-map table is shared with every instance, and a save is started under
 * currentFileName whenever changes are newer than the last confirmed save.
 */
package com.talranix.gigi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection {
    //just a map of cache maps to make retrieval from memory easier
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the current cacheMap belongs to, empty until selectCache sets one.
     * Download and cancel intents carry it, so results can later be matched against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving refuses a second save of the same name until a saver
     * result clears this back to empty.
     */
    private String savingFile;
    /**
     * The saver receiver starts this load once any save result arrives, and loadFile clears it
     * when it loads that name directly.
     */
    private String queuedFileName = ""; //just a single item queue

    /**
     * Name of the load in flight. loadFile will not restart this name, and loader CANCELLED, ERROR
     * and non-merge FILE_NOT_FOUND results are only reported when they match it.
     */
    private String loadingFile;
    private StatusListener callback; //optional listener for status changes
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads started by downloadAudio and not yet finished. Each DOWNLOADED, CANCELLED or ERROR
     * result for a counted download takes one off, clamped at zero. Example: two downloads start
     * (2), one finishes (1, notification stays), the other errors (0), then saveIfChanged runs and
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so text and progress set on it carry over into every later build of
     * the notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges. It moves on every status change from the
     * map and on each load or merge.
     */
    private long lastChangeTime;
    /**
     * Moves only when the saver reports SAVED for the name in savingFile, never on a cancelled or
     * failed save.
     */
    private long lastSaveTime;
    /**
     * Created lazily by trackDownload and set back to null by the result handlers once emptied, so
     * isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads; //URIs of downloads in progress

    /**
     * Handed to every map this service adopts, so a delete done by the map ends in a DELETED
     * broadcast or in an ERROR broadcast with a localized message naming the path. It is declared
     * above cacheMap because that field's initializer passes it in, and field initializers run in
     * textual order.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromURI, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromURI, toPath);
            } else
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * The current map. selectCache, switchFile and the merge branch of the loader receiver replace
     * it, and onDestroy nulls it. Its statusListener is not set here because statusCallback is
     * declared further down and is still null at this point; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    //listens for changes to the cacheMap items
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromURI, CacheItem.CacheState newState) {
            // Stamping the change time is what makes hasUnsavedChanges true, so the next
            // saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();
            LocalBroadcastManager broadcastManager = localBroadcast;
            Intent intent = new Intent();
            // The state goes out as the enum's name string under the STATUS extra and the URI
            // under FILE, through the local broadcast manager only.
            intent.setAction("com.talranix.gigi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talranix.gigi.extra.STATUS", newState.name());
            intent.putExtra("com.talranix.gigi.extra.FILE", fromURI);
            broadcastManager.sendBroadcast(intent);
            // The optional listener is called after the broadcast has been sent, with the same URI
            // and state.
            if (AudioCacheService.this.callback != null) {
                AudioCacheService.this.callback.onStatusChanged(fromURI, newState);
            }

        }
    };

    //stores or removes a cache map, creating the caches map on first use
    public static void putCache(String fileName, AudioCacheMap updatedMap) {
        // Null or empty names are ignored. A null map removes the entry, so putCache(name, null)
        // unregisters that name.
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (updatedMap != null) {
                    caches.put(fileName, updatedMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    //just a lookup
    public static AudioCacheMap getCache(String forFileName){
        // Returns null for a null or empty name, before putCache has ever run, or when no map is
        // registered under the name.
        AudioCacheMap foundCache = null;
        if (forFileName != null && forFileName.length() > 0 && caches != null) {
            foundCache = caches.get(forFileName);
        }
        return foundCache;
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save, and then always
     * under currentFileName with the current map.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a flag in the service's private preferences under "notfound_" followed by the name,
     * e.g. "notfound_cacheA" for cacheA; apply writes it in the background. mergeCache reads it
     * back through markedNotFound and then skips that file.
     */
    private static void markNotFound(Context context, String targetFileName) {
        if (targetFileName != null && targetFileName.length() > 0) {
            SharedPreferences serviceSharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (serviceSharedPrefs != null) {
                SharedPreferences.Editor preferencesEditor = serviceSharedPrefs.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_"+targetFileName, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    //registers the map under the file name and starts saving it
    private void startSaving(String forFileName, AudioCacheMap cacheMap) {
        // Skips a save already running for the same name. A save for another name replaces
        // savingFile, so the saver receiver ignores later results for the earlier name because
        // they no longer match.
        if (forFileName != null && forFileName.length() > 0 && cacheMap != null && !forFileName.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map goes into the shared table before the saver starts, because the intent
            // carries only the file name.
            putCache(forFileName, cacheMap);
            saveIntent.putExtra("com.talranix.gigi.extra.FILENAME", forFileName);
            savingFile = forFileName;
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    // makes the cache of fileName the current one, loading it if it is not in memory
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap fileCache = getCache(fileName);
        // The file is not in memory yet. A placeholder map (the current map when merging, else an
        // empty one) is made current and registered at once, so items set while the load runs are
        // kept. The LOADED handler later calls back here with merge set.
        if (fileCache == null) {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // Listeners are attached again on every selection, so status and delete events from
            // the chosen map reach this service.
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = statusCallback;
            if (merge && cacheMap != null && fileCache != cacheMap) {
                //carry over the items of the previous map
                fileCache.mergeFrom(cacheMap);
            }
            // Once the found map is adopted, the previous map is no longer current. When merge is
            // false its items survive only in a table entry that still holds it, such as the one
            // switchFile registers.
            cacheMap = fileCache;
        }
        // Set in both branches, so the name is current even while its load is still running. The
        // LOADED handler depends on this to accept the result.
        currentFileName = fileName;
    }

    /**
     * Plain timestamp comparison. Example: a change at 1000 and a save confirmed at 1500 gives
     * false; a further change at 1600 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later. The
     * notification is ongoing, alerts only once and hides its time, so progress updates replace it
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under whatever name is passed, which switchFile and the SAVE_CACHE
     * command supply.
     */
    private void saveCache(String forFileName) {
        startSaving(forFileName, cacheMap);
    }

    /**
     * The set ignores an already tracked URI, so the second call from the DOWNLOADING handler
     * leaves it unchanged.
     */
    private void trackDownload(String fromURI) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a load, save or download
     * fails without its own text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talranix.gigi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talranix.gigi.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    //begins loading a file cache from the file system
    final void loadFile(String fileName) {
        // Null, empty, or the name already loading is ignored, so repeated LOAD_CACHE commands
        // start only one load.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.talranix.gigi.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadIntent);
            // A direct load fulfils the queued request, so the queue is emptied to avoid loading
            // the same file again after the next save.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Tells the app a cache file is in memory. It is sent after a normal load of the current file
     * and after a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.talranix.gigi.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.talranix.gigi.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Can be sent twice for one download: once by the DOWNLOADED handler and again when the
     * updater confirms it saved the same URI.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.talranix.gigi.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.talranix.gigi.extra.FROM_URI", fromURI);
        downloadedIntent.putExtra("com.talranix.gigi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(downloadedIntent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.talranix.gigi.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.talranix.gigi.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(resultIntent);
    }

    /**
     * Sent both by the map's delete listener and by the callback in deleteFromCache.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talranix.gigi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talranix.gigi.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.talranix.gigi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The message travels under ERROR_MESSAGE and the item's URI or file under FILE.
     */
    final void broadcastErrorMessage(String fromFile, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talranix.gigi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talranix.gigi.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.talranix.gigi.extra.FILE", fromFile);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * True only while the URI is in pendingDownloads; a null set or a null URI gives false.
     */
    final boolean isDownloading(String fromURI) {
        boolean downloading = false;
        if (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI))
            downloading = true;
        return downloading;
    }

    /**
     * When there is no map, e.g. after onDestroy, it returns CacheItem.empty() instead of asking a
     * map.
     */
    public final CacheItem getItem(String key) {
        CacheItem found;
        if (cacheMap != null)
            found = cacheMap.getItem(key);
        else
            found = CacheItem.empty();
        return found;
    }

    public final boolean containsItem(String key) {
        boolean found = false;
        if (cacheMap != null) {
            found = cacheMap.containsItem(key);
        }
        return found;
    }

    public final boolean isCached(String key) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(key);
        }
        return cached;
    }

    /**
     * An empty string means there is no map; otherwise the map decides the path.
     */
    public final String getFilePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getFilePath(key);
        }
        return path;
    }

    /**
     * Plain request with no overwrite and no autoplay. It returns the same start result as
     * downloadAudio.
     */
    public final boolean download(String fromURI) {
        return downloadAudio(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked, when the file is cached and still on disk, or
     * when a new download was started. It returns false when there is no map, the URI is null or
     * empty, or NetworkState does not allow downloading.
     */
    public final boolean downloadAudio(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayNext) {
        boolean startSuccessful = false;
        if (isDownloading(fromURI))
            startSuccessful = true;
        else {
            boolean startDownload2 = true;
            if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
                // The shortcut needs both the map's cached flag and the file still on disk. A
                // cached entry whose file is gone falls through to a fresh download.
                if (!overwrite && cacheMap.isCached(fromURI)) {
                    String existing = cacheMap.getFilePath(fromURI);
                    File existingFile = new File(existing);
                    if (existingFile.exists())
                    {
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.talranix.gigi.AudioCache.broadcast.ALREADY_IN_CACHE");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra("com.talranix.gigi.extra.FROM_URI", fromURI);
                        notifyIntent.putExtra("com.talranix.gigi.extra.TO_PATH", existing);
                        localBroadcast.sendBroadcast(notifyIntent);
                        startDownload2 = false;
                        startSuccessful = true;
                    }
                }
                if (startDownload2)
                {
                    if (NetworkState.isDownloadAllowed()) {
                        // Every started download calls startForeground with the same notification
                        // id, so later calls only refresh that one notification. The counter rises
                        // here, and exactly one result per started download brings it back down.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        // QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                        cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
                        File targetFolder = new File(cacheMap.getDirectory());
                        targetFolder.mkdirs();
                        // The new path is stored in the map first and then read back for the
                        // intent, so the downloader is sent the path the map points to.
                        String targetPath = cacheMap.newFilePath(fromURI);
                        cacheMap.setPath(fromURI, targetPath);
                        Intent serviceIntent = new Intent(this, FileDownloader.class);
                        serviceIntent.putExtra("com.talranix.gigi.extra.FROM_URI", fromURI);
                        serviceIntent.putExtra("com.talranix.gigi.extra.TO_PATH", cacheMap.getFilePath(fromURI));
                        serviceIntent.putExtra("com.talranix.gigi.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", autoPlay);
                        // Records which cache file was current when the download began. The
                        // downloader receiver compares it with currentFileName to decide which map
                        // the result belongs to.
                        serviceIntent.putExtra("com.talranix.gigi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        serviceIntent.putExtra("com.talranix.gigi.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayNext != null)
                            serviceIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", autoPlayNext);
                        // The downloader is always told not to overwrite. The overwrite argument
                        // only decides whether the cached-file shortcut above is skipped.
                        serviceIntent.putExtra("com.talranix.gigi.extra.OVERWRITE", false);
                        ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add("text/html");
                        serviceIntent.putStringArrayListExtra("com.talranix.gigi.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                        startService(serviceIntent);
                        // Tracking makes a repeat request return early, and it tells the result
                        // handlers that this URI still owes one decrement of activeDownloads.
                        trackDownload(fromURI);
                        startSuccessful = true;
                    }
                }
            }
        }
        return startSuccessful;
    }

    /**
     * Only items in QUEUED or DOWNLOADING are affected, and only by sending a CANCEL action to the
     * downloader. The item becomes CANCELLED when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelDownload = new Intent("com.talranix.gigi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelDownload.putExtra("com.talranix.gigi.extra.FROM_URI", fromUri);
                cancelDownload.putExtra("com.talranix.gigi.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownload.putExtra("com.talranix.gigi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelDownload);
            }
        }
    }

    public final boolean deleteFromCache(final String fromURI){
        boolean startSuccessful = false;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0)
        {
            if (cacheMap.isCached(fromURI))
            {
                final String filePath = cacheMap.getFilePath(fromURI);
                if (filePath != null && filePath.length() > 0) {
                    File existingFile = new File(filePath);
                    if (existingFile.exists()) {
                        // Runs when the background delete finishes. On success the entry stays in
                        // the map but is marked not downloaded and READY. On failure the app gets
                        // an error naming the path.
                        FileDeleteTask.FileDeleteCallback deleteCallback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, filePath);
                                } else
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
                            }
                        };
                        FileDeleteTask deleteFileTask = new FileDeleteTask(deleteCallback);
                        deleteFileTask.execute(filePath);
                    }
                    else {
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }
                // True for any cached item, even one with an empty path, and before a background
                // delete has finished. False only when the item is not cached or the input is
                // missing.
                startSuccessful = true;
            }
        }
        return startSuccessful;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so the loader receiver
     * folds it into the current map and deletes it. Names marked not found and the current name
     * are skipped, and the name must not be null.
     */
    public final void mergeCache(String mergeFileName) {
        if (mergeFileName.length() > 0) {
            boolean fileWasNotFound = markedNotFound(mergeFileName);
            if (!fileWasNotFound && !mergeFileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.talranix.gigi.extra.FILENAME", mergeFileName);
                loadIntent.putExtra("com.talranix.gigi.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Each of these setters does nothing once cacheMap is null after onDestroy.
     */
    public final void setProgress2(String fromURI, int newProgress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromURI, newProgress);
    }

    public final void setItemStatus(String key, CacheItem.CacheState newState) {
        if (cacheMap != null)
            cacheMap.setState(key, newState);
    }

    public final void setDownloaded(String fromURI, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromURI, downloaded);
    }

    //saves the current cacheMap and switches to the cache of another file
    public final void switchFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (cacheMap != null) {
                if (newFileName.equals(currentFileName))
                    return;
                // With no current name, the present map holds items gathered before any file was
                // chosen. Selecting with merge carries them into the new file's cache instead of
                // saving them under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(newFileName, true);
                    return;
                }
                // The old map is registered and saved under the old name before the switch, so it
                // is found in memory if that file is selected again.
                putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null. In this path nothing from the previous map is
            // merged into the new file.
            selectCache(newFileName, false);
        }
    }

    /**
     * Handles downloader results. A result applies to the current map when its
     * AUDIO_CACHE_FILENAME matches currentFileName or when the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.talranix.gigi.extra.AUDIO_CACHE_FILENAME");
            // A null file name in the result never counts as current.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.talranix.gigi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromURI))) {
                    String toFile = intent.getStringExtra("com.talranix.gigi.extra.TO_PATH");
                    cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // Tracking again covers a URI that reaches DOWNLOADING without passing through
                    // downloadAudio in this instance.
                    trackDownload(fromURI);
                    broadcastDownloading(fromURI, toFile);
                }
            }

            if ("com.talranix.gigi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromURI)){
                        String filePath = intent.getStringExtra("com.talranix.gigi.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // The pending intent given at download start fires once the file is in
                        // place. A cancelled pending intent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayNext = intent.getParcelableExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT");
                            if (autoplayNext != null) {
                                try {
                                    autoplayNext.send();
                                }
                                catch (PendingIntent.CanceledException e){
                                }
                            }
                        }
                        // Worked out before the URI is removed below, because isDownloading reads
                        // the same set and would return false afterwards.
                        boolean decrementActive = isCurrentFile || isDownloading(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, filePath);

                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also holds the URI, so the cache file the
                    // download was started for is updated in storage too. The original extras are
                    // copied first, which carries AUTOPLAY and AUTOPLAY_INTENT through to the
                    // updater's SAVED broadcast, and then the name, key and path are set.
                    if (!isCurrentFile) {
                        //update persisted audio cache
                        String filePath = intent.getStringExtra("com.talranix.gigi.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.talranix.gigi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.talranix.gigi.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.talranix.gigi.extra.KEY", fromURI);
                            updateIntent.putExtra("com.talranix.gigi.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.talranix.gigi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromURI))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.talranix.gigi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.talranix.gigi.extra.TOTAL_BYTES", 0);
                    String toFile = intent.getStringExtra("com.talranix.gigi.extra.TO_PATH");
                    String fileName2 = "";
                    // Only the last path segment is shown: "/data/audio/ep1.mp3" becomes
                    // "ep1.mp3". A backslash is tried only when there is no forward slash, and a
                    // path with neither is shown whole.
                    if (toFile != null) {
                        fileName2 = toFile;
                        int slashPos = fileName2.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = fileName2.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            fileName2 = fileName2.substring(slashPos+1);
                        }
                    }
                    // Both counts are cast from long to int for setProgress, and the same
                    // notification id as startForeground is used, so the foreground notification
                    // itself is updated.
                    Notification progressNotify = getNotificationBuilder().setContentText(fileName2).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotify);
                }
            }

            if ("com.talranix.gigi.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromURI))){
                    cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    // A cancel for an untracked URI that is not in the current file changes state
                    // only and leaves activeDownloads alone.
                    boolean decrementActive = isCurrentFile || isDownloading(fromURI);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.talranix.gigi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFile || cacheMap.containsItem(fromURI))) {
                    cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on with the URI; otherwise
                    // only the generic error without a file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromURI, errorMessage);
                    } else
                        broadcastError();
                    boolean decrementActive = isCurrentFile || isDownloading(fromURI);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Loads started by mergeCache carry MERGE_AND_DELETE and take separate
     * paths from normal loads in every branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talranix.gigi.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded file's map is looked up in the shared table. If none is
                            // there, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap fileCache = getCache(fileName);
                            if (fileCache != null) {
                                fileCache.deleteListener = deleteListener;
                                fileCache.statusListener = statusCallback;
                                if (fileCache != cacheMap && cacheMap != null)
                                    fileCache.mergeFrom(cacheMap);
                                cacheMap = fileCache;
                                // Registered under the current name rather than the loaded one,
                                // because the loaded file's entries now belong to the current
                                // file.
                                putCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not checked.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    fdt.execute(path);
                                }
                                // Marking the name lets later mergeCache calls skip it, and
                                // removing the table entry stops getCache from returning it.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null)
                                    caches.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged items count as unsaved and are written by the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load that finishes for a file that is no longer current is left
                        // alone here.
                        if (fileName.equals(currentFileName)) {
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.talranix.gigi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.talranix.gigi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talranix.gigi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge file is only flagged, so mergeCache will not ask for it
                    // again and no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.talranix.gigi.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.talranix.gigi.extra.MERGE_AND_DELETE", false);
                // Merge loads fail without any broadcast. Other failures are reported only for the
                // load in flight.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * All three saver outcomes clear savingFile, so the same name can be saved again, and then
     * start a queued load. Only SAVED moves lastSaveTime, so after a cancelled or failed save
     * hasUnsavedChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.talranix.gigi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.talranix.gigi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of SET_DOWNLOADED requests sent for downloads whose cache file was not
     * current when they finished; the URI arrives under KEY. A URI still in pendingDownloads still
     * owes its decrement. If the downloader receiver already removed it because the current map
     * held the item, only the DOWNLOADED broadcast is repeated.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String filePath = intent.getStringExtra("com.talranix.gigi.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are present because the downloader's extras
                    // were copied into the update request.
                    boolean autoplay = intent.getBooleanExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayNext = intent.getParcelableExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT");
                        if (autoplayNext != null) {
                            try {
                                autoplayNext.send();
                            }
                            catch (PendingIntent.CanceledException e){
                            }
                        }
                    }
                    boolean decrementActive = isDownloading(fromURI);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromURI, filePath);
                }
            }

            // A cancelled or failed update broadcasts nothing; it only settles the pending set and
            // the counter.
            if ("com.talranix.gigi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean decrementActive = isDownloading(fromURI);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.talranix.gigi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.talranix.gigi.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean decrementActive = isDownloading(fromURI);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //start of service lifecycle-----------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to come first, because the receiver registrations below and every broadcast helper
        // use it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Stores the application context in a static field of NetworkState before any download
        // check can run.
        NetworkState.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26){
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced by a new map with this service's delete
        // listener; any other map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only if absent. onDestroy unregisters and nulls all four, so
        // a later onCreate registers new ones.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talranix.gigi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talranix.gigi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talranix.gigi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talranix.gigi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talranix.gigi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talranix.gigi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so startSaving accepts any name.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talranix.gigi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talranix.gigi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talranix.gigi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so loadFile accepts any name.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talranix.gigi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talranix.gigi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save still starts but this instance
        // no longer hears its result.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map may remain in the static caches table after this
        // instance is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string, so the intent must be non-null and carry an action.
        // START and SET_ITEM do nothing here beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.talranix.gigi.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.talranix.gigi.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
            // An empty or missing name falls back to the current file. With ONLY_IF_CHANGED set,
            // the save runs only when hasUnsavedChanges is true; otherwise it always runs.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.talranix.gigi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.talranix.gigi.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.talranix.gigi.extra.FILENAME");
            // Same fallback to the current file; loadFile then ignores an empty name or one
            // already loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        }
        else if (action.equals("com.talranix.gigi.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.talranix.gigi.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talranix.gigi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talranix.gigi.extra.AUTOPLAY",false);
            PendingIntent autoplayNext = intent.getParcelableExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT");
            // The start result is dropped; outcomes reach the app through the broadcasts.
            downloadAudio(fromURI, overwrite, autoplay, autoplayNext);

        }
        else if (action.equals("com.talranix.gigi.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.talranix.gigi.extra.FROM_URI");
            deleteFromCache(fromURI);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * False for a null or empty name, or when the flag was never written by markNotFound.
     */
    private boolean markedNotFound(String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0){
            SharedPreferences serviceSharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (serviceSharedPrefs != null)
                notFound = serviceSharedPrefs.getBoolean("notfound_"+fileName, false);
        }

        return notFound;
    }

    /**
     * Only sent for the name held in savingFile, after lastSaveTime has been updated.
     */
    private void broadcastSaved(String fileName) {
        broadcastFileEvent(fileName, "com.talranix.gigi.AudioCache.broadcast.SAVED");
    }

    /**
     * Generic helper for events that carry only a file name, sent through the local broadcast
     * manager with CATEGORY_DEFAULT.
     */
    private void broadcastFileEvent(String fileName, String action){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talranix.gigi.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after the item has been set to DOWNLOADING and its URI tracked, passing on the
     * downloader's target path.
     */
    final void broadcastDownloading(String fromURI, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.talranix.gigi.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.talranix.gigi.extra.FROM_URI", fromURI);
        downloadingIntent.putExtra("com.talranix.gigi.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(downloadingIntent);
    }
}
