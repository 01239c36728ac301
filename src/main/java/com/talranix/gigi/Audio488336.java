/*
 * Shows one fixed audio playlist as a RecyclerView list under a bar of playback controls, while
 * playback runs in a bound AudioService and downloads in AudioCacheService. The playlist is either
 * built at once from resource arrays or requested from Audio488336_PlaylistManager, which replies
 * through local broadcasts; PlaylistManagerReceiver turns each reply into a new playlist, and
 * syncPlaylist hands it to the service. Playback state flows back through AudioServiceReceiver
 * broadcasts and a one-second polling runnable that moves the seek bar. Shuffle and repeat modes
 * live in shared preferences and are copied into both the local list and the service's list.
 * Service binding and receiver registration happen in onStart and are undone in onStop, so the
 * screen only updates while started.
 */
package com.talranix.gigi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as PlaylistAdapter's row-click and
 * row-context-menu listener. Both adapter callbacks pass a playlist index, which goes to playTrack
 * or becomes the item id of the context-menu entries.
 */
public class Audio488336
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Bundle key under which onSaveInstanceState stores the title text and onCreate reads it back.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Launch-intent extra holding the index to play automatically; onCreate reads it into
     * autoPlayTrack, with -1 meaning none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * Registered on the local broadcast manager in onStart for five service actions and
     * unregistered in onStop, so it only runs while the activity is started. LocalBroadcastManager
     * delivers through the main looper, so every branch runs on the main thread and may touch
     * views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrentPlaylist is also false while audioService is still null, so
            // broadcasts that arrive before the binding completes are dropped as well.
            if (!isPlayingCurrentPlaylist())
                // ignore broadcasts from service playing something else
                return;

            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum constant name. A missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException, and
                // either one escapes onReceive.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                // Preparing and Stopped both zero the position display. Playing does a full
                // refresh through updateControls, which also restarts position polling while the
                // service plays. Only Paused starts the blinking time; the three other handled
                // states stop the blink so the time text stays visible.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A no_track label survives a stop, while any other title, such as an
                        // error message, is cleared.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        shouldUpdateControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every row is rebound after each state broadcast, including states the switch
                // ignores.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value feeds the seek bar, whose maximum updateControls sets from
                    // getDuration, and formatTime, so it is on the same scale as the duration.
                    int nextPosition = intent.getIntExtra(
                            "com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nextPosition);
                    setCurrentTimeText(formatTime(nextPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingString =
                        intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown as it arrives. If the service reports Stopped, the title
                // becomes empty instead, unless the current title is null or already reads
                // no_track, in which case the incoming text is shown. Null or empty text shows the
                // no_track string.
                if (nowPlayingString != null && nowPlayingString.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            // Note: don't change status text once stopped
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                nowPlayingString = "";
                            }
                        }
                    }
                } else {
                    nowPlayingString = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingString);
            } else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title. It stays until a later state or
                // now-playing broadcast replaces it; updateControls keeps it, because it only
                // overwrites a null or no_track title.
                String errorMessage =
                        intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio488336_PlaylistManager. The playlist does not travel in the intent. It is read from the
     * manager's static getCurrentPlaylist, so it has to be read before another request replaces
     * it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service is bound and
                // either holds no playlist or holds one that isSameAs the old list. Only then does
                // the block below hand the service the new list and reset its start index.
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from preferences before the new list is applied, so the
                // user's current shuffle and repeat choice overrides whatever the loaded list
                // carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488336_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Runs before refreshAdapter, so the adapter receives the list with its
                    // current index and playback state already copied from the service.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the freshly loaded list straight back through a SAVE request, so the
                    // overridden modes reach the stored file too. The reply arrives as
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateControls();
                    updateControls();
                    isDebugEnabled();
                    // updateControls never starts the blink, so it is restarted here when the
                    // service was already paused on this list before the load.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is rebuilt from the resource
                // arrays. The answer comes back as PLAYLIST_EXPANDED, or as ERROR with
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding. The refresh indicator is
                // stopped even when no playlist came back.
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio488336_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshProgress();
            } else if ("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode =
                        intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh indicator that
                    // expandPlaylist started. Load and save errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }


    /**
     * Walks the playlist off the main thread and matches each cached record against the files on
     * storage and against what the audio service is playing, then returns whether anything
     * changed. The activity field has to be set before execute, because doInBackground reaches the
     * playlist and both services only through it. onStop cancels the running instance, and the
     * loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio488336 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;

            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // When storage is unavailable, checkFiles is false, so every file check below
                // reports a missing file. checkNetwork only decides whether queued downloads are
                // restarted.
                boolean checkFiles = NetworkState.isStorageAvailable();
                boolean checkNetwork = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isPlaying is true only when the service's playlist isSameAs this one.
                    // Otherwise the comparison item is AudioItem.empty(), and itemIsPlaying is
                    // decided by comparing each row against it.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;
                        String itemKey = item.uri;
                        boolean itemIsPlaying = item.isSameAs(playingItem);

                        // Two repairs keep the downloaded flag and the DOWNLOADED state in line
                        // with storage. A record flagged downloaded whose file is missing loses
                        // the flag. A record in state DOWNLOADED but not flagged gains the flag if
                        // its file exists, or falls back to state NONE if not; that second case
                        // always counts as a change. For example, a flagged record whose file was
                        // deleted gets setDownloaded(false), and modified becomes true.
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            if (cacheItem.downloaded) {
                                boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    // fix completed items with missing files
                                    activity.cacheService.setDownloaded(itemKey, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(itemKey, true);
                                } else {
                                    // fix completed items with missing files
                                    activity.cacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // The state comes from the record fetched above. A QUEUED record
                            // restarts its download only when downloads are allowed and the item
                            // is downloadable and not a live stream. A PLAYING or STREAMING record
                            // for an item that is not the one now playing on this list is set to
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (checkNetwork &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !itemIsPlaying) {
                                    activity.cacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The row playing on this list gets STREAMING or PLAYING depending on
                        // isStreaming, or PAUSED when the service is paused. In any other service
                        // state its record is left as it was.
                        if (isPlaying && itemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemKey,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no playing item to compare against,
                    // so only the two file repairs run.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;
                        String itemKey = item.uri;
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            if (cacheItem.downloaded) {
                                boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    // fix completed items with missing files
                                    activity.cacheService.setDownloaded(itemKey, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(itemKey, true);
                                } else {
                                    // fix completed items with missing files
                                    activity.cacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService temp = activity.cacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is rebound only when the task was not cancelled and some record changed,
            // so a pass with no changes causes no redraw.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recycler != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }



    /**
     * Contents of the track-info dialog. fillTrackInfo sets them, onPrepareDialog shows each
     * non-empty one as a section, and onSaveInstanceState with onCreate carries them across
     * recreation. trackInfoScrollY keeps the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched; it is saved in the instance state, so a
     * recreated activity knows a fetch was under way. currentTask is the running fetch, cancelled
     * by onDestroy and by cancelling the progress dialog. showingTrackInfo stays true from
     * showTrackInfo until the info dialog is closed with OK or cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose info fetch failed; isNewBadHtml compares against it so
     * that stream is not fetched again. Declared volatile, so a write made on another thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate resolves it through AppDefaults; the share actions use it for their
     * fallback text.
     */
    int appNameId = -1;

    private int toolbarColor;
    private String statusText;
    /**
     * Set only when the audio service connects and cleared in onDestroy. Nearly every method
     * checks it for null, because the binding completes some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with intents, and cancel-download does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It turns on
     * the refresh action, makes onStop save the list, and makes onRestart reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshInProgress records a spinner
     * request made before that, or carried across a recreation, so the menu can start the spinner
     * once it exists. needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * The list this screen shows. Once the service connects, this may become the service's own
     * Playlist object when isSameAs holds, and then changes made through either side show up on
     * both.
     */
    private Playlist playlist;
    private CacheConnection cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set together while a ringtone request waits for a permission prompt or the settings screen.
     * pendingRequestCode holds the menu code 1, 2 or 3, and pendingPermissionType holds the track
     * index. Both go back to -1 when the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control bar. applyToolbarTheme replaces them in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. This way onStart does not bind twice, and onStop unbinds only after a
     * bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; showTrackInfo and onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launch intent, -1 when none. onServiceConnected and refreshAdapter both try
     * to play it and both reset it to -1, so it is attempted at most once, by whichever runs first
     * with both a service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the two playlists when the audio service connects. If the service holds a
     * non-empty list that isSameAs this one, the activity adopts the service's object, which
     * carries the live current index, and gives it to the adapter. If the service has no list or
     * an empty one, it receives this list. If it holds some other list, the lists are left alone,
     * although a pending auto-play below still switches the service to this list through
     * playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isDebugEnabled();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // A launch-intent track takes priority over autoPlayPending. Unlike
                // refreshAdapter, this path plays without checking whether the service is busy,
                // and it runs only once a playlist exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService still refers to the service object it had.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service first switches to the shared cache file, and only then is this
     * activity's own cache file merged in; the two calls run in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio488336_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    // toggles the current time text while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second during playback. It re-posts itself only while isPlaying
     * holds, so a pause or stop ends the loop, and updateControls starts it again. A position of
     * -1 shows 0:00. Without a seek bar it returns without re-posting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    private static boolean shouldUpdateControls() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Builds the event name: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts in setRingtoneFromTrack.
     * Any other value throws IllegalArgumentException, so callers must pass one of the three
     * RingtoneManager types.
     */
    private String getTypeName(int ringtoneType) {
        int stringResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResourceId);
    }

    /**
     * The checks run in order, and the first failure shows a toast and cancels: external storage
     * mounted, a playlist present, a valid index with an item, then the item must not be a live
     * stream, and the ringtone type is refused when isWifiOnlyDevice returns false. Only when all
     * checks pass is SetRingtoneService started with the item, the playlist's folder and the type;
     * its result broadcast goes to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        boolean cancel = false;
        AudioItem selectedItem = null;
        boolean cardReady =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (cardReady) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        cancel = true;
                    } else if (!isWifiOnlyDevice() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        cancel = true;
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    cancel = true;
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                cancel = true;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
            cancel = true;
        }

        if (!cancel) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // Reached only when no check cancelled, so playlist and selectedItem are both non-null
            // here.
            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * The ringtone code (1, 2 or 3) doubles as the permission request code, which
     * onRequestPermissionsResult switches on; the track index waits in pendingPermissionType in
     * the meantime. If the permission is already held, the ringtone is set at once. Otherwise a
     * rationale dialog or the system prompt appears, and the work continues in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        boolean permissionGranted = false;
        pendingRequestCode = ringtoneType;
        pendingPermissionType = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK on the rationale dialog opens the system prompt with the
                                // stored code. Cancel, or dismissing the dialog, clears both
                                // pending values.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio488336.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            permissionGranted = true;
        }

        // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code
        // does nothing, and the pending values are cleared whenever the permission is granted.
        if (permissionGranted) {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The time and title views are looked up on first use and cached. onStop and playTrack null
     * some of these caches, so the next call finds the view again in the current layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText records the title even when the view is missing. Other methods compare it with
     * the no_track string, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String nowPlayingString) {
        statusText = nowPlayingString;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(nowPlayingString);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback runs on this screen's list, so while another
        // list plays, the play button stays visible here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the whole control bar from the service. The seek bar is always looked up again, and
     * nothing happens without it. If this list is playing and a track is loaded, it sets the seek
     * range, title, both time texts and the progress poll; with no track it only zeroes the bar.
     * Otherwise the bar is disabled and every control resets to the no-track state.
     */
    private void updateControls() {
        boolean isPlaying = false;

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The branch depends on hasTrack rather than isPlaying; the progress poll below
                // starts only when isPlaying also holds.
                isPlaying = audioService.hasTrack();
                if (isPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no real title is shown: the
                    // view is not yet cached, there is no text yet, or the title is the no_track
                    // label. Once the title view is cached, an error message from a broadcast
                    // therefore survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nextPosition = audioService.getPosition();
                    if (nextPosition != -1) {
                        seekBar.setProgress(nextPosition);
                        setCurrentTimeText(TimeFormat.format(nextPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationText;
                    // A -1 duration shows as 0:00; setMax above receives the raw value.
                    if (duration != -1)
                        durationText = TimeFormat.format(duration);
                    else
                        durationText = "0:00";
                    setTotalTimeText(durationText);
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh, and only user drags act. A drag
                // seeks the service only while it still plays this list, but the time text follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });
                // audioService is non-null here, because this branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are rebound whenever the bar falls back to its idle state.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and that list isSameAs the
     * service's list. False covers both an unbound service and playback of another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result =
                (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item, so the request is stored in
     * refreshInProgress and onCreateOptionsMenu replays it. Once the item exists, the flag is
     * cleared, because the expanded action view now shows the state.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Returns true when the telephony manager reports any phone type other than PHONE_TYPE_NONE,
     * and also when no telephony manager is available. It returns false only for PHONE_TYPE_NONE.
     */
    private boolean isWifiOnlyDevice() {
        boolean wifiOnlyDevice;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            wifiOnlyDevice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            wifiOnlyDevice = true;
        }
        return wifiOnlyDevice;
    }

    /**
     * Builds the share text. For example, title "Song", album "LP", artist "Band" and no details
     * give "Song (LP, Band)", and a web link then adds a space and its URI. Without a title only
     * the URI is used. The result goes through the listening_to format string, and is empty when
     * there is no text.
     */
    private String getTrackDescription(AudioItem item) {
        String trackInfo = "";
        if (item != null &&
                item.title != null && item.title.length() > 0) {
            String titleText = item.title;
            String albumText = item.album;
            String artistText = item.artist;
            // The year fills the third slot after album and artist. For example, album "LP", no
            // artist and year "1999" give "Song (LP, 1999)".
            String shoutcastText = item.year;

            boolean hasAlbum = (albumText != null && albumText.length() > 0);
            boolean hasArtist = (artistText != null && artistText.length() > 0);
            boolean hasShoutcast = (shoutcastText != null && shoutcastText.length() > 0);

            if (!hasAlbum && !hasArtist && !hasShoutcast) {
                trackInfo = titleText;
            } else {
                trackInfo = titleText;
                trackInfo += " (";
                if (hasAlbum) {
                    trackInfo += albumText;
                    if (hasArtist) {
                        trackInfo += ", " + artistText;
                    }
                    if (hasShoutcast) {
                        trackInfo += ", " + shoutcastText;
                    }
                } else if (hasArtist) {
                    trackInfo += artistText;
                    if (hasShoutcast) {
                        trackInfo += ", " + shoutcastText;
                    }
                } else if (hasShoutcast) {
                    trackInfo += shoutcastText;
                }
                trackInfo += ")";
            }

            if (item.isRemote()) {
                if (trackInfo.length() > 0)
                    trackInfo += " ";
                trackInfo += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackInfo = item.uri;
        }

        // Formatting happens last, so here a remote URI ends up inside the listening_to text,
        // whereas the share menu action appends the URI after formatting.
        trackInfo = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";

        return trackInfo;
    }

    /**
     * Fills the dialog fields from an item and optional stream info. The info counts as present
     * only when it is non-null and not the very object ShoutcastInfo.empty() returns, since the
     * check compares references. With info, a non-empty song title goes after a blank line, so
     * title "Radio" and song "Tune" give "Radio", two line separators, then "Tune", followed by
     * five status lines. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The two fields are cleared at once on the calling thread, while the dialog calls are posted
     * to the handler, so they run on the main thread whichever thread calls this. Progress dialog
     * 3 is removed before dialog 2 shows the info, with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The three steps of showTrackInfo that the track-info helpers (Audio488336TrackInfoHandler,
     * Audio488336EmptyInfoTask) take one by one.
     */
    void clearTrackInfoTask() {
        currentTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * False when there is no cache service or no file name; otherwise it checks the path the cache
     * service builds for that name.
     */
    private boolean cacheFileExists(String cacheFileName) {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(cacheService.getFilePath(cacheFileName)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI new; a null URI is never new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Copies what the service is playing into a new list, then hands the list to the service.
     * Callers assign the field first, so playlist and newPlaylist are the same object at both call
     * sites. If the service plays a list that is neither equal to this one nor isSameAs the new
     * one, nothing changes. Otherwise the current index is carried over, the playback state is
     * copied, and the service receives the list with startIndex 0.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by item and
                    // then by URI. For example, service index -1 with a current item whose URI
                    // sits at position 2 of the new list gives 2. An index that is not valid in
                    // the new list is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list, so an idle service receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A color of -1 means none was supplied, so the toolbar theme's text color is used; if that
     * theme attribute is missing, normalColor keeps its previous value. activeColor is then the
     * theme's inactive variant of normalColor, or normalColor itself when there is no theme. The
     * play, pause, previous, next, title and time views get normalColor. The shuffle and repeat
     * indicators start with activeColor, which their update methods use for the off state.
     */
    private void applyToolbarTheme(int color) {
        int textColor;
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(toolbarContext);
                color = textColor;
                normalColor = color;
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            activeColor = ThemeUtils.getInactiveColor(toolbarContext, normalColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(normalColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(normalColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(normalColor);
    }

    /**
     * Asks the playlist manager to load the stored list file, passing maxAgeMillis along;
     * PlaylistManagerReceiver handles the reply. onCreate and onRestart pass either 86,400,000 ms,
     * which is 24 hours, or 0.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talranix.gigi.Audio488336.PlaylistManager.action.LOAD",
                null, Audio488336.this, Audio488336_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME",
                "Audio488336_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both OK and Cancel, so callers switch on the button constant.
     * A cancel of the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Audio488336.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Used when the system write-settings permission is missing. OK opens the system screen for
     * this package with request code 50, and onActivityResult continues with the storage
     * permission once that screen returns. Cancel, or dismissing the dialog, drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.talranix.gigi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        return result;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The time view is made visible again after stopping, since the timer may have left it hidden
     * mid-cycle. Nothing happens until the view has been looked up.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Preference file under a fixed name, where the shuffle and repeat modes are kept. The scroll
     * position goes to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.talranix.gigi.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the scroll position, plus the playlist's playback state and current index. With no
     * fully visible row, findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0.
     * refreshAdapter later scrolls back to the saved row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItem == -1)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed over through the manager's static setCurrentPlaylist before the service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488336.PlaylistManager.action.SAVE",
                null, Audio488336.this, Audio488336_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME",
                "Audio488336_playlist.json");
        Audio488336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL. The fallback chain of playlist, then
     * service, then SEQUENTIAL runs only when getPrefs returns null. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as both the default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use, later swaps the list into it, then scrolls back to the
     * saved row. It then attempts any pending auto-play, but only with both a list and a bound
     * service, and only when the service is stopped or paused on another list, so ongoing playback
     * is not interrupted. autoPlayTrack is cleared after the attempt even if nothing played.
     */
    private void refreshAdapter() {
        if (recycler == null)
            return;
        RecyclerView.Adapter recyclerAdapter;
        if (recycler.getAdapter() == null) {
            final int layoutResId = R.layout.audio_list_row_audio488336;
            recyclerAdapter = new PlaylistAdapter(this, this, this,
                    playlist, layoutResId);
            recycler.setAdapter(recyclerAdapter);
        } else {
            recyclerAdapter = recycler.getAdapter();
            if (recyclerAdapter != null) {
                ((PlaylistAdapter) recyclerAdapter).setPlaylist(playlist);
            }
        }

        // Restore state of scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentList =
                        playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlayingCurrentList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentList =
                        playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlayingCurrentList))) {
                    playTrack(0);
                }
            } else {
                return;
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and any unknown mode set the shuffle icon with the off tint. SHUFFLE only changes
     * the tint to normalColor and keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon. OFF and
     * unknown modes get activeColor as their tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat =
                findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, and then to the service's
     * list. The service's list is shuffled only when hasSameOrder reports an order different from
     * the local list, or when there is no local list. The choice is saved under PLAYLIST_MODE,
     * shown in the indicator, and announced in an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equalToPlaylist;
                if (playlist != null)
                    equalToPlaylist = !servicePlaylist.hasSameOrder(playlist);
                else
                    equalToPlaylist = true;
                if (equalToPlaylist)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, while the local list's field is set
     * directly. The choice is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so repeated taps update that toast instead of
     * creating a new one each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays. A skeleton
     * playlist with the fixed key, current modes and owner class is handed over first through
     * setCurrentPlaylist. The intent then carries the array ids and asks for a save afterwards.
     * The refresh indicator starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488336.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio488336_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488336/playlist_921145_495624_488336";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio488336_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488336_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488336_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488336_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488336_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME",
                "Audio488336_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Marks the index as current locally, then asks the service to play it. The item is looked up
     * through the adapter, so without an adapter or a valid item nothing is sent. Auto-start is
     * turned off, and the index travels in the play intent. If the service is not bound yet, the
     * same intent is used to bind, and the control refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
        AudioItem trackItem =
                (recyclerAdapter != null ?
                        (AudioItem) ((PlaylistAdapter) recyclerAdapter).getItem(trackIndex) : null);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio488336.this, audioService.getClass());
            serviceIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When sharing is enabled, the share item is always shown as an action with its icon. The
     * refresh item exists only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entry that matches each stored mode. Any shuffle mode other than
     * SEQUENTIAL ticks shuffle-on, and any repeat mode other than ALL_TRACKS or ONE_TRACK ticks
     * repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find menu item with associated action
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem myItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    myItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    myItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (myItem != null)
                    myItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem myItem = subMenu.findItem(menuId);
                if (myItem != null)
                    myItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays true for actions finished here. The shuffle entries set it to false after
     * acting, so the base class still sees them; so do the repeat entries when there is no list,
     * and any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        boolean needSyntheticEvent = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio488336.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first, because refreshAdapter later shows the expanded
            // list and scrolls back to that saved row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                needSyntheticEvent = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.share:
                // The share text comes from the service when it has a track, else from the current
                // track of this playlist, else a generic line with the app name.
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerNowPlayingString = audioService.getNowPlayingText();
                    if (playerNowPlayingString != null &&
                            playerNowPlayingString.length() > 0 &&
                            !playerNowPlayingString.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, playerNowPlayingString);
                    }
                    // A remote track's URI is appended after the formatted text, so the body is
                    // the listening_to line, a space, then the URI. getTrackDescription instead
                    // puts the URI inside that line.
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null &&
                            playingTrack.isRemote()) {
                        if (body.length() > 0)
                            body += " ";
                        body += playingTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = getTrackDescription(playlist.getCurrentItem());
                }
                // Any path that produced no text falls back to the app name, including a no_track
                // service text with no remote URI.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes to the service as an intent, whatever list it is playing.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, Audio488336.this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (needSyntheticEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Row menu items carry the track index as their item id and the action as their group id, as
     * set in onCreateItemContextMenu. An id of -1 and any unknown group go to the base class.
     * Every handled group returns true, even when its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int seq = item.getItemId();
        if (seq == -1)
            return super.onContextItemSelected(item);

        boolean logEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows progress dialog 3; onPrepareDialog then starts the
            // fetch that ends in the info dialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(seq);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 share one flow: first the write-settings permission where it applies,
            // then the storage permission, then the ringtone itself. The group number travels on
            // as the ringtone code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, seq);
                    else
                        requestWriteSettingsPermission(1, seq);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, seq);
                    else
                        requestWriteSettingsPermission(2, seq);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, seq);
                    else
                        requestWriteSettingsPermission(3, seq);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    String body = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(seq);
                        if (track != null) {
                            body = getTrackDescription(track);
                            if (body.length() == 0)
                                // add app name if we have no item description
                                body = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for AudioService with the track index, playlist id, manager
            // prefix and title, plus a PendingIntent that reloads this list from its file. The
            // play intent is then wrapped in a PendingIntent that goes to the cache service with
            // the download. Each PendingIntent gets its own RequestCodes.next() value, because
            // with flags 0 a PendingIntent whose component, action and request code match an
            // existing one reuses the earlier extras.
            case 11: // play when downloaded
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(seq);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist targetPlaylist = playlist;
                        String targetTitle = item2.title;
                        Intent intent = new Intent(
                                "com.talranix.gigi.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", seq);
                        intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null)
                            intent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", targetPlaylist.id);
                        intent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488336_PlaylistManager.getActionPrefix());
                        if (targetTitle != null && !targetTitle.isEmpty())
                            intent.putExtra("com.talranix.gigi.extra.TITLE", targetTitle);

                        // intent to rebuild this playlist from any context
                        Intent loadIntent = Audio488336_PlaylistManager.createLoadIntent(
                                this,
                                "Audio488336_playlist.json");
                        intent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                String uriString = item2.uri;
                                boolean alwaysCache = false;
                                // play when downloaded
                                boolean continuePlaying = true;
                                cacheService.downloadAudio(uriString,
                                        alwaysCache, continuePlaying, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String uriString = item2.uri;
                                downloadIntent.putExtra(
                                        "com.talranix.gigi.extra.FROM_URI", uriString);
                                downloadIntent.putExtra(
                                        "com.talranix.gigi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.talranix.gigi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download as above but without a play request; without a bound cache service,
            // the intent sets AUTOPLAY to false.
            case 12: // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(seq);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            String uriString = item2.uri;
                            cacheService.download(uriString);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            String uriString = item2.uri;
                            downloadIntent.putExtra(
                                    "com.talranix.gigi.extra.FROM_URI", uriString);
                            // don't play when downloaded
                            downloadIntent.putExtra(
                                    "com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Needs the bound cache service; there is no intent fallback for cancelling.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(seq);
                    if (item2 != null) {
                        String uriString = item2.uri;
                        cacheService.cancelDownload(uriString);
                    }
                }
                break;
            case 14:
            case 15: // stream
                playTrack(seq);
                logEvent = true;
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing, so these entries do nothing on other rows.
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(seq)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(),
                                null, Audio488336.this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(seq)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(),
                                null, Audio488336.this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // The stored progress for the row's URI is reset even when the row is not the one
            // playing. The rows are rebound only if something changed.
            case 18: // seek to beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(seq)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(seq), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(seq), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete local copy
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(seq);
                    if (item2 != null) {
                        if (cacheService != null) {
                            String uriString = item2.uri;
                            cacheService.deleteFromCache(uriString);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.talranix.gigi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            String uriString = item2.uri;
                            deleteIntent.putExtra(
                                    "com.talranix.gigi.extra.FROM_URI", uriString);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Play hands this list to the service and plays its current index, or index 0 without a list.
     * Previous and next go to the service only when it plays this list. Otherwise they just move
     * the local current index and rebind the rows, without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio488336.this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, Audio488336.this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, Audio488336.this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, Audio488336.this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, Audio488336.this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                playlist.advance(reason);
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String message;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value
            // returns without a change.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, message);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488336_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index becomes each entry's item id, so onContextItemSelected can find the row
     * again. Entries appear only for a valid index. Track info needs a non-null item, and the
     * ringtone entry needs isWifiOnlyDevice to return true, matching the refusal in
     * setRingtoneFromTrack.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isWifiOnlyDevice()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // -1 means no primary color, which leaves the control bar background as it is. The accent
        // goes to applyToolbarTheme, where -1 selects the theme fallback.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and the blink timer stopped before the base class
        // tears down. Clearing audioService makes later null-checked paths skip their service
        // branches.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // The ringtone flow resumes only if the permission is now granted and both pending
            // values are still set; requestStoragePermission stores them again. Otherwise both
            // values are cleared.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1)
                    requestStoragePermission(pendingRequestCode, pendingPermissionType);
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the ringtone code 1 to 3 from requestStoragePermission, and the
        // track index comes from pendingPermissionType. An empty grantResults array, which the
        // system can deliver when a request is interrupted, sets nothing. The pending values are
        // cleared in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys must match the ones read in onCreate. The scroll offset is read from the live
        // dialog only while it shows; otherwise no offset is written, and onCreate falls back to
        // 0.
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds to the audio service once, guarded by bindRequested, and registers each receiver
        // only once. On a first start audioService is still null, so updateControls shows the idle
        // bar until onServiceConnected refreshes it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.talranix.gigi.audio.action.START",
                    null, Audio488336.this, AudioService.class);
            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talranix.gigi.broadcast.STATE_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless a save is already running, cancels the cache sync,
        // unbinds, and unregisters all three receivers. Dropping the cached title view and seek
        // bar makes the next start look them up again, and stopRefreshProgress clears the spinner
        // flag.
        super.onStop();

        if (playlistExpandable && !Audio488336_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested rather than serviceBound decides here, so a bind still waiting for its
        // connection is undone too.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's status decides the reload. EXPANDED expands again,
        // SAVED loads the stored file with the one-day maximum age, and any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488336_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the local broadcast manager is fetched before onStart registers receivers
        // with it, and the control bar is inflated from its ViewStub before its buttons are looked
        // up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488336_activity_title);

        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated layout keeps whatever id it
            // declares itself.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null)
                vs.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);
        boolean restored;
        // Restores the track-info state first. restored becomes true when the info dialog was
        // showing or a fetch was pending, and that choice later picks the load age.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager reports a load in progress, no new request is sent and its broadcast
        // fills in the list. Only a fresh start recomputes the flags, and the spinner resumes if
        // an expansion is running.
        if (!Audio488336_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio488336_track_types,
                    R.array.Audio488336_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start loads the stored list with a one-day maximum age; a restore
                // passes 0.
                if (!showingTrackInfo && !restored) {
                    refreshPlaylist(86400000L);
                } else {
                    refreshPlaylist(0L);
                }
            } else {
                // synchronously build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488336/playlist_921145_495624_488336";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio488336_track_files,
                        R.array.Audio488336_track_titles,
                        R.array.Audio488336_track_descriptions,
                        R.array.Audio488336_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // Built without a round trip through the playlist manager, so refreshAdapter can
                // show it at once; onServiceConnected later hands it to an idle service.
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio488336_track_types,
                        R.array.Audio488336_track_files);
            }
            if (Audio488336_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the info sections, and closing it with OK or cancelling it clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, a cancel only dismisses. With one, the dialog is
                        // also removed, so the next showDialog(3) builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(id);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown, so every showDialog(3) starts a new fetch. Dialog 2 shows
     * each section only when its text is non-empty; otherwise it hides the heading, divider line
     * and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the current layout pass rather
                            // than immediately.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item == null) {
                    // The removal and the toast are posted rather than done here, so they happen
                    // after the dialog finishes showing.
                    if (handler != null) {
                        handler.post(new Audio488336ErrorToast(this));
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again (Audio488336ShoutcastHandler
                    // remembers its URI), and the dialog opens with empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask streamInfoTask =
                                new ShoutcastInfoTask(new Audio488336ShoutcastHandler(this, item));
                        currentTask = streamInfoTask;
                        String[] uri = new String[1];
                        uri[0] = item.uri;
                        streamInfoTask.execute(uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // An asset is read through a file descriptor opened here on the main thread; a
                    // non-asset item instead passes its URI to StreamInfoTask.
                    pendingItem = item;
                    TrackInfoCallback infoTaskListener = new Audio488336TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                        currentTask = assetInfoTask;
                        try {
                            String uriString = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // For example, audioFolder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3". A null playlist opens the uri alone.
                            boolean specialCase = (audioFolder != null && !"".equals(audioFolder));
                            if (specialCase)
                                uriString = audioFolder + "/" + uriString;
                            // openFd throws an IOException for a missing asset, and also for an
                            // asset stored compressed in the package.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task fields are cleared, and the flow still finishes
                            // through a posted Audio488336EmptyInfoTask, so the progress dialog
                            // does not stay open.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio488336EmptyInfoTask(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskListener);
                        currentTask = streamInfoTask;
                        String[] remoteUri = new String[1];
                        remoteUri[0] = item.uri;
                        streamInfoTask.execute(remoteUri);
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
