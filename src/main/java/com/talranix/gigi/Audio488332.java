/*
 * Shows one audio playlist in a recycler view and drives a bound audio service from it, sending
 * play, pause, stop, previous and next as start-service intents and mirroring the service's local
 * broadcasts in a control bar with seek bar, time labels, title and play/pause buttons. The
 * playlist is either built directly from resource arrays in onCreate or loaded, expanded and saved
 * by a separate playlist manager service that answers through local broadcasts, after which
 * syncServicePlaylist keeps the service's current track. Shuffle and repeat choices live in a
 * shared preferences file and are reapplied to every new playlist. onCreate must set the broadcast
 * manager before onStart registers the receivers and binds the service, and onStop undoes both.
 * Long-pressing a row opens a context menu for track info, sharing, caching and setting a
 * ringtone, notification or alarm sound through a WRITE_SETTINGS and storage permission chain.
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
 * The audio app's main activity.
 */
public class Audio488332 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the "material" key on each call.
     */
    static private AndromoActivity.ParentReachabilityChecker parentReachabilityChecker =
            new AndromoActivity.ParentReachabilityChecker();

    static private boolean enabled = true;

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing a different playlist, so
            // this screen's controls only follow the service when it plays this screen's list.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws instead of being ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Playing:
                        // refreshControls reloads duration, position and title from the service
                        // and restarts the one-second progress task, which stops rescheduling
                        // itself while paused or stopped.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current-time label starts blinking; the Playing,
                        // Stopped and Preparing cases each call stopBlink, which makes the label
                        // visible again.
                        if (Audio488332.this.blinkTask != null) {
                            Audio488332.this.blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // progressBar is set to null in onStop, so it is looked up again here when
                        // a Stopped broadcast arrives before the next refreshControls.
                        if (Audio488332.this.progressBar == null) {
                            Audio488332.this.progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio488332.this.progressBar != null) {
                            Audio488332.this.progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked after a stop unless it already shows the no-track
                        // text, which is left in place.
                        if (Audio488332.this.statusText != null &&
                                !Audio488332.this.statusText.equals(Audio488332.this.getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title already shows the service's now-playing text
                        // and the pause button is shown, so the user can pause before playback
                        // starts; position and time are reset to zero.
                        if (Audio488332.this.audioService != null) {
                            Audio488332.this.setTitleText(Audio488332.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (Audio488332.this.progressBar != null) {
                            Audio488332.this.progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are rebound after every state change so each row is drawn against the
                // service's new state.
                RecyclerView.Adapter adapter = Audio488332.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio488332.this.progressBar != null) {
                    // The seek position uses the same unit as the bar's maximum, which
                    // refreshControls sets from getDuration, and TimeFormat turns it into the
                    // label text.
                    int seekPosition = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    Audio488332.this.progressBar.setProgress(seekPosition);
                    String timeString = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            }
            else
            if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string; with the service stopped
                // and the title not showing no-track, the title is blanked instead, matching what
                // the Stopped case did.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio488332.this.getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Audio488332.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else
            if (!"com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talranix.gigi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's two result
     * actions; receiving either changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talranix.gigi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The string resource id of the app's name, -1 until onCreate resolves it.
     */
    private int appNameId = -1;

    /**
     * The request code and the index of the track whose sound we
     * set after the WRITE_SETTINGS or WRITE_EXTERNAL_STORAGE
     * permission has been granted.
     */
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode while a sound is being set across permission steps: request
     * codes 1, 2 and 3 stand for ringtone, notification and alarm. Both go back to -1 when the
     * flow ends by grant, denial or cancel, and onActivityResult only resumes when neither is -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track info.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
            trackShoutcast, trackDescription;
    /**
     * Inflated once in onCreateDialog for the track info dialog and then read by onPrepareDialog
     * to fill its sections and by onSaveInstanceState to read the scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved with the instance state and reapplied
     * in onPrepareDialog, and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * True while the activity is being kept for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * True if we are currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * For getting track metadata.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it is read off the main thread; isNewBadHtml compares a URI against
     * it, and it survives recreation under the "LastBad7Html" state key.
     */
    volatile String lastBadHtml;

    /**
     * True if this playlist can be expanded by another source.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should be played once the
     * playlist and the service are ready.
     */
    private boolean autoPlayPending;

    /**
     * The index of the track that we will automatically play
     * when either the playlist is loaded or when the service
     * is bound.
     */
    private int autoPlayTrack = -1;

    /**
     * This list displays the music tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager used by the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu sees
     * it and shows the progress once the item is created. It is saved with the instance state.
     */
    private boolean progressWhenReady;

    /**
     * True when the playlist comes through the playlist manager; onCreateOptionsMenu keeps the
     * refresh action only while this is set.
     */
    private boolean needRefresh;

    /**
     * The current playlist we're working with.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingConnection;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio cache service.
     */
    private AudioCacheService cacheService;

    /**
     * True if we are bound to AudioCacheService.
     */
    private boolean cacheBound;

    /**
     * The progress seek bar.
     */
    private SeekBar progressBar;

    /**
     * The current time view in the progress seek bar.
     */
    private TextView currentTimeView;

    /**
     * The total time view in the progress seek bar.
     */
    private TextView totalTimeView;

    /**
     * The track title view.
     */
    private TextView titleView;

    /**
     * The play button on the music controls.
     */
    private ImageButton playButton;

    /**
     * The pause button on the music controls.
     */
    private ImageButton pauseButton;

    /**
     * Toolbar color.
     */
    private int toolbarColor;

    /**
     * Last looked at title string.
     */
    private String statusText;

    /**
     * Color of active buttons.
     */
    private int activeColor = -536870913;

    /**
     * Color of inactive buttons.
     */
    private int inactiveColor = -536870913;

    /**
     * True if we are bound to AudioService.
     */
    private boolean serviceBound = false;

    /**
     * True if we have requested bind to AudioService.
     */
    private boolean bindRequested = false;

    /**
     * Which context menu and share options are offered.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu and the matching case in
     * onContextItemSelected; shareVisible instead decides whether the toolbar share action stays
     * in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The toast object that we keep showing to avoid flickering.
     */
    private Toast toast = null;

    /**
     * The media service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * SetRingtone Service receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when a service is bound
                // and either it has no playlist yet or its playlist is the same as the old one, so
                // a service playing some other list is left alone.
                boolean isPlaying = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // last shuffle and repeat choice wins over what was saved with the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio488332_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried over before refreshAdapter, so the
                    // rows are drawn with the right current index.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After the modes are applied the list goes back to the manager to be saved,
                    // so the file on disk carries the same modes.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // A paused service found after loading restarts the blink, as
                    // onServiceConnected does, since no Paused broadcast may follow.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio488332.this.blinkTask != null) {
                            Audio488332.this.blinkTask.start();
                        }
                    }
                }
            }
            else
            if ("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that could not be loaded leads to a fresh expansion from the
                // resource arrays; that reply arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else
            if ("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean isPlaying = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio488332_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when no playlist came back, so the spinner
                // never outlives the expansion.
                hideRefreshItem();
            }
            else
            if ("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs a valid PlaylistStatus name; only ERROR_EXPANDING changes the
                    // screen, by ending the refresh progress, while loading and saving errors
                    // leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Handler object used to post UI updates involving the audioService
     * or other objects that may be invalid when operations are queued.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * Updates the seek bar progress every second while playing.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Moves the bar to the service position and reschedules itself every 1000 ms while the
            // service reports playing; once playback stops the chain ends until refreshControls
            // posts it again.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        // A position of -1 means the service knows no position; ProgressBar clamps
                        // the value into its range, and the label shows 0:00.
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The service connection to the Audio Service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            ServiceBinder binder = (ServiceBinder)service;

            // serviceRef.get() may give null, which is why every later use of audioService in this
            // method is guarded.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the bar, times and title show the service's state
            // before any auto-play changes it.
            refreshControls();

            // A service that was already paused gets the blinking time label now, since no Paused
            // broadcast is sent for the existing state.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio488332.this.blinkTask != null) {
                    Audio488332.this.blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already plays a non-empty list that is the same as this one, the
                // service's instance is adopted so the activity and service share one current
                // index and state. If the service has no list or an empty one, this list is handed
                // over; a different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index from the start intent wins over autoPlayPending,
                // which plays track 0; both are cleared so the track is started once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the saved preferences rather than the service, matching what
            // getSavedShuffleMode and getSavedRepeatMode report elsewhere.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference, and bindRequested
            // stays set until onStop unbinds.
            serviceBound = false;
        }
    };

    /**
     * Build the context menu for a long-clicked track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id and a group number that
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is only offered when the row has an item; without one the header falls
            // back to the generic title.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is hidden on devices that report no phone radio, matching the check
        // setAsSound repeats before setting a ringtone.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Get the text for the Share option.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the share text for one item, wrapped in the listening_to format; a null item, or
        // one with neither title nor URI, yields an empty string so callers can substitute the app
        // name.
        String nowPlayingText = "";
        if (item != null) {
            String nowPlayingTitle = item.title;
            // An untitled item is shared by its URI alone, without the album, artist or year part
            // and whether or not it is remote.
            if (nowPlayingTitle == null || nowPlayingTitle.length() <= 0) {
                nowPlayingTitle = item.uri;
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
            else {
                String nowPlayingAlbum = item.album;
                String nowPlayingArtist = item.artist;
                String nowPlayingYear = item.year;
                boolean hasAlbum = nowPlayingAlbum != null && nowPlayingAlbum.length() > 0;
                boolean hasArtist = nowPlayingArtist != null && nowPlayingArtist.length() > 0;
                boolean hasYear = nowPlayingYear != null && nowPlayingYear.length() > 0;
                // The details go in parentheses in album, artist, year order and skip empty parts;
                // a title "Song" with no album, artist "Band" and year "1999" becomes "Song (Band,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingTitle = nowPlayingTitle + " (";
                    if (hasAlbum) {
                        nowPlayingTitle = nowPlayingTitle + nowPlayingAlbum;
                        if (hasArtist) {
                            nowPlayingTitle = nowPlayingTitle + ", " + nowPlayingArtist;
                        }
                        if (hasYear) {
                            nowPlayingTitle = nowPlayingTitle + ", " + nowPlayingYear;
                        }
                    }
                    else
                    if (hasArtist) {
                        nowPlayingTitle = nowPlayingTitle + nowPlayingArtist;
                        if (hasYear) {
                            nowPlayingTitle = nowPlayingTitle + ", " + nowPlayingYear;
                        }
                    }
                    else
                    if (hasYear) {
                        nowPlayingTitle = nowPlayingTitle + nowPlayingYear;
                    }
                    nowPlayingTitle = nowPlayingTitle + ")";
                }
                // Remote items get their URI appended after a space so the shared text links to
                // the stream.
                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0) nowPlayingTitle = nowPlayingTitle + " ";
                    nowPlayingTitle = nowPlayingTitle + item.uri;
                }
                nowPlayingText = nowPlayingTitle;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Check if we have been given the permission needed to write
     * to external storage. If it has been granted, set the sound
     * on the item with the given index.
     */
    private void checkAndSetSound(int requestCode, int trackIndex) {
        // The request is stored before any dialog or permission request, because the dialog
        // listeners, onRequestPermissionsResult and onActivityResult all continue from these
        // fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The same listener serves both dialog buttons; only OK goes on to the
                            // system permission request with the stored code, and any other button
                            // ends the flow by resetting both fields.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio488332.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio488332.this.pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    Audio488332.this.pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio488332.this.pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                // The rationale dialog is shown without blocking; its OK button is what requests
                // the permission, and the answer arrives in onRequestPermissionsResult.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, so an alarm
                // request with code 3 calls setAsSound with type 4.
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            // With the permission already held the sound is set at once, so the pending fields are
            // cleared right away.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMilliSeconds) {
        // Asks the playlist manager service to read the saved playlist file; the answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver. The one-day
        // callers pass 86400000 ms, that is 24 × 60 × 60 × 1000.
        Intent intent = new Intent("com.talranix.gigi.Audio488332.PlaylistManager.action.LOAD", null,
                this, Audio488332_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    // The tag and fallback helpers' steps of showTrackInfo: drop the finished task, open the
    // dialog at the top, drop the item.
    void clearTrackInfoCache() {
        trackInfoTask = null;
    }

    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    void hideProgress() {
        gettingTrackItem = null;
    }

    /**
     * Receives the fetched metadata for one item; the task and item fields are cleared at once,
     * and the dialog work is posted to the handler, which was created with the activity, so it
     * runs on that thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog dismisses the progress dialog and drops it, so the next showDialog
                // for that id builds a fresh one.
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                String shoutcastText;
                // Both a null info and the value from ShoutcastInfo.empty(), compared by
                // reference, mean only the item title is shown and the stream section stays
                // hidden.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackTitle = item.title;
                    shoutcastText = "";
                }
                else {
                    String crlf = System.getProperty("line.separator");
                    // A known song title goes two line separators below the item title; for
                    // example "Radio" and "Song" become "Radio", a blank line, then "Song".
                    trackTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                    // A nonzero status selects the online text; listener counts and bitrate follow
                    // on separate lines.
                    shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(info.peakListeners)) + crlf +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(info.maxListeners)) + crlf +
                            getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                }
                trackShoutcast = shoutcastText;
                // Artist, album and year are blanked because this path only has stream data, so
                // onPrepareDialog hides those three sections.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog calls onCreateDialog only the first time for this id but
                // onPrepareDialog on every show, and onPrepareDialog fills the sections from the
                // fields set above.
                showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Update the shuffle indicator icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints the current drawable with the active color; every other mode resets
        // the drawable and uses the inactive color.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode and notify the user.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is shuffled first; the service's list is reshuffled only when its
        // order differs from that result, so a shared instance is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE", the key getSavedShuffleMode reads; commit writes
                // synchronously, so a following read already sees the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null message, so only the shuffle button in the control bar shows
        // a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, on this playlist and on the icon, then persists it
     * under "REPEAT_MODE" for getSavedRepeatMode; the toast follows the same rule as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument, while back or
     * an outside touch goes to the cancel listener, so every exit path reaches one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setMessage(message).
                setPositiveButton(
                        android.R.string.ok,
                        listener
                ).
                setNegativeButton(
                        android.R.string.cancel,
                        listener
                ).
                setOnCancelListener(
                        cancelListener
                );
        AlertDialog confirmDialog = confirmBuilder.create();
        confirmDialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing and the service plays this playlist; exactly
        // one of the two buttons is visible afterwards.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(
                    showPause ? View.GONE : View.VISIBLE
            );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                    showPause ? View.VISIBLE : View.GONE
            );
        }
    }

    /**
     * @return True if the cache file of the given link exists.
     */
    private boolean checkCacheFile(String cacheLink) {
        // Returns false without touching storage when the cache service is not bound or the link
        // is null or empty.
        return cacheService != null && cacheLink != null && cacheLink.length() > 0
                && new File(cacheService.getFilePath(cacheLink)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
     */
    private boolean isNewBadHtml(final String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Ask for WRITE_SETTINGS permission so we can set the ringtone,
     * notification or alarm sounds.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The stored code and track survive the trip to the system settings screen; OK opens the
        // write-settings page for this package with request code 50, and onActivityResult
        // continues from there.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.talranix.gigi"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener,
            cancelListener
        );
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's
     * current track selected if the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first copying the service's current track and playback
        // state onto it; when the service plays a list that is neither equal to the current field
        // nor the same as the new one, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The index is only transferred when the service's list is not equal to the
                // current playlist field; if it is, the service already shares this list's
                // position.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the playing item;
                    // otherwise the new list is searched by item and then by URI. For example,
                    // service index -1 with the current item's URI at position 5 of the new list
                    // sets index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list stays -1 and leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex goes to 0 whenever the service receives a playlist from this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Show the toast object. The toast is re-used to avoid
     * the toast stacking up on each other so that when
     * the user holds down the shuffle or repeat button,
     * the toasts do not flicker.
     */
    private void showToast(String message) {
        // A single Toast is created on first use and then only retexted and reshown, so repeated
        // button presses replace the text instead of stacking toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(Audio488332.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyTheme(int color) {
        // A color of -1 means none was supplied; the active color then comes from the toolbar
        // theme's text color, and if the theme attribute is missing it keeps its current value.
        if (color == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        }
        else {
            this.activeColor = color;
        }
        // Inactive starts equal to active and is then derived from it through the toolbar theme
        // when that theme resolves.
        this.inactiveColor = this.activeColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), this.activeColor);
        }
        // Play, pause, previous, next, the title and both times use the active color, while
        // shuffle and repeat start inactive until updateShuffleIcon or updateRepeatIcon tints them
        // by mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Set the track with the given index as a sound.
     * @param ringtoneType 1 for ringtone, 2 for notification, 4 for alarm.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted; otherwise the user is told with a toast naming the
        // sound type and nothing else happens.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound, and a ringtone (type 1) is refused on
                    // devices without a phone radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the type go to the ringtone service,
                    // which broadcasts RINGTONE_SET or ERROR when finished.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the total time text.
     */
    private void setTotalTimeText(String totalTimeText) {
        // The view is looked up lazily and cached; without a time_total view the call does
        // nothing.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Play the indicated track.
     */
    private void playTrack(int trackIndex) {
        // The current index moves even when nothing can be played, so a later play button starts
        // from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read through the adapter, which holds the same playlist that refreshAdapter
        // and onServiceConnected gave it.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // The play action goes through startService with the track index so the service
                // keeps running beyond the binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes refreshControls treat the title as unset and overwrite
                // it with the service's now-playing text.
                titleView = null;
                // Without a binding the same intent is used to bind, and onServiceConnected
                // refreshes the controls once the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Update the current time text.
     */
    private void setCurrentTimeText(String currentTimeText) {
        // Same lazy lookup as setTotalTimeText, for the time_current view that the blink timer
        // also toggles.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Get the name for the type of sound.
     */
    private String getSoundTypeName(int ringtoneType) {
        // Only the types 1, 2 and 4 that setAsSound receives are named; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEvent() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        String event = "Audio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Update the title text.
     */
    private void setTitleText(String titleText) {
        // statusText always mirrors the last requested title so refreshControls and the receivers
        // can check for the no-track text, and so it can be restored after recreation.
        statusText = titleText;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488332_activity_title);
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
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the sound if the WRITE_SETTINGS permission was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only request code 50 is handled here: when the settings screen was left with the
        // permission granted, the flow goes on to the storage check; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Carry out the appropriate option menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false only for unknown ids, for the two shuffle choices and for the repeat
        // choices when there is no playlist, so those reach the base class, whose answer becomes
        // the result.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else
        if (id == R.id.refresh) {
            // The list position and playback state are saved before expanding so the refreshed
            // list can reopen at the same row.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else
        if (id == R.id.share) {
            String shareText = "";
            // The service's now-playing text is preferred whenever the service has a track, even
            // from another playlist; it is wrapped in the listening_to format unless it is the
            // no-track text, and a remote item's URI is appended.
            if (audioService != null && audioService.hasTrack()) {
                shareText = audioService.getNowPlayingText();
                if (shareText != null && shareText.length() > 0 &&
                        !shareText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, shareText);
                }
                else {
                    shareText = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            }
            else
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getNowPlayingText(playlist.getCurrentItem());
            }
            // When nothing produced text, the shared message names the app instead, so the share
            // sheet always gets non-empty text.
            if (shareText.length() == 0) shareText = getString(R.string.listening_to,
                AppDefaults.getAppName(this, appNameId));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        }
        else
        if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        }
        else
        if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        }
        else
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else
        if (id == R.id.stop) {
            // Stop goes to the service as a start-service intent, like the play and pause
            // controls.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
        }
        if (!handled) {
            boolean isSuccess = super.onOptionsItemSelected(item);
            if (isSuccess) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, and retainingInstance is
        // reset because a configuration change sets it again in
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView dialogTextView;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                // Sections are filled only while showingTrackInfo is set and the view exists;
                // otherwise the case breaks and the dialog shows as built.
                if (showingTrackInfo && trackInfoView != null) {
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (dialogTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        dialogTextView.setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title));
                    }
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, stream and description sections shows its
                    // heading, divider and text only when the text is non-empty, and hides all
                    // three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.VISIBLE);
                        if (dialogTextView != null) {
                            dialogTextView.setText(trackArtist);
                            dialogTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoArtistHeading != null) trackInfoArtistHeading.setVisibility(View.GONE);
                        if (trackInfoArtistLine != null) trackInfoArtistLine.setVisibility(View.GONE);
                        if (dialogTextView != null) dialogTextView.setVisibility(View.GONE);
                    }
                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        if (dialogTextView != null) {
                            dialogTextView.setText(trackAlbum);
                            dialogTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoAlbumHeading != null) trackInfoAlbumHeading.setVisibility(View.GONE);
                        if (trackInfoAlbumLine != null) trackInfoAlbumLine.setVisibility(View.GONE);
                        if (dialogTextView != null) dialogTextView.setVisibility(View.GONE);
                    }
                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (trackInfoYearHeading != null) trackInfoYearHeading.setVisibility(View.VISIBLE);
                        if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.VISIBLE);
                        if (dialogTextView != null) {
                            dialogTextView.setText(trackYear);
                            dialogTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoYearHeading != null) trackInfoYearHeading.setVisibility(View.GONE);
                        if (trackInfoYearLine != null) trackInfoYearLine.setVisibility(View.GONE);
                        if (dialogTextView != null) dialogTextView.setVisibility(View.GONE);
                    }
                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        if (dialogTextView != null) {
                            dialogTextView.setText(trackShoutcast);
                            dialogTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoShoutcastHeading != null) trackInfoShoutcastHeading.setVisibility(View.GONE);
                        if (trackInfoShoutcastLine != null) trackInfoShoutcastLine.setVisibility(View.GONE);
                        if (dialogTextView != null) dialogTextView.setVisibility(View.GONE);
                    }
                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    dialogTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        if (dialogTextView != null) {
                            dialogTextView.setText(trackDescription);
                            dialogTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable because the
                                // scroll view is not yet laid out while the dialog is being
                                // prepared.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.GONE);
                        if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.GONE);
                        if (dialogTextView != null) dialogTextView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // The fetch starts here each time the progress dialog is prepared, so every
                // showDialog for this id starts a new fetch for gettingTrackItem.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is only queried when isNewBadHtml accepts its URI; the
                        // result goes to showTrackInfo through the download listener.
                        if (isNewBadHtml(item.uri)) {
                            this.gettingTrackItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastDownloadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {
                                    item.uri
                            });
                        }
                        else {
                            // No new HTML was found, so the default info is shown.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        this.gettingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoHandler(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are prefixed with the playlist's folder when it is
                                // set, so folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                AssetFileDescriptor fd = getAssets().openFd(
                                    playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder) ?
                                    playlist.folder + "/" + item.uri :
                                    item.uri
                                );
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is dropped and
                                // the default info task is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) handler.post(new DefaultTrackInfoTask(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {
                                item.uri
                            });
                        }
                    }
                }
                else {
                    // With no track to fetch, the progress dialog is removed and a failure toast
                    // shown through the handler, after this prepare call has returned.
                    if (handler != null) handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per dialog id until removeDialog drops it; onPrepareDialog then fills the
        // dialog on every show.
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so
                                        // onSaveInstanceState stops saving the scroll offset and
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = trackInfoDialogBuilder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling interrupts the running task, clears the fetch state
                                // and removes the dialog so the next request builds a new one;
                                // with no task running the dialog is just dismissed.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Create the options menu with the share and refresh actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu items from XML
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed entirely when
        // shareVisible is false.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                );
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a manager-backed playlist; a progress request that
        // came before the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(
                    R.id.refresh
            );
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed load, an ad is loaded into the content ad container.
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and stops the blink timer before the activity goes; the
        // service binding itself is released in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Update the Shuffle and Repeat menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem toplevelItem = menu.findItem(R.id.shuffle_mode);
        if (toplevelItem != null) {
            SubMenu submenu = toplevelItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item, and any unknown
                // repeat mode checks repeat-off.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        toplevelItem = menu.findItem(R.id.repeat_mode);
        if (toplevelItem != null) {
            SubMenu submenu = toplevelItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, as in checkAndSetSound; an
        // empty result array means the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write external storage permission was granted
                    setAsSound(
                        pendingTrackIndex,
                        1
                    );
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write external storage permission was granted
                    setAsSound(
                        pendingTrackIndex,
                        2
                    );
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write external storage permission was granted
                    setAsSound(
                        pendingTrackIndex,
                        4
                    );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is less than a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488332_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * We're going to configuration change so set state accordingly.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The state keys written here must match those onCreate reads, including the
        // "LastBad7Html" spelling.
        if (gettingTrackItem != null) state.putParcelable("GettingTrackInfo", gettingTrackItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind between the bind call and onServiceConnected; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.talranix.gigi.audio.action.START", null, this, AudioService.class
            );
            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager that onCreate set up, and each
        // only when its field is null; onStop unregisters and nulls them, so each start registers
        // exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talranix.gigi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talranix.gigi.Audio488332.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Controls are refreshed at once so they show the last known service state before any
        // broadcast arrives.
        refreshControls();
    }

    @Override
    protected void onStop() {
        // A manager-backed playlist is saved on stop only while the manager is neither saving nor
        // expanding, so this save does not overlap those jobs.
        super.onStop();

        if (playlistExpandable &&
                !Audio488332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The service is unbound whether the connection finished or was only requested, and both
        // flags are reset so onStart binds again.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next refresh looks them up again,
        // and any refresh progress is hidden.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // A toolbar color of -1 means none; otherwise the control bar takes the toolbar color, and
        // the controls are retinted from the title text color, which may itself be -1.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488332_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppDefaults.getAppNameId(this);
        }

        // True if a track info dialog is being restored.
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the track info dialog was showing or a metadata fetch
        // was in progress before recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) restoringTrackInfo = true;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        final Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack defaults to -1, meaning none; the track is played by refreshAdapter or
            // onServiceConnected, whichever first has both a playlist and a bound service.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A new load starts only when the manager is not already loading; an expandable playlist
        // is loaded from the saved file, passing 0 instead of the one-day limit while a track info
        // dialog is showing or being restored.
        if (!Audio488332_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio488332_track_types,
                R.array.Audio488332_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(
                    !showingTrackInfo &&
                    !restoringTrackInfo ? 86400000L : 0L
                );
            }
            else {
                // A fixed playlist is built straight from the resource arrays, keyed and moded
                // like an expanded one, and shown at once without the manager.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(
                    this);
                builder.key = "Audio488332/playlist_921145_495624_488332";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio488332_track_files,
                    R.array.Audio488332_track_titles,
                    R.array.Audio488332_track_descriptions,
                    R.array.Audio488332_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // While a load is already running its broadcast will bring the playlist; the
            // expandable flag is only recomputed on a fresh start because a restart restored it
            // from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488332_track_types,
                    R.array.Audio488332_track_files);
            }
            if (Audio488332_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Theme colors are applied before the toolbar swatch arrives, which calls applyTheme
        // again.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Save the list position and the playback state.
     */
    private void savePlaybackState() {
        // The first fully visible row, or 0 when none is fully visible, goes into this activity's
        // own preferences, separate from the shared file holding the shuffle and repeat modes;
        // refreshAdapter scrolls back to it.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = this.getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                    prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service connection to the Audio Cache Service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connecting, the cache service is switched to the shared cache file and this
            // activity's own cache file is merged into it.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio488332_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * The handler that makes the current time string blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Each tick flips the label; blinkVisible starts false, so the first tick hides
                // the time and the next shows it.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * True if blinking text is visible, or false if it is not visible.
     */
    private boolean blinkVisible = false;

    /**
     * Brings the cache states of the playlist items in line with
     * the cache files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

        Audio488332 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a background thread and reads the activity's playlist and services directly; it
         * reconciles each listed item's cache entry with the files on storage and, when a service
         * is bound, with what the player is doing.
         */
        @Override
        protected Object doInBackground(Void[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A downloaded flag is cleared when storage is unavailable or the file
                            // is gone; a DOWNLOADED state without the flag either regains the flag
                            // or drops to NONE.
                            if (cacheItem.downloaded) {
                                if (!(storageReady && activity.checkCacheFile(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.checkCacheFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream; a PLAYING or
                            // STREAMING mark on any other item becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else
                            if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    !(isPlaying && isCurrentItem)) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused, so its row can show the player's state.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(
                                        fromUri,
                                        CacheItem.CacheState.STREAMING
                                    );
                                } else {
                                    activity.cacheService.setItemStatus(
                                        fromUri,
                                        CacheItem.CacheState.PLAYING
                                    );
                                }
                                changed = true;
                            }
                            else
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                    fromUri, CacheItem.CacheState.PAUSED
                                );
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the downloaded flags are reconciled; entries
                    // that need no change skip the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (activity.cacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (storageReady && activity.checkCacheFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(fromUri, false);
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.checkCacheFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are rebound only when some entry changed and the task was not cancelled.
            Boolean cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    } // CacheSyncTask


    /**
     * @return The shared preferences of the audio activities.
     */
    private SharedPreferences getPrefs() {
        // Shared preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return Get current saved repeat mode from preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw. The playlist, the service and OFF are only consulted when no
            // preferences object is returned.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else {
                if (audioService != null) repeatMode = audioService.getRepeatMode();
                else repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * @return Get current saved shuffle mode from preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule as getSavedRepeatMode, with SEQUENTIAL as the default and fallback.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null) shuffleMode = audioService.getShuffleMode();
                else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * @return True if the audio service is using the
     * current playlist, or false if it is not.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists, and the service's playlist is
        // the same as this one by isSameAs.
        boolean ret = audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
        return ret;
    }

    /**
     * @return True if we can write settings, or false if we cannot.
     */
    private boolean canWriteSettings() {
        boolean rc;
        // From API level 23 the system must grant write-settings access through its settings
        // screen; below that it is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        else {
            rc = true;
        }
        return rc;
    }

    /**
     * @return True if the phone service is available,
     * or false if it is not.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(
            TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports no phone.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expand the playlist in the background in the PlaylistManager service.
     */
    private void expandPlaylist() {
        // The manager's current playlist is seeded with one built from the expander carrying only
        // key, source, modes and owner class, then the manager gets the resource array ids to
        // expand in the background and save to the playlist file.
        Intent expandIntent = new Intent("com.talranix.gigi.Audio488332.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio488332_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder =
            new Playlist.PlaylistExpander(this);
        expanderBuilder.key = "Audio488332/playlist_921145_495624_488332";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBuilder.shuffleMode = getSavedShuffleMode();
        expanderBuilder.repeatMode = getSavedRepeatMode();
        expanderBuilder.ownerClassName = this.getClass().getName();
        Audio488332_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488332_track_files);
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488332_track_titles);
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488332_track_descriptions);
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488332_track_types);
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.
            putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress shows until playlistReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshItem();
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context menu listener; later
        // calls only give it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                this,
                Audio488332.this,
                Audio488332.this,
                this.playlist,
                R.layout.audio_list_row_audio488332
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls back to the row savePlaybackState stored, or to the top when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play waits until both a playlist and a service exist; until then the pending flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // A requested track only starts when the service is stopped, or paused on another
                // list; a service playing or paused on this list is left alone, yet the request is
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            else return;
            // Reached after either auto-play branch, so an explicit track also clears
            // autoPlayPending.
            autoPlayPending = false;
        }
    }

    /**
     * Stop the blink timer.
     */
    private void stopBlink() {
        // The timer is only stopped when the time view is known; the label is left visible
        // afterwards.
        if (this.blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the progress on the refresh menu item, or remember to do
     * so once the menu item is ready.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; without the item the
            // request is remembered in progressWhenReady for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Hide the progress on the refresh menu item.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refresh the music controls.
     */
    private void refreshControls() {
        // The seek bar is looked up on every call; without one the whole method does nothing.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.progressBar.setMax(audioService.getDuration());
                    // The title is only replaced when no title view is cached, nothing has been
                    // shown yet, or it shows the no-track text, so an error or blanked title from
                    // a broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    String totalTimeText = position != -1 ? TimeFormat.format(position) : "0:00";
                    this.setTotalTimeText(totalTimeText);
                    if (this.audioService.isPlaying()) {
                        // The progress task is started only while playing; it then reschedules
                        // itself every second.
                        progressBar.postDelayed(progressTask, 1000L);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service plays this list;
                                // otherwise the label follows the drag without moving playback.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String newSeekPositionText = TimeFormat.format(progress);
                                    setCurrentTimeText(newSeekPositionText);
                                }

                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // When the service is missing or plays another list, the controls go to a disabled,
            // zeroed no-track state and the rows are rebound.
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Save the playlist in the PlaylistManager service.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.talranix.gigi.Audio488332.PlaylistManager.action.SAVE",
            null, this, Audio488332_PlaylistManager.class);
        saveIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the static current playlist rather than an intent extra, so it must be
        // set before the save intent is sent.
        Audio488332_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts the current index, or 0 when
            // there is no playlist.
            if (this.audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only this list's
            // current index moves and the rows are redrawn, so the next play starts there.
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else
        if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles from the saved mode, not from the icon.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            Playlist.RepeatMode savedMode = getSavedRepeatMode();
            switch (savedMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handle long-click context menu events.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes to the base
        // class. Cases that break fall to the final return true, so only unknown groups reach the
        // base class.
        final int currentTrackIndex = item.getItemId();
        if (currentTrackIndex == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog starts the
                        // fetch from this field.
                        this.gettingTrackItem = selectedTrack;
                        this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Each sound first needs write-settings access and then, through
                    // checkAndSetSound, the storage permission.
                    if (canWriteSettings()) {
                        checkAndSetSound(1, currentTrackIndex);
                    }
                    else {
                        requestWriteSettings(1, currentTrackIndex);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetSound(2, currentTrackIndex);
                    }
                    else {
                        requestWriteSettings(2, currentTrackIndex);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkAndSetSound(3, currentTrackIndex);
                    }
                    else {
                        requestWriteSettings(3, currentTrackIndex);
                    }
                    return true;
                }
                break;
            case 4: // share
            {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                        if (selectedTrack != null) {
                            String shareText = getNowPlayingText(selectedTrack);
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, appNameId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Separate codes from RequestCodes.next() keep the play and load
                        // PendingIntents distinct, so neither replaces the other; the play intent
                        // carries the playlist id, manager prefix, title and the nested load
                        // intent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = selectedTrack.title;
                        Intent i = new Intent("com.talranix.gigi.audio.action.PLAY", null,
                            this, AudioService.class);
                        i.putExtra("com.talranix.gigi.extra.TRACK_INDEX", currentTrackIndex);
                        i.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            i.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", playlist.id);
                        }
                        i.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio488332_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.talranix.gigi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio488332_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        i.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, i, 0);
                        if (pending != null) {
                            // The cache service is called directly when bound; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                            // starts it.
                            if (this.cacheService != null) {
                                this.cacheService.downloadAudio(selectedTrack.uri, false, true, pending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", selectedTrack.uri);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12: // download
            {
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the service.
                        if (this.cacheService != null) {
                            this.cacheService.download(selectedTrack.uri);
                            return true;
                        }
                        Intent i = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.talranix.gigi.extra.FROM_URI", selectedTrack.uri);
                        i.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                        startService(i);
                        return true;
                    }
                }
                break;
            }
            case 13: // cancel download
            {
                // Cancelling needs a bound cache service; without one the case falls through to
                // the final return.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                    if (selectedTrack != null) {
                        this.cacheService.cancelDownload(selectedTrack.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: // play
                playTrack(currentTrackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
            {
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.isPlayingCurrentPlaylist() &&
                        this.playlist.isCurrentIndex(currentTrackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: // stop
            {
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.isPlayingCurrentPlaylist() &&
                    this.playlist.isCurrentIndex(currentTrackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: // reset position
            {
                boolean playerStopped;
                if (this.audioService != null &&
                    this.playlist != null) {
                    // The playing track is also seeked to 0; for any other track only the cached
                    // progress is reset, which needs the cache service.
                    if (this.isPlayingCurrentPlaylist() &&
                        this.playlist.isCurrentIndex(currentTrackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(
                                this.playlist.getUri(currentTrackIndex), 0);
                        }
                        playerStopped = true;
                    }
                    else
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(
                            this.playlist.getUri(currentTrackIndex), 0);
                        playerStopped = true;
                    }
                    else {
                        playerStopped = false;
                    }
                    if (playerStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: // delete download
            {
                if (this.playlist != null) {
                    AudioItem selectedTrack = this.playlist.getItem(currentTrackIndex);
                    if (selectedTrack != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(selectedTrack.uri);
                            return true;
                        }
                        Intent i = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.talranix.gigi.extra.FROM_URI", selectedTrack.uri);
                        startService(i);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog ids for the legacy showDialog and removeDialog calls: 2 for the track info dialog and
     * 3 for its progress dialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static final String PREFS_NAME = "com.talranix.gigi.AudioActivity";

    /**
     * Name of the playlist file the manager loads, saves and expands into, also used for the
     * download-and-play load intent.
     */
    private static final String PLAYLIST_FILENAME =
        "Audio488332_playlist.json";
}
