/*
 * An Android activity that lists audio tracks in a RecyclerView and controls their playback
 * through a bound AudioService, with a bar of play, pause, previous, next, shuffle and repeat
 * buttons, a seek bar, time labels and a now-playing title. The list is either built at once from
 * resource arrays or loaded, expanded and saved by a separate playlist-manager service, whose
 * results come back as local broadcasts and replace the playlist field. onStart binds the playback
 * service and registers three local receivers, and onStop saves the list, unbinds and unregisters
 * them, so service-driven UI updates only arrive between those two calls. Shuffle and repeat
 * choices live in shared preferences and are copied into both the activity's playlist and the
 * service's copy. Long-pressing a row offers track info, sharing, and setting the track as
 * ringtone, notification or alarm sound, which first goes through the write-settings and storage
 * permission steps.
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
import java.util.concurrent.TimeUnit;

public class Audio488298 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachabilityChecker sNavigationHelper = new AndromoActivity.ParentReachabilityChecker();

    protected RecyclerView               recyclerView;
    protected LinearLayoutManager        layoutManager;
    /**
     * Each receiver field is created and registered in onStart and unregistered and set back to
     * null in onStop, so null means "not registered" and lets onStart register each one exactly
     * once per start.
     */
    private AudioServiceReceiver         audioServiceReceiver;
    private SetRingtoneReceiver          setRingtoneReceiver;
    private PlaylistManagerReceiver      playlistManagerReceiver;
    private LocalBroadcastManager        broadcastManager;
    /**
     * True when the list is owned by the playlist-manager service (loaded from JSON or expanded)
     * rather than built directly from resources in onCreate. It decides whether onStop saves the
     * list and whether onRestart reloads or re-expands it, and it survives recreation under the
     * key "PlaylistIsExpandable".
     */
    private boolean                      playlistExpandable;
    /**
     * Request to start track 0 once the list and the service are both ready; onServiceConnected
     * and refreshPlaylistView read it and clear it after acting.
     */
    private boolean                      autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean                      retainingInstance;

    /**
     * Non-null only while the inflated options menu contains the refresh item; showRefreshProgress
     * and hideRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is created; also stored in the saved state.
     */
    private boolean  refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; set when the list is expandable and
     * restored from saved state.
     */
    private boolean  refreshAvailable;

    /**
     * True from the moment showTrackInfo opens the info dialog until the dialog's OK button or a
     * cancel clears it; onPrepareDialog fills the dialog only while it is set.
     */
    boolean          trackInfoShowing;
    /**
     * URI compared by isNewBadHtml; it is written from saved state and read from the lookup path,
     * and is saved under the key "LastBad7Html".
     */
    volatile String  lastBadHtml;
    /**
     * The running info lookup and the item it is for; both are cleared when a result is shown, the
     * progress dialog is cancelled, or the activity is destroyed.
     */
    TrackInfoTask    pendingTask;
    AudioItem        pendingItem;
    private View     trackInfoView;
    /**
     * Text for the sections of the track info dialog, filled by showTrackInfo and read by
     * onPrepareDialog; an empty or null value hides that section. All of them are saved and
     * restored across recreation.
     */
    String           trackInfoTitle;
    String           trackInfoArtist;
    String           trackInfoAlbum;
    String           trackInfoYear;
    String           trackInfoShoutcast;
    String           trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int              trackInfoScrollY;
    /**
     * Last text given to setTrackTitleText; restored in onCreate and compared against the no_track
     * placeholder to decide whether the title should be refreshed or blanked.
     */
    private String   statusText;

    /**
     * The list shown in the RecyclerView; replaced when the manager reports a load or expansion,
     * and after onServiceConnected it can be the very same object the service holds.
     */
    private Playlist            playlist;
    private AudioCacheService   audioCacheService;
    private AudioService        audioService;
    private CacheSyncTask       cacheSyncTask;
    /**
     * One Toast reused by showToast so that quick successive messages replace each other on screen
     * instead of queueing.
     */
    private Toast               toast                     = null;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it once.
     */
    int                         appNameId                 = -1;
    private int                 toolbarColor;
    /**
     * Holds a RequestCode value while a ringtone flow is waiting on a permission or on the system
     * settings screen; pendingPermissionType holds the chosen row's list index, not a
     * RingtoneType. Both return to -1 (UNKNOWN in both classes) when the flow ends or is refused.
     */
    private int                 pendingPermissionRequest  = RequestCode.UNKNOWN;
    private int                 pendingPermissionType     = RingtoneType.UNKNOWN;
    /**
     * Callbacks for the audio cache service binding. On connect the service is taken from the
     * binder's serviceRef, the cache is pointed at the shared file name and then the activity's
     * own cache file is merged in, in that order.
     */
    private ServiceConnection   cacheConnection           = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio488298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On an unexpected disconnect the bound flag and any pending cache item are dropped;
            // audioCacheService itself keeps its last reference.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };
    private boolean             cacheBound;
    private CacheConnection     pendingCacheItem;
    /**
     * Player type read from the podcast preferences in each onStart.
     */
    private PlayerType          streamMode                = PlayerType.STREAM;
    /**
     * Callbacks for the playback service binding; onConnect reconciles which playlist object the
     * service and activity share and performs any pending autoplay.
     */
    private ServiceConnection   playbackConnection        = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast requires the binder to be a ServiceBinder; every later use of audioService
            // depends on this assignment, and onDestroy sets it back to null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed from the service state first; when the service is paused on
            // this activity's list the elapsed time starts blinking.
            updatePlaybackControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            // Only runs once the activity has a list; when an expandable list is still loading,
            // the hand-over happens later in PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, it is adopted only when it is the
                // same playlist; a different list is left alone so the service keeps playing what
                // it has.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every setPlaylist hand-over in this class is followed by startIndex =
                        // 0, and most also by setAutoStart(false); keep that pairing when adding
                        // new hand-overs.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no list or an empty one, so it is given this activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and takes
                // precedence over autoPlayPending. For example an extra of 3 plays row 3 and then
                // resets the field to -1, so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which may differ from the modes
            // on the adopted service list.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; serviceBindRequested stays set, so onStop still
            // unbinds and onStart does not bind a second time.
            serviceBound = false;
        }
    };
    private boolean             serviceBound              = false;
    private boolean             serviceBindRequested      = false;
    /**
     * Blinks the elapsed-time label while playback is paused: each tick flips blinkVisible and
     * shows or hides the label accordingly. startTimeBlink starts it on pause, and hideTimeBlink
     * stops it and forces the label back to visible.
     */
    private BlinkTimer  progressBlinker             = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private SeekBar     seekBar;
    private TextView    trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours start equal and are replaced by applyThemeColors in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int         activeIconColor             = -536870913;
    private int         inactiveIconColor           = -536870913;
    /**
     * Gates for the context-menu entries and for their handlers in onContextItemSelected;
     * showShareAction decides whether the share item is shown as a toolbar action or removed.
     */
    private boolean     showRingtoneOption          = true;
    private boolean     showNotificationOption      = true;
    private boolean     showAlarmOption             = true;
    private boolean     showShareOption             = true;
    private boolean     showShareAction             = true;
    private boolean     blinkVisible                = false;
    /**
     * Track index to play once the service connects or the list refreshes; -1 means none.
     */
    private int         autoPlayTrack               = -1;
    private int         displayRotation             = -1;
    /**
     * Created while the activity is constructed, so it posts to the main thread; lookup results
     * and error toasts go through it so dialogs are touched there.
     */
    private final Handler uiHandler                 = new Handler();
    /**
     * Refreshes the seek bar and elapsed time from the service, then reschedules itself after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop and
     * updatePlaybackControls starts it again. A position of -1 is passed to the seek bar as is and
     * shows "0:00".
     */
    private Runnable    progressUpdater             = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio488298_activity_title);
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
     * A background colour of -1 means no swatch colour, leaving the control bar's background
     * unchanged; the spot colour goes to applyThemeColors, where -1 falls back to the toolbar
     * theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int spotColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(spotColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access exists. ringtoneType is
     * a RequestCode value (1 to 3) and is reused as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound to set; index is the row. Without storage
     * permission it either explains first or asks directly; with it, the sound is set at once.
     */
    private void requestRingtonePermission(int ringtoneType, final int index)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType    = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog asks with pendingPermissionRequest, which still holds
                                // the ringtoneType passed in, so the result arrives with the same
                                // RequestCode.
                                ActivityCompat.requestPermissions(Audio488298.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = RequestCode.UNKNOWN;
                                pendingPermissionType    = RingtoneType.UNKNOWN;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = RequestCode.UNKNOWN;
                        pendingPermissionType    = RingtoneType.UNKNOWN;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
        } else {
            // RequestCode values are translated to RingtoneType values here because they differ
            // for alarms: RequestCode.ALARM is 3 but RingtoneType.ALARM is 4, and
            // getRingtoneTypeName throws for 3.
            switch (ringtoneType) {
                case RequestCode.RINGTONE:
                    setRingtoneFromItem(index, RingtoneType.RINGTONE);
                    break;
                case RequestCode.NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneType.NOTIFICATION);
                    break;
                case RequestCode.ALARM:
                    setRingtoneFromItem(index, RingtoneType.ALARM);
                    break;
            }
            // The flow has finished, so the pending pair is reset; otherwise a later
            // onActivityResult could restart it.
            pendingPermissionRequest = RequestCode.UNKNOWN;
            pendingPermissionType    = RingtoneType.UNKNOWN;
        }
    }

    /**
     * Asks the playlist-manager service to load the playlist JSON file, passing maxAge in
     * milliseconds; onCreate passes one day (86,400,000 ms) normally and 0 when a track info
     * dialog is being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.talranix.gigi.Audio488298.PlaylistManager.action.LOAD", null, this, Audio488298_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488298_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the result of an info lookup: the pending task and item are cleared at once, and the
     * dialog work is posted to the main thread because lookup callbacks may arrive from elsewhere.
     */
    void showTrackInfo(final AudioItem audio, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    // The inequality is an identity comparison, so a result is treated as empty
                    // only when it is the very object ShoutcastInfo.empty() returns.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String stream = result.getSongTitle();
                        // With a stream song title the dialog title becomes the item title, a
                        // blank line and the song; for example "Radio" and "Tune" give "Radio",
                        // empty line, "Tune". With an empty song title only the item title is
                        // used.
                        trackInfoTitle = stream.length() > 0 ? audio.title + lineSeparator + lineSeparator + result.getSongTitle() : audio.title;
                        // Builds the stream section as five lines: online or offline from a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        stream = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        trackInfoShoutcast = stream;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audio.description;
                    } else {
                        trackInfoTitle = audio.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audio.description;
                    }
                    // A new result opens at the top; the progress dialog is removed first, and
                    // showDialog creates the info dialog once and then runs onPrepareDialog, which
                    // copies these fields into its views.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DialogId.TRACK_INFO);
                    isNewBadHtml(audio.uri);
                }
            });
    }

    /**
     * The steps of showTrackInfo that the track-info helpers (Audio488298TrackInfoHandler,
     * Audio488298EmptyInfoTask) take: the task is done,
     * the scroll position is reset, and no item is pending.
     */
    void cancelTrackInfoRequest()
    {
        // Clears only the task reference; pendingItem and the scroll offset are left as they are.
        pendingTask = null;
    }

    void showMediaStream()
    {
        // Only resets the scroll offset that onPrepareDialog applies.
        trackInfoScrollY = 0;
    }

    void removeDownloadListener()
    {
        // Clears the pending item, which also keeps onSaveInstanceState from storing it.
        pendingItem = null;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive colour, SHUFFLE keeps the current
     * drawable and tints it active, and any other value tints inactive and returns early. A null
     * mode throws NullPointerException from the enum switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to both our list and the service's copy. The service copy is shuffled
     * only when hasSameOrder reports a different track set; after onServiceConnected adopts the
     * service copy, both references point to one object that the first shuffle already reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Switching to SEQUENTIAL only changes the mode field; no earlier order is restored here,
        // while SHUFFLE reorders the list immediately.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the activity has no list, the service's list is shuffled unconditionally.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // The choice is written with commit, a synchronous write, under "PLAYLIST_MODE", which
        // getShuffleMode reads back. The menu path passes a null message and so shows no toast,
        // while the shuffle button passes text.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; any other value shows the repeat icon inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode and the list through its
     * field; then the indicator, the "REPEAT_MODE" preference read by getRepeatMode, and an
     * optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Example: title "Song", artist "A", album "B" and no year give "Song (A, B)", followed by a
     * space and the URL when the item has one. An empty title falls back to the URL alone. The
     * result is wrapped in listening_to, or "" when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Other combinations follow the same pattern: no artist, album "B" and year "1999"
                // give "Song (B, 1999)"; only year "2001" gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear)
                        text = text + year;
                    text = text + ")";
                } else
                    text = title;
                // The URL is appended only for remote items; the text is never empty here because
                // the title is non-empty, so a space always separates them.
                if (audioItem.isRemote())
                    text = text + (text.length() > 0 ? " " : "") + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0)
                text = audioItem.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The same click listener handles both buttons, so each caller's listener switches on which
     * button was pressed; the cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service reports playing and its list is this
     * activity's list; in every other case play is shown. The two buttons are looked up lazily and
     * then cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    // True when the cached file for the given name exists on disk
    private boolean hasCachedFile(String fileName)
    {
        // Called from CacheSyncTask's background thread; a null or empty name, or no bound cache
        // service, counts as "not on disk".
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; for example a null URI gives false,
     * so a live item without a URI goes straight to the empty-info result.
     */
    private boolean isNewBadHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on systems that need write-settings access. Accepting opens
     * the system screen for this app's package with request code WRITE_SETTINGS, and
     * onActivityResult continues from there; refusing or cancelling resets the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType    = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = RequestCode.UNKNOWN;
                        pendingPermissionType    = RingtoneType.UNKNOWN;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talranix.gigi"));
                        startActivityForResult(intent, RequestCode.WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = RequestCode.UNKNOWN;
                        pendingPermissionType    = RingtoneType.UNKNOWN;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = RequestCode.UNKNOWN;
                pendingPermissionType    = RingtoneType.UNKNOWN;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's position. Lists that
     * are equal need no index transfer; a service playing an unrelated list is left untouched by
     * the early return. Example: the service list's index 2 holds X but the service plays Y; Y is
     * found in the loaded list at 5, so the loaded list's index becomes 5.
     */
    private void syncServicePlaylist(Playlist loadedList)
    {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedList))
                        return;
                    // The service list's own index is trusted only while the item at that index is
                    // the track the service is actually playing. Otherwise the track is looked up
                    // in the loaded list, first by item and then by URL. If both lookups fail the
                    // index is -1, and the isValidIndex check below leaves the loaded list's index
                    // unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = loadedList.indexOf(currentServiceItem);
                            if (currentIndex == -1)
                                currentIndex = loadedList.indexOfUri(currentServiceItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    if (loadedList.isValidIndex(currentIndex))
                        loadedList.setCurrentIndex(currentIndex);
                }
                // The loaded list also takes the service's current playback state before the
                // hand-over.
                loadedList.playbackState = audioService.getState();
            }
            // The hand-over happens even when the service had no list at all.
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing; the single Toast is created on first use.
     */
    private void showToast(String message)
    {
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
     * Works out the active colour (the swatch colour, or else the toolbar theme's text colour;
     * unchanged when the theme attribute is missing) and derives the inactive colour from it.
     * Transport buttons, title and times get the active colour, while the shuffle and repeat
     * indicators start inactive until updateShuffleIndicator and updateRepeatIndicator tint them
     * by mode.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            activeIconColor = themeColor;
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeIconColor);
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeIconColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeIconColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeIconColor);
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for ringtones (type 1) a device with a phone. Only then is SetRingtoneService started
     * with the item, the list's folder and the RingtoneType; each failed check shows its own
     * toast, and the service reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audio = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        String activityTitle = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, activityTitle, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String activityTitle = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, activityTitle, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached; setCurrentTimeText follows the same pattern.
     */
    private void setTotalTimeText(final String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the list's current index before anything else, so even when the adapter has no item or
     * the service is not connected the index still moves. With a connected service the list is
     * handed over and a play intent with TRACK_INDEX is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter     = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem        audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Clearing the cached title view makes the next updatePlaybackControls replace the
                // title with the service's now-playing text.
                trackTitleView = null;
                // If the service is not yet bound, the same intent is used to bind; the connection
                // callback then refreshes the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
                } else
                    updatePlaybackControls();
            }
        }
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Runs every time showDialog is called, so it both fills the info dialog and starts a new
     * lookup for the progress dialog. For TRACK_INFO each of five sections shows its heading,
     * divider and text only when the text is non-empty, and an empty title falls back to the
     * track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DialogId.TRACK_INFO:
                // When trackInfoShowing is false the dialog keeps whatever its views showed
                // before.
                if (trackInfoShowing && trackInfoView != null) {
                    String   title       = trackInfoTitle;
                    TextView titleText   = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
                    View header      = trackInfoView.findViewById(R.id.artist_heading);
                    View line        = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line   = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line   = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line   = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView streamText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (streamText != null) {
                            streamText.setText(trackInfoShoutcast);
                            streamText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (streamText != null)
                            streamText.setVisibility(View.GONE);
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line   = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // earlier the ScrollView would not yet know its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the lookup by item kind: live streams query stream metadata, asset tracks
            // read tags from an asset file descriptor, and other tracks read from their URI. Each
            // task runs through AsyncTask.execute and reports to a handler built with this
            // activity and the item.
            case DialogId.GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live item skips the network lookup and shows empty info when its URL
                    // equals lastBadHtml, the URL of the last failed lookup.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem                                 = item;
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio488298ShoutcastHandler(this, item));
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingItem          = item;
                        final TrackInfoCallback callback = new Audio488298TrackInfoHandler(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // A non-empty list folder is prefixed to the asset name; for
                                // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for example when it is stored
                                // compressed; the catch below then shows the title and description.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ex) {
                                // On failure nothing is pending any more, and the posted runnable
                                // shows the info without looked-up tags.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Audio488298EmptyInfoTask(this, item));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (uiHandler != null)
                    uiHandler.post(new Audio488298ErrorToast(this));
                break;
        }
    }

    /**
     * Managed dialogs are created once per id and then reused. The inflated info view is kept in
     * trackInfoView because onPrepareDialog and onSaveInstanceState read its children; both OK and
     * cancel clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id) {
            case DialogId.TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
            case DialogId.GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a fresh one; with no task pending, the dialog
                // is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Sets up the controls and list, restores track info and refresh state, then obtains a
     * playlist either by asking the manager service or by building one from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488298_activity_title);
        // The stub is filled with the music_controls layout; -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View playbackControls = stub.inflate();
            if (playbackControls == null)
                stub.setVisibility(View.GONE);
        }
        // This activity is the click listener for all six control buttons; onClick dispatches on
        // the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);
        boolean savedShowingTrackInfo = false;
        // A pending lookup saved before recreation counts as a showing dialog, which makes the
        // load below use a maximum age of 0.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = savedShowingTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshInProgress    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable     = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent     = getIntent();
        if (intent != null) {
            // A missing extra leaves -1, meaning no autoplay.
            autoPlayTrack   = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable list is loaded through it, and a
        // plain list is built here from the four resource arrays with the stored modes and shown
        // immediately. When it is busy (for example after a rotation), the activity waits for its
        // broadcast; the expandable flag is recomputed only on a first creation and progress is
        // shown if an expansion is running.
        if (!Audio488298_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488298_track_types, R.array.Audio488298_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!trackInfoShowing && !savedShowingTrackInfo ? TimeUnit.DAYS.toMillis(1L) : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string is also set in expandPlaylist.
                expander.key = "Audio488298/playlist_921145_495624_488298";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Audio488298_track_files, R.array.Audio488298_track_titles, R.array.Audio488298_track_descriptions, R.array.Audio488298_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488298_track_types, R.array.Audio488298_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio488298_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Runs last so every control it tints has already been inflated.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and stops the blinker; unbinding from the services is left to
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning from the write-settings screen: if access is now granted and a flow is pending, it
     * continues to the storage permission step; for example pending RINGTONE with row 4 calls
     * requestRingtonePermission(1, 4). Without access the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RequestCode.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != RequestCode.UNKNOWN && pendingPermissionType != RingtoneType.UNKNOWN)
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
            } else {
                pendingPermissionRequest = RequestCode.UNKNOWN;
                pendingPermissionType    = RingtoneType.UNKNOWN;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the RequestCode value passed in requestRingtonePermission and is
     * translated to the matching RingtoneType. An empty grantResults array, as with an interrupted
     * request, sets nothing; in every case the pending pair is reset afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RequestCode.RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionType, RingtoneType.RINGTONE);
                break;
            case RequestCode.NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionType, RingtoneType.NOTIFICATION);
                break;
            case RequestCode.ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionType, RingtoneType.ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = RequestCode.UNKNOWN;
        pendingPermissionType    = RingtoneType.UNKNOWN;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                itemMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemMenu != null)
                    itemMenu.setChecked(true);
            }
        }
        itemMenu = menu.findItem(R.id.repeat_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                itemMenu = subMenu.findItem(itemId);
                if (itemMenu != null)
                    itemMenu.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is forced into the toolbar with a share icon;
        // without it the item is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when the list can be refreshed; a progress request
        // recorded earlier is replayed now that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave doneActioning false, including both shuffle items and repeat items
        // while no list is loaded, are also passed to the superclass, whose result is returned.
        boolean doneActioning = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doneActioning = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doneActioning = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doneActioning = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doneActioning = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text (skipping the no_track
                // placeholder) plus the URL of a remote current item, else text built from the
                // list's current item, else "listening to" the app name. For example a stopped
                // service with list index 2 shares buildNowPlayingText of item 2.
                String stopIntent = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        stopIntent = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                        stopIntent = stopIntent + (stopIntent.length() > 0 ? " " : "") + currentItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    stopIntent = buildNowPlayingText(playlist.getCurrentItem());
                if (stopIntent.length() == 0)
                    stopIntent = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", stopIntent);
                startActivity(intent);
                doneActioning = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent2);
                }
                doneActioning = true;
                break;
            // Saves the scroll position and playback state, then asks the manager to rebuild the
            // list; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                doneActioning = true;
                break;
        }
        if (!doneActioning) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested prevents a second bind between the bind call and the connection
        // callback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // All three receivers listen only on the local broadcast manager with the DEFAULT
        // category.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Until the service connects this shows the disabled "no track" state; the connection
        // callback refreshes it again.
        updatePlaybackControls();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list is published through the manager's static holder before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.talranix.gigi.Audio488298.PlaylistManager.action.SAVE", null, this, Audio488298_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488298_playlist.json");
        Audio488298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores; the info dialog's scroll offset is read from its live
     * view so the reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String getEventName()
    {
        return "audio" + "_event";
    }

    /**
     * The item id carries the list index and the group id selects the action, as set up in
     * onCreateItemContextMenu. An id of -1 carries no index and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        int     index   = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            // Each sound option goes through write-settings access first when the system requires
            // it, then through the storage permission; the chosen RequestCode and row travel with
            // the flow.
            case Id.SET_AS_RINGTONE:
                if (showRingtoneOption)
                    if (canWriteSettings())
                        requestRingtonePermission(RequestCode.RINGTONE, index);
                    else
                        requestWriteSettingsPermission(RequestCode.RINGTONE, index);
                break;
            case Id.SET_AS_NOTIFICATION_SOUND:
                if (showNotificationOption)
                    if (canWriteSettings())
                        requestRingtonePermission(RequestCode.NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(RequestCode.NOTIFICATION, index);
                break;
            case Id.SET_AS_ALARM_SOUND:
                if (showAlarmOption)
                    if (canWriteSettings())
                        requestRingtonePermission(RequestCode.ALARM, index);
                    else
                        requestWriteSettingsPermission(RequestCode.ALARM, index);
                break;
            // For a downloadable, non-live row the download is set up so the service can play it
            // when done: the play intent names the track, list id, manager prefix and title, and
            // carries a second pending intent that reloads the playlist file.
            case Id.DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras are treated as the same intent
                        // and would replace one another.
                        int autoplayRequestCode = RequestCodes.next();
                        Intent autoplayIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            autoplayIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", playlist.id);
                        autoplayIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488298_PlaylistManager.getPrefsName());
                        String title = item.title;
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
                        Intent loadIntent = Audio488298_PlaylistManager.createLoadIntent(this, "Audio488298_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent that
                            // carries the same autoplay pending intent.
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(item.uri, false, true, pendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Same checks as the download above, but nothing plays when it finishes.
            case Id.DOWNLOAD_TO_CACHE_SILENT:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(item.uri);
                        else {
                            Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Needs the cache service to be bound; otherwise nothing is cancelled.
            case Id.STOP_STREAM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            // Deletes through the bound cache service when available, else by starting it with a
            // DELETE intent.
            case Id.REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteFromCache(item.uri);
                        else {
                            Intent deleteIntent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case Id.PLAY_NOW:
            case Id.PLAY_NOW_NO_SWIPE:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the service's copy of this
            // list; other rows are ignored.
            case Id.PAUSE_NOW:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case Id.STOP_NOW:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent2);
                }
                break;
            // The current row is rewound in the player and its saved progress reset; any other row
            // only has its saved progress reset, which needs the cache service. The list is
            // redrawn only if something changed.
            case Id.REWIND_NOW:
                if (audioService != null && playlist != null) {
                    boolean modified     = false;
                    boolean rewindNeeded = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (rewindNeeded) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Returns true even when the share option is off, so the item is never passed on to
            // the superclass.
            case Id.SHARE:
                if (showShareOption) {
                    Intent share = null;
                    String trackText;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            trackText = buildNowPlayingText(item);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", trackText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (share != null)
                        startActivity(share);
                }
                return true;
            case Id.TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the lookup.
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DialogId.GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index)
    {
        // Each entry's item id is the row index and its group id selects the action; invalid
        // indexes get no menu. The ringtone entry appears only on devices with a phone, matching
        // the check in setRingtoneFromItem.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneOption && isPhoneAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service's list is the same playlist as this one, whatever the playback
        // state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 no runtime grant exists for writing system settings, so access is assumed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager service      = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service counts as a phone
        // being present.
        boolean       phoneAvailable = service == null || service.getPhoneType() != 0;
        return phoneAvailable;
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the request is
     * recorded so onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink()
    {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Persists the scroll position and playback state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only expandable lists react: status EXPANDED re-runs the expansion, status SAVED reloads the
     * file with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus loaderStatus = Audio488298_PlaylistManager.getStatus(this);
            if (loaderStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (loaderStatus == PlaylistStatus.SAVED)
                loadPlaylist(TimeUnit.DAYS.toMillis(1L));
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. When the service is
     * missing or playing another list, the controls are reset to a disabled "no track" state and
     * the rows redrawn.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached (as after playTrack
                    // or onStop), no text is set, or it still shows the no_track placeholder;
                    // otherwise text from broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Restarts the once-per-second progressUpdater loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the time label follows the thumb even when
                        // the service has meanwhile moved to another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
            switch (v.getId()) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // list's current index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Hands over the list and plays its current index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with
                // a toast naming the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                    }
                    break;
            }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Accepts only RingtoneType values 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so a RequestCode such as ALARM (3) must be translated before reaching here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * when bound or when a bind is still pending, and unregisters the receivers. Clearing the
     * cached views makes the next start look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio488298_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound         = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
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
        trackTitleView = null;
        seekBar      = null;
        hideRefreshProgress();
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and can be shown
     * after recreation.
     */
    private void setTrackTitleText(final String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Publishes a list built with the same key, source, modes and owner as onCreate's resource
     * path, then asks the manager to expand it from the four resource arrays and save it to the
     * JSON file afterwards. Progress stays visible until PLAYLIST_EXPANDED or an expanding error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent expandInit
                = new Intent("com.talranix.gigi.Audio488298.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488298_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488298/playlist_921145_495624_488298";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio488298_PlaylistManager.setCurrentPlaylist(expander.build());
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488298_track_files);
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488298_track_titles);
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488298_track_descriptions);
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488298_track_types);
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488298_playlist.json");
        expandInit.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandInit);
        showRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        boolean keyReceived;
        if (recyclerView == null)
            return;
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488298);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the first row saved by savePlaybackState in the activity's own preferences; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                keyReceived = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay fires only when the service is stopped, or paused on a different list,
                // so a playing track is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !keyReceived)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                keyReceived = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !keyReceived)
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs()
    {
        // A named, private preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.talranix.gigi.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException; an absent key yields OFF. The fallback to the list or the
        // service is used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same rules as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a list, its
     * playback state name and current index, using a synchronous commit.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void hideTimeBlink()
    {
        // The label is forced visible so a stop never leaves it hidden mid-blink.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies results from the playlist-manager service to the activity's list, the service and
     * the menu's refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(final Context context, final Intent intent)
        {
            boolean wasPlaying = false;
            String  action   = intent.getAction();
            if ("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced: the service counts as following this list
                // when it has none or the same playlist as the current one.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode  repeatMode  = getRepeatMode();
                Playlist    loadedList    = Audio488298_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Stored preference modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right away writes the loaded list back with the modes applied above.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            } else if ("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // This local variable hides the field of the same name, so the field is reached
                // through Audio488298.this.
                Playlist playlist = Audio488298_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio488298.this.playlist = playlist;
                    Audio488298.this.playlist.repeatMode = repeatMode;
                    Audio488298.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio488298.this.playlist);
                    refreshPlaylistView();
                    // No save follows here because the expand request already asked the manager to
                    // save after expanding.
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(Audio488298.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.talranix.gigi.Audio488298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only an expanding error changes the UI.
                    PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
                    switch (parsedStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Both actions from SetRingtoneService are matched but lead to no UI change in this
            // receiver.
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Ids for showDialog and removeDialog, used by onCreateDialog and onPrepareDialog.
     */
    public static class DialogId
    {
        public static final int TRACK_INFO          = 2;
        public static final int GETTING_TRACK_INFO  = 3;
    }

    /**
     * Context-menu group ids. Values 1-4 and 6 also appear as literals in onCreateItemContextMenu, so
     * change them in both places.
     */
    public static class Id
    {
        public static final int SET_AS_RINGTONE             = 1;
        public static final int SET_AS_NOTIFICATION_SOUND   = 2;
        public static final int SET_AS_ALARM_SOUND          = 3;
        public static final int SHARE                       = 4;
        public static final int TRACK_INFO                  = 6;

        public static final int DOWNLOAD_TO_CACHE           = 11;
        public static final int DOWNLOAD_TO_CACHE_SILENT    = 12;
        public static final int STOP_STREAM                 = 13;
        public static final int PLAY_NOW                    = 14;
        public static final int PLAY_NOW_NO_SWIPE           = 15;
        public static final int PAUSE_NOW                   = 16;
        public static final int STOP_NOW                    = 17;
        public static final int REWIND_NOW                  = 18;
        public static final int REMOVE_FROM_CACHE           = 19;
    }

    /**
     * Codes 1 to 3 mark which sound a pending ringtone flow is for and double as runtime
     * permission request codes; WRITE_SETTINGS is the startActivityForResult code for the settings
     * screen, and UNKNOWN marks no flow.
     */
    public static class RequestCode
    {
        public static final int WRITE_SETTINGS  = 50;

        public static final int UNKNOWN         = -1;
        public static final int RINGTONE        = 1;
        public static final int NOTIFICATION    = 2;
        public static final int ALARM           = 3;
    }

    /**
     * Sound types sent to SetRingtoneService and used by getRingtoneTypeName; ALARM is 4 here but
     * 3 in RequestCode, so the two classes must not be mixed.
     */
    public static class RingtoneType
    {
        public static final int UNKNOWN         = -1;
        public static final int RINGTONE        = 1;
        public static final int NOTIFICATION    = 2;
        public static final int ALARM           = 4;
    }

    /**
     * Reconciles cache records with the files on disk and the playback state in the background,
     * returning whether anything changed so onPostExecute can redraw the rows. doInBackground
     * reads activity without a null check, so that field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio488298 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean anyChanges = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean matchesCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row counts
                    // as current.
                    AudioItem currentItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key      = item.uri;
                            boolean      isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. A record in state DOWNLOADED
                                // without the flag gains it when the file exists and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed a QUEUED downloadable, non-live row is
                                // started; a row marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (matchesCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(key, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are reconciled; playing
                    // and queued states are left as they are.
                    int itemCount = activity.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key2 = item.uri;
                            if (activity.audioCacheService.containsItem(key2)) {
                                final CacheItem cacheItem2 = activity.audioCacheService.getItem(key2);
                                if (cacheItem2.downloaded) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem2.fileName))) {
                                        activity.audioCacheService.setDownloaded(key2, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem2.fileName)) {
                                        activity.audioCacheService.setDownloaded(key2, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key2, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(anyChanges);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changes = (Boolean) result;
            if (!this.isCancelled())
                if (changes && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast while the service is missing or playing another list, so another
     * list's updates never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String  state   = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Stopped resets progress and
                // blanks a real title, Paused blinks the time, Playing refreshes all controls and
                // restarts progress, and Preparing shows the service's title at position 0.
                AudioService.PlaybackState podcastState = AudioService.PlaybackState.valueOf(state);
                switch (podcastState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // Rows are redrawn after any state change so per-row play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText hides the field, which is why the field is reached through
                // Audio488298.this. Empty text shows the no_track placeholder, and text arriving
                // while stopped blanks a title that still shows a real track; for example "Song A"
                // while stopped and showing "Song B" gives "".
                String statusText = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio488298.this.statusText != null && !Audio488298.this.statusText.equals(getString(R.string.no_track)))
                    statusText = "";
                setTrackTitleText(statusText);
            } else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // A service error message replaces the now-playing title until the next title
                // update.
                String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
}
