/*
 * Runs one audio playlist screen: it shows a list of tracks, binds to AudioService for playback,
 * and keeps the player controls in step with the service's broadcasts. The playlist comes from one
 * of two places. It is either built directly from the Audio488323 resource arrays, or loaded,
 * expanded and saved through Audio488323_PlaylistManager service intents, whose outcome returns as
 * local broadcasts handled by PlaylistManagerReceiver. Row context menus set a track as ringtone,
 * notification or alarm sound, share it, manage its cache copy, or fetch track info in dialog 3
 * before showing dialog 2. The pending sound request lives in permissionRequestCode and
 * permissionTrackType while write-settings and storage permissions are obtained. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the activity's playlist and the
 * service's playlist. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
 * The activity is its own click listener for the player buttons, and it is also the row click and
 * row context menu listener. updatePlaylistView passes it in both roles to the PlaylistAdapter
 * constructor.
 */
public class Audio488323 extends com.talranix.gigi.AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean originalPlaylistInAssets = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent with this activity as context.
     */
    private static AndromoActivity.ParentReachabilityChecker sharedState = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Request code for the system write-settings screen started with startActivityForResult. It is
     * distinct from the codes 1 to 3 used for runtime storage permission requests, so
     * onActivityResult can tell the two flows apart.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * One file name is shared by the save, load and expand intents and by the load intent packed
     * into the download-then-play pending intent. Playlist state written by one of these paths is
     * therefore what the others read.
     */
    private static final String DEFAULT_FILENAME = "Audio488323_playlist.json";

    /**
     * These two keys go to the shared "com.talranix.gigi.AudioActivity" file from getPrefs(); the
     * first holds the shuffle mode. They store enum names that are read back with valueOf, so
     * renaming an enum constant makes an old stored value throw IllegalArgumentException.
     */
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to getPreferences, the activity's own private file, not to the shared
     * file from getPrefs. savePlaylistState writes them, and updatePlaylistView reads the list
     * index back to restore the scroll position.
     */
    private static final String PREFS_KEY_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted on the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is compared with the no_track string to decide whether
     * the service's now-playing text may overwrite the title, and it is saved and restored across
     * recreation.
     */
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Broadcasts, clicks and menu
     * actions can arrive before binding completes, so each use is null-checked.
     */
    private AudioService audioService;
    /**
     * Non-null means the receiver is registered. onStart registers it only when the field is null,
     * and onStop unregisters it and nulls the field, so the receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the context-menu cache actions start AudioCacheService with an explicit
     * intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process; all three receivers of this activity use this
     * manager, and so do the matching unregister calls in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels a running sync task and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialog
    private View trackInfoView;
    // Remember scroll position in track info, for dismiss/recreate/display
    int trackInfoScrollY;
    // Values
    String trackInfoTitle;
    /**
     * These values feed dialog 2. A null or empty album, artist, year, shoutcast text or
     * description hides that section's heading, rule line and text. A missing title shows
     * track_has_no_title instead.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Task
    AudioItem pendingItem;
    /**
     * The running track-info fetch. Cancelling the progress dialog or destroying the activity
     * calls cancel(true) on it, and a finished fetch clears it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live stream's uri before fetching shoutcast data. An equal uri skips the
     * fetch and shows empty info. volatile makes a write from another thread visible to the UI
     * thread. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedHtml;

    /**
     * True when the resource arrays describe an expandable playlist. It chooses the manager load
     * and expand path over the direct build, and it also gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the service and the
     * playlist are available; each consumer resets it to false so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists, and also null when no refresh action is needed. In those
     * cases showRefreshProgress records the request in refreshProgressPending instead of expanding
     * the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Survives recreation through the instance state. onCreateOptionsMenu starts the progress
     * indicator once the refresh item finally exists.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 should display. The dialog's OK button and cancel clear it, and it is
     * saved so a recreated activity fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by the service's own Playlist object in onServiceConnected and by the
     * manager's playlist on load or expand. After such a replacement, activity and service read
     * and change the same instance.
     */
    protected Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingLoader;

    /**
     * These views are looked up lazily by their setters. onStop nulls progressBar and
     * trackTitleView so that they are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * -1 in both fields means no sound-setting request is waiting. They hold the request across
     * the asynchronous permission dialogs, the system settings screen and the permission callback.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a quick series of shuffle or repeat messages replaces the text
     * shown rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours keep this initial value until applyToolbarTheme overwrites them from the theme
     * or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set on connection, and bindingPending from the moment bindService is called.
     * onStart binds only when both are false. onStop unbinds when either is true, which also
     * covers a bind that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags decide which row context-menu items are added and whether the matching
     * selections act; the shared ringtone, notification and alarm items also need the permission
     * flow.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blinking current-time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted to it, such as the track-info
     * results, therefore run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation time.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first consumer
     * plays it once and resets the field to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService. serviceRef.get() may give null, which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist reconciliation, so controls show the service's state as
            // soon as it connects.
            updatePlayerUi();

            // "Paused" is shown by blinking the current time
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's instance, so its current index and state are shared. If the
            // service has no playlist or an empty one, this playlist is handed to it. If the
            // service is playing a different non-empty playlist, nothing is changed, so that
            // playback is not disturbed.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same startIndex reset and auto-start switch-off that playTrack and
                        // the context-menu actions apply before handing the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launching intent wins over the generic first-track request.
                // Both flags are cleared after use, so a later reconnect does not replay. Unlike
                // updatePlaylistView, this path plays without first checking whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode indicators come from the stored preferences, so they are redrawn here in case
            // the service's playlist was just adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared cache file and merges this
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Called in this order on every connect: the shared "audio_cache.dat" is made current
            // first, then "Audio488323_cache.dat" is merged.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio488323_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The loader tied to the old cache connection is dropped together with the binding.
            pendingLoader = null;
        }
    };

    /**
     * Each timer tick toggles the current-time label, making a paused player blink; the tick
     * interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // With blinkVisible starting false, the first tick hides the label and the second
                // shows it. stopBlinking forces the label visible without resetting the flag, so
                // the phase carries over to the next start.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws position and time once a second while the service plays. The loop stops itself by
     * not re-posting once isPlaying is false, and updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 from getPosition marks an unknown position. The bar gets -1, which
                    // ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the next tick runs on the UI thread one
                        // second later, and only while playback continues.
                        progressBar.postDelayed(Audio488323.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the five actions registered in onStart. Each branch returns after its work,
            // so at most one branch runs per broadcast.
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // only follow the service while it plays this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for a name that PlaybackState lacks.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // While preparing, the pause button is already shown and the position is reset
                    // to 0:00, so the control looks active before any audio is heard.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop, the progress is cleared and the play button returns. The title is
                    // blanked unless it already reads no_track, so that text stays in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Only clear the track title if it isn't already showing the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // On playing, updatePlayerUi refreshes duration, title and position and
                    // restarts the once-a-second progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause is shown by the blinking current time, not by changing the title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update entries
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the audio progress and current position
                if (progressBar != null)
                {
                    // The position extra defaults to 0 when missing, and the same value drives
                    // both the bar and the time label.
                    int currentPos = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPos);

                    setCurrentTimeText(TimeFormat.format(currentPos));
                }

                return;
            }

            if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // while the service is stopped and the title is something other than no_track. For
                // example, a stopped player with an empty title keeps its empty title rather than
                // showing a stale track name.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
                return;
            }

            if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // The error message takes the title slot through setTrackTitle, so it is stored in
            // statusText and survives recreation.
            if ("com.talranix.gigi.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.talranix.gigi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on storage and with the
     * service's current track. It returns a Boolean telling whether anything changed, and
     * onPostExecute redraws the list only when that is true.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio488323 activity;

        @Override
        protected final void onCancelled()
        {
        }

        // Synchronizes the cache state of each playlist entry with the cache files and the player
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                // keepCache decides whether a downloaded flag may stand at all. autoQueue decides
                // whether queued items are sent to download again.
                boolean keepCache = NetworkState.isStorageAvailable();
                boolean autoQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // trackPlaying is true when the service holds this playlist. Otherwise
                    // currentItem is the placeholder from AudioItem.empty(), and the current-track
                    // checks below compare against that.
                    boolean trackPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = trackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Two mismatches are repaired. A record flagged downloaded whose file
                            // is gone, or whose storage is unavailable, loses the flag. A record
                            // in state DOWNLOADED without the flag gains the flag when the file
                            // exists, and otherwise drops to NONE. Either repair sets changed.
                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded)
                                {
                                    if (!(keepCache && activity.isCachedFileAvailable(ci.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCache && activity.isCachedFileAvailable(ci.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With downloads allowed, a queued, downloadable, non-live item is
                                // passed to download again. A record still marked PLAYING or
                                // STREAMING that is not the service's current track of this
                                // playlist is set to STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Re-queue
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!trackPlaying || !currentTrack))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is overwritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the loop continues and leaves the record as it
                            // was.
                            if (trackPlaying && currentTrack)
                            {
                                // Set state of current item according to service
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player binding, only the downloaded flag and the DOWNLOADED state
                    // are reconciled; records whose flag and file agree are skipped by the
                    // continue statements.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded)
                                {
                                    if (keepCache && activity.isCachedFileAvailable(ci.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCache && activity.isCachedFileAvailable(ci.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled task, a result with no changes, or a missing list
         * view leaves the adapter untouched.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Redraw list if there have been any changes here
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Playlist expander & playlist state broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // applyToService starts true and is cleared when the service must keep its own
            // playlist.
            String action = intent.getAction();
            boolean applyToService = true;

            if ("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it is playing this playlist, or nothing
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    applyToService = false;
                }

                // Extract stored modes
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // The manager passes the loaded playlist through a static slot, not through the
                // broadcast extras.
                Playlist loadedPlaylist = Audio488323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Keeps the service's current track selected in the new list before the UI is
                    // redrawn from it.
                    applyPlaylistToService(playlist);

                    // Update UI
                    updatePlaylistView();
                    updateModeIndicators();

                    // Written back right away, so the file on storage carries the current modes.
                    savePlaylist();

                    // applyToService can only still be true when audioService was non-null at the
                    // check above, which guards these dereferences.
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            // When no saved playlist could be loaded, it is rebuilt from the resource arrays by
            // expanding it.
            if ("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same hand-over as the loaded case without the save step. The expand intent already
            // asked the manager to save after expanding.
            if ("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    applyToService = false;
                }

                // Extract stored modes
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio488323_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    applyPlaylistToService(playlist);

                    // Update UI
                    updatePlaylistView();
                    updateModeIndicators();

                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Disable "updating" indicator
                hideRefreshProgress();

                return;
            }

            // The condition reduces to the action being ERROR. For example, PLAYLIST_SAVED makes
            // the first part false and nothing happens.
            if (!"com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talranix.gigi.Audio488323.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        // Of the statuses listed, only ERROR_EXPANDING has an effect: it stops the
                        // refresh indicator that expandPlaylist started.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activity classes, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio488323_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String logEvent()
    {
        // Produces "audio_event" by lower-casing the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument, -1 for
        // positive and -2 for negative. Dismissing with back or outside goes to the cancel
        // listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Application implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void applyToolbarTheme(int color)
    {
        // -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve (id
        // 0), activeColor keeps its previous value. Any other value is used as given, for example
        // the swatch's title colour.
        if (color == -1)
        {
            int toolTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // Select the inactive color
        inactiveColor = activeColor;
        int toolTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolTheme), activeColor);
        }

        // Audio play/pause color
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // player: title, progress
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // player: prev/next
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // player: indicators
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The request is stored first, because the rationale dialog and the permission callback finish
     * later and read it from the fields. With storage permission already granted, the sound is set
     * at once: codes 1, 2 and 3 map to ringtone, notification and alarm types. The fields are then
     * cleared.
     */
    private void checkPermissionThenSet(int permissionRequestCode, int trackType)
    {
        // Save the track type and request code, for restart after permissions are approved
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackType = trackType;

        // Check for write permission, first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, a rationale dialog is shown first. Only its positive
            // button goes on to the system request; the negative button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case -1:
                                // Reads the request code back from the field, since the dialog
                                // outlives this call.
                                ActivityCompat.requestPermissions(Audio488323.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio488323.this.permissionRequestCode);
                                break;

                            case -2:
                            default:
                                // Cancel, clear permission fields
                                Audio488323.this.permissionRequestCode = -1;
                                Audio488323.this.permissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel, clear permission fields
                        Audio488323.this.permissionRequestCode = -1;
                        Audio488323.this.permissionTrackType = -1;
                    }
                });
                return;
            }

            // The outcome arrives in onRequestPermissionsResult with the same code, 1 to 3, which
            // chooses the sound type there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }

        // Execute request directly
        switch (permissionRequestCode)
        {
            case 1:
                setItemAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(trackType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear permission fields
        this.permissionRequestCode = -1;
        this.permissionTrackType = -1;
    }

    /**
     * grantResults may be empty when the request was interrupted, so only a non-empty, granted
     * result sets the sound. permissionTrackType holds the playlist index chosen in the context
     * menu. Every path clears the pending fields afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // If the permission is granted, set the file as a ringtone, notification, or alarm
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear permission fields
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Success is judged by checking canWriteSettings again, not by resultCode. With the
        // setting granted, the stored request re-enters checkPermissionThenSet, which then handles
        // the storage permission step.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
        {
            if (!canWriteSettings())
            {
                // Cancel, clear permission fields
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
            else
            {
                // Setting enabled -- process the pending request
                if (permissionRequestCode != -1 && permissionTrackType != -1)
                {
                    checkPermissionThenSet(permissionRequestCode, permissionTrackType);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @param permissionRequestCode -- 1 (ringtone), 2 (notification sound), 3 (alarm sound)
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackType)
    {
        // Save the track type and request code, for restart after permissions are approved
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackType = trackType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -1:
                    {
                        // Opens the system page where the user lets this package modify system
                        // settings; the return is handled in onActivityResult under request code
                        // 50.
                        Intent grantSystemWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantSystemWriteIntent.setData(Uri.parse("package:com.talranix.gigi"));
                        startActivityForResult(grantSystemWriteIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case -2:
                    default:
                        // Cancel, clear permission fields
                        Audio488323.this.permissionRequestCode = -1;
                        Audio488323.this.permissionTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Cancel, clear permission fields
                Audio488323.this.permissionRequestCode = -1;
                Audio488323.this.permissionTrackType = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no separate write-settings grant exists, so the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Not necessary for older versions
        return true;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is NONE, such as a tablet without a voice radio, counts as not
        // a phone. A missing telephony service is treated as a phone.
        return (telMgr == null) ? true : telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type; callers only pass those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * index is a playlist position. The checks run in order: external storage mounted, playlist
     * present, index valid and item found, not a live stream, and for a ringtone a phone device.
     * Each failure shows its own toast. On success the work is handed to SetRingtoneService with
     * the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the label visible, so a stop during the hidden phase cannot leave
        // the time invisible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused afterwards; empty or null
            // messages show nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Worked example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
     * while album "B" alone gives "Song (B)". For a remote item the uri follows after a space.
     * With no title the uri stands alone; with neither, the result is an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // "title (artist, album, year)" with only the parts that are present
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // For a remote item the uri is appended after the title and details. With an empty
                // title the uri alone is the text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. An empty result stays "",
        // and the share actions test for that to fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean isCachedFileAvailable(String localFile)
    {
        // Available means a cache service is bound, a file name is given, and the path the service
        // builds for that name exists on storage.
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getFilePath(localFile)).exists();
    }

    private boolean differsFromLastFailed(String uri)
    {
        // A null uri returns false, so a live stream without a uri is never fetched.
        return uri != null && !uri.equals(lastFailedHtml);
    }

    /**
     * Fills the track info fields for a live stream. The metadata is compared by reference, so
     * only the object returned by ShoutcastInfo.empty() counts as no data. With a song title,
     * the title reads: item title, two line separators, then the song title. Artist, album and
     * year are blanked so values from an earlier track do not show.
     */
    private void applyShoutcastInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String details;
        if (metadata != null && metadata != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online. Each figure goes on its own line through the
            // listener, peak, max and bitrate format strings.
            details = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Track-info callbacks can come from a background task, so the dialog work is posted to the
     * UI-thread handler. The task references are cleared at once so that a cancel no longer
     * reaches the finished fetch.
     */
    void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog 3 is removed before the info dialog 2 opens, so both are
                    // never shown together, and the new info starts at the top.
                    removeDialog(3);
                    applyShoutcastInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished track info task, as showShoutcastTrackInfo does.
     */
    void resetTrackInfo()
    {
        currentTask = null;
    }

    /**
     * Starts the next track info scrolled to the top, as showShoutcastTrackInfo does.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the item whose track info was pending, as showShoutcastTrackInfo does.
     */
    void refreshTrackInfoLayout()
    {
        pendingItem = null;
    }

    @Override
    public final void onItemClick(int pos)
    {
        // A negative position, such as the -1 a row reports when it has no adapter position, is
        // ignored.
        if (pos < 0)
            return;

        playTrack(pos);

        logEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row position and its group id the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes these two numbers. Track info
     * is offered only when the row's item exists, and the ringtone item only on phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only for phones
            if (ringtoneEnabled && isPhoneDevice())
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position set when the menu was built. -1 is not one of
        // these rows, so it goes to the superclass.
        int i = item.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group 6 opens the track-info flow: the item is stored in pendingItem, and showDialog(3)
        // runs onPrepareDialog, which starts the fetch for it.
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set sounds, 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a
        // download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds saved progress, and 19 deletes
        // the cached copy. Only the cases that break, rather than return, reach the analytics
        // calls after the switch.
        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings access is obtained first. checkPermissionThenSet then handles
                    // the storage permission, and the playlist index i travels as the track type.
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(1, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(2, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSet(3, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                return true;

            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // An item whose text comes out empty is shared as the listening_to
                            // text with the app name instead.
                            String streamText = text.length() == 0
                                    ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, streamText);
                        }
                        else
                        {
                            // Cannot access data
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download to the cache, then play it through the pending intent
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist useSamePlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (useSamePlaylist != null)
                        {
                            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", useSamePlaylist.id);
                        }
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488323_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
                        }

                        // The play intent carries a pending intent for the playlist manager's load
                        // of the same saved file, alongside the playlist id and the manager's
                        // action prefix.
                        Intent loadIntent = Audio488323_PlaylistManager.createLoadIntent(this, DEFAULT_FILENAME);
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // With a bound cache service, the download is requested directly with
                            // the play pending intent. Otherwise an explicit DOWNLOAD intent with
                            // AUTOPLAY true starts AudioCacheService. Both paths break out to the
                            // analytics calls.
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A plain download with no autoplay; live streams and non-downloadable
                        // items are skipped.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Both groups play the chosen row and then fall through to the analytics calls after
            // the switch.
            case 14:
            case 15:
                playTrack(i);
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // playlist; for any other row the selection is consumed without effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset too. For another row only the cached progress is reset, which needs
                    // the cache service. The list is redrawn when either happened.
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(i), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(i), 0);
                        handled = true;
                    }

                    // Refresh list
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        // Deleted directly through the bound cache service when there is one,
                        // otherwise with a DELETE intent naming the item's uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        logEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service even if the service was on another one, and
            // starts at the playlist's current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(intent);
                logEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list is redrawn to show it;
            // nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488323_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout. Later
            // lookups of R.id.music_controls depend on that id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and reused by updatePlayPauseButtons, which looks them up
        // again only when these fields are null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip full
        // re-measuring on adapter updates.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // A restored pendingItem means a track-info fetch was interrupted. It counts as restoring
        // track info, so the playlist load below uses a maximum age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the saved title text back right away, before the service has connected.
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is started; its
        // broadcast will deliver the playlist.
        if (!Audio488323_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488323_track_types, R.array.Audio488323_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Saved playlist is valid for a day, unless restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the stored modes and this class as owner, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488323/playlist_921145_495624_488323";
                Playlist.PlaylistExpander initializedExpander = expander.fromResources(this, R.array.Audio488323_track_files,
                        R.array.Audio488323_track_titles, R.array.Audio488323_track_descriptions, R.array.Audio488323_track_types);
                initializedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                initializedExpander.shuffleMode = getShuffleMode();
                initializedExpander.repeatMode = getRepeatMode();
                initializedExpander.ownerClassName = getClass().getName();
                playlist = initializedExpander.build();
                updatePlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // The chained assignment sets both flags to the same expandable test; a restored
                // activity keeps its saved values instead.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488323_track_types, R.array.Audio488323_track_files);
            }
            if (Audio488323_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Music stream
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // First colouring from the theme; onToolbarSwatchReady repaints with the swatch's title
        // colour when that becomes available.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info dialog and dialog 3 the fetching progress dialog. The
        // activity caches each created dialog until removeDialog, and onPrepareDialog runs on
        // every showDialog.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog interrupts the running fetch, forgets the
                        // pending item and removes dialog 3, so the next request builds a fresh
                        // one.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced onto the action bar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is needed. A progress request made before
        // the menu existed is started now that the item can be found.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and its references cleared so a late result cannot act on a
        // destroyed activity; the blink timer is stopped for the same reason.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so updatePlaylistView can scroll
                // back to it once the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // While the service has a track, its now-playing text is shared, unless it is
                // empty or no_track. A remote item's uri is appended after a space. Otherwise the
                // playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // The list position, player state and current index are saved on every pause.
        super.onPause();

        // Save list position and playlist state
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each section
        // shows its heading, line and text only when its value is non-empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the remembered scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's layout pass; scrolling
                            // before the content is measured would be clamped.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch suited to the pending item: shoutcast data for a live
            // stream, asset tags for a bundled file, stream tags otherwise. Because
            // onPrepareDialog runs on each showDialog, a restored pendingItem restarts its fetch
            // after recreation.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri matches the last failed one skips the network and
                    // shows its title and description with empty shoutcast data.
                    if (differsFromLastFailed(item.uri))
                    {
                        pendingItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio488323ShoutcastHandler(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showShoutcastTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback tagListener = new Audio488323TrackInfoHandler(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    currentTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // On failure the fetch is forgotten, and the progress dialog is replaced by
                        // the item's title and description in a posted call that runs after
                        // onPrepareDialog returns.
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio488323EmptyInfoTask(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(tagListener);
                currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, the progress dialog is closed and a toast tells of the failure.
            if (handler != null)
            {
                // The toast is posted rather than shown here because onPrepareDialog runs while
                // dialog 3 is being shown.
                handler.post(new Audio488323ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenus check the item matching the stored shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist the manager's last status decides the action: EXPANDED
        // triggers another expansion, SAVED loads the saved file if it is at most one day old, and
        // any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio488323_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Track info in progress
        if (pendingItem != null)
        {
            // The pending item is saved so the fetch can resume after recreation.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedHtml);

        // If dialog visible, track scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last remembered value is kept and not written.
        if (showingTrackInfo == true)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Current track info being displayed in dialog
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Playlist "Refresh" button progress
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. bindingPending blocks a
        // second bind until onStop resets both flags.
        if (serviceBound == false && bindingPending == false)
        {
            bindingPending = true;
            Intent startIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and its filter lists
            // exactly the actions that its onReceive handles.
            IntentFilter filter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager
            IntentFilter filter = new IntentFilter("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the binding connects, the player shows the disabled no_track state.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if possible
        if (playlistExpandable && !Audio488323_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens even if the connection never completed, because the earlier
        // bindService call must be balanced.
        if (serviceBound || bindingPending)
        {
            unbindService(playerConnection);

            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Force looking up the views again when restarted
        trackTitleView = null;
        progressBar = null;

        // Refresh button
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        // -1 means no swatch colour; the bar keeps its background, but the text colour is still
        // applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout existingBackground = (LinearLayout)findViewById(R.id.music_controls);
            if (existingBackground != null)
            {
                existingBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The manager's static slot receives a playlist shell carrying only key, source, modes and
     * owner class. The manager fills it from the four resource array ids, saves it under
     * DEFAULT_FILENAME and reports PLAYLIST_EXPANDED, which hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.talranix.gigi.Audio488323.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488323_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488323/playlist_921145_495624_488323";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio488323_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488323_track_files);
        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488323_track_titles);
        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488323_track_descriptions);
        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488323_track_types);

        // Save state
        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start playlist expansion
        startService(expandIntent);

        showRefreshProgress();
    }

    // Set the indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            // SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current icon in the active
            // colour. Any other value resets and dims.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon active, and
            // ALL_TRACKS the plain icon active. Any other mode is treated like OFF.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The mode is set on this playlist, which is reshuffled when switching to SHUFFLE. The
     * service's playlist gets the same mode and is shuffled too, unless hasSameOrder reports it
     * already in this playlist's order. The mode is then stored by name with a synchronous commit,
     * so getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, this playlist, the indicator and the stored preference are all updated, so
        // the modes agree wherever they are read next.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause appears only when playback is active and the service plays this playlist. Any
        // other case shows play.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even if the view cannot be found, so the text still survives
        // recreation.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the progress. Without the item the
            // request waits in refreshProgressPending.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Menu not created yet; start once it is
            pending = true;
        }
        refreshProgressPending = pending;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * The index is set on the playlist even if nothing plays. Playback starts only when the
     * adapter has a row at that index and the service is bound. The play intent is both started
     * and used to bind again when the binding was lost.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the view forces updatePlayerUi to replace the title with the service's
            // now-playing text for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void updatePlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls swap the playlist into the existing adapter.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488323));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls back to the top row saved by savePlaylistState, 0 when nothing was saved.
            int listIndex = preferences.getInt(PREFS_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only when the service is stopped, or paused on another playlist, so a
                // playing track is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A preference file name shared with other audio screens, so shuffle and repeat choices carry
     * across them.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name is read with OFF as default. The playlist, then the service, then OFF
        // are used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(userPrefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode with SEQUENTIAL as the default; a stored name that
        // ShuffleMode lacks throws from valueOf.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(userPrefs.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as during a layout change, so position 0 is
            // stored instead.
            if (topPosition == -1)
                topPosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // List
                    editor.putInt(PREFS_KEY_LIST_INDEX, topPosition);
                    if (playlist != null)
                    {
                        // Player state and current index
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Every control update and service broadcast goes through this check; a null service, a
        // null playlist or another playlist in the service all count as not playing this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up on each call, and a missing bar makes the whole update a
        // no-op.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist())
        {
            progressBar.setEnabled(true);
            // With a track loaded, the bar's maximum becomes the duration and the current position
            // is shown. A -1 position or duration shows "0:00". The title is refreshed when the
            // view was reset, no title was set, or it shows no_track.
            if (audioService.hasTrack())
            {
                progressBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                }
                else
                {
                    progressBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                progressBar.setProgress(0);
            }

            // A new listener is attached on every call. User drags update the time label always,
            // but seek only while the service plays this playlist.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // When the service is not playing this playlist, the controls are disabled and reset, and
        // the title shows no_track.
        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void applyPlaylistToService(Playlist outgoingPlaylist)
    {
        if (audioService != null && outgoingPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service's playlist equals this one, no index fix is needed. When it
                // isSameAs neither, the method returns without handing anything over. Otherwise
                // the service's index is kept if it still points at the playing item, else the
                // item is searched by identity and then by uri. For example, a playing item at
                // index 4 of the old list that sits at 2 in the new list selects 2.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(outgoingPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = outgoingPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = outgoingPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (outgoingPlaylist.isValidIndex(index))
                    {
                        outgoingPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so rows draw the right
                // status.
                outgoingPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(outgoingPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.talranix.gigi.Audio488323.PlaylistManager.action.SAVE", null, this,
                Audio488323_PlaylistManager.class);
        saveIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);

        // The playlist goes into the manager's static slot before the service starts, since the
        // manager reads what it saves from there.
        Audio488323_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void loadPlaylist(long expiresAfterMillis)
    {
        Intent loadIntent = new Intent("com.talranix.gigi.Audio488323.PlaylistManager.action.LOAD", null, this,
                Audio488323_PlaylistManager.class);
        loadIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        // The manager is given the maximum acceptable age of the saved file in milliseconds;
        // callers pass one day, or 0 when restoring track info.
        loadIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresAfterMillis);
        startService(loadIntent);
    }
}
