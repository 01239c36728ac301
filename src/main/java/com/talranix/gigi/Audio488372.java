/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback by binding to AudioService and sending it intents. The Playlist is built in one of two
 * ways. When it is not expandable, it is built straight from string-array resources. When it is
 * expandable, it comes through Audio488372_PlaylistManager, which loads, expands or saves it and
 * answers with local broadcasts that PlaylistManagerReceiver handles. When the service connects
 * holding no list or the same list, the activity and the service end up holding one Playlist
 * object, so index, shuffle and repeat changes made here reach playback. Long-press menus can set
 * a track as a sound after permission checks, share it, show its info in a dialog, or drive the
 * cache service. Binding and receivers are set up in onStart and torn down in onStop.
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

public class Audio488372 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Holds the track rows. refreshAdapter creates or repoints its PlaylistAdapter, and most
     * handlers call notifyDataSetChanged on that adapter to redraw rows after a state change.
     * onCreate looks it up once, and other methods use it without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * Row tap from PlaylistAdapter. A negative position returns before anything changes. Any other
     * position goes to playTrack, which selects that index and, when the service is bound, starts
     * it.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action, and its item
     * id carries the row position, which onContextItemSelected reads back with getGroupId and
     * getItemId. With no playlist or an invalid index, the menu is left empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // When the item resolves, its title becomes the header and a track-info entry is
            // offered. A null item gets a generic header and no info entry.
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs the flag and telephony hardware. hasPhone is false only when
        // TelephonyManager reports PHONE_TYPE_NONE, so tablets without a phone radio never see
        // this entry.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Vertical layout manager for the list. savePlaybackState reads the first fully visible row
     * from it into listIndex, and refreshAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Context-menu group ids, matched in onContextItemSelected. The first three also serve as
     * permission request codes in checkPermissionAndSetSound, so onRequestPermissionsResult can
     * tell which sound type was asked for. Groups 14 and 15 are matched there as literals, and
     * both play the row.
     */
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_ONLY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Managed dialog ids, built in onCreateDialog and filled in onPrepareDialog.
     * TrackInfoLoadedCallback passes the same ids as the literals 2 and 3.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int CANCELABLE_DIALOG = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the stored sound
     * request when that screen returns with this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Keys in the getPrefs file. The values are enum names, which getShuffleMode and getRepeatMode
     * turn back into constants with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These two keys are written by savePlaybackState to the activity's own getPreferences(0)
     * file, not to the getPrefs file.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * The refresh menu item, whose action view is expanded while the list is being expanded. It is
     * null before the menu is built, or when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the action once the item is found. It is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It becomes true when the list is found
     * expandable, and it survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing. The dialog's OK and cancel handlers clear it.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to force a fresh
     * playlist load.
     */
    boolean showingTrackInfo;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it with the
     * material key.
     */
    private static AndromoActivity.ParentReachabilityChecker sharedBoolHelper = new AndromoActivity.ParentReachabilityChecker();
    /**
     * The list shown by the adapter. It may be swapped for the service's own instance on
     * connection, or for a list loaded or expanded by the playlist manager. For an expandable list
     * it stays null until the first manager reply arrives.
     */
    private Playlist playlist;
    private int toolbarColor;

    private CacheConnection cacheConnection;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Every use checks it for
     * null, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. Cache actions test it, and when it is null they fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Views looked up lazily by the setters that use them. onStop clears seekBar and
     * trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause occupy the control bar in turn. updatePlayPauseButtons makes exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three receivers are registered in onStart only while null, and are unregistered and
     * nulled in onStop. Each is therefore registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts only, so these receivers hear just this app's services.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Content of the track info dialog. It is kept in fields, and saved in onSaveInstanceState, so
     * onPrepareDialog can refill the dialog after recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area. onPrepareDialog restores it after the view
     * is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched, and pendingTask is the task fetching
     * it. Both are set while the progress dialog runs. pendingItem is saved across recreation, so
     * a rebuilt progress dialog fetches again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the text that onError receives for errors -1 and -3. isNewTrackInfo compares stream
     * URLs against it, and onCreate and onSaveInstanceState carry it across recreation under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * onStop cancels this task and drops the reference, so the loop in doInBackground stops at its
     * next isCancelled check.
     */
    private Audio488372.CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays mark the list as needing expansion by the playlist manager. It
     * is saved across recreation, and onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the list and the service are ready. onServiceConnected
     * or refreshAdapter consumes it, whichever first sees both.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation taken in onCreate. retainingConfig is set while a non-configuration
     * instance is being retained and cleared again in onPause.
     */
    private int lastRotation = -1;
    private boolean retainingConfig;

    /**
     * -1 until onCreate resolves it. AppDefaults.getAppName uses it to build the share text when a
     * track gives no text of its own.
     */
    int appNameId = -1;
    /**
     * The context group and row position of a sound request that is waiting on a permission prompt
     * or the settings screen. Both are -1 when nothing is pending. pendingRequestType holds the
     * row position.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last text put in the title view. updateControls and the receivers compare it with the
     * no_track string to tell whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors replaces both from the toolbar theme, and the
     * shuffle and repeat indicators use accentColor for their off state.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * bindRequested records that bindService was called, so onStart does not bind a second time
     * while a connection is pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu and the share action. All start true, and none is
     * reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Current phase of the pause blink, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Constructed along with the activity, so runnables posted to it run on that thread's looper,
     * the one that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is reset to -1
     * once refreshAdapter or onServiceConnected has handled it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it refreshes the controls, reconciles the two
     * playlists and starts any pending autoplay. On disconnect it only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The code below and
            // updateControls both check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // If this screen's list is loaded but paused, the time text starts blinking, just as
            // the Paused broadcast would make it.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Needs both a local list and the service. A non-empty service list replaces the local
            // one only when isSameAs says the two match, so a different list the service is
            // playing is left alone. A missing or empty service list is filled with the local one.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the activity and the service share one
                    // Playlist object, so the current index, shuffle order and player state stay
                    // in step. The reset of startIndex and auto start that follows is the same
                    // as at every other hand-over.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current index and state.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                // Pending autoplay waits until now because playTrack does nothing without
                // audioService. An explicit index wins over autoPlayPending, and both requests are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat icons from the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it,
            // so null checks elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls switchFile with audio_cache.dat and then mergeCache with this screen's
     * Audio488372_cache.dat, in that order. On disconnect it clears cacheBound and drops
     * cacheConnection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio488372_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the current time view on every tick so that it blinks while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // VISIBLE (0) and INVISIBLE (4) alternate. INVISIBLE keeps the view's space in the
                // layout, so the surrounding controls do not shift while the time blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                }
                else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and the current-time text. It posts
     * itself again only while isPlaying is true, so polling ends on its own after a pause or stop;
     * updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position to report, and the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "Ann" and album "Best" give "Song
     * (Ann, Best)"; a stream adds " " and its URL. With no title the URL alone is used. The result
     * is passed through the listening_to format, or is "" when empty.
     */
    private final String buildNowPlayingText(final AudioItem item) {
        // Stays empty for a null item, or for an item with neither a title nor a URI. The caller
        // then falls back to the app name.
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only if at least one of artist, album or year is set,
                // and each part after the first is preceded by a comma. For example, no artist,
                // album Best and year 1999 give Song (Best, 1999).
                final boolean hasExtra = hasArtist || hasAlbum || hasYear;
                String s = title;
                if (hasExtra) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) s += ", " + year;
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) s += ", " + year;
                    }
                    else if (hasYear) s += year;
                    s += ")";
                }
                if (item.isRemote()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
                text = s;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Carries out a set-as-sound request once external storage write permission is held. The
     * request is stored in pendingRequestCode and pendingRequestType first, so the permission
     * callback or the rationale dialog can finish it later. Without permission it shows either a
     * rationale or the system prompt and returns without setting anything.
     */
    private final void checkPermissionAndSetSound(final int requestCode, final int position) {
        int permissionStatus;
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        permissionStatus = ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the system prompt opens only after the user
            // accepts the confirm dialog. The negative button, any other button and a cancel all
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = 
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed on is the context group id.
                                // onRequestPermissionsResult switches on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio488372.this, 
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = 
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    clickListener, cancelListener);
                return;
            }
            // Direct prompt. onRequestPermissionsResult either finishes the request or drops it.
            ActivityCompat.requestPermissions(this, 
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // requestCode is one of the three sound groups. Any other value falls through and only
        // clears the pending pair.
        switch (requestCode) {
            case CONTEXT_GROUP_SET_AS_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes one day, or 0 when track info is showing or
     * being fetched, and onRestart passes one day. PlaylistManagerReceiver handles the replies.
     */
    private final void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.talranix.gigi.Audio488372.PlaylistManager.action.LOAD", null, this, 
            Audio488372_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488372_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and shows the info dialog. The dialog work is
     * posted to handler, so it runs on that handler's looper whichever thread calls in.
     * pendingTask and pendingItem are cleared at once, so a later cancel of the progress dialog
     * does nothing.
     */
    private final void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the result appears. removeDialog also
                    // discards it, so onCreateDialog builds a new one next time.
                    removeDialog(CANCELABLE_DIALOG);
                    String shoutCastText = "";

                    // A null info, or the ShoutcastInfo.empty() value passed on error, leaves only
                    // the item title and an empty stats block, which onPrepareDialog then hides.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // When the stream reports a current song, the title becomes the item
                        // title, a blank line, then the song. For example, Radio and Song give
                        // Radio, two line separators, Song.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        final StringBuilder sb = new StringBuilder();
                        // A nonzero status field is shown as online, and zero as offline.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(separator);
                        // The stats go on separate lines in this order: status, current and unique
                        // listeners, peak listeners, maximum listeners, bitrate. Each line is a
                        // formatted resource string.
                        sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        shoutCastText = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutCastText;
                    // Stream info carries no artist, album or year. These are blanked so
                    // onPrepareDialog hides their sections instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. accentColor, the inactive color from applyThemeColors, marks
     * SEQUENTIAL, and normalColor marks SHUFFLE. SHUFFLE keeps whatever drawable is already set,
     * and the default branch matches SEQUENTIAL but applies its filter and returns early.
     */
    private final void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = ((ImageButton)findViewById(
            R.id.indicator_shuffle));
        if (button != null) {
            int resetColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    resetColor = accentColor;
                    break;
                case SHUFFLE:
                    resetColor = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, 
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(resetColor, 
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then redraws the
     * indicator, stores the mode and shows the toast. Shuffling the local list first lets the
     * service's check compare against the new order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        // After the local shuffle, the service list is left as it is when hasSameOrder holds, as
        // when both fields point to one object; otherwise it is shuffled on its own. A null local
        // list also shuffles it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast. The toolbar buttons pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat icon and tint. OFF uses the plain icon in accentColor, ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS uses the plain icon. Both of the last two end with the
     * normalColor filter applied after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = ((ImageView)findViewById(
            R.id.indicator_repeat));
        if (indicator != null) {
            int resetColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resetColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resetColor = normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resetColor = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(resetColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode and writes it to the local list's field,
     * then redraws, stores and toasts the same way setShuffleMode does.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or a touch outside goes to cancelListener.
     */
    private final void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, 
                                         final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
            android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while the service is playing this screen's list, and play otherwise, so
     * playback of another list still shows play here. VISIBLE is 0 and GONE is 8; GONE takes the
     * hidden button out of the layout.
     */
    private final void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean hasTrack = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }

        if (playButton != null) {
            if (hasTrack) {
                playButton.setVisibility(8);
            }
            else {
                playButton.setVisibility(0);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (hasTrack) {
                pauseButton.setVisibility(0);
            }
            else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists. A null or
     * empty name gives false without any file access.
     */
    private boolean isCachedFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The steps of showTrackInfo that TrackInfoLoadedCallback and TrackInfoFallbackRunnable take:
     * the task is done, the scroll position is reset, and no item is pending.
     */
    void resetTrackInfoDialog() {
        // With pendingTask null, canceling the progress dialog no longer tries to cancel a
        // finished task.
        pendingTask = null;
    }

    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * With pendingItem null, onSaveInstanceState stops storing it, so a recreated activity does
     * not start the fetch again.
     */
    void refreshTrackInfoViews() {
        pendingItem = null;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null every
     * non-null URL counts as new, and a null URL never does.
     */
    private final boolean isNewTrackInfo(final String url) {
        boolean newTrackInfo = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newTrackInfo = true;
        }
        return newTrackInfo;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with WRITE_SETTINGS_REQUEST. onActivityResult then checks canWriteSettings again and
     * continues with the stored request. The negative button or a cancel clears the pending pair.
     */
    private final void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.talranix.gigi"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            clickListener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a service and a new list. If the service holds a list that is
        // neither equal to the local one nor the same list as newPlaylist, it returns without
        // touching the service. The caller has already set playlist to newPlaylist, so both tests
        // compare against the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index counts only if the item at that index is the one
                    // the service is playing. Otherwise the playing item is looked up in
                    // newPlaylist, first by item and then by URI. For example, index 3 pointing at
                    // another item, with the playing item at 5 in the new list, selects 5.
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    if (serviceCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            serviceCurrentIndex = newPlaylist.indexOf(serviceCurrent);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // -1 or an index out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
                        newPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // Copies the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list yet. startIndex is reset to 0 here, as
            // at every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. Because one Toast is reused, each message replaces the
     * text of the previous one.
     */
    private final void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the control tints, then applies them to every control in the bar. normalColor
     * comes from the swatch text color, or from the toolbar theme's text color when the hint is
     * -1. accentColor is the theme's inactive variant of normalColor. Shuffle and repeat start in
     * accentColor until the mode indicators tint them again.
     */
    private final void applyThemeColors(final int swatchHint) {
        final int defaultPrimary = -1;
        // -1 is also opaque white as an ARGB int, so a pure white swatch text color takes this
        // theme path. If no toolbar theme resolves here, normalColor keeps its previous value.
        if (swatchHint == defaultPrimary) {
            final int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                final Context themeStyle = ThemeUtils.getThemedContext(this, toolbarStyleResId);
                normalColor = ThemeUtils.getTextColor(themeStyle);
            }
        }
        else {
            normalColor = swatchHint;
        }

        // Starts equal to normalColor, so it still has a value when the toolbar theme does not
        // resolve.
        accentColor = normalColor;
        final int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            final Context themeStyle = ThemeUtils.getThemedContext(this, toolbarStyleResId);
            accentColor = ThemeUtils.getInactiveColor(themeStyle, normalColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService for the given RingtoneManager type. Each check before
     * that ends in a long toast when it fails: storage must be mounted, a playlist and an item at
     * the position must exist, the item must not be a live stream, and a ringtone needs telephony
     * hardware.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist folder goes along with the item and the sound type as intent
                    // extras.
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
        }
    }

    private final void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects trackIndex in the local list, gives the list to the service and sends the play
     * intent with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * audioService is still null, which is why autoplay waits for onServiceConnected.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateControls treat the title as unset and
            // reload the now-playing text.
            trackTitleView = null;
            // The play intent also serves as the bind intent when no connection is up. With a live
            // connection the controls refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private final void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static final String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so comparisons against no_track keep
     * working and onSaveInstanceState still has the text.
     */
    private final void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a new playlist with the manager as its current playlist. The list carries the key,
     * source, the current modes and the owner class. It then starts the manager's EXPAND action
     * with the four track resource arrays and asks for the result to be saved as JSON. The refresh
     * action shows until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private final void expandPlaylist() {
        final Intent intent = new Intent("com.talranix.gigi.Audio488372.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
            Audio488372_PlaylistManager.class);

        final Playlist.PlaylistExpander playbackList = new Playlist.PlaylistExpander(this);
        // The same key string is used when onCreate builds the list straight from resources.
        playbackList.key = "Audio488372/playlist_921145_495624_488372";
        playbackList.source = Playlist.PlaylistSource.AUTOMATIC;
        playbackList.shuffleMode = getShuffleMode();
        playbackList.repeatMode = getRepeatMode();
        playbackList.ownerClassName = getClass().getName();
        Audio488372_PlaylistManager.setCurrentPlaylist(playbackList.build());

        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488372_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488372_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488372_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488372_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488372_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current list to the recycler, creating the adapter on the first call, restores the
     * saved scroll row, and then starts any pending autoplay if the service is bound.
     */
    private final void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap the list, which keeps the adapter instance.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter itemAdapter = new PlaylistAdapter(this, 
                this, this, playlist, 
                R.layout.audio_list_row_audio488372);
            recyclerView.setAdapter(itemAdapter);
        }
        else {
            final PlaylistAdapter itemAdapter2 = (PlaylistAdapter)recyclerView.getAdapter();
            if (itemAdapter2 != null) {
                itemAdapter2.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState to these per-activity preferences, and reads
        // as 0 if it was never saved.
        final SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than the ||, so this plays when the service is stopped,
                // or when it is paused on a different list. A service that is playing, or paused
                // on this same list, is left alone, so a playing track is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The index is consumed even when playback was not started, so a later refresh
                // does not start it after all.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared whenever the list and the service are both present, whether or not a track
            // started.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file of getPreferences(0), which
     * holds the list position and player state.
     */
    private final SharedPreferences getPrefs() {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode and defaults to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The list and
     * service fallbacks below are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            final String prefMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefMode);
        }
        else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            final String prefShuffle = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefShuffle);
        }
        else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index when
     * there is a list. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so position 0 is stored
            // instead.
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as this screen by isSameAs, whether or not audio
     * is actually playing. Most service controls and all service broadcasts are gated on it.
     */
    private final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M), and earlier versions always get true here.
     */
    private final boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite((Context)this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private final boolean hasPhone() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Expands the refresh action view at once when the menu item exists. Otherwise
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private final void showRefreshAction() {
        boolean showAction;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showAction = false;
        }
        else {
            showAction = true;
        }
        startProgressWhenReady = showAction;
    }

    /**
     * Also clears the deferred flag, so a menu built later starts with the action collapsed.
     */
    private final void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. While this screen's list is in the service, it
     * enables seeking and sets the range, position, time texts and title. Otherwise it resets
     * everything to 0:00 and the no_track title, stops the blink and redraws the rows. The seek
     * bar is looked up again on every call, because onStop clears it.
     */
    private final void updateControls() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when none is shown or it still reads no_track, so
                    // an error message set by AudioServiceReceiver stays in place.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = null;
                    final int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormat.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    final int totalTime = audioService.getDuration();
                    String totalTimeText = null;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormat.format(totalTime);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    // Starts the once-a-second polling in progressUpdater while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // this list is playing, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // Neither a service nor this list is playing, so the controls show the empty state
                // and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current list with the manager and asks it to write the JSON file. It runs
     * after a load and in onStop.
     */
    private final void savePlaylist() {
        final Intent intent = new Intent("com.talranix.gigi.Audio488372.PlaylistManager.action.SAVE", null, this, 
            Audio488372_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488372_playlist.json");
        Audio488372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping forces the time view visible, since the blink may have left it hidden. Nothing
     * happens while currentTimeView has not yet been looked up.
     */
    private final void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488372_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the material key to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedBoolHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If access is now granted and a request is
     * pending, it continues through the storage permission check; if access is still missing, the
     * pending request is dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        checkPermissionAndSetSound(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks on the control-bar buttons by view id. A null view returns at once.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play gives the local list to the service and plays its current index, or index 0 when
        // there is no list, with PLAYER_TYPE 0 as onStart also sends.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whatever list it holds.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this list. Otherwise
            // they move the local selection and redraw the rows without starting playback.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle. SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL.
            final Playlist.ShuffleMode curStatus = getShuffleMode();
            if (curStatus == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            final Playlist.RepeatMode curStatus2 = getRepeatMode();
            switch (curStatus2) {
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

    /**
     * Handles long-press choices. The item id is the row position set in onCreateItemContextMenu,
     * and -1 marks an entry built elsewhere, which goes to the superclass. A known group whose
     * checks fail breaks out of the switch and still returns true, so only unknown groups reach
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound groups first need write-settings access. With it they go on to the
                    // storage permission check; without it, the settings screen is requested with
                    // the same group and position.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND, 
                            position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_GROUP_SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_SET_AS_ALARM_SOUND, 
                            position);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An item with neither title nor URI is still shared, using the
                            // app-name text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults
                                    .getAppName(this, appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded here. When CANCELABLE_DIALOG is prepared,
                        // onPrepareDialog reads pendingItem and starts the info task that fits it.
                        pendingItem = audioItem;
                        showDialog(CANCELABLE_DIALOG);
                    }
                }
                return true;

            // Download, then play: only downloadable items that are not live streams qualify. A
            // play intent for this position is built, carrying the list id and a PendingIntent
            // that reloads the playlist. It is then wrapped in a PendingIntent and handed to the
            // cache download.
            case CONTEXT_GROUP_PLAY_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // copy is the same object as playlist, not a duplicate.
                        final int requestCode = RequestCodes.next();
                        final Playlist copy = playlist;
                        final String title = audioItem.title;
                        final Intent intent = new Intent("com.talranix.gigi.audio.action.PLAY", null, 
                            this, AudioService.class);
                        intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
                        intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (copy != null) {
                            intent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", 
                                copy.id);
                        }
                        intent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio488372_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.talranix.gigi.extra.TITLE", title);
                        }

                        final Intent loadPlaylistIntent = Audio488372_PlaylistManager.createLoadIntent(this, 
                            "Audio488372_playlist.json");
                        intent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, 
                            intent, 0);
                        // With the cache service bound, the play PendingIntent goes straight to
                        // downloadAudio. Otherwise it travels as the AUTOPLAY_INTENT extra of a
                        // DOWNLOAD intent. A null PendingIntent shows an error toast instead.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, 
                                    playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", 
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download only: a direct call when the cache service is bound, or else a DOWNLOAD
            // intent with AUTOPLAY false.
            case CONTEXT_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Needs the bound cache service. Without it the choice falls out of the switch and is
            // consumed with no effect.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // play the selected track
            case 14:
            case 15:
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only to the row that is current in the list the service is
            // playing. Other rows fall through with no effect.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets a track's resume point to 0. For the current row of the playing list, the
            // player also seeks to 0. For any other row, only the cache progress is cleared, which
            // needs the cache service. The rows redraw only when something changed.
            case CONTEXT_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the item's cached file, directly when the cache service is bound, or else
            // through a DELETE intent to AudioCacheService.
            case CONTEXT_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, 
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores the dialog and
     * title state. It then gets a playlist in one of three ways: from the manager when the
     * resources mark it expandable, straight from resources otherwise, or by waiting when the
     * manager is already expanding.
     */
    @Override
    public void onCreate(final Bundle instance) {
        super.onCreate(instance);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488372_activity_title);
        // The stub is replaced by the music_controls layout. setInflatedId(-1), the value of
        // View.NO_ID, lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(8);
            }
        }

        // Every control routes clicks to this activity's onClick, which dispatches on view id.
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
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so they
        // need no relayout of the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        // A saved pendingItem means an info fetch was cut off by recreation. hasTrackInfoTask then
        // forces a fresh playlist load with a limit of 0.
        boolean hasTrackInfoTask = false;
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem)instance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfoTask = true;
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra, or -1 when absent. refreshAdapter or onServiceConnected
            // plays it once both the list and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already expanding, whether the list is expandable is decided from
        // the track types and files arrays.
        if (!Audio488372_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Audio488372_track_types, 
                R.array.Audio488372_track_files);
            if (playlistExpandable) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. With track info showing or
                // pending, 0 is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || hasTrackInfoTask) {
                    maxAge = 0L;
                }
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored modes and shown straight away.
                Playlist.PlaylistExpander playbackList = 
                    new Playlist.PlaylistExpander(this);
                playbackList.key = "Audio488372/playlist_921145_495624_488372";
                Playlist.PlaylistExpander playbackList2 = 
                    playbackList.fromResources(this, 
                    R.array.Audio488372_track_files, 
                    R.array.Audio488372_track_titles, 
                    R.array.Audio488372_track_descriptions, 
                    R.array.Audio488372_track_types);
                playbackList2.source = Playlist.PlaylistSource.AUTOMATIC;
                playbackList2.shuffleMode = getShuffleMode();
                playbackList2.repeatMode = getRepeatMode();
                playbackList2.ownerClassName = getClass().getName();
                playlist = playbackList2.build();
                refreshAdapter();
            }
        }
        else {
            // While expansion is under way, a fresh start recomputes both flags, and a restored
            // activity keeps its saved values. The refresh action shows if a load is in progress.
            if (instance == null) {
                needRefreshAction = Playlist.isExpandable(this, 
                    R.array.Audio488372_track_types, 
                    R.array.Audio488372_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio488372_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adContentLayout = ((LinearLayout)
            findViewById(R.id.contentAdLayout));
        AdHelper.loadAd(this, adContentLayout);
        // The rotation at creation is kept in lastRotation.
        final WindowManager wm = (WindowManager)getSystemService("window");
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme path. onToolbarSwatchReady later calls this again with the
        // swatch text color.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG wraps a newly inflated audio_track_info view, kept in trackInfoView for
     * onPrepareDialog, and OK or a cancel clears showingTrackInfo. CANCELABLE_DIALOG is an
     * indeterminate progress dialog whose cancel stops the pending info task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                }).create();
            case CANCELABLE_DIALOG:
                ProgressDialog dialog = 
                    new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancels only while a task is pending. Once showTrackInfo or a callback
                        // has cleared pendingTask, a cancel does nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(CANCELABLE_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an action only when shareAsAction is set. The refresh item is kept
     * only when needRefreshAction is set, and a deferred startProgressWhenReady is honoured now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The share action also gets the share icon.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        final LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContentLayout);
    }

    /**
     * Cancels any running info task, stops the blink timer and drops the references to the pending
     * item and the service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options-menu choices. result stays true unless a branch asks the superclass and
     * returns its answer.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh stores the scroll row and player state first, then expands the list again
            // from resources.
            case R.id.refresh:
                savePlaybackState();
                this.expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a list. Without one the superclass handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                result = super.onOptionsItemSelected(item);
                break;
            // Share text prefers the service's now-playing text, plus the URI for remote items.
            // Without a service track it describes the list's current item, and an empty result
            // falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }
                final Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent2);
                break;
            // Shuffle items set the mode, and then the superclass also sees the item and its
            // result is returned.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Stores the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * TRACK_INFO_DIALOG fills the title and shows each section (artist, album, year, stream stats,
     * description) only when its text is non-empty. A section otherwise hides its heading, line
     * and text together. CANCELABLE_DIALOG starts the info task that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs only while info is flagged as showing and the view exists. Otherwise the
                // dialog keeps whatever content it had.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }
                // An empty or null title shows the track_has_no_title string, and each following
                // section uses the same show-or-hide pattern.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (underline != null) {
                        underline.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (underline != null) {
                        underline.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (underline != null) {
                        underline.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (underline != null) {
                        underline.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (underline != null) {
                        underline.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (underline != null) {
                        underline.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (underline != null) {
                        underline.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (underline != null) {
                        underline.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(0);
                    }
                    if (underline != null) {
                        underline.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(0);
                        // Posted, so the saved offset is applied after the text has been laid out.
                        final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (header != null) {
                        header.setVisibility(8);
                    }
                    if (underline != null) {
                        underline.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
                break;
            case CANCELABLE_DIALOG : 
                // A null pendingItem skips the tasks and posts TrackInfoToastRunnable instead.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    final boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // For live streams, a URL equal to lastBadHtml goes straight to an empty
                        // info dialog without a network query. Any other URL starts
                        // ShoutcastInfoTask.
                        final boolean hasItem = isNewTrackInfo(audioItem.uri);
                        if (!hasItem) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        else {
                            pendingItem = audioItem;
                            ShoutcastInfoTask streamInfoTask = 
                                new ShoutcastInfoTask(new ShoutcastDownloadListener(this, audioItem));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                        break;
                    }
                    // Tracks that are not live streams report through TrackInfoLoadedCallback.
                    // Assets use AssetInfoTask and other items use StreamInfoTask with their URI.
                    pendingItem = audioItem;
                    final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, audioItem);
                    boolean isAsset = audioItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetInfoTask = 
                            new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example, folder music and uri a.mp3 open music/a.mp3.
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                        break;
                    }
                    StreamInfoTask remoteTrackInfoTask = 
                        new StreamInfoTask(listener);
                    pendingTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(new String[] { audioItem.uri });
                    break;
                }
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleHeader = menu.findItem(R.id.shuffle_mode);
        if (shuffleHeader != null) {
            final SubMenu shuffleMenu = shuffleHeader.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleItem = shuffleMenu.findItem((shuffleMode != 
                    Playlist.ShuffleMode.SEQUENTIAL) ? 
                    R.id.shuffle_mode_on : 
                    R.id.shuffle_mode_off);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatHeader = menu.findItem(R.id.repeat_mode);
        if (repeatHeader != null) {
            final SubMenu repeatMenu = repeatHeader.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the context group from checkPermissionAndSetSound. A grant sets that sound
     * for the row stored in pendingRequestType. Denials and unknown codes only clear the pending
     * pair, which is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, 
                                           final int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_SET_AS_RINGTONE :
                // 0 is PackageManager.PERMISSION_GRANTED, and an empty result array counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_SET_AS_NOTIFICATION_SOUND :
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_SET_AS_ALARM_SOUND :
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable lists, acts on the manager's last recorded status: EXPANDED triggers a new
     * expansion, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio488372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate restores. The scroll offset is read
     * live from the dialog's scroll view only while the dialog shows; otherwise the key is left
     * out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle instance) {
        super.onSaveInstanceState(instance);
        if (pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingItem);
        }
        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Copying the live offset into trackInfoScrollY also keeps the field current for a later
        // onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, registers the three local
     * receivers, and refreshes the controls. Until the connection arrives, updateControls shows
     * the empty state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // A START intent is used for binding, with PLAYER_TYPE 0 as the play paths send.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio filter covers state, now-playing text, position, track change and error
        // broadcasts. All three filters also add the DEFAULT category.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.talranix.gigi.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, 
                    audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters each receiver and forgets the cached views. hideRefreshAction also
     * clears the deferred refresh flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while a save is in progress, so two saves do not overlap.
        if (playlistExpandable && !Audio488372_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, and both flags are cleared so onStart binds afresh.
        if (serviceBound || bindRequested) {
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These are looked up again after the next start, which may bring a rebuilt layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A real swatch color (not -1) colors the control bar background. The text color always
     * re-tints the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor; 
            final LinearLayout musicControls = (LinearLayout)
                findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout for the superclass to set.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talranix.gigi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager replies. A loaded or expanded list replaces playlist, takes the
     * stored modes, is synced to the service and shown. A load is also saved and refreshes the
     * controls, an expansion hides the refresh action, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean sameAsServiceCurrentList = false;
            final boolean hasAudioService = audioService != null;

            if ("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list or
                // holds the old local one, in which case the service is then given the new list.
                if (hasAudioService) {
                    sameAsServiceCurrentList = (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSameAs(playlist));
                }
                // Modes are read from preferences before the swap, so the new list carries the
                // user's stored choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio488372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // This flag can be true only with a service present, so audioService is
                    // non-null here.
                    if (sameAsServiceCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from resources.
                expandPlaylist();
            }
            else if ("com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the load branch: decide against the old list, swap, sync, show. It
                // does not save or refresh the controls here.
                if (hasAudioService) {
                    sameAsServiceCurrentList = (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSameAs(playlist));
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio488372_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (sameAsServiceCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.talranix.gigi.Audio488372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.talranix.gigi.Audio488372.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR. PLAYLIST_SAVED does nothing. Of the error statuses only
                // ERROR_EXPANDING acts, and valueOf throws for a status name that is not a
                // PlaylistStatus.
                final String status = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // cache broadcasts need no handling here
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, but only while the service plays this
     * screen's list, so playback started from another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause early, stops any blink and resets the bar and time to
                    // zero while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full updateControls, which also restarts the position
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so each row reflects the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and the time text to the reported position. Without a seek bar,
                // nothing happens.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String position = TimeFormat.format(seekPosition);
                    setCurrentTimeText(position);
                }
            }
            else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is blanked, unless the title already reads no_track.
                final String nowPlayingText = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                String text = "";
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;
                    if (audioService != null && audioService.getState() == 
                        AudioService.PlaybackState.Stopped && statusText != null && 
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)
                && "com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is matched but needs nothing. An ERROR message replaces the title.
                final String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it without a check. All the
         * work reads the activity's fields through it.
         */
        Audio488372 activity;

        @Override
        protected final Object doInBackground(Object[] input) {
            final Playlist playlist = activity.playlist;
            boolean updated = false;
            // Nothing happens without both a list and a bound cache service, and the result is
            // then false.
            if (playlist != null && activity.audioCacheService != null) {
                // A cached file counts as present only while NetworkState reports the storage
                // available. Queued downloads resume only while it allows downloads.
                final boolean allowCacheReads = NetworkState.isStorageAvailable();
                final boolean allowDownloads = NetworkState.isDownloadAllowed();
                // With the player bound, each item's cache record is matched against the disk and
                // against playback. Without the player, only the disk checks run.
                if (activity.audioService != null) {
                    // When the service plays another list, serviceAudioItem is AudioItem.empty().
                    // isServiceAudioItem is only ever used together with isSameAudio.
                    final boolean isSameAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem serviceAudioItem;
                    if (isSameAudio) {
                        serviceAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceAudioItem = AudioItem.empty();
                    }
                    final int size = activity.playlist.size();
                    // Stops early once cancelled, since onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            final String remoteUri = audio.uri;
                            final boolean isServiceAudioItem = audio.isSameAs(serviceAudioItem);
                            if (activity.audioCacheService.containsItem(remoteUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(remoteUri);
                                // A record flagged downloaded whose file is missing, or whose
                                // storage is unavailable, is unflagged. A DOWNLOADED state without
                                // the flag is flagged when the file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    boolean onSdCard = allowCacheReads && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!onSdCard) {
                                        activity.audioCacheService.setDownloaded(remoteUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean onSdCard = allowCacheReads && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (onSdCard) {
                                        activity.audioCacheService.setDownloaded(remoteUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(remoteUri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // QUEUED items restart their download when downloads are allowed.
                                // PLAYING or STREAMING marks on anything but the service's current
                                // item become STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.audioCacheService.download(audio.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameAudio || !isServiceAudioItem)) {
                                    activity.audioCacheService.setItemStatus(remoteUri, 
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item of the playing list gets PLAYING, STREAMING or
                            // PAUSED from the service. A stopped service leaves that record as it
                            // is.
                            if (isSameAudio && isServiceAudioItem) {
                                final CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(remoteUri, playingState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flags are matched against the files.
                    // The continue checks skip records already in step, so updated is set only for
                    // records that changed.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            final String location = audio.uri;
                            if (activity.audioCacheService.containsItem(location)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    boolean onSdCard = allowCacheReads && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (onSdCard) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean onSdCard = allowCacheReads && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (onSdCard) {
                                        activity.audioCacheService.setDownloaded(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, 
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed flag that onPostExecute reads to decide whether to redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object output) {
            Boolean b = (Boolean)output;
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends live-stream info to showTrackInfo. An error shows the same dialog with empty stats, so
     * the user always gets a result.
     */
    static final class ShoutcastDownloadListener implements ShoutcastInfoTask.DownloadListener {
        final Audio488372 audio;
        final AudioItem item;

        ShoutcastDownloadListener(Audio488372 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info) {
            audio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String badHtml, int error) {
            // Only errors -3 and -1 keep the returned HTML. Other codes do not store it.
            if (error == -3 || error == -1) {
                audio.lastBadHtml = badHtml;
            }
            audio.showTrackInfo(item, ShoutcastInfo.empty());
        }

    }

    /**
     * Receives file or asset metadata and repeats showTrackInfo's steps without posting to the
     * handler. It uses the literals 3 and 2 for CANCELABLE_DIALOG and TRACK_INFO_DIALOG.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio488372 audio;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio488372 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(3);
            audio.resetTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            // A null info blanks artist, album and year, and onPrepareDialog then hides those
            // sections.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // File tracks have no stream stats, so that section stays hidden.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.applyTrackInfoFields();
            audio.showingTrackInfo = true;
            audio.refreshTrackInfoViews();
            audio.showDialog(2);
        }

    }
}
