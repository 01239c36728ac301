/*
 * Runs an audio player screen that lists a playlist, sends play, pause, stop, seek and skip
 * requests to a bound AudioService as start-service intents, and redraws its controls from local
 * broadcasts sent by that service and by the playlist manager. onCreate builds the playlist from
 * resource arrays or asks Audio488369_PlaylistManager to load or expand it, and the answer arrives
 * in PlaylistManagerReceiver. onStart binds the service and registers three receivers; onStop
 * saves an expandable playlist, unbinds the service and unregisters the receivers. Shuffle and
 * repeat modes are kept in a named preferences file and copied onto both playlists. Per-track
 * menus set sounds behind permission checks, share, cache, or show track info.
 */
package com.talranix.gigi;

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
 * The activity is its own click listener for every player button wired in onCreate, and it is
 * passed three times to the PlaylistAdapter built in refreshTrackList, once for each role: the row
 * click listener that starts a track and the context menu builder that fills a row's long-press
 * menu.
 */
public class Audio488369 extends AndromoActivity
    implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Shuffle and repeat modes go to this named preferences file through getPlayerPreferences,
     * while the list scroll position and the saved playback state go to the activity's own
     * getPreferences file, so the two sets of keys live in different files and must be read from
     * the same place they were written.
     */
    private static final String PREFS_NAME = "com.talranix.gigi.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds ShuffleMode.name(); getShuffleMode parses it back with valueOf, so the stored text has
     * to be the exact name of an enum constant or valueOf throws IllegalArgumentException.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Written by savePosition as the first fully visible row; refreshTrackList reads it back to
     * scroll the list to the same row after the playlist is shown again.
     */
    private static final String PLAYLIST_POS_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * The one playlist file used for saving, loading, expanding and for the load intent that
     * download-then-play hands to the cache service, so all of these requests work on the same
     * stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio488369_playlist.json";
    /**
     * When the cache service connects it is switched to this file first and then told to merge
     * entries from the legacy file into it, so items cached under the older name stay known.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME = "Audio488369_cache.dat";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate; each pair must use
     * the same key and the same type (string, boolean, int or parcelable) or the restored value
     * falls back to the Bundle default.
     */
    private static final String STATUS_TEXT_ARG = "StatusText";
    private static final String LAST_BAD_HTML_ARG = "LastBad7Html";
    private static final String TRACK_INFO_ARG = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_ARG = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_ARG = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ARG = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ARG = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ARG = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ARG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ARG = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO_ARG = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE_ARG =
            "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_ARG = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_ARG =
            "StartProgressWhenActionReady";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * getting-info dialog is removed with removeDialog so the next showDialog builds it again from
     * scratch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The first three codes are also the context menu group ids for ringtone, notification and
     * alarm, and that number travels unchanged as ringtoneType into setSoundWithPermission and as
     * the requestCode of requestPermissions, so onRequestPermissionsResult can tell which sound to
     * set. 50 is only the startActivityForResult code for the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_AS_ALARM = 3;
    private static final int PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();
    private static boolean enabled = true;

    private int toolbarColor;
    int appNameId = -1;
    /**
     * Both hold -1 when nothing waits for a permission answer; setSoundWithPermission and
     * requestWriteSettingsPermission fill them in before asking, and every denial, cancel or
     * result path sets them back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both start as the same ARGB value; applyToolbarColors replaces them from the toolbar theme
     * or the palette colour, with inactiveColor derived from activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * onStart binds only when both serviceBound and bindingInProgress are false, and onStop
     * unbinds when either is true; bindingInProgress stays true after the connection arrives and
     * is only cleared in onStop, which keeps a second bind from starting while the first is alive.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean bindingInProgress = false;
    private CacheConnection loadTask;
    private CacheSyncTask cacheTask;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made without a Looper uses the looper of the constructing thread, which for an
     * activity is the main thread, so the runnables posted to it by the track info code can update
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    
    /**
     * Asks for track 0 to start once the service is known; onServiceConnected and refreshTrackList
     * read it and clear it, and onCreate resets it to false.
     */
    private boolean resumePlayback;
    /**
     * Remembers a request to start the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds the flag set, and startRefreshAnimation
     * or stopRefreshAnimation clear it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried over configuration changes in the saved Bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Track index taken from the "AutoPlayTrack" extra of the starting intent, -1 for none;
     * onServiceConnected or refreshTrackList plays it once and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Root of the inflated track info layout, created in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the info dialog and are saved and restored
     * across configuration changes, so a rotated screen rebuilds the same dialog without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * read by onPrepareDialog; a non-null value after a restart also makes onCreate reload the
     * playlist with a zero age.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in isNewHtml; a live stream whose uri equals this value gets no
     * shoutcast fetch and shows empty stream info at once.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Background pass that brings the cache service's entries for each playlist item in line with
     * the files on disk and with what the audio service is playing. Its activity field has to be
     * set before execute, because doInBackground reads it without a null check, and the Boolean
     * result tells onPostExecute whether any entry was changed.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Boolean>
    {
        Audio488369 activity;

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            // Set whenever an entry's downloaded flag or state is changed, and only then does
            // onPostExecute redraw the list.
            boolean connected = false;
            
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When NetworkState.isStorageAvailable is false every ok check below is false, so
                // each entry marked downloaded is unmarked and each DOWNLOADED entry is reset to
                // NONE.
                boolean autoCache = NetworkState.isStorageAvailable();
                boolean wifiOnly = NetworkState.isDownloadAllowed();
                
                // With a service the pass also fixes playing states; without one, the else branch
                // only checks that downloaded files still exist.
                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, curItem becomes
                    // AudioItem.empty(), so no item of this playlist is treated as the current
                    // one.
                    boolean playingCurrent =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem curItem = playingCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop stops
                    // the loop between items instead of after the whole list.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // The entry claims a finished download; the flag is cleared when
                                // its file is missing or storage is unavailable, and kept as it is
                                // otherwise.
                                if (cacheItem.downloaded)
                                {
                                    boolean ok = autoCache &&
                                            isCachedFile(activity, cacheItem.fileName);
                                    
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        connected = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = autoCache &&
                                            isCachedFile(activity, cacheItem.fileName);
                                    
                                    if (ok)
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    
                                    connected = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // Queued entries are re-queued only when
                                // NetworkState.isDownloadAllowed is true, and never for live streams
                                // or items that aren't downloadable.
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingCurrent || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    
                                    connected = true;
                                }
                            }
                            
                            // The current item copies the service: playing and streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED; a
                            // stopped service leaves the entry unchanged.
                            if (playingCurrent && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    connected = true;
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    
                                    connected = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;
                            
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                if (cacheItem.downloaded)
                                {
                                    boolean ok = autoCache &&
                                            isCachedFile(activity, cacheItem.fileName);
                                    
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        connected = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = autoCache &&
                                            isCachedFile(activity, cacheItem.fileName);
                                    
                                    if (ok)
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    
                                    connected = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(connected);
        }

        /**
         * False for a missing service, a null file name or an empty one; otherwise true only if a
         * file exists at the path the cache service builds for that name.
         */
        private boolean isCachedFile(
                Audio488369 activity,
                String fileName)
        {
            return activity.audioCacheService != null &&
                    fileName != null && fileName.length() > 0 &&
                    new File(activity.audioCacheService.getFilePath(fileName)).exists();
        }

        /**
         * Runs on the main thread after the background pass; a cancelled task or a pass that
         * changed nothing leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean connected)
        {
            if (!isCancelled() && connected && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    
    /**
     * Binding callbacks for AudioService. On connect the service instance is taken from the
     * binder's serviceRef, the player UI is redrawn, and the screen's playlist and the service's
     * playlist are reconciled before any pending auto-play request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            
            // A service already paused on this playlist makes the time text blink straight away,
            // as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }
            
            // If the service holds a non-empty playlist that isSameAs ours, the screen adopts the
            // service's instance so both share the current index and state; if it holds none or an
            // empty one, ours is handed over; a different non-empty playlist is left playing.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSameAs(p))
                    {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                
                // An index from the starting intent wins over resumePlayback, and both are
                // cleared, so one connection starts at most one track.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePlayback = false;
                }
                else if (resumePlayback)
                {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
            
            // Icons are drawn from the stored modes, not from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        // Only the flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Binding callbacks for AudioCacheService. The service is switched to CACHE_FILENAME before
     * the legacy file is merged, so old entries land in the current cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.mergeCache(LEGACY_CACHE_FILENAME);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Handles the audio service's local broadcasts. Every action is ignored unless the service's
     * playlist isSameAs the one on screen, which also drops everything while no service is bound,
     * so a different playlist playing in the background never moves this screen's controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must carry the exact name of a PlaybackState constant, because
                // valueOf throws for any other text.
                String stateStr = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                int type = intent.getIntExtra(
                        "com.talranix.gigi.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                switch (state)
                {
                    // Stopped resets seek bar, time and buttons and ends blinking. The title is
                    // blanked only when it shows something other than the no_track text, so "no
                    // track" stays on screen while an old song title is removed.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button before sound starts, so a second tap pauses
                    // instead of starting the track again.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlayerUi reloads duration and position and schedules progressUpdater,
                    // which keeps posting itself while the service reports playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                
                // Redrawn after every state change so each row can show the new state of its
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra(
                            "com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else
            if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                
                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else
            if ("com.talranix.gigi.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }
    
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Receives the results of load and expand requests sent to Audio488369_PlaylistManager and
     * swaps the new playlist in.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: the service gets the new
                // playlist only when it has none or is playing the old one, so a different
                // playlist playing in the background is left alone.
                boolean adjustCurrentTrack =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences before the swap, so the loaded playlist takes the user's
                // current shuffle and repeat modes rather than the ones stored with the file.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();
                Playlist p = Audio488369_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    // mergePlaylist carries the service's current track and playback state into
                    // the loaded playlist before the list is redrawn with it.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved straight away so the file holds the modes just applied; the expanded
                    // branch below has no save because expandPlaylist sends
                    // SAVE_AFTER_EXPANDING=true with its request.
                    savePlaylist();
                    
                    if (adjustCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updatePlayerUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else
            if ("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean adjustCurrentTrack =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode s = getShuffleMode();
                Playlist p = Audio488369_PlaylistManager.getCurrentPlaylist();
                
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (adjustCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else
            if ("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else
            if ("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status =
                        intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    
                    switch (stat)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Each tick shows or hides the current-time text, so paused playback blinks it; stopBlinking
     * stops the timer and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Updates seek bar and time once and posts itself again after 1000 ms while the service
     * reports playing, so the loop ends by itself on pause or stop. It does nothing once seekBar
     * has been cleared in onStop or no service is bound.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            
            if (seekBar == null)
                return;
            
            int pos = audioService.getPosition();
            
            // getPosition returns -1 when there is no position; the time text then reads 0:00.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio488369_activity_title);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before refreshTrackList runs, and saved flags are
     * restored before deciding whether a playlist load is needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488369_activity_title);
        
        ViewStub controlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout
            // instead of the stub's id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton =(ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton =(ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
        boolean needRegeneratePlaylist = false;
        
        // The layout must contain this RecyclerView, as it is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);
        
        // A non-null track info item means a fetch was running before the restart, so
        // needRegeneratePlaylist forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_ARG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_ARG);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_ARG);
            needRegeneratePlaylist = trackInfoItem != null;
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ARG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ARG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ARG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ARG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ARG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ARG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_ARG, 0);
            
            // The title shown before the restart comes back at once, before any broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_ARG);
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_READY_ARG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ARG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_ARG);
        }
        
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra(
                    "fromNotification", false);
        }
        
        resumePlayback = false;
        
        // Three cases: the manager is already loading, so no second request is sent; the playlist
        // is expandable, so a load is requested; otherwise the playlist is built right here from
        // the resource arrays and shown immediately.
        if (!Audio488369_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio488369_track_types,
                    R.array.Audio488369_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passed as the maximum age in milliseconds: 0 when a track info dialog was
                // showing or pending, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long age = showingTrackInfo || needRegeneratePlaylist
                        ? 0L : 86400000L; // 24 hours
                requestPlaylistLoad(age);
            }
            else
            {
                // A fixed playlist built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488369/playlist_921145_495624_488369";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audio488369_track_files,
                        R.array.Audio488369_track_titles,
                        R.array.Audio488369_track_descriptions,
                        R.array.Audio488369_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flags are worked out again; after a restart the
            // values from the Bundle are kept. A running expand shows the spinner, deferred until
            // the menu exists if needed.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio488369_track_types,
                        R.array.Audio488369_track_files);
            
            if (Audio488369_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog's OK and cancel paths both clear showingTrackInfo, so a later restart does
     * not reopen it. The progress dialog's cancel stops the running fetch, forgets the pending
     * item and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
                return super.onCreateDialog(dialogId);
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Share is shown as an action with its icon only when shareActionEnabled, and removed
     * otherwise. The refresh item is kept only for expandable playlists; a spinner requested
     * before the menu existed is started here, once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuId = R.menu.audio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        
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
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            
            if (shuffleSubmenu != null)
            {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }
                
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            
            if (repeatSubmenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode r = getRepeatMode();
                switch (r)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries always apply the mode and then defer to super; repeat entries apply the mode
     * only while a playlist exists and otherwise go to super untouched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                else
                {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                else
                {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                else
                {
                    return super.onOptionsItemSelected(item);
                }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshTrackList can
            // scroll back to the same row after the expanded playlist arrives.
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // The text comes from the service when it has a track: its now-playing text wrapped in
            // listening_to, plus the uri for remote items. Otherwise the playlist's current item
            // goes through buildNowPlayingText, and an empty result becomes listening_to with the
            // app name; example: a local track "Song" gives listening_to("Song").
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, text);
                    else
                        text = "";
                    
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null)
                    {
                        if (curItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            
                            text += curItem.uri;
                        }
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameId));
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            default:
                if (super.onOptionsItemSelected(item))
                    return true;
                return false;
        }
        
        return true;
    }

    /**
     * Each row menu entry carries the playlist position as its item id and the action as its group
     * id, as added in onCreateItemContextMenu; id -1 goes to super. Any handled group returns
     * true, including a disabled one that breaks out of the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        
        if (position == -1)
            return super.onContextItemSelected(item);
        
        Intent intent = null;
        
        switch (item.getGroupId())
        {
            // Settings must be writable before a sound can be set, so without that right the
            // system settings screen is opened first and onActivityResult continues with the same
            // type and position.
            case 1: // ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // Builds the share text for the long-pressed row rather than for the playing track; a
            // missing playlist or item only shows a toast.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null)
                        {
                            String text = "";
                            
                            text += buildNowPlayingText(ai);
                            
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameId));
                            
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            intent = shareIntent;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Only records the item and opens the progress dialog; the actual fetch is started in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case 6:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Builds the play request that should run after the download ends and wraps it in a
            // PendingIntent for the cache service, together with a second PendingIntent that
            // reloads the playlist file. Each gets its own request code from RequestCodes.next, so
            // the two PendingIntents stay distinct. Without a bound cache service the same request
            // goes out as a DOWNLOAD intent with AUTOPLAY set.
            case 11: // download, then play
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        int pendingIntentId = RequestCodes.next();
                        Playlist p = playlist;
                        String itemTitle = ai.title;
                        
                        Intent intent11 = new Intent(
                                "com.talranix.gigi.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent11.putExtra(
                                "com.talranix.gigi.extra.TRACK_INDEX", position);
                        intent11.putExtra(
                                "com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        
                        if (p != null)
                            intent11.putExtra(
                                    "com.talranix.gigi.extra.PLAYLIST_ID", p.id);
                        
                        intent11.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488369_PlaylistManager.getActionPrefix());
                        
                        if (itemTitle != null && !itemTitle.isEmpty())
                            intent11.putExtra("com.talranix.gigi.extra.TITLE", itemTitle);
                        
                        Intent intent12 = Audio488369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingIntent12 = PendingIntent.getService(
                                this, RequestCodes.next(), intent12, 0);
                        intent11.putExtra(
                                "com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                pendingIntent12);
                        
                        PendingIntent pendingIntent11 = PendingIntent.getService(
                                this, pendingIntentId, intent11, 0);
                        
                        if (pendingIntent11 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(ai.uri, false, true, pendingIntent11);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.talranix.gigi.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", pendingIntent11);
                                startService(intent);
                            }
                            
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Live streams and non-downloadable items are skipped without a message; otherwise the
            // item is queued through the bound service or a DOWNLOAD intent with AUTOPLAY false.
            case 12: // queue download
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(ai.uri);
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }
            // Needs a bound cache service; without one nothing is cancelled.
            case 13: // cancel pending download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                
                return true;
            }
            case 14: // play now
            case 15: // play now
            {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                
                return true;
            }
            // Acts only when the row is the current track of the playlist the service is playing;
            // for any other row the entry does nothing and still reports the selection as handled.
            case 16: // pause or resume
            {
                boolean playing = false;

                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    playing = true;
                
                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                
                return true;
            }
            case 17: // stop playing
            {
                boolean playing = false;

                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    playing = true;
                
                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                
                return true;
            }
            // For the service's current track, playback seeks to 0 and the cached progress is
            // reset to 0; for any other row only the cached progress is reset, and only when the
            // cache service is bound. Example: row 2 while row 5 plays resets row 2's saved
            // progress and leaves playback alone.
            case 18: // rewind to start
            {
                if (audioService != null && playlist != null)
                {
                    boolean notify = false;
                    
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0);
                        
                        notify = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(
                                playlist.getUri(position),
                                0);
                        notify = true;
                    }
                    
                    if (notify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                
                return true;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19: // remove from cache
            {
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(ai.uri);
                        }
                        else
                        {
                            intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * For the info dialog, each optional section (artist, album, year, stream data, description)
     * shows its heading, rule line and text only when its value is non-empty, and hides all three
     * otherwise. For the progress dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        
        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or missing title is shown as the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                
                View sep0 = trackInfoView.findViewById(R.id.artist_heading);
                View sep1 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.VISIBLE);
                    if (sep1 != null)
                        sep1.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.GONE);
                    if (sep1 != null)
                        sep1.setVisibility(View.GONE);
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                sep0 = trackInfoView.findViewById(R.id.album_heading);
                sep1 = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.VISIBLE);
                    if (sep1 != null)
                        sep1.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.GONE);
                    if (sep1 != null)
                        sep1.setVisibility(View.GONE);
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                sep0 = trackInfoView.findViewById(R.id.year_heading);
                sep1 = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.VISIBLE);
                    if (sep1 != null)
                        sep1.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.GONE);
                    if (sep1 != null)
                        sep1.setVisibility(View.GONE);
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                sep0 = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep1 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.VISIBLE);
                    if (sep1 != null)
                        sep1.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.GONE);
                    if (sep1 != null)
                        sep1.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                
                sep0 = trackInfoView.findViewById(R.id.description_heading);
                sep1 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.VISIBLE);
                    if (sep1 != null)
                        sep1.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // trackInfoScrollY is the offset saved before a restart, or 0 for a fresh
                        // dialog.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (sep0 != null)
                        sep0.setVisibility(View.GONE);
                    if (sep1 != null)
                        sep1.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams get shoutcast statistics unless their uri equals lastBadHtml, in which
            // case empty stream info is shown at once; packaged assets are read through an
            // AssetFileDescriptor; any other item is read from its uri by StreamInfoTask.
            final AudioItem item = trackInfoItem;
            
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio488369ShoutcastHandler(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    
                    // For non-stream items the tags of the file are shown with the item's title and
                    // description.
                    TrackInfoCallback callback = new Audio488369TrackInfoHandler(this, item);
                    
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        
                        try
                        {
                            String file = item.uri;
                            // Assets may live in the playlist folder. With folder "tracks" and uri
                            // "a.mp3" the asset path becomes "tracks/a.mp3"; a null or empty
                            // folder leaves the uri unchanged, and so does a null playlist.
                            String dir = playlist != null ? playlist.folder : null;
                            
                            if (dir != null && !"".equals(dir))
                                file = dir + "/" + file;
                            
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the package; the catch below then shows empty info
                            // instead of leaving the progress dialog open.
                            afd = getAssets().openFd(file);
                            
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // The task and item are cleared before the empty-info runnable is
                            // posted, so a later cancel of the progress dialog has nothing left to
                            // cancel.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            if (handler != null)
                                handler.post(new Audio488369EmptyInfoTask(this, item));
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item, for example after the fetch was cancelled, so an error toast is
                // posted instead of starting a fetch.
                if (handler != null)
                    handler.post(new Audio488369ErrorToast(this));
            }
        }
    }
    
    /**
     * The steps of showTrackInfo that Audio488369TrackInfoHandler and Audio488369EmptyInfoTask take: the task is done,
     * the scroll position is reset, and no item is pending.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }
    
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }
    
    void clearTrackInfoItem()
    {
        trackInfoItem = null;
    }
    
    /**
     * False for a null url or one equal to lastBadHtml; with lastBadHtml null, any non-null url
     * counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Binding uses BIND_AUTO_CREATE with the START action, so the service is created if it is not
     * running. Each receiver is registered only while its field is null, and onStop sets the
     * fields back to null, so every start registers exactly one instance of each.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent audioIntent = new Intent(
                    "com.talranix.gigi.audio.action.START",
                    null, this, AudioService.class);
            
            audioIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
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
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        updatePlayerUi();
    }
    
    /**
     * The order keeps teardown complete: an expandable playlist is saved unless the manager is
     * already saving, the cache task is cancelled, the service is unbound, every receiver
     * registered in onStart is unregistered, and the cached seek bar and title views are dropped
     * so progressUpdater stops touching them and the next updatePlayerUi looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The second if is the body of the first, so a save is sent only for expandable playlists
        // and only when no save is in progress.
        if (playlistExpandable)
        if (!Audio488369_PlaylistManager.isSaving(this))
            savePlaylist();
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // nothing to do here
    }

    /**
     * The saved first visible row is what refreshTrackList scrolls back to.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning to the screen re-syncs an expandable playlist: the manager's EXPANDED status
     * triggers a fresh expand, SAVED triggers a load that accepts a file up to 24 hours old, and
     * any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.refresh();
            
            PlaylistStatus status = Audio488369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long age = 86400000L; // 24 hours
                requestPlaylistLoad(age);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * The dialog's live scroll offset is read only while it is showing; otherwise no offset is
     * stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_ARG, trackInfoItem);
        
        outState.putString(LAST_BAD_HTML_ARG, lastBadHtml);
        outState.putBoolean(TRACK_INFO_ARG, showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_ARG, trackInfoScrollY);
            }
        }
        
        outState.putString(TRACK_INFO_TITLE_ARG, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_ARG, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_ARG, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_ARG, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_ARG, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_ARG, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_ARG, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_ARG, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_ARG, playlistExpandable);
        outState.putString(STATUS_TEXT_ARG, statusText);
    }
    
    /**
     * The fetch task is cancelled and the blinker stopped before super.onDestroy, so neither keeps
     * running for a finished activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }
    
    /**
     * Back from the system write-settings screen: when writing is now allowed the pending sound
     * request continues, which may still ask for the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingSoundTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingSoundTrack = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Play hands the screen's playlist to the service before starting it, with the playlist's
     * current index, or 0 when there is no playlist. Prev and next go to the service only while it
     * plays this playlist; otherwise they just move the playlist's own current index and redraw
     * the list, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent = null;
                    
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    
                    intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode r = getRepeatMode();
                switch (r)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    /**
     * Sets the playlist's current index first, then checks through the adapter that the index has
     * an item before handing the playlist to the service and sending play with that index. Without
     * a bound service, or with an index the adapter has no item for, only the current index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // A null trackTitleView makes updatePlayerUi always replace the title with the
            // service's now-playing text instead of keeping the old status.
            trackTitleView = null;
            
            // When not bound yet, the same play intent is also used to bind, so onServiceConnected
            // redraws the UI once the service is available.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }
    
    /**
     * ringtoneType here is a RingtoneManager type. External storage must be mounted; live streams
     * are refused, and so is the ringtone type on a device without a phone radio; every other case
     * sends the item, its folder and the type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String type = getSoundTypeLabel(ringtoneType);
                        
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, type),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show(); 
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show(); 
            }
        }
        else
        {
            String type = getSoundTypeLabel(ringtoneType);
            
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * ringtoneType here is one of the 1-3 menu codes, not a RingtoneManager type. Without the
     * storage permission it either shows a rationale dialog first or asks directly, using the code
     * as the request code; with the permission it maps the code to the matching RingtoneManager
     * type and sets the sound right away.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        pendingPermissionRequest = ringtoneType;
        pendingSoundTrack = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the pending code read when the button is pressed, which
                                // still holds the code stored above unless another request
                                // replaced it in between.
                                ActivityCompat.requestPermissions(Audio488369.this,
                                        new String[]{
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingSoundTrack = -1;
                                break;
                            }
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingSoundTrack = -1;
                    }
                };
                
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case PERMISSION_REQUEST_SET_AS_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_AS_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingPermissionRequest = -1;
            pendingSoundTrack = -1;
        }
    }
    
    /**
     * Asks before opening the system screen where the user can allow this package to change
     * settings; the answer comes back to onActivityResult under
     * PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingPermissionRequest = ringtoneType;
        pendingSoundTrack = trackIndex;
        
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talranix.gigi"));
                        
                        startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingSoundTrack = -1;
                        break;
                    }
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingSoundTrack = -1;
            }
        };
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }
    
    /**
     * Each of the three codes sets the pending track as the matching sound when the first result
     * is granted; an empty result array or a denial does nothing. The pending fields are cleared
     * after every outcome, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_AS_RINGTONE:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_AS_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_AS_ALARM:
            {
                if (grantResults.length > 0 
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingPermissionRequest = -1;
        pendingSoundTrack = -1;
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then scrolls to the saved row. A pending auto-play index, or resumePlayback, starts playback
     * only when the service is stopped, or paused on a different playlist, so a track paused on
     * this playlist is not restarted; example: paused on another playlist with auto-play index 3
     * plays track 3.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio488369));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(PLAYLIST_POS_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!resumePlayback)
                    return;
                
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            resumePlayback = false;
        }
    }
    
    /**
     * The seek bar is looked up again on every call because onStop clears it. Controls are live
     * only while the service plays this playlist; otherwise seek bar, times, buttons and title are
     * reset to the idle state and the list is redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                boolean gotTrackData = audioService.hasTrack();
                
                if (gotTrackData)
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or it still shows no_track, so an error or status message already on
                    // screen is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int pos = audioService.getPosition();
                    
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int total = audioService.getDuration();
                    String totalTime = total != -1 ? TimeFormat.format(total) : "0:00";
                    setTotalTimeText(totalTime);
                    
                    // Starts the self-rescheduling progress loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seek)
                    {

                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seek)
                    {

                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
        
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action and its item id is the row position that
     * onContextItemSelected reads back. The info entry is added only for a real item, and the
     * ringtone entry only on a device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        
        AudioItem audioItem = playlist.getItem(position);
        
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneMenuEnabled && hasCellularRadio())
        {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        
        if (notificationMenuEnabled)
        {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmMenuEnabled)
        {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareMenuEnabled)
        {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends the uri for
     * remote items. Title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". Without
     * a title the uri alone is used, and the result goes through listening_to unless it is empty.
     */
    private String buildNowPlayingText(AudioItem trackInfo)
    {
        String text = "";
        
        if (trackInfo != null)
        {
            String title = trackInfo.title;
            
            if (title != null && title.length() > 0)
            {
                text = title;

                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";

                    if (hasAlbum)
                    {
                        text += album;
                        
                        if (hasArtist)
                            text += ", " + artist;
                        
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    
                    text += ")";
                }

                if (trackInfo.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += trackInfo.uri;
                }
            }
            else
            {
                String streamName = trackInfo.uri;
                
                if (streamName != null && streamName.length() > 0)
                    text = trackInfo.uri;
            }
        }
        
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
    /**
     * Sets the mode on both the screen's playlist and the service's. The service's playlist is
     * shuffled only when hasSameOrder says it does not already match ours. The mode is stored with
     * commit, which writes synchronously, and a toast is shown only when a message is given, so
     * menu choices stay silent.
     */
    private void applyShuffleMode(
            Playlist.ShuffleMode mode,
            String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameOrder(playlist)))
            {
                p.shuffle();
            }
        }
        
        updateShuffleIcon(mode);
        
        final SharedPreferences settings = getPlayerPreferences();
        
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
        
    /**
     * SEQUENTIAL resets the plain shuffle drawable with the inactive tint; SHUFFLE keeps the
     * current drawable and takes the active tint; any other mode resets drawable and tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (imageButton != null)
        {
            int colorId = inactiveColor;
            
            // set default values first; values specific to state will be set below
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on the service as well as on the screen's playlist, then stored, so
     * getRepeatMode and the icon agree with what playback does.
     */
    private void applyRepeatMode(
            Playlist.RepeatMode mode,
            String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIcon(mode);
        
        final SharedPreferences settings = getPlayerPreferences();

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable with different tints, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView =(ImageView)findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
        {
            int colorId = inactiveColor;
        
            // set default values first; values specific to state will be set below
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The stored name wins, with OFF when nothing is stored. Only when no preferences object is
     * available does the lookup fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            
            if (audioService != null)
                return audioService.getRepeatMode();
            
            mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            
            if (audioService != null)
                return audioService.getShuffleMode();
            
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private void setCurrentTimeText(String str)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(str);
    }
    
    private void setTotalTimeText(String str)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(str);
    }
    
    /**
     * statusText is updated even when the title view cannot be found, because the receivers
     * compare against it and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String str)
    {
        statusText = str;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(str);
    }
    
    /**
     * Visibility is restored only when the time view is known, since the blinker may have left it
     * invisible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }
    
    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        String type = null;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return type;
    }
    
    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, and only the file name travels in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.talranix.gigi.Audio488369.PlaylistManager.action.SAVE",
                null, this, Audio488369_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio488369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The same click listener serves OK and Cancel, so the listener tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast instance is reused, so repeated toggles replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show(); 
            }
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * False when no service is bound, no playlist exists, or the service's playlist is not the
     * same as the screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * When the service plays a playlist that isSameAs the new one but is not equal to the screen's
     * current playlist, its current track is carried over: the service playlist's index is used
     * when it points at the service's current item, otherwise the item is looked up in the new
     * list by item and then by uri. Example: uri X at index 3 in the service copy and at index 5
     * in the new list gives index 5. An unrelated service playlist returns early and keeps playing
     * untouched.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;
        
        Playlist audioPlaylist = audioService.getPlaylist();
        
        if (audioPlaylist != null)
        {
            Playlist.validate();
            if (!audioPlaylist.isEqualTo((Object)playlist))
            {
                if (!audioPlaylist.isSameAs(newPlaylist))
                    return;
                
                int index = audioPlaylist.getCurrentIndex();
                
                if (index == -1 || !AudioItem.areSame(
                        audioPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null)
                    {
                        index = newPlaylist.indexOf(ai);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(ai.uri);
                    }
                    else
                        index = -1;
                }
                
                // An index of -1 or one past the new list's end leaves its current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            
            newPlaylist.playbackState = audioService.getState();
        }
        
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    /**
     * Below API 23 writing settings needs no runtime grant, so the result is true; from 23 on it
     * is what Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
                result = false;
        }
        
        return result;
    }
    
    /**
     * The first fully visible row is stored, with -1 (no fully visible row) saved as 0, together
     * with the playlist's playback state name and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                
                if (editor != null)
                {
                    editor.putInt(PLAYLIST_POS_KEY, listIndex);
                    
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }
    
    /**
     * Play and pause are shown one at a time; the playing flag counts only while the service plays
     * this playlist, so a foreign playlist playing still shows play here.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * With -1 the active colour comes from the toolbar theme's text colour when the theme
     * attribute resolves, and stays as before otherwise; the inactive colour is then derived from
     * it. Player buttons and texts are tinted directly, while the shuffle and repeat icons go
     * through their update methods so their tint follows the current mode.
     */
    private void applyToolbarColors(int color)
    {
        int toolbarTheme;
        
        if (color == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        }
        else
            this.activeColor = color;

        this.inactiveColor = activeColor;
        
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView imageView;
        
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            updateShuffleIcon(getShuffleMode());
        
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            updateRepeatIcon(getRepeatMode());
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }
    
    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
     * counts as having a radio.
     */
    private boolean hasCellularRadio()
    {
        boolean result = true;
        
        TelephonyManager tm =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        
        if (tm != null && tm.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Without a menu item yet, the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the stored playlist file, accepting it only within maxAge
     * milliseconds.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.talranix.gigi.Audio488369.PlaylistManager.action.LOAD",
                null, this, Audio488369_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Gives the manager a playlist shell with the key, current modes and owner class, then sends
     * the resource array ids it expands from and asks it to save the result to PLAYLIST_FILENAME.
     * The application context keeps the intent free of the activity.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.talranix.gigi.Audio488369.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio488369_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488369/playlist_921145_495624_488369";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        
        Audio488369_PlaylistManager.setCurrentPlaylist(newPlaylist);
        
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488369_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488369_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488369_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488369_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * The task and pending item are cleared at once; the rest is posted to the main thread, where
     * the progress dialog is removed and the dialog fields are filled. With stream data the title
     * becomes the track title, two line breaks and the song title, and the stream section lists
     * status, listeners, peak, maximum and bitrate, one per line; without it the plain title is
     * used and the stream section stays empty.
     */
    void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null)
            handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String nl = System.getProperty("line.separator");
                
                if (result == null || result == ShoutcastInfo.empty())
                {
                    trackInfoTitle = trackInfo.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String description = nl;
                    
                    if (result.getSongTitle().length() > 0)
                        description = trackInfo.title + nl + nl
                                + result.getSongTitle();
                    else
                        description = trackInfo.title;
                    
                    trackInfoTitle = description;
                    description = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    description += nl + getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners);
                    description += nl + getString(
                            R.string.metadata_peak_listeners,
                            result.peakListeners);
                    description += nl + getString(
                            R.string.metadata_max_listeners,
                            result.maxListeners);
                    description += nl + getString(
                            R.string.metadata_bitrate,
                            result.bitrate);
                    trackInfoShoutcast = description;
                }
                
                // Artist, album and year are blanked so values from a previous track do not
                // reappear in the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackInfo.description;
                
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(trackInfo.uri);
            }
        });
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * A light colour other than -1 paints the controls bar; the dark colour, or -1 for the theme
     * default, sets the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int light, int dark)
    {
        if (light != -1)
        {
            toolbarColor = light;
            LinearLayout controlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColors(dark);
    }
}
