/*
 * Runs one audio playlist screen: it shows a list of tracks with play, pause, seek, previous,
 * next, shuffle and repeat controls, and hands playback to AudioService through a bound
 * connection. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio488335_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, merges into the service and binds to the
 * PlaylistAdapter. AudioServiceReceiver and progressUpdater keep the seek bar, times, title and
 * buttons in step, but only while the service plays this activity's own playlist. Shuffle and
 * repeat modes are kept in shared preferences and applied again to every playlist that arrives. A
 * long press on a row offers track info, setting the track as a system sound after permission
 * checks, sharing, and cache actions. The service binding and the three receivers are set up in
 * onStart and released in onStop.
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
 * Serves as click listener for the control buttons and as the row click and row context-menu
 * callback of PlaylistAdapter; bindPlaylistAdapter passes this activity to the adapter in all
 * three roles.
 */
public class Audio488335 extends AndromoActivity implements View.OnClickListener,
                                                      PlaylistAdapter.ItemClickListener,
                                                      PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Ids for the managed dialog API: onCreateDialog builds each dialog once, onPrepareDialog
     * fills it in before each showing, and removeDialog throws it away so the next showDialog
     * builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to resume a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request codes shared by the storage permission request and permissionRequestCode;
     * onRequestPermissionsResult and setSoundWithPermission map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected
     * reads the group to pick the action and the item id to pick the track.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_AUTOPLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_DONE = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Maximum age handed to loadPlaylist: 86,400,000 ms, that is 24 hours. onCreate passes it on a
     * fresh start and 0 when track info is being restored; onRestart passes it when the manager
     * reports SAVED.
     */
    private static final long AUTO_EXPAND_THRESHOLD_MILLISECS = 86400000L;

    /**
     * Applies the results of the playlist manager service. A loaded or expanded playlist replaces
     * the field playlist, takes the stored repeat and shuffle modes, is merged into the audio
     * service and bound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The sync decision is taken before playlist is replaced, because isSameAs must
                // compare the service's playlist with the old playlist, not the one just loaded.
                boolean syncServiceWithPlaylist = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        syncServiceWithPlaylist = true;
                }
                // Modes are read from preferences before the switch and written onto the loaded
                // playlist, so the user's stored choice wins over whatever modes the saved file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488335_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExpanded(playlist);

                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager so the saved copy
                    // carries the current modes.
                    savePlaylist();
                    // Runs after mergeExpanded, which has already handed the playlist to the
                    // service when one exists; this repeats the hand-over when the service had no
                    // playlist or had the old one.
                    if (syncServiceWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this playlist makes the time label blink again, since a
                    // new playlist object does not carry the blink state.
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if(blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, but without savePlaylist, because expandPlaylist
                // asks the manager to save after expanding.
                boolean syncServiceWithPlaylist = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        syncServiceWithPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio488335_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExpanded(playlist);

                    bindPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncServiceWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh action view started by
                // expandPlaylist always ends here.
                stopRefreshAnimation();
            } else if("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text.
                String status = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Expansion failed, so the refresh animation started by expandPlaylist
                            // is ended; the saving and loading errors change nothing on screen.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the broadcasts of SetRingtoneService, which setRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the playback state of AudioService on the controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every broadcast while the service plays another playlist or is not bound, so
            // this screen never shows playback that belongs to a different playlist.
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                switch(state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears a track title on stop; a title that already reads no_track is
                        // left as it is.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While a track prepares, the pause button is already shown and the position
                    // is reset to 0:00, and the title takes the service's now-playing text.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reads the duration and position and starts
                        // progressUpdater, then the buttons switch to pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHelper != null)
                            blinkHelper.start();
                        break;
                }
                // Every state change redraws the rows, so the row marking of the current track
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position uses the same scale as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped blanks the title instead, unless it already reads no_track,
                // matching what the Stopped case does.
                if(nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker sParentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Tint from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be replaced, and it survives rotation through the instance state.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of TRACK_INFO_DIALOG, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved on rotation and reapplied when the dialog
     * is prepared, and set back to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by setTrackInfo and kept in the instance state so
     * the dialog can be shown again after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while GETTING_TRACK_INFO_DIALOG is open. It is saved in the
     * instance state, so the fetch starts again after rotation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch for the track info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasNewHtml; a live stream whose URI matches skips the Shoutcast fetch.
     * Declared volatile, so a write from any thread is seen by readers on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for expansion; it decides whether the playlist is loaded,
     * refreshed on restart and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready;
     * onServiceConnected and bindPlaylistAdapter clear it once they act on it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item. It stays null until onCreateOptionsMenu runs, and also when the menu
     * drops the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation request made before the menu existed; onCreateOptionsMenu honours it
     * and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it survives rotation through
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while TRACK_INFO_DIALOG is open. The OK button and cancel set it to false, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * This activity's playlist. It can be a different object from the service's playlist;
     * isPlayingCurrentPlaylist tells whether both describe the same list.
     */
    private Playlist playlist;

    private CacheConnection cacheRequest;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it on first use.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type and which track wait for a
     * permission answer. -1 in both means nothing is pending. They carry the request across the
     * storage dialog and the write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarTheme overwrites both from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback, while bindPending is set as soon as
     * bindService is called. Together they keep onStart from binding twice and let onStop unbind a
     * request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean canRingtone = true;
    private boolean canNotificationSound = true;
    private boolean canAlarmSound = true;
    private boolean canShare = true;
    private boolean canShowShareIcon = true;
    /**
     * Current phase of the blinking time label, flipped on every BlinkTimer tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once the
     * service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes hold of AudioService once it is bound, reconciles its playlist with this activity's
     * playlist and starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // audioService is checked for null below, so each step that uses it is skipped when
            // the binder yields no service.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkHelper != null)
                    blinkHelper.start();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist but is told not to start by itself.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, its instance is adopted,
                    // so the list shows the service's current index and state. The adapter is
                    // rebound to that instance.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track takes precedence over a plain start request; both flags are
                // cleared once playback is started.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if(startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are set from stored preferences even when the playlist is still missing.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the flag; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // Called in this order on every connection to the cache service.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio488335_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, which makes it blink
     * while paused; stopBlinking leaves it visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then schedules itself again
     * after 1000 ms while the service plays, so the chain ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if(audioService == null)
                return;

            if(seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 means the service has no position; the label then reads 0:00.
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", album "B" and year
     * "1999" give "Song (A, B, 1999)". Without an artist this becomes "Song (B, 1999)", and with
     * only a year, "Song (1999)". A shareable item appends a space and its uri. An item without a
     * title uses its uri alone. The result is wrapped in the listening_to string, and is empty when
     * the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else if(!hasAlbum) {
                        if(hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    s = item.uri;
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Sets a system sound after making sure the storage permission is granted. The request and
     * index are stored first, so the dialog callbacks and onRequestPermissionsResult can resume or
     * clear them.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains it first. OK asks for the
            // permission with the stored code; Cancel or dismissing the dialog clears the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio488335.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same request code, which
            // picks the sound type there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the request code picks the RingtoneManager type; an unknown
        // code sets nothing.
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as an extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.talranix.gigi.Audio488335.PlaylistManager.action.LOAD", null, this,
                Audio488335_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488335_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional Shoutcast data. The artist, album and
     * year fields are always blank here, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Shoutcast text is built only when info is neither null nor the object returned by
        // ShoutcastInfo.empty(), compared by identity.
        if(info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line, e.g. item "Radio One" and song
            // "Tune" give "Radio One", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline from status (any non-zero value means online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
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
     * Ends a track info fetch by showing the result. The dialog work is posted to handler, which
     * was created with the activity on its thread, so the dialog calls run there whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next track info
                    // request builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The three steps of showTrackInfo that the track-info helpers (Audio488335TrackInfoHandler,
     * Audio488335EmptyInfoTask) take one by one.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle drawable in the inactive tint; SHUFFLE
     * keeps the current drawable and gets the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's playlist, updates the icon, stores
     * the mode under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from this playlist.
            // When both fields hold one object, hasSameOrder holds, so the list is not shuffled a
            // second time.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in the inactive tint; ONE_TRACK uses
     * the repeat-one drawable and ALL_TRACKS the plain one, both ending with the active tint set
     * at the bottom.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, and stores the
     * mode under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist. Both views are looked up lazily because onCreate may run before
     * they exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI and for the URI stored in lastBadHtml, true for any other.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains why the write-settings permission is needed and, on OK, opens the system screen for
     * this package. onActivityResult then checks the permission and resumes the stored request;
     * Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.talranix.gigi"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the service's current track position over to a freshly loaded or expanded playlist.
    private void mergeExpanded(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service without a playlist simply
        // receives the new one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.validate();
                // If the service playlist isEqualTo the old playlist, the index step is skipped.
                // Otherwise it must be isSameAs the new playlist, or the method returns before
                // handing anything to the service.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item and then by URI. Example: a track that moved from position 4
                    // to 2 is found at 2.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index as it is.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows render as playing
                // or paused at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created on first use with empty text
     * and then given each message.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the toolbar theme's text color becomes activeColor, which is
     * left unchanged when the theme attribute is missing. The inactive color is derived from the
     * active one through the same theme. Transport controls and texts take the active tint;
     * shuffle and repeat start inactive and are tinted again by their update methods.
     */
    private void applyToolbarTheme(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony. Each failure
     * shows a long toast and stops. If all pass, SetRingtoneService receives the item, playlist
     * folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and the call does nothing while it is missing.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the current index even when playback cannot start. A start needs both an adapter row at
     * that index and a service; the service then gets this playlist and a play intent carrying the
     * index.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // With no binding yet, the service is bound with the same intent, and the UI is
            // refreshed later by onServiceConnected.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string, e.g. TYPE_NOTIFICATION gives
     * notification_sound. Any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so later checks and the saved state see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A playlist built by
     * the expander is published through setCurrentPlaylist before the intent starts, and the
     * intent carries the four array ids, the file name and a save-after-expanding flag. The
     * animation started here ends on PLAYLIST_EXPANDED or an expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488335.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488335/playlist_921145_495624_488335";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio488335_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488335_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488335_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488335_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488335_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488335_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the "listIndex" row stored by savePlaylistState, and starts any pending playback.
     */
    private void bindPlaylistAdapter() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488335));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist. Example: paused on this
                // same playlist does not restart, so the paused position is kept; paused on
                // another list starts this one.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // autoPlayTrack is used up whether or not playback started.
                autoPlayTrack = -1;
            } else {
                // Without a pending start request it returns here, leaving startPlaybackPending
                // unchanged.
                if(!startPlaybackPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * One private preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException. Only a null preferences object falls back to
     * the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if(preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if(repeatMode == null) {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if(preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index in this activity's own preferences. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when no service is bound or no playlist exists; otherwise whether both describe the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings permission is granted separately only from API 23 on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback area from the service. seekBar is looked up again each time because
     * onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached, no
                    // status is known, or the title reads no_track, so a title set by a broadcast
                    // is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String time;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek, and only while the service is still on this
                // playlist; the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reset path when the service is missing or busy with another playlist: seek bar
            // disabled at 0, play shown, times 0:00, title no_track, blinking stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes this playlist through setCurrentPlaylist before starting the SAVE intent, so the
     * manager saves this object; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488335.PlaylistManager.action.SAVE", null, this,
                Audio488335_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488335_playlist.json");
        Audio488335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up; otherwise it leaves the label visible,
     * since the timer may have stopped it mid-blink.
     */
    private void stopBlinking() {
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if(index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row index read back in onContextItemSelected. The header shows the
     * item title, or a generic title when the item is missing. The ringtone entry also requires
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canRingtone && hasTelephony())
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if(canNotificationSound)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if(canAlarmSound)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if(canShare)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen. If writing is now allowed and a request is
     * pending, setSoundWithPermission resumes it and still checks the storage permission;
     * otherwise the request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons.
     */
    @Override
    public void onClick(View view) {
        if(view == null)
            return;

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // Play hands this playlist to the service and starts its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                int trackIndex = playlist != null? playlist.getCurrentIndex(): 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }  else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // When the service is busy with another playlist, previous and next only move this
            // playlist's cursor and redraw the rows, without starting playback.
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track index and -1 goes straight to the superclass. Each group handled
     * here returns true, except play, which falls through to the trailing analytics calls before
     * returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;

        int groupId;
        int index = item.getItemId();
        if(index != -1) {
            groupId = item.getGroupId();
            if(groupId == AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO) {
                if(this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; onPrepareDialog for
                        // GETTING_TRACK_INFO_DIALOG starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }
            switch(groupId) {
                case AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // The write-settings permission is checked first; once it holds,
                    // setSoundWithPermission checks storage.
                    if(canRingtone) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if(canNotificationSound) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_SET_ALARM:
                    if(canAlarmSound) {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_SHARE:
                    if(canShare) {
                        Intent sendIntent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareString;
                                // An item that yields no share text shares the app name in the
                                // listening_to string instead.
                                if(nowPlayingText.length() == 0)
                                    shareString = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                else
                                    shareString = nowPlayingText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if(sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
                // Downloads a track and plays it once done. A PLAY intent for AudioService
                // carrying the index, playlist id, manager prefix, title and a PendingIntent that
                // reloads the playlist file is wrapped in a PendingIntent. Fresh request codes
                // from RequestCodes.next keep these PendingIntents apart from earlier ones.
                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_AUTOPLAY:
                    if(this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title1 = audioItem.title;
                            Intent intent = new Intent("com.talranix.gigi.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                String id = playlist.id;
                                intent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", id);
                            }

                            intent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488335_PlaylistManager.getActionPrefix());
                            if(title1 != null && !title1.isEmpty())
                                intent.putExtra("com.talranix.gigi.extra.TITLE", title1);
                            Intent loadServiceIntent = Audio488335_PlaylistManager.createLoadIntent(this, "Audio488335_playlist.json");
                            PendingIntent loadServicePendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadServiceIntent, 0);
                            intent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", loadServicePendingIntent);
                            PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                            // A bound cache service gets the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries it to the cache service.
                            if (service != null) {
                                if (audioCacheService != null)
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, service);
                                else {
                                    Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
                    if(this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Plain download, for downloadable items that are not live streams, either
                        // directly or through a DOWNLOAD intent with AUTOPLAY false.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService != null)
                                audioCacheService.download(audioItem.uri);
                            else {
                                Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if(this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_PLAY:
                case AUDIO_CONTEXT_MENU_GROUP_PLAY_DONE:
                    playTrack(index);
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_STOP:
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                // On the service's current track this seeks to 0 and resets the stored progress;
                // on any other row only the cache service's stored progress is reset. The rows are
                // redrawn when either happened.
                case AUDIO_CONTEXT_MENU_GROUP_REWIND:
                    if(audioService != null && playlist != null) {
                        boolean doRepeat = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            doRepeat = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            doRepeat = true;
                        }
                        if(doRepeat) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_DELETE:
                    if(this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI is started.
                            if(audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores the saved state, then loads the playlist, expands it
     * in the background or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488335_activity_title);

        // Inflates the music controls into the stub; View.NO_ID keeps the ids of the inflated
        // layout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if(musicControls == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time also counts as restoring track info, so
            // loadPlaylist is then given a maximum age of 0.
            if(pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is idle: an expandable playlist is loaded through the manager, and any
        // other one is built from the resource arrays on the spot and bound.
        if(!Audio488335_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488335_track_types,
                    R.array.Audio488335_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo? AUTO_EXPAND_THRESHOLD_MILLISECS: 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488335/playlist_921145_495624_488335";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio488335_track_files,
                        R.array.Audio488335_track_titles,
                        R.array.Audio488335_track_descriptions,
                        R.array.Audio488335_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else {
            // While the manager is still loading, expandability is recomputed only on a fresh
            // start, since otherwise the saved state already holds it; an expansion in progress
            // shows the refresh animation.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio488335_track_types,
                        R.array.Audio488335_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio488335_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adTopLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adTopLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView for onPrepareDialog; OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running fetch
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        switch(dialogType) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(dialogType);
    }

    /**
     * The share item is pinned to the toolbar when allowed and removed otherwise. The refresh item
     * is kept only when needRefreshAction is set, and an animation requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(canShowShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adTopLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adTopLayout);
    }

    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled starts true; a false value passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch(item.getItemId()) {
            // The shuffle items apply the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they go to the superclass.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service when it has a track, e.g. "Song" plus the URI for
            // a remote item; otherwise from the local current item through buildNowPlayingText;
            // and as a last resort from the app name.
            case R.id.share:
                handled = true;
                String s = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote()) {
                        if(s.length() > 0)
                            s += " ";
                        s += item1.uri;
                    }
                } else if(playlist != null) {
                    int nowPlayingIndex = playlist.getCurrentIndex();
                    if(nowPlayingIndex != -1)
                        s = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(s.length() == 0) {
                    String appName = AppDefaults.getAppName(this, appNameId);
                    s = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The scroll position is saved before the playlist is rebuilt, so bindPlaylistAdapter
            // can scroll back to it.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if(!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dlg) {
        super.onPrepareDialog(dialogType, dlg);

        switch(dialogType) {
            case TRACK_INFO_DIALOG:
                // Each of the five rows, with its heading and divider, is shown only when its text
                // is non-empty; an empty title shows track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        String title;
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text; without that the saved offset could not yet be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Picks the fetch for the pending item. Live streams use ShoutcastInfoTask unless
                // their URI equals lastBadHtml, in which case empty info is shown at once. Assets
                // are opened from the app's assets, anything else through StreamInfoTask on its
                // URI.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if(hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio488335ShoutcastHandler(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio488335TrackInfoHandler(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String s = item.uri;
                            // A non-empty playlist folder prefixes the asset path, e.g. folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                s = folder + "/" + s;

                            AssetFileDescriptor afd = getAssets().openFd(s);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio488335EmptyInfoTask(this, item));
                        }
                        break;
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // With nothing to fetch, a restored progress dialog is closed and a toast
                    // says that no track info could be had.
                    if(handler != null)
                        handler.post(new Audio488335ErrorToast(this));
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each known request code sets its sound type on the stored index when the first result is
     * granted; an empty result array counts as denied. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and follows the manager status: EXPANDED
     * rebuilds the playlist, SAVED loads it with the 24-hour threshold, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488335_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(AUTO_EXPAND_THRESHOLD_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the menu and title flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem pendingItem = pendingTrackInfoItem;
        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is current only while the
        // dialog is open.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is pending, registers
     * the three local receivers once each, and redraws the playback area.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.talranix.gigi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talranix.gigi.Audio488335.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, and unregisters the receivers. Views cached in fields are dropped so onStart looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio488335_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending also covers a binding that has not connected yet, which still has to be
        // unbound.
        if(serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();
        if(blinkHelper != null)
            blinkHelper.stop();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A tint of -1 leaves the controls' background alone; the text color always reaches
     * applyToolbarTheme, which treats -1 as use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int tintColor, int toolbarTextColor) {
        if(tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the service's playback state, off the UI thread, and reports whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;

            if(playlist != null && audioCacheService != null) {
                // When isStorageAvailable is false, fileExists stays false, so every downloaded
                // record is treated as having no file.
                boolean useExternalStorageIfAvailable = NetworkState.isStorageAvailable();
                boolean cancelDownload = NetworkState.isDownloadAllowed();

                if(audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // isNowPlaying matters only together with isPlayingCurrentPlaylist; for
                    // another playlist AudioItem.empty() is used as the current item.
                    AudioItem nowPlayingItem = isPlayingCurrentPlaylist? audioService.getCurrentItem(): AudioItem.empty();
                    int nItems = playlist.size();
                    for(int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                        if (audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // A record marked downloaded whose file is gone is unmarked. A record
                            // in state DOWNLOADED but not flagged is flagged when its file exists
                            // and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if(useExternalStorageIfAvailable && audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFile = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(destFile);
                                        if(file.exists())
                                            fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    audioCacheService.setDownloaded(fromUri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if(useExternalStorageIfAvailable && audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFile = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(destFile);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                }
                                if (fileExists)
                                    audioCacheService.setDownloaded(fromUri, true);
                                else
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                refresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When isDownloadAllowed returned true and the record is QUEUED, a
                            // downloadable non-live item is downloaded again. Otherwise a record
                            // left PLAYING or STREAMING that is not the service's current item is
                            // set to STOPPED.
                            if(!cancelDownload || cacheState != CacheItem.CacheState.QUEUED) {
                                if(cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isPlayingCurrentPlaylist || !isNowPlaying) {
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            } else {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.download(item.uri);
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused, so the row shows the live state.
                        if(isPlayingCurrentPlaylist && isNowPlaying) {
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    refresh = true;
                                } else {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                            } else if(audioService.isPaused()) {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; a downloaded record whose file
                    // exists is skipped.
                    int nItems = playlist.size();
                    for(int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item == null)
                            continue;

                        String fromUri = item.uri;
                        if (audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if(useExternalStorageIfAvailable && audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFile = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(destFile);
                                        if(file.exists())
                                            fileExists = true;
                                    }
                                }
                                if (fileExists)
                                    continue;
                                audioCacheService.setDownloaded(fromUri, false);
                                refresh = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if(useExternalStorageIfAvailable && audioCacheService != null) {
                                    if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String destFile = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(destFile);
                                        if (file.exists())
                                            fileExists = true;
                                    }
                                }
                                if (fileExists)
                                    audioCacheService.setDownloaded(fromUri, true);
                                else
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                refresh = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean refresh) {
            if(!isCancelled() && refresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
