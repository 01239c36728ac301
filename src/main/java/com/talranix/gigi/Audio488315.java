/*
 * Runs a screen that lists a fixed set of audio tracks and controls playback through a bound
 * AudioService. The controls are play, pause, previous, next, shuffle and repeat, plus a seek bar
 * and a context menu for each track. A fixed playlist is built straight from resource arrays. An
 * expandable one is loaded or expanded by Audio488315_PlaylistManager, which reports back through
 * local broadcasts. onStart binds the service and registers receivers, and onStop saves, unbinds
 * and unregisters, so most paths allow for a null service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's playlist and the service's.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row positions.
 */
public class Audio488315 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    // Toolbar support
    private static ParentReachabilityChecker themeHelper = new ParentReachabilityChecker();

    private static boolean useSystemDefaults = true;

    /**
     * Local broadcast hub taken in onCreate. Every receiver is registered and unregistered through
     * it, so only broadcasts sent on this in-process channel reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * stop a second registration, and onStop sets the field back to null after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the menu's refresh item only while needRefreshAction keeps it in the menu. It is null
     * before the menu exists, and startRefreshAnimation then records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The activity's own playlist. After a sync in onServiceConnected it can be the very object
     * the service holds; otherwise the two are compared with isSameAs.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title still needs filling from the service, and whether Stopped should blank it.
     */
    private String statusText;
    /**
     * String resource id of the app name, used in share texts when no track text exists. It stays
     * -1 until onCreate resolves it through AppDefaults.
     */
    int fallbackTextRes = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) kept across the permission dialog and the
     * settings screen. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. It is read back by
     * onRequestPermissionsResult and onActivityResult, and -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused afterwards. Only its text is changed before each
     * show.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text. It starts as translucent white until applyToolbarTheme
     * learns a theme text color or a swatch text color.
     */
    private int normalTint = 0xDFFFFFFF;
    /**
     * Tint for inactive indicators such as shuffle off and repeat off. applyToolbarTheme derives
     * it from normalTint through the toolbar theme's inactive color.
     */
    private int accentTint = 0xDFFFFFFF;
    /**
     * Background color of the controls bar, kept from the last swatch that was not -1.
     */
    private int swatchColor;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected resets only serviceBound, so callers test this field for null
     * themselves.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already asked for, so onStart and playTrackAt do not bind twice. onStop unbinds
     * when either this or serviceBound is set, then clears both.
     */
    private boolean serviceStartRequested = false;

    /**
     * These switches are checked twice: when the context menu is built, and again when one of its
     * entries is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    /**
     * Decides in onCreateOptionsMenu whether share is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the current-time view. It flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread. Runnables
     * posted from task callbacks therefore run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by onServiceConnected or refreshPlaylistView, whichever first has both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Dialog data
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be up. Its OK button and cancel clear it, and it is
     * restored after recreation so the dialog can come back.
     */
    boolean showingTrackInfo;
    /**
     * The six track info texts fill the dialog sections. A null or empty value hides that
     * section's heading, line and text views in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before opening the progress
     * dialog, and onPrepareDialog reads it to choose the fetch task.
     */
    AudioItem pendingItem;
    /**
     * The info fetch now running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri checked by isNewMetadata. A live stream whose uri equals it is not queried again and
     * gets empty info at once. It is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. It chooses between a manager
     * load and a direct build, and decides whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu, and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 starts once a service and a playlist both exist. onCreate sets it false,
     * and each autoplay path resets it.
     */
    private boolean autoPlayFirst;

    // True only while the activity is being retained for a configuration change
    private boolean retainingConfig;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnection pendingRequest;

    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to AudioService. onStart and playTrackAt bind it, and onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Redraw the controls now that the service state can be read. If the service is on
            // another playlist, this shows the idle controls.
            refreshPlaybackUi();

            // When the service is paused on this same playlist, restart the blinking time display,
            // as the Paused broadcast would.
            if (audioService != null && isCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Hand our playlist to the service, or sync up with the one it already has
            if (playlist != null && audioService != null) {
                // Three cases. A service with no tracks takes our playlist. A service on the same
                // playlist is adopted so both share its status. A service playing some other
                // playlist keeps it, unless the autoplay below hands ours over.
                Playlist previous = audioService.getPlaylist();
                if (previous == null || previous.size() == 0) {
                    // No playlist in the service -- nothing currently playing; set it up
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(previous)) {
                    // Got the same playlist -- sync up the status
                    playlist = previous;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A requested track wins over autoPlayFirst. Both flags are cleared so the play
                // happens only once, and playTrackAt itself gives our playlist to the service.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read before falling back to a playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection to AudioCacheService. Once connected, the service is pointed at the shared cache
     * file and this screen's own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio488315_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A request tied to the lost connection is dropped with it.
            pendingRequest = null;
        }
    };

    /**
     * Its runnable toggles the current-time view. It is started when playback pauses on this
     * playlist and stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        // Each tick flips the current-time view, giving the blinking time shown
                        // while paused.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Reads the service position once a second while playing. It reposts itself on the seek bar
     * only while isPlaying stays true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known. The bar receives -1, which SeekBar clamps
                // to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposting only while playing keeps a single chain alive. refreshPlaybackUi
                // starts a new chain on each call made while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds a share or status line from an item: the title, its non-empty artist, album and year
     * in one parenthesis, and the uri for remote items, all wrapped in listening_to. For example,
     * title Song, artist A and year 1999 give Song (A, 1999). As a remote item with uri u it
     * becomes Song (A, 1999) u.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String currentTrackName = "";
        if (currentItem != null) {
            currentTrackName = currentItem.title;
            // Without a title the uri alone is used, with no parenthesis and no second copy of the
            // uri. With neither, the result is empty.
            if (currentTrackName == null || currentTrackName.length() <= 0) {
                currentTrackName = currentItem.uri;
                if (currentTrackName != null && currentTrackName.length() > 0) {
                    currentTrackName = currentItem.uri;
                } else {
                    currentTrackName = "";
                }
            } else {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined by a comma and a space, and a missing part leaves no gap. Album
                // X and year 2001 alone give Title (X, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrackName += " (";

                    if (hasArtist) {
                        currentTrackName += artist;
                        if (hasAlbum) {
                            currentTrackName += ", " + album;
                        }
                        if (hasYear) {
                            currentTrackName += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            currentTrackName += album;
                            if (hasYear) {
                                currentTrackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                currentTrackName += year;
                            }
                        }
                    }
                    currentTrackName += ")";
                }

                // Remote items also carry their uri so the shared text points at the stream. A
                // space separates it from the title part.
                if (currentItem.isRemote()) {
                    if (currentTrackName.length() > 0) {
                        currentTrackName += " ";
                    }
                    currentTrackName += currentItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, and is empty when no item or text was
        // given.
        return currentTrackName.length() > 0 ? getString(R.string.listening_to, currentTrackName) : "";
    }

    /**
     * Requests storage permission (if needed)
     * If it is granted, will call setAsSound
     * Otherwise, will call setAsSound if/when granted
     *
     * @param type Request code: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param trackIndex   Index of track
     */
    private  void requestStorageAndSetSound(int type, int trackIndex) {
        // The pending fields carry the request across the asynchronous permission prompt.
        // onRequestPermissionsResult reads the track index from them.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // When storage permission is missing, the code explains first if the platform asks for a
        // rationale, and otherwise requests directly. The request code is the type, 1 to 3, which
        // onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is used here rather than type.
                                        // The two are equal, since the method stored type there
                                        // first.
                                        ActivityCompat.requestPermissions(Audio488315.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;

                                    // Declining clears the pending request so no later result can
                                    // act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing without a button, for example with back, drops the
                                // request as well.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already held. Request types 1 and 2 pass through, while type 3 becomes
            // sound type 4, the numbering that getSoundTypeName and setAsSound expect.
            switch (type) {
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
            // Cleared at once because no permission callback will follow on this path.
            pendingPermissionRequest=-1;
            pendingTrackIndex=-1;
        }
    }

    /**
     * Asks Audio488315_PlaylistManager to load the saved JSON playlist, passing maxAge as the
     * milliseconds extra. Callers pass 0 or 86400000, which is one day. PlaylistManagerReceiver
     * handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(
                "com.talranix.gigi.Audio488315.PlaylistManager.action.LOAD",
                null,
                this,
                Audio488315_PlaylistManager.class);
        load.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488315_playlist.json");
        load.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Fills in the track info fields and shows the track info dialog
     *
     * @param item
     * @param info
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is finished, so the pending task and item are cleared. The dialog work is
        // posted so it runs on the handler's main thread, even when a background task's callback
        // invokes this method.
        this.pendingTask = null;
        this.pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog, rather than dismissing it, makes the next
                // showDialog call build it anew through onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Stream info counts only when present and not the object that
                // ShoutcastInfo.empty() returns, compared by reference.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // A title of Radio with a song of Tune becomes Radio, two line separators,
                        // then Tune, so the song appears as its own paragraph.
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines joined by the platform line separator: online or offline status,
                    // current and unique listeners, peak listeners, max listeners, and bitrate.
                    trackInfoShoutcast = "" +
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked on this path, so those dialog sections stay
                // hidden. Only the title, stream and description sections can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The scroll offset and showingTrackInfo are set before showDialog, because
                // onPrepareDialog reads both while the dialog is being shown.
                showDialog(DIALOG_SHOW_TRACK_INFO);
                isNewMetadata(item.uri);
            }
        });

    }

    /** Clears the finished track info task, as showTrackInfo does. */
    void cancelTrackInfoRetrievalLogic() {
        pendingTask = null;
    }

    /** Resets the track info scroll position, as showTrackInfo does. */
    void updateTrackInfoShoutcast() {
        trackInfoScrollY = 0;
    }

    /** Clears the item whose track info was pending, as showTrackInfo does. */
    void dataChanged() {
        pendingItem = null;
    }

    /**
     * SHUFFLE is drawn in normalTint and SEQUENTIAL in accentTint. The icon is replaced only for
     * SEQUENTIAL and the default case, so SHUFFLE keeps the drawable the view already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SHUFFLE:
                    tint = normalTint;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's. The service copy is reshuffled only
     * when its order differs from ours or we have none. When both fields hold one shared object,
     * it is therefore shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Modes are stored by enum name in the shared "com.talranix.gigi.AudioActivity" preferences
        // and read back with valueOf, so renaming a constant makes stored values unreadable.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null here, so only the tap on the indicator shows a toast.
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentTint, ONE_TRACK shows the repeat-one icon in
     * normalTint, and ALL_TRACKS shows the plain icon in normalTint. The filter on the closing
     * line is the one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The mode goes to the service first, then to our playlist, and is then stored under
     * REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers dismissal without any button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only when both objects exist and our playlist isSameAs the service's. The receiver for
     * service broadcasts, seeking, prev and next, and the play and pause buttons all depend on
     * this test.
     */
    private boolean isCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.isSameAs(serviceList);
        }
        return false;
    }

    /**
     * From Android M (API 23), changing system settings such as the default ringtone needs the
     * user's explicit grant. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a phone type of NONE
     * rules it out, which hides the ringtone entry and makes setAsSound refuse type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Stores the pending request, then offers the system screen for write-settings access. Request
     * code 50 routes the return to onActivityResult, which checks access again and continues
     * through requestStorageAndSetSound.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app directly,
                                // rather than the list of all apps.
                                intent.setData(Uri.parse("package:com.talranix.gigi"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
        });
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no text color was given. The toolbar theme's text color is then used if
     * that attribute resolves; otherwise normalTint keeps its current value. accentTint is then
     * derived, and both tints are pushed onto every control view that exists.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
                normalTint = swatch;
            }
        } else {
            normalTint = swatch;
        }

        // With no toolbar theme the accent equals the normal tint, so active and inactive
        // indicators look alike.
        accentTint = normalTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalTint);
        }

        // Each view is looked up and may be absent from the layout. A missing one is skipped
        // without error.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonView2 = (ImageView)findViewById(R.id.pause);
        if (buttonView2 != null) {
            buttonView2.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalTint);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView ttView = (TextView)findViewById(R.id.time_total);
        if (ttView != null) {
            ttView.setTextColor(normalTint);
        }

    }

    /**
     * type here is 1, 2 or 4, because getSoundTypeName throws IllegalArgumentException for any
     * other value when a toast calls it. The checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and a phone present for ringtones. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        // Check to see if the external storage is mounted
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Get the item from the list
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams have no finite file, so none can become a ringtone, notification or
                // alarm sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony. Notification and alarm sounds are allowed without
                // it.
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the view up once and caches it. onStop does not reset this cache, unlike the title
     * view and the seek bar.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
            }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, gives the whole playlist to the service and sends a play
     * intent for the index. Without a service nothing is sent, although the local index still
     * moves.
     */
    private void playTrackAt(int position) {
        // Get the item to play and update the position to play it in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is fetched from the adapter, so position must be valid there. A null adapter or
        // a null item skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            // have to update the list in the service
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // Play is sent through startService with the service's own play action, so the
                // service keeps running after this activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;       // force text to repaint
                // If the connection is not up yet, bind with the same intent; onServiceConnected
                // then redraws the UI. Otherwise redraw now.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Lazily caches the total-time view in the same way setCurrentTimeText caches the current-time
     * view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound, and throws for
     * any other value. Request type 3 must therefore be turned into 4 before it gets here.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Records the text in statusText even when the title view is not found, so later comparisons
     * against no_track still work.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gets a playlist from an expander that has no resource arrays and registers it as the
     * manager's current playlist. It then asks the manager to fill it from the four arrays and
     * save it to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.talranix.gigi.Audio488315.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio488315_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488315/playlist_921145_495624_488315";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // This local shadows the field. The activity's playlist changes only when the expanded
        // broadcast delivers the result.
        Playlist playlist = expander.build();
        Audio488315_PlaylistManager.setCurrentPlaylist(playlist);

        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488315_track_files);
        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488315_track_titles);
        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488315_track_descriptions);
        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488315_track_types);
        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488315_playlist.json");
        expand.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        startRefreshAnimation();

        // once loaded and expanded, save the playlist status
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then restores
     * the scroll position saved by savePlaylistState and, with a service bound, runs any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488315));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore position (as much as we can)
        SharedPreferences prefs = getPreferences(0);
        // These activity-private preferences, separate from getPrefs, hold only the scroll index
        // and playback state.
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the autoplay flags stay set, so onServiceConnected can act on them
        // later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play the requested track (or track 0) if appropriate
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            // Autoplay only starts if the service is stopped or is paused on a different playlist,
            // so a playing track is never interrupted; either way the request is used up.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
            autoPlayFirst = false;
        }
        else {
            return;
        }
    }

    // Playlist management

    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * These keys store enum names in the shared preferences file. The KEY_ constants above them
     * belong to the activity's own preferences instead.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * A preferences file under a fixed shared name, so the shuffle and repeat choice is common to
     * everything that reads this file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
    }

    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    /**
     * With preferences present, the stored name decides, or OFF when none is stored, and valueOf
     * throws on a name no constant has. The playlist and service fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                DEFAULT_REPEAT_MODE.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                return DEFAULT_REPEAT_MODE;
            }
        }
        return repeatMode;
    }

    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the value when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                DEFAULT_SHUFFLE_MODE.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                return DEFAULT_SHUFFLE_MODE;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playback state name and the current index. It is called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex=0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Gives a freshly loaded playlist to the service, keeping the service's current track
     * where the loaded playlist matches the one it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a playlist that isSameAs the new one but not isEqualTo ours, the
        // current track is carried over. The service's index is kept if it still points at the
        // playing item; otherwise the item is looked up in the new list. The new playlist also
        // takes the service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service plays an unrelated playlist, it is left untouched and keeps
                    // its own.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if service index 3 no longer holds the playing item, and that
                    // item sits at 5 in the new list, 5 is used. When both the item and uri
                    // lookups return -1, the new list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service had no playlist, so an empty service gets the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ============================================================================================
    // Android overrides
    // ============================================================================================

    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        // Each control maps to a service intent or to a local playlist step. Actions that need the
        // service do nothing until it is connected.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play gives our playlist to the service first. Pressing play therefore always
                    // switches the service to this playlist, at our current index, or at 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service plays another playlist, prev and next only move our local index
                // and redraw the list highlight, without starting playback.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                        return;
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                        return;
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles from the stored preference, not from the playlist field, so the
                // indicator and the menu stay in step with what is saved.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Leaves the time view visible, so stopping in the middle of a blink never leaves it hidden.
     * It does nothing before the view is cached.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so an animation asked for earlier does not start once the menu
     * appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control state from the service. When the service has a track on our playlist,
     * the bar range becomes the duration, the time texts and title are set, and polling starts
     * while playing. Without a match, everything resets to 0:00 and no_track and the list
     * highlight is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing was set, or it
                    // still shows no_track. Texts set earlier from broadcasts therefore stay until
                    // playTrackAt drops the cached view.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    setTotalTimeText(length != -1 ? TimeFormat.format(length) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // A service with no track keeps the bar enabled at 0, and the time and title
                    // texts are not changed.
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service plays our playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // don't need to do anything -- onProgressChanged will deal with this
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // don't need to do anything -- onProgressChanged will deal with this
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // If we're not currently playing, we can't set the position for real
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                                // Update the position value displayed to the user
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Another playlist is playing, or there is no service, so the bar is disabled and
                // cannot seek.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // With no matching playback the controls go back to idle and the time stops blinking.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // force list to redraw to remove "currently playing" highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on our playlist, so true while another playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayTrack = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist, not through the intent, which names
     * only the file. It is set before the save request goes out.
     */
    private void savePlaylist() {
        Intent save = new Intent(
                "com.talranix.gigi.Audio488315.PlaylistManager.action.SAVE",
                null,
                this,
                Audio488315_PlaylistManager.class);

        save.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488315_playlist.json");
        Audio488315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If the playlist is expandable, we need to have a refresh button
        if (needRefreshAction) {
            // Save the menu item so we can start and stop the animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh animation that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are passed on to the base class. The two shuffle entries
        // leave it false, so they reach super as well.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat entries take effect only with a playlist present; otherwise the item
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share the fact that we are listening to this audio file!
                String message = "";
                // The share text prefers the service's now-playing text, plus the uri of a remote
                // current item. Without a service track it uses our playlist's current item
                // through buildNowPlayingText. With neither, the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText() ;
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackText);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the current track
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, fallbackTextRes));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the expanded list can be scrolled back to
                // it.
                savePlaylistState();
                expandPlaylist();
                // NOTE: expand automatically saves the playlist
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Once the base class signals the delayed load, an ad is loaded into the content ad
        // layout.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the info dialogs, the refresh state and the title goes into
        // the bundle. onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        // Keeping the pending item lets onCreate force a fresh playlist load after recreation.
        if (pendingItem != null) {
            // Always preserve the item we're interested in info for.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // ============================================================================================
    // Lifecycle
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and listeners first, then saved state, then the playlist. The
        // direct build path calls refreshPlaylistView, which needs recyclerView and layoutManager
        // to exist.
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488315_activity_title);

        // Hook up the button press events on the media controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps its own layout id instead of
        // receiving the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton!= null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton!= null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton!= null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Lets RecyclerView skip measuring itself again when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation resolves the app-name resource. A value already set is kept.
        if (fallbackTextRes == -1) {
            fallbackTextRes = AppDefaults.getAppNameId(this);
        }

        // Becomes true when a track info fetch was pending. That forces a fresh load with max age
        // 0 below.
        boolean restartingPlaylist = false;
        if (savedInstanceState != null) {
            // Restore showing track info if we were showing it then.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restartingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is restored at once rather than waiting for a
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra picks a track to start once a service and a playlist exist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from file, and a fixed
        // playlist is built from resources at once. When the manager is busy, its broadcast will
        // deliver the playlist, so only the refresh state is set up here.
        if (!Audio488315_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio488315_track_types,
                    R.array.Audio488315_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 is used when the info dialog or a pending fetch must be restored, and
                // one day (86400000 ms) otherwise.
                loadPlaylist(showingTrackInfo || restartingPlaylist ? 0 : 86400000L);
            } else {
                // The fixed playlist gets the same key and owner class as the one built in
                // expandPlaylist, so isSameAs comparisons with the service's copy can match.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488315/playlist_921145_495624_488315";
                expander = expander.fromResources(this,
                    R.array.Audio488315_track_files,
                    R.array.Audio488315_track_titles,
                    R.array.Audio488315_track_descriptions,
                    R.array.Audio488315_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these. After recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio488315_track_types,
                        R.array.Audio488315_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist is currently being expanded, set the refresh button in animation mode
            if (Audio488315_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout. onDelayedAdLoad may load into it again later.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the default theme colors until onToolbarSwatchReady delivers real ones.
        applyToolbarTheme(-1);
    }

    // Dialogs
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. Each is created once per id and reused until removeDialog,
        // and onPrepareDialog fills it before every show.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can find its text and
                // scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from bringing the
                                // dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                Dialog dialog = builder.create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the fetch and removes the dialog,
                // but only when a task was started.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Identify the cancel handler
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of five sections is filled and shown only when its text is
        // non-empty. The title is always shown, using track_has_no_title when empty.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView info;
                View heading;
                View line;

                info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    info.setText(title);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);
                        // The saved offset is applied by posting, so it runs after the dialog's
                        // pending layout pass.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // fix up the scroll position
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Schedule the info fetch
            if (pendingItem != null) {
                // Live streams go to ShoutcastInfoTask, assets are opened from the app's assets
                // and read by AssetInfoTask, and other items are read by StreamInfoTask. Each task
                // gets a callback built with this activity and the item.
                if (pendingItem.type.isLiveStream()) {
                    // Only query the stream if its metadata is not already known to be bad
                    if (isNewMetadata(pendingItem.uri)) {
                        // starting a new task
                        final AudioItem localPending = pendingItem;
                        Audio488315ShoutcastHandler callback = new Audio488315ShoutcastHandler(this, localPending);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {localPending.uri});
                    } else {
                        // The stream uri is already known as bad, so empty info is shown at once
                        // without a query.
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }

                } else {
                    final AudioItem localPending = pendingItem;
                    TrackInfoCallback callback = new Audio488315TrackInfoHandler(this, localPending);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // assets live in the playlist's folder, if it has one
                            String assetName = pendingItem.uri;
                            // For example, folder music and uri a.mp3 open music/a.mp3. A null or
                            // empty folder opens a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            // The catch then drops the task and posts an empty-info result.
                            AssetFileDescriptor assetFD = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] {assetFD});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio488315EmptyInfoTask(this, localPending));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {pendingItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later message loop
                // pass, since this runs while it is being prepared, and a toast tells of the failure.
                if (handler != null) {
                    // The posted toast runs after onPrepareDialog returns, on the main thread.
                    handler.post(new Audio488315ErrorToast(this));
                }
            }
        }
    }

    /**
     * False for a null uri or for the one uri recorded as bad. Every other uri counts as new.
     */
    private boolean isNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onDestroy() {
        // An unfinished fetch is cancelled with interruption and the pending state is cleared
        // before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change takes effect after
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // start the service (if we've not already done so)

        if (!serviceBound && !serviceStartRequested) {
            // Binds only, with BIND_AUTO_CREATE. The service is created if needed, but is started
            // only when a play intent is sent.
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // This receiver drops every service broadcast while the service plays another playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilters = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            audioServiceFilters.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("com.talranix.gigi.broadcast.ERROR");
            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilters);
            }
        }

        // SetRingtoneService reports success or failure here. Both actions are received.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilters = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilters.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            ringtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilters);
            }
        }

        // All five manager results are routed to PlaylistManagerReceiver while the activity is
        // started.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilters = new IntentFilter("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilters.addAction("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilters.addAction("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilters.addAction("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilters.addAction("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.ERROR");
            playlistManagerFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilters);
            }
        }

        // Draws from whatever service state exists. With no connection yet, this shows the idle
        // controls until onServiceConnected redraws.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists, and never while the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Only save the playlist if we are not in the process of saving or expanding it.
            if (!Audio488315_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called when only a bind was asked for, matching the bindService
        // made by onStart or playTrackAt.
        if (serviceBound || serviceStartRequested) {
            // Unbind the activity from the service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            // when we stop, don't listen to the service any more
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred animation request, so a refresh is not shown as running after
        // the screen returns.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist coming back into view: an expansion that was in progress is
        // run again, and a saved playlist is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio488315_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // We were expanding the playlist. Just do it again
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained for a configuration change. The next onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        // Layout inflated by the base class's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Return true if a toolbar should be shown for this activity
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Return true if this is a detail activity; false if it is a top-level activity
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached under the material
        // style.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title used for analytics is the same string as the toolbar title.
        return getString(R.string.Audio488315_activity_title);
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
        // Resource array of class names passed to the base class as this screen's parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none, and the controls bar then keeps its background. The text
        // color is always applied, and -1 is resolved from the toolbar theme inside
        // applyToolbarTheme.
        if (swatch !=-1) {
            swatchColor = swatch;
            LinearLayout barView = (LinearLayout)findViewById(R.id.music_controls);
            if (barView != null) {
                barView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // ============================================================================================
    // System callbacks
    // ============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageAndSetSound, and code 3 becomes sound type
        // 4. Denied or empty results do nothing, and the pending fields are cleared after every
        // result.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. Access is read again through
        // canWriteSettings rather than from resultCode.
        switch (requestCode) {
            case 50: {
                // Need WRITE_SETTINGS permissions on >= Android M
                if (canWriteSettings()) {
                    // Both pending fields must still hold values; a dialog cancel in between would
                    // have cleared them.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(pendingPermissionRequest,
                                pendingTrackIndex);
                    }
                }
                else {
                    // Don't proceed but clear pending status
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
            // NOTE: do NOT break here, because super needs to handle result too
        }
        // Reached for every request code, so the base class sees code 50 as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedShuffleModeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting choice, so a mode the switch does not name checks the off
                // entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem selectedRepertModeItem = submenu.findItem(id);
                if (selectedRepertModeItem != null) {
                    selectedRepertModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as item id and the action as group id, as
        // onCreateItemContextMenu sets them. An id of -1 belongs to the base class.
        int index = item.getItemId();
        if (index == -1) {
            // immediately return the property of the parent class
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();

        Intent intent;

        AudioItem audioItem;

        // Groups 1 to 3 set sounds. Write-settings access is asked for first when missing, then
        // storage permission.
        switch (type) {
            case 1:
                if (!canSetRingtone) {
                    break;
                }
                // request permission if needed to set ringtone
                if (canWriteSettings()) {
                    requestStorageAndSetSound(1, index);
                }
                else {
                    requestWriteSettingsAndSet(1, index);
                }
                break;
            case 2:
                if (!canSetNotification) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(2, index);
                }
                else {
                    requestWriteSettingsAndSet(2, index);
                }
                break;
            case 3:
                if (!canSetAlarm) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(3, index);
                }
                else {
                    requestWriteSettingsAndSet(3, index);
                }
                break;
            case 4:
                // Shares a chosen track rather than the one playing. An empty text falls back to
                // the app name, just as the share menu item does.
                if (!canShare) {
                    break;
                }

                intent = null;

                String message = "";
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        message = buildNowPlayingText(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppDefaults.getAppName(this, fallbackTextRes));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
                break;
            // Group 6 opens the progress dialog. onPrepareDialog then starts the fetch for
            // pendingItem.
            case 6:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                audioItem.type.isLiveStream();
                pendingItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            // Group 11 downloads and then plays. A PendingIntent to play this index is handed to
            // the cache service; it carries the playlist id, the manager prefix, the title and a
            // load intent for rebuilding the playlist.
            case 11:
                // Download, then play once downloaded
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean deleteOnBind = true;
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // With flags 0, a PendingIntent matching an existing one by request code
                        // and intent would reuse it with the old extras.
                        int eventId = RequestCodes.next();
                        Playlist autoplaylist = playlist;
                        String autoplayTitle = audioItem.title;

                        // Set up the intent to be started when the download is complete
                        Intent play = new Intent("com.talranix.gigi.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        play.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                        play.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

                        // Let the other end reconstruct the playlist if needed
                        if (autoplaylist != null) {
                            play.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", autoplaylist.id);
                        }
                        play.putExtra(
                                "com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488315_PlaylistManager.getActionPrefix());

                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            play.putExtra("com.talranix.gigi.extra.TITLE", autoplayTitle);
                        }

                        Intent load = Audio488315_PlaylistManager.createLoadIntent(
                                this, "Audio488315_playlist.json");
                        play.putExtra(
                                "com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        load,
                                        0));

                        PendingIntent autoplay = PendingIntent.getService(
                                this, eventId, play, 0);
                        // A null PendingIntent shows an error toast and no download is started.
                        if (autoplay != null) {
                            // download
                            if (audioCacheService != null) {
                                // With a bound cache service it is called directly. Otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the
                                // PendingIntent.
                                audioCacheService.downloadAudio(
                                        audioItem.uri, false, deleteOnBind, autoplay);
                            } else {
                                Intent download = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.talranix.gigi.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                download.putExtra(
                                        "com.talranix.gigi.extra.AUTOPLAY_INTENT",
                                        autoplay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 only downloads, for items that can be downloaded and are not live streams,
            // with autoplay set false.
            case 12:
                // Download only
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.talranix.gigi.extra.FROM_URI",
                                    audioItem.uri);
                            download.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Group 13 cancels a download. It needs a bound cache service and otherwise does
            // nothing.
            case 13:
                if (playlist == null) {
                    break;
                }
                if (audioCacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Group 18 rewinds. The service seeks to 0 if the track is the service's current one
            // on our playlist, and the cache progress for the uri is reset whenever the cache
            // service is bound. The list is then redrawn.
            case 18: {
                boolean refresh = false;
                if (audioService == null || playlist == null) { break; }
                String uri = playlist.getUri(index);
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (playingCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(uri, 0);
                    }
                    refresh = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(uri, 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track, exactly as a row tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the track is the service's current one on our playlist.
            case 16: {
                if (audioService == null || playlist == null) { break; }
                boolean doPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (doPause) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Group 17 stops only when the track is the service's current one on our playlist.
            case 17: {
                if (audioService == null || playlist == null) { break; }
                boolean doStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (doStop) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Group 19 removes the item from the cache, through the bound service or through a
            // DELETE intent.
            case 19: {
                if (playlist == null) { break; }
                audioItem = playlist.getItem(index);
                if (audioItem != null) {

                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    } else {
                        intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.talranix.gigi.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }

                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Only groups 6 and 1 to 4 are offered here. Each entry's id is the track index, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Only an existing item gets a track-info entry and its title as the menu header.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsSound.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // ============================================================================================
    // Helper Classes
    // ============================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the views can be updated here
            // directly.
            String action = intent.getAction();
            // On load, the manager's playlist replaces ours but keeps the stored modes. It is then
            // synced into the service, shown, saved back, and the time blinks if playback is
            // paused.
            if ("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only give the loaded playlist to the service if it isn't playing a different one
                boolean currentPlaylistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The two tests above run against the old playlist, before it is replaced below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio488315_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Make sure the indicators match the playlist status at this time
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Handed over only when the service was idle or on the previous version of
                    // this playlist.
                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded; build it again
                expandPlaylist();
            } else if ("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // On expand, the same steps as a load run, except the save, because the expand
                // request already asked the manager to save. The refresh animation ends whether or
                // not a playlist came back.
                boolean currentPlaylistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio488315_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Make sure the indicators match the playlist status at this time
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.talranix.gigi.Audio488315.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. The activity's title text is not
                // touched here.
                String statusText = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles service broadcasts only while the service plays our playlist.
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // this message is not for us
                return;
            }
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing counts as playing for the buttons. The title takes the service
                    // text and the time goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        setCurrentTimeText("0:00");
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        break;
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null ) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break ;
                    // Paused shows play and starts the blinking time. The bar keeps its last
                    // position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                        break;
                }
                // force list to redraw to remove "currently playing" highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives the bar and time text. The broadcast is ignored until
                // the seek bar has been found.
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormat.format(seek));
                }
            }
            else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, non-empty text is blanked unless the
                // title shows no_track, matching the Stopped case.
                String text = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }
            else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each item's cache record in line with the
     * files on disk and with the player. It returns whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are read. doInBackground dereferences it at once,
         * so it must be set before execute.
         */
        Audio488315 activity;

        @Override
        protected final void onCancelled() {
            // No partial results, so no cleanup
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache state of each playlist item in line with the files on disk
            // and with what the player is currently doing.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isWifi decides whether a downloaded file can count as present. isOnline decides
                // whether queued downloads are started.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {

                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When this playlist is not the service's, items are compared with
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record flagged downloaded is reset to not downloaded when its file
                            // name is empty, its file is missing, or isWifi is false.
                            if (cacheItem.downloaded) {
                                boolean isRealItem = isWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isRealItem) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isRealItem = isWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isRealItem) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start queued downloads; reset items stuck as playing or streaming
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is downloaded only when it can be downloaded and is
                            // not a live stream.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state left on an item that is not the one
                                // the service plays is turned into STOPPED.
                                if (!isPlaying || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state then follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED when paused. A stopped service leaves it
                        // unchanged.
                        if (isPlaying && isCurrent) {
                            CacheItem.CacheState adjustedState = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    adjustedState = CacheItem.CacheState.STREAMING;
                                } else {
                                    adjustedState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(uri, adjustedState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                adjustedState = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(uri, adjustedState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and no playback state is
                    // adjusted.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean isRealItem = isWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isRealItem) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isRealItem = isWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isRealItem) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                    // Since there is no current audio item, there is no current player state
                }
            }
            else if (activity.playlist != null){
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is started.
     * Neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here!
            }
            else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here!
            }
        }

    }

}
