/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it play, pause, stop, previous and next
 * intents. Loading, expanding and saving the playlist go through Audio488297_PlaylistManager as
 * started services, and their results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with the
 * service. Shuffle and repeat modes are kept in shared preferences and copied into both this
 * activity's playlist and the service's. Binding and receiver registration happen in onStart and
 * are undone in onStop.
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

public class Audio488297 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Parent activity information
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Holds the swatch background colour from onToolbarSwatchReady, which paints it onto the music
     * controls layout.
     */
    private int toolbarColor;
    // Status text
    private String statusText;
    // Audio service
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    // Audio cache
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Callers check it for null; several context-menu actions
     * fall back to started-service intents to AudioCacheService when it is absent.
     */
    private AudioCacheService cacheService;
    // Broadcast manager and receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync keeps running against a stopped screen.
     */
    private CacheSyncTask cacheSyncTask; // cache sync async task
    // Track info
    private View trackInfoView;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState, restored in onCreate, and
     * reapplied by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY; // save scroll y position
    /**
     * Together with the next five fields, this fills the sections of track info dialog 2. A null
     * or empty value hides that section's heading, line and text in onPrepareDialog. All six are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(3); onPrepareDialog reads it to start the fetch. It is saved as the
     * "GettingTrackInfo" parcelable, so after recreation onCreate treats track info as still
     * pending.
     */
    AudioItem pendingItem; // the item whose track info is being fetched
    /**
     * Cancelled with interruption when the progress dialog is cancelled and in onDestroy; null
     * when no fetch is running.
     */
    TrackInfoTask infoTask; // the task that gets track info
    /**
     * isNewHtml compares a stream URI against this value; a matching URI skips the Shoutcast fetch
     * and shows empty info instead. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    // Playlist
    private boolean playlistExpandable;
    /**
     * Plays track 0 once playlist and service are both available, unless autoPlayTrack names a
     * track. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    // Handling device configuration changes
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action button
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshProgress;
    private boolean needRefresh;
    // Modes and status
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheItem;
    // Output UI
    private SeekBar seekBar;
    private TextView timeCurrentView; // the view that displays the current time
    private TextView timeTotalView; // the view that displays the total time
    private TextView trackTitleView; // the view that displays the current track title
    private ImageButton playButton; // the "play" button, if available
    private ImageButton pauseButton; // the "pause" button, if available
    /**
     * Resolved once in onCreate through AppDefaults and used for the share fallback text.
     */
    int appNameId = -1;
    // Pending user selections
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamSetting = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;   // so we don't keep flooding the user with toasts, we keep a pointer to the last one we created
    // Colors
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding is true from bindService until
     * onStop. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which long-press menu entries are added and which selections are acted on;
     * shareActionEnabled controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    // Player stuff
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper; showTrackInfo and onPrepareDialog post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * From the "AutoPlayTrack" intent extra, -1 when absent. Whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and the service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs on each connect. It refreshes the UI, reconciles this activity's playlist with the
     * service's, and performs any pending autoplay before updating the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the LocalBinder's serviceRef. It is null-checked below before
            // the playlist and blinking steps.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            traceSeek();
            // A service paused on our playlist restarts the blinking current time, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of our playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(traceCache());
                        traceCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(traceCache());
                }
                traceCache();
                // An explicit autoplay track wins over autoPlayPending; both are cleared so the
                // play happens once per connect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the bound cache service for the context-menu download, delete and progress
            // actions.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio488297_cache.dat");
            traceCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the cache entry on disconnect keeps any stale reference from outliving the
            // service.
            cacheBound = false;
            cacheItem = null;
            traceCache();
        }
    };
    // Time visibility timer
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Toggle the current time so it blinks
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service. It posts itself again one second
     * later only while the service reports playing, so the loop ends on pause or stop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // If we're still playing, call ourselves again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // With no seek bar yet, nothing is drawn and the loop does not reschedule.
                    traceSeek();
                }
            }
        }
    };

    /**
     * Builds the share text, e.g. title "Song", artist "Band", album "Live", year "1999" gives
     * "Song (Band, Live, 1999)". Title plus year only gives "Song (1999)". The result is
     * wrapped in listening_to; a null item or one with neither title nor URI gives "".
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            // Calculate the basic stuff to add
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                result = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // If the item is an external link, add a separator before adding its URI
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used, whether the item is remote or not, and
                // artist, album and year are ignored.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        if (result.length() == 0) {
            return result;
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Type 1, 2 and 3 map to ringtone, notification and alarm sound. The type is also used as the
     * permission request code, so onRequestPermissionsResult can map the answer back. When
     * WRITE_EXTERNAL_STORAGE is missing, it returns after showing a rationale or asking directly;
     * otherwise it sets the sound now. Both pending fields are kept until an outcome arrives.
     */
    private void setAudioTypeWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type here, so the request code again
                                // equals 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio488297.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            // The sound is set later by onRequestPermissionsResult, using pendingTrack.
            return;
        }
        // Permission has already been granted
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than earliestTime
     * milliseconds (one day from onCreate and onRestart, 0 from onCreate while track info is
     * showing or pending). The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long earliestTime) {
        // Load the playlist from the playlist manager service
        Intent intent = new Intent("com.talranix.gigi.Audio488297.PlaylistManager.action.LOAD", null, this, Audio488297_PlaylistManager.class);
        String fileName = "Audio488297_playlist.json";
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", earliestTime);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to handler so it runs on
     * that looper whatever thread calls it. The posted runnable drops progress dialog 3, fills the
     * track info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clean up
        infoTask = null;
        pendingItem = null;
        // No longer waiting - show results
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "getting track info" dialog
                    removeDialog(3);
                    // Prepare track info strings
                    String newTrackInfoTitle;
                    String newTrackInfoShoutcast;
                    // A result that is the same instance as ShoutcastInfo.empty() is treated as
                    // no info.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Title
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Track" give "Radio
                            // One", two line separators, then "Track".
                            newTrackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            newTrackInfoTitle = item.title;
                        }
                        // All the shoutcast info
                        newTrackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        newTrackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        newTrackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        newTrackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        newTrackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // We have a track but no info
                        newTrackInfoTitle = item.title;
                        newTrackInfoShoutcast = "";
                    }
                    trackInfoTitle = newTrackInfoTitle;
                    trackInfoShoutcast = newTrackInfoShoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the track info
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields just set into
                    // the dialog views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo that the track-info helpers (Audio488297TrackInfoHandler,
     * Audio488297EmptyInfoTask) take: the task is done, the scroll position is reset, and no item
     * is pending.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void dismissProgress() {
        pendingItem = null;
    }

    /**
     * SHUFFLE only recolours the button with themeColor and keeps whatever drawable it has.
     * SEQUENTIAL and any other mode reset the shuffle drawable and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, refreshes the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the optional status toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicesPlaylist = null;
        if (audioService != null) {
            servicesPlaylist = audioService.getPlaylist();
        }
        // When the service holds the very object shuffled above, hasSameOrder matches and it is
        // not shuffled a second time; only a differently ordered service playlist is reshuffled.
        if (servicesPlaylist != null) {
            servicesPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = true;
                if (playlist != null) {
                    differentPlaylist = !servicesPlaylist.hasSameOrder(playlist);
                }
                if (differentPlaylist) {
                    servicesPlaylist.shuffle();
                }
            }
        }
        // Update the indicator
        updateShuffleIndicator(mode);
        // Save the change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use themeColor,
     * while OFF and any other mode use accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode. The local playlist field is set directly,
     * and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            // Set the playlist repeat mode in the service
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the indicator
        updateRepeatIndicator(mode);
        // Save the change
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show status reminder
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Back or
     * outside-touch cancellation goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and its playlist is ours; otherwise play is
     * shown. Each button is looked up once and then cached in its field.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean traceUpdates() {
        return true;
    }

    /**
     * False with no cache service or an empty name; otherwise true only when the service's path
     * for that file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI count as new; a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private static String formatTime(int time) {
        return TimeFormat.format(time);
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package.
     * Request code 50 brings the result to onActivityResult, which resumes with the storage
     * permission step.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talranix.gigi"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    // Copies the service's playback state into a freshly loaded or expanded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; without a service playlist the new one
        // is handed over unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (servicesPlaylist != null) {
                Playlist.validate();
                // When the service already plays the activity's current playlist, track matching
                // is skipped and only the playback state is copied.
                if (!servicesPlaylist.isEqualTo(playlist)) {
                    // A service playlist that matches neither the current nor the new playlist is
                    // left playing, and the new playlist is not handed over.
                    if (!servicesPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match the current track
                    int currentTrack = servicesPlaylist.getCurrentIndex();
                    // The service's current index is kept only when its item equals the service's
                    // current item. Otherwise the item is looked up in the new list by object,
                    // then by URI. Example: the playing item sits at index 4 of the new list, so
                    // currentTrack becomes 4.
                    if ((currentTrack == -1) || (!AudioItem.areSame(servicesPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            // Try to match by object
                            currentTrack = newPlaylist.indexOf(currentServiceItem);
                            if (currentTrack == -1) {
                                // Try to match by URI
                                currentTrack = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An unmatched -1 leaves the new playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copy the current player state into the new playlist
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over in this class resets startIndex to 0 right after setPlaylist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean traceSeek() {
        return false;
    }

    /**
     * A colour of -1 asks for the toolbar theme's text colour, and themeColor keeps its old value
     * when there is no toolbar theme. accentColor is the inactive variant of themeColor under the
     * toolbar theme, or themeColor itself. Controls and time views get themeColor; the shuffle and
     * repeat indicators get accentColor.
     */
    private void applyThemeColor(int color) {
        // Calculate the theme and accent colors
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // Use an accent to the toolbar color instead
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        // Player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast and stops. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Make sure it's not a live stream
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types used here;
                        // any other throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can only be set on a phone
                    if (!isPhoneCapable()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Start the set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, hands the playlist to
     * the service with auto-start off, and sends a play intent carrying the index. With no adapter
     * item or no service only the current index changes. recyclerView must already exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get the item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Bind if necessary
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            // We're already bound, so refresh the player UI
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private static boolean traceCache() {
        return false;
    }

    /**
     * Lower-casing the literal gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a descriptor playlist with the same key, modes and owner as onCreate's build as
     * the manager's current playlist. It then asks the manager service to expand the track arrays
     * and save the result to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id matches the one used in onCreate, so both builds compare equal under isSameAs.
        expander.key = "Audio488297/playlist_921145_495624_488297";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio488297_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488297_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488297_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488297_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488297_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488297_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later swaps in the current playlist. It then scrolls
     * to the saved "listIndex" and performs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Copy the current playlist to the view
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488297));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // If we were waiting to autoplay, start playing
            if (autoPlayTrack >= 0) {
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist. Example: service paused on our own playlist, so nothing restarts, but
                // autoPlayTrack is still cleared.
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an autoplay track nor autoPlayPending there is nothing to clear, so
                // it returns early.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the
        // activity-private getPreferences file that holds list position and player state.
        return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. valueOf throws on a stored name that is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String resultName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(resultName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same pattern as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String resultName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(resultName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible list row, using 0 when none is fully visible, and the
     * playlist's state name and current index. refreshPlaylistView later restores the row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == -1) {
                currentListIndex = 0;
            }
            // Save the list index and the current player state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // List position
                    editor.putInt("listIndex", currentListIndex);
                    // Playlist state
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing, or the service plays a playlist that
     * isSameAs does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the user grants write access to system settings per app; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        // Below 6.0 we have write access automatically
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE disables the
     * ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without the menu item, the request is remembered in refreshProgress and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
        else {
            // Do it as soon as the button is available
            refreshProgress = true;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Clears the deferred request too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgress = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. When the service plays
     * our playlist, the seek bar, times, title and buttons follow the service. Otherwise
     * everything resets to the no-track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Start the progress update if necessary
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. User drags seek the service only
                // while our playlist is playing, but always update the shown time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // There is no current track or the audio service is not initialized
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist registered through setCurrentPlaylist when it handles the
     * SAVE action; the result returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488297.PlaylistManager.action.SAVE", null, this, Audio488297_PlaylistManager.class);
        String fileName = "Audio488297_playlist.json";
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
        Audio488297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Only stops when the time view has been found; it then forces the view visible so it is not
     * left hidden mid-blink.
     */
    private void stopBlinking() {
        if ((progressBlinker != null) && (timeCurrentView != null)) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from preferences, so the indicators show saved settings rather than the
     * service's.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Clicking on an item

    @Override
    public void onItemClick(int position) {
        // Clicks on negative positions are ignored; other positions go to playTrackAt.
        if (position < 0) {
            // Negative positions do not exist in the list
            return;
        }
        // Play the clicked item
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488297_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettings. Once write access exists, a pending type and
        // track continue to the storage permission step; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            // With Android >= 6.0 the user needs to explicitly allow the app to modify settings
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setAudioTypeWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands our playlist to the service and starts the playlist's
     * current index, or index 0 with no playlist. Prev and next move the service when it plays our
     * playlist; otherwise they only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Prepare the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Start the playing process
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                    return;
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                    return;
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only when neither the service plays our playlist nor a local playlist
                // exists.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                    return;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a status
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a status toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id carries the action, as set in
        // onCreateItemContextMenu. A -1 id goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            // This came from the list; check which item was clicked
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch that ends in showTrackInfo.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Show the "Getting track info" dialog
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 need write-settings access first; with it, the storage permission
                // step runs at once, otherwise requestWriteSettings asks and onActivityResult
                // resumes.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioTypeWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioTypeWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioTypeWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares describeTrack's text through ACTION_SEND, falling back to "listening to"
                // plus the app name when the item yields no text.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String textToShare = describeTrack(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                }
                                // Use the Android share dialog
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play. A PendingIntent for the play action, carrying the track,
                // playlist id, manager prefix and a load intent, is given to the cache service so
                // playback can start when the download completes. Only downloadable items that are
                // not live streams qualify.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = item2.title;
                            Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488297_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio488297_PlaylistManager.createLoadIntent(this, "Audio488297_playlist.json");
                            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Each call takes a fresh request code from RequestCodes. With
                            // flags 0, asking for a PendingIntent equal to an earlier one except
                            // for its extras returns the earlier one with its old extras. The
                            // fresh code keeps each download's TRACK_INDEX and TITLE. The load
                            // PendingIntent above gets its own code for the same reason.
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadAudio(item2.uri, false, true, service);
                            }
                            else {
                                Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Download only: same routing as group 11 but with AUTOPLAY false and no play
                // intent.
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the menu event
                // is still consumed.
                case 13:
                    // Remove from the cache
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (16 and 17) act only when the position is the current track of
                // our playlist inside the service.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                // Resets the saved position to 0. The playing current track is also seeked to 0;
                // other tracks only have their cached progress reset, which needs the cache
                // service.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound service or through a DELETE
                // intent.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item2.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Handled groups that break out of the switch still report the event as consumed, even
            // when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, reads the autoplay extra, then loads,
     * builds or waits for the playlist. Theme colours are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Toolbar title
        setToolbarTitle(R.string.Audio488297_activity_title);
        // Set up playback buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the track info fetch was interrupted by recreation, so
            // the playlist load below uses a max age of 0.
            if (pendingItem != null) {
                // still waiting for track info
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        // Autoplay a track specified through an intent (if available)
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's AutoPlayTrack can trigger autoplay from a fresh create.
        autoPlayPending = false;
        // Either load or build the playlist
        if (!Audio488297_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488297_track_types, R.array.Audio488297_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This key matches expandPlaylist's, so both builds compare equal under isSameAs.
                builder.key = "Audio488297/playlist_921145_495624_488297";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio488297_track_files,
                        R.array.Audio488297_track_titles,
                        R.array.Audio488297_track_descriptions,
                        R.array.Audio488297_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes expandability; a restored
            // instance keeps the saved flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488297_track_types, R.array.Audio488297_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio488297_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog to
     * fill; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel interrupts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            case 3:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Interrupt the track info requester task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance, so a later showDialog(3)
                            // builds a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = gettingInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action when enabled. The refresh item stays only when
     * needRefresh is set, and a refresh requested before the menu existed starts here.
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh animation if it was requested before the menu existed
            if (refreshProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch, drops the service reference and stops the blinker before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        // Terminate the track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Items left unhandled, including both shuffle selections, are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false; // assume no
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Save the current playback state
                savePlaybackState();
                // Start expanding the current playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text plus the URI for remote items. Without a
            // service track it describes the playlist's current item, and with no text at all it
            // falls back to the app name.
            case R.id.share:
                String textToShare = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        textToShare = getString(R.string.listening_to, trackName);
                    }
                    // Append the URI if the current item is an external link
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += item2.uri;
                        }
                    }
                }
                else {
                    if ((playlist != null && playlist.getCurrentIndex() != -1)) {
                        textToShare = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }
                // Use the Android share dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            // Allow the super activity to try to handle the action
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Saving here stores the list position and player state before the screen may be
        // destroyed.
        super.onPause();
        // Save playlist and playback information
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the title and shows or hides each of the five sections by whether its
     * text is empty. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        }
                        else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the scrollView
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Check for track info
            final AudioItem localItem = pendingItem;
            if (localItem != null) {
                // If it's a live stream...
                if (localItem.type.isLiveStream()) {
                    if (isNewHtml(localItem.uri)) {
                        // Download the stream information
                        pendingItem = localItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio488297ShoutcastHandler(this, localItem));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{localItem.uri});
                        return;
                    }
                    // Nothing to do but show the track info dialog
                    showTrackInfo(localItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = localItem;
                TrackInfoCallback successCallback = new Audio488297TrackInfoHandler(this, localItem);
                // Assets are read through an asset file descriptor for their metadata; other items
                // go through StreamInfoTask with the URI.
                if (localItem.isAsset()) {
                    // Show asset metadata
                    AssetInfoTask assetTask = new AssetInfoTask(successCallback);
                    infoTask = assetTask;
                    try {
                        String path = localItem.uri;
                        // Prepend the asset folder path (if any)
                        String foldername = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "intro.mp3" give "audio/intro.mp3". A
                        // null or empty folder uses the URI as is. A null playlist gives no folder.
                        if ((foldername != null) && (!"".equals(foldername))) {
                            path = foldername + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException iae) {
                        iae.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio488297EmptyInfoTask(this, localItem));
                        }
                        return;
                    }
                }
                // Stream track info
                StreamInfoTask streamTask = new StreamInfoTask(successCallback);
                infoTask = streamTask;
                streamTask.execute(new String[]{localItem.uri});
                return;
            }
            // With no pending item the progress dialog is closed and a failure is toasted. The
            // removal is posted, so it runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Audio488297ErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; an unmatched
     * repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle check
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the repeat check
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setAudioTypeWithPermission. A grant sets the
     * sound on pendingTrack, a denial does nothing, and the pending pair is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is re-expanded after an EXPANDED status or reloaded with one
        // day's max age after SAVED; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488297_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L/* one day; in milliseconds */);
                }
            }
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is captured only while the track info
     * dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind exists or is in progress, and
     * registers the three local receivers once each. The player UI is then refreshed, showing the
     * no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamSetting = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service (if necessary)
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone setter
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio488297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress; onServiceDisconnected is not called for
        // an explicit unbind, so both flags are reset here.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Audio service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Ringtone setter
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are cleared so the next onStart and refreshPlayerUi look them up again.
        trackTitleView = null; // set to null so we update it the next time we start
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 leaves the controls unpainted; the title text colour always goes
     * to applyThemeColor, where -1 means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
        // Use the swatch background color for the music controls
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Apply the theme color (from the swatch title text color)
        applyThemeColor(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, sync the service, refresh the list and indicators, and on LOADED also
     * save and refresh the player. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistUnchanged = true;
            if ("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistUnchanged stays true only when a service exists and its playlist is null
                // or matches ours, so audioService is non-null wherever the flag is tested below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistUnchanged = false;
                }
                // Restore any current state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio488297_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Set the indicators to the current playlist mode
                    updateModeIndicators();
                    savePlaylist();
                    if (playlistUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    traceUpdates();
                    // Update the player
                    refreshPlayerUi();
                    traceSeek();
                    // If we're paused on the same track, start the blinker
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    traceCache();
                }
            }
            else if ("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistUnchanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio488297_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Set the indicators to the current playlist mode
                    updateModeIndicators();
                    if (playlistUnchanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    traceCache();
                }
                // Stop animating the refresh button
                stopRefreshAnimation();
            }
            else if ("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else {
                if ("com.talranix.gigi.Audio488297.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    String errorCodeName = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                    if (errorCodeName != null) {
                        PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeName);
                        switch (errorCode) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                // Stop refresh animation if necessary
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            traceCache();
        }
    }

    /**
     * Updates the player from service broadcasts, ignoring all of them while the service plays a
     * playlist other than ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // The playlist playing is not ours
                return;
            }
            // State changed
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the pause button and resets progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop, a real title is blanked but the no-track text is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        traceUpdates();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                }
                else {
                    traceSeek();
                }
            }
            else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String status = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else {
                    // Text that arrives while the service is stopped and a real title is shown
                    // becomes empty, matching the Stopped handling above.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, and reports whether anything changed. The activity field must be set before
     * execute. The loops check isCancelled on every item, and onPostExecute redraws the list when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio488297 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsModified = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Are we playing the current playlist?
                    boolean servicePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = servicePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; (index < playlistLength) && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String mediaUri = track.uri;
                            boolean currentItem = track.isSameAs(playingItem);
                            // Cache item
                            if (activity.cacheService.containsItem(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(mediaUri, false);
                                        itemsModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaUri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, a QUEUED entry for a downloadable,
                                // non-live item is sent to the cache service.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!servicePlaylistPlaying || !currentItem)) {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    itemsModified = true;
                                }
                            }
                            // If this is the current item of the playing playlist, copy the playback state to the cache item
                            if (servicePlaylistPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                }
                                itemsModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: downloaded entries need an
                    // existing file, and DOWNLOADED entries gain the flag or drop to NONE.
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; (index < playlistLength) && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String mediaUri = track.uri;
                            if (activity.cacheService.containsItem(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(mediaUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(mediaUri, true);
                                    }
                                    else {
                                        // Downloaded but no file
                                        activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsModified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(itemsModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built at the end of doInBackground.
            Boolean itemsModified = (Boolean) result;
            // Refresh the playlist if anything changed
            if (!isCancelled() && itemsModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
