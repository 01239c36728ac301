/*
 * Shows one fixed list of audio tracks, drives playback through a bound AudioService and manages
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved as JSON by Audio488299_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver picks up. Button and menu actions become
 * intents to the player service, and its state broadcasts come back through AudioServiceReceiver
 * to refresh the seek bar, title and buttons. Shuffle and repeat modes live in shared preferences
 * and are pushed into both the activity's playlist and the service's playlist. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the two must stay paired.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport buttons and the mode indicators. It also takes
 * row clicks and row context menus from PlaylistAdapter, which receives this activity as both
 * listeners in updatePlaylistView.
 */
public class Audio488299 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultState = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults, and the share fallback passes
     * it to AppDefaults.getAppName.
     */
    int appNameId = -1;
    /**
     * Carries the chosen sound type (1 ringtone, 2 notification, 3 alarm) across the
     * write-settings screen and the storage permission request, together with pendingTrackIndex.
     * -1 in either means nothing is pending, and every accept, refuse or cancel path sets both
     * back to -1.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * used at most once, either by onServiceConnected or by updatePlaylistView, whichever runs
     * with a playlist and a service first, and it is reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;
    /**
     * Starting tint used until applyTheme replaces it from the toolbar theme or the swatch title
     * colour; inactiveColor gets the same starting value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding is set before bindService is called and serviceBound only once the connection
     * arrives. onStop unbinds when either is true, so a bind still in flight is released, and
     * onStart skips binding while either is set, which prevents a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument during construction of the activity, so it posts to the main
     * thread; showTrackInfo relies on this to touch dialogs from background callbacks.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcast;
    /**
     * Only recorded in onCreate from the default display.
     */
    private int rotation = -1;
    /**
     * Cancelled and dropped in onStop so a sync running in the background cannot update the list
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the player service once bindService completes. It reconciles the service's playlist
     * with this activity's playlist and then starts any pending auto-play.
     */
    private ServiceConnection playerServiceConnection =
            new ServiceConnection() {
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    // serviceRef.get() may yield null, which is why every later use in this
                    // callback checks audioService first.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    updateControls();

                    // A paused track from this playlist makes the elapsed time blink, so the
                    // paused state is visible right after rebinding.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();

                    if (playlist != null && audioService != null) {
                        Playlist currentServicePlaylist = audioService.getPlaylist();
                        // An empty service takes this playlist as its queue without starting
                        // playback, so a later play intent has something to play.
                        if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        }
                        else if (playlist.isSameAs(currentServicePlaylist)) {
                            playlist = currentServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(currentServicePlaylist);
                        }

                        // An explicit auto-play track wins over a pending resume. Both are cleared
                        // here, so updatePlaylistView will not start playback a second time.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            resumePending = false;
                        }
                        else
                        if (resumePending) {
                            playTrack(0);
                            resumePending = false;
                        }
                    }

                    updateModeIndicators();
                }

                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    private boolean cacheServiceBound;
    private CacheConnection cacheListener;
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheServiceBound = true;
                    // The cache service is first switched to the file "audio_cache.dat" and then
                    // merges "Audio488299_cache.dat"; the calls run in that order on every
                    // connection.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.mergeCache("Audio488299_cache.dat");
                }

                public final void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    cacheListener = null;
                }
            };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startBlink runs it
     * while playback is paused, and resetBlink stops it and forces the view visible again.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(
                    new Runnable() {
                        public final void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying() is true, so a
     * pause or stop ends the polling without an explicit cancel, and updateControls starts it
     * again.
     */
    private Runnable progressRunnable =
            new Runnable() {
                public final void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the service has no position, and the label then shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            };


    /**
     * Asks the shared checker with the key "material"; the result decides whether the parent
     * activity can be reached.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on view id. Play, pause and stop always go to the service as intents. Previous
     * and next go to the service only when it is playing this playlist; otherwise they just move
     * the local cursor and redraw the list so the highlighted row changes. A null view or an
     * unknown id does nothing.
     */
    public void onClick(View v) {
        if (v == null)
            return;
        int i = v.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The action string and the target class both come from the bound service
                // instance, so the intent reaches the same service class that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the playlist's current index, or 0 with no playlist; this index is
                // sent as the TRACK_INDEX extra.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.prev) {
            // When the service is idle or busy with another playlist, the step only moves this
            // playlist's cursor and nothing is played.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (i == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; any mode other than
            // SEQUENTIAL counts as on and goes back to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, saving each step and
            // showing its message as a toast.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id encodes the row position; onContextItemSelected decodes both.
     * Nothing is added for a null playlist or an out-of-range position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the menu gets a
            // generic header and only the sound and share entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices whose phone type is not NONE, because
        // setRingtone refuses ringtones elsewhere.
        if (allowRingtone && isCellularDevice())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (allowNotification)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarm)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the track index and the group id is the action. An id of -1 or an unknown
     * group goes to super; every handled group returns true, even when its guards let nothing
     * happen.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // -1 marks a menu entry that does not belong to a track row, so the base class handles it.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs two grants in order: system settings write access first,
                // then storage permission. When settings cannot be written yet, the system
                // settings screen comes first, and onActivityResult resumes with the storage step.
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // The share text for a row comes from getNowPlayingText; when that yields "" it
                // falls back to "listening to" with the app name.
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String subject = getNowPlayingText(currentItem);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackItem to start the lookup task and onSaveInstanceState keeps
                        // it across recreation.
                        pendingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    // Only a downloadable item that is not a live stream can be cached and played.
                    // The request code from RequestCodes.next() keeps the play PendingIntent apart
                    // from others for the same service.
                    if (currentItem != null)
                        if (currentItem.isDownloadable())
                            if (!currentItem.type.isLiveStream()) {
                                int playIntentRequestCode = RequestCodes.next();
                                if (playCachedTrack(currentItem, trackIndex, playIntentRequestCode)) {
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                        if (currentItem.isDownloadable())
                            if (!currentItem.type.isLiveStream())
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise an explicit DOWNLOAD intent starts the
                                    // service with AUTOPLAY false, so nothing plays when it
                                    // finishes.
                                    audioCacheService.download(currentItem.uri);
                                } else {
                                    Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talranix.gigi.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing; a pause chosen on any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resetting progress on the current track also seeks the player to 0. For any
                    // other track only the cache service's stored progress is reset, and nothing
                    // happens to that track if the cache service is not bound.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean needRefresh = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        needRefresh = true;
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    } else {
                        if (audioCacheService != null) {
                            needRefresh = true;
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // When the cache service is bound the file is deleted directly; otherwise
                        // a DELETE intent with the track uri starts the service to do it.
                        if (audioCacheService != null)
                            audioCacheService.deleteFromCache(currentItem.uri);
                        else {
                            Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Menu actions fall back to super only when handled stays false. The two shuffle entries apply
     * the mode but still leave handled false, so their return value is whatever super reports; the
     * repeat entries are handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.share: {
                String message = "";
                // Service first: "listening to <title>" unless the title is empty or is the
                // no-track text, then a space and the uri for a remote item. Example: title "Song"
                // with a remote uri gives the formatted title, a space and that uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else {
                    // With no track in the service, the local playlist's current item is described
                    // through getNowPlayingText, which may also yield "".
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to <app name>", so the share sheet always
                // gets some text.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so updatePlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made through the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int currentModeItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentModeItem = submenu.findItem(currentModeItemId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF is the default, so any repeat mode not matched by the switch checks the
                // "off" entry.
                int currentModeItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        currentModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentModeItem = submenu.findItem(currentModeItemId);
                if (currentModeItem != null)
                    currentModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text: the title, then the non-empty artist, album and year in parentheses,
     * then the uri when shareable, all wrapped in R.string.listening_to. For title "T", artist
     * "A", album "B" and year "Y" this gives "T (A, B, Y)". With no artist it gives "T (B, Y)";
     * with only a year, "T (Y)". With no title the uri alone is used, and a null item or empty
     * text gives "".
     */
    private String getNowPlayingText(AudioItem currentItem) {
        // Starts empty so a null item or an item with neither title nor uri gives "" instead of a
        // "listening to" line.
        String trackTitle = "";
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                trackTitle = currentItem.title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean added = false;
                if (artist != null && artist.length() > 0) {
                    trackTitle += " (";
                    trackTitle += artist;
                    trackTitle += album != null && album.length() > 0 ? ", " + album : "";
                    trackTitle += year != null && year.length() > 0 ? ", " + year : "";
                    added = true;
                }
                if (!added) {
                    if (album != null && album.length() > 0) {
                        trackTitle += " (";
                        trackTitle += album;
                        trackTitle += year != null && year.length() > 0 ? ", " + year : "";
                        added = true;
                    }
                    if (!added) {
                        if (year != null && year.length() > 0) {
                            trackTitle += " (";
                            trackTitle += year;
                            added = true;
                        }
                    }
                }
                if (added)
                    trackTitle += ")";
                // A remote item gets its uri after a space. Example: title "T" with year "Y" on a
                // remote item gives "T (Y) " followed by the uri.
                if (currentItem.isRemote())
                    trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + currentItem.uri;
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                trackTitle = currentItem.uri;
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Stores the chosen sound type and track before asking, because the answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The request code passed to the
     * system is the sound type itself, 1, 2 or 3.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage permission already granted, the sound is set at once and the pending pair
        // is cleared; otherwise the user either sees a rationale dialog first or is asked
        // directly.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale dialog's listener runs later, so it reads
                                        // the stored field as the request code; the result
                                        // dispatch in onRequestPermissionsResult matches on that
                                        // code.
                                        ActivityCompat.requestPermissions(
                                                Audio488299.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio488299.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio488299.this.requestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Audio488299.this.requestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio488299.this.requestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the stored type to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after setting, so a later permission result cannot repeat the action.
            this.requestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio488299_playlist.json" with the given maximum
     * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
     * an expansion. Example: onRestart passes DateUtils.DAY_IN_MILLIS (86,400,000 ms).
     */
    private void loadPlaylistManager(long maxAgeMillis) {
        Intent intent = new Intent("com.talranix.gigi.Audio488299.PlaylistManager.action.LOAD", null, this, Audio488299_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488299_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Content of the track info dialog (id 2). onSaveInstanceState saves these fields and onCreate
     * reads them back, so the dialog reappears with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up. Non-null means
     * a lookup is pending; it is saved as a Parcelable under "GettingTrackInfo" so onPrepareDialog
     * can restart the lookup after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html". A live stream whose uri equals this value skips the stream query
     * and shows empty stream info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean resumePending;
    private boolean retaining;

    /**
     * Fills the dialog fields from the item and optional stream info. Artist, album and year are
     * always set to "" here, so onPrepareDialog hides those sections, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcast) {
        String shoutcastString;
        // The comparison is by reference with the instance returned by ShoutcastInfo.empty(), so
        // only that exact instance counts as having no stream info.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String nowPlaying = shoutcast.getSongTitle();
            trackInfoTitle = nowPlaying.length() > 0 ? audioItem.title + newline + newline + shoutcast.getSongTitle() : audioItem.title;
            String languageName = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastString = languageName + newline;
            String languageCall = getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
            shoutcastString += languageCall + newline;
            languageCall = getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
            shoutcastString += languageCall + newline;
            languageCall = getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
            shoutcastString += languageCall + newline;
            languageCall = getString(R.string.metadata_bitrate, shoutcast.bitrate);
            shoutcastString += languageCall;
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        // Empty strings, not null, so onPrepareDialog hides these three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from a lookup callback off the main thread. The task and pending item are
     * cleared at once so a cancel or save no longer sees them, while the dialog work is posted to
     * the main-thread handler: close the progress dialog, fill the fields, reset the scroll and
     * show dialog 2.
     */
    void showTrackInfo(AudioItem trackInfoItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // removeDialog(3) runs before showDialog(2) so the progress dialog is discarded, and the
        // next info request builds a fresh one through onCreateDialog.
        if (handler != null)
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(trackInfoItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(trackInfoItem.uri);
                }
            });
    }

    /**
     * The steps of showTrackInfo that the tag and fallback listeners take one by one.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * Tints the shuffle button for the given mode and returns quietly when the control bar has no
     * such view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        Resources resources = getResources();
        // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other
        // value reset the drawable and use the inactive tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * indicator and commits the mode name under "PLAYLIST_MODE". Callers from the options menu
     * pass a null message, so no toast is shown for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different instance of the playlist, or another activity's
        // playlist entirely, so its mode is set separately.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After onServiceConnected adopts the service's instance both references point to
                // the same list, and hasSameOrder then keeps it from being shuffled a second time.
                boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!same)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit() writes synchronously, so getShuffleMode reads the new value right after this
        // returns.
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
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        Resources resources = getResources();
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * name is then committed under "REPEAT_MODE", where getRepeatMode reads it first.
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
     * The same click listener serves both buttons, so each caller switches on which button was
     * pressed; backing out of the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is visible only when show is true and the service is playing this playlist;
     * in every other case the play button is visible. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the cache service for the local path of the cache file name and checks that it exists.
     * Without a bound cache service or with an empty name it returns false.
     */
    private boolean isFileCached(String filename) {
        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                String localName = audioCacheService.getFilePath(filename);
                File file = new File(localName);
                if (file.exists())
                    return true;
            }
        }
        return false;
    }

    /**
     * Null never differs, so a null uri never triggers a stream query. Because lastBadHtml starts
     * null, every non-null uri differs until a value is stored.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Returns true when the play request could be handed to the cache service.
    private boolean playCachedTrack(AudioItem audioItem, int trackIndex, int playIntentRequestCode) {
        // The play intent is wrapped in a PendingIntent and handed to the cache service, which can
        // start playback after the download. A bound service gets it through downloadAudio;
        // otherwise an explicit DOWNLOAD intent carries it with AUTOPLAY true.
        if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                int requestCode = playIntentRequestCode;
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                    playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488299_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
                Intent loadPlaylistIntent = Audio488299_PlaylistManager.createLoadIntent(this, "Audio488299_playlist.json");
                // The playlist reload intent travels along as a PendingIntent with its own fresh
                // request code, so the player service can reload this playlist on its own.
                playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                // PendingIntents whose intents match and whose request codes are equal are the
                // same token, and flags 0 keep the old extras. The distinct code passed by the
                // caller keeps this track's index and title from being replaced by an earlier
                // request.
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    return true;
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Inflates the list menu, shows the share action or removes it, and keeps the refresh item
     * only when a refresh is needed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // An expansion started before the menu existed set startProgressWhenReady, so the refresh
        // animation is started here once refreshItem exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This playlist counts as current only with a bound service whose playlist isSameAs this one.
     * Many controls check this before showing or changing playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService !=  null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is true; from 23 on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this))
                result = false;
        }
        return result;
    }

    /**
     * Stores the pending choice, then asks the user before opening the system screen for
     * write-settings access. The screen is started with request code 50, which onActivityResult
     * matches.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the system screen
                                // opens on this app's own setting.
                                intent.setData(Uri.parse("package:com.talranix.gigi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio488299.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                Audio488299.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio488299.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a choice
     * is still pending, the flow continues to the storage permission step; otherwise the choice is
     * dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since a dialog cancel in the meantime
                // resets them to -1.
                if (this.requestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(this.requestCode, pendingTrackIndex);
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 are the sound types used as request codes. Only a non-empty result whose
     * first entry is granted sets the sound; an empty result, as when the request is interrupted,
     * sets nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, including ones passed to super, so a
        // stale choice cannot be applied later.
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reconciles a newly loaded playlist with what the service is playing, then makes it the
     * service's queue. If the service plays a different playlist, it returns early and leaves that
     * queue alone.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The current-track search runs only when the service's playlist differs from the
                // activity's old playlist by isEqualTo while still being the same playlist by
                // isSameAs.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is really playing. Otherwise the new playlist is searched for
                    // that item, first by item and then by uri. Example: the playing item moved
                    // from index 3 to index 5 in the new list, so the index becomes 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            currentTrack = -1;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // Carries the service's playback state into the new playlist so the list rows show
                // the right state.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or plays the same one; the new instance
            // then replaces the service's queue.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the visible text instead of queueing a
     * toast for each change.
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
     * -1 means no colour was given; the active colour then comes from the text colour of the
     * toolbar theme, when that theme resolves.
     */
    private void applyTheme(int colorPrimary) {
        if (colorPrimary != -1)
            activeColor = colorPrimary;
        else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }

        // The inactive colour starts equal to the active one and is derived from it only when a
        // toolbar theme exists. The shuffle and repeat buttons get it, and updateModeIndicators
        // later retints them per mode.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        playButton = (ImageView) findViewById(R.id.prev);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.next);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playButton != null) {
            playButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (playButton != null) {
            playButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Counts as cellular unless TelephonyManager reports PHONE_TYPE_NONE; a device with no
     * TelephonyManager service is also treated as cellular.
     */
    private boolean isCellularDevice() {
        boolean isCellular = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                isCellular = false;
        return isCellular;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item,
     * then refuses a ringtone on a device without a phone radio. The item, the playlist folder and
     * the type go to SetRingtoneService, whose result broadcasts SetRingtoneReceiver takes.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds are still allowed on such devices; only
                        // TYPE_RINGTONE is refused.
                        if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Every caller here passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(typeNameId);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The index is set on the playlist and then read back through the adapter, so it must be an
     * adapter position. Nothing plays without a bound service or when the adapter has no item at
     * that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so this method must not run before onCreate has
        // finished.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again
                // with findViewById.
                trackTitleView = null;
                // If the service connection is not up yet, the same play intent is used to bind,
                // and onServiceConnected refreshes the controls when it arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * The stored preference wins, with OFF as its default name. The fallback chain of playlist,
     * then service, then OFF runs only when getPrefs returns null. A stored name that is not an
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the "PLAYLIST_MODE" preference with SEQUENTIAL as default, then
     * the playlist, the service and SEQUENTIAL when no preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Also keeps the text in statusText. Other code compares statusText with the no-track text,
     * and onSaveInstanceState saves it so onCreate can restore the title.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Publishes an empty playlist shell holding the key, source, modes and owner as the manager's
     * current playlist, then sends EXPAND with the four resource array ids. The manager fills it
     * and saves the file; PLAYLIST_EXPANDED then reads it back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.talranix.gigi.Audio488299.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488299_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488299/playlist_921145_495624_488299";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell must be set before startService, because the manager works on its current
        // playlist once the intent arrives.
        Audio488299_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488299_track_files);
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488299_track_titles);
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488299_track_descriptions);
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488299_track_types);
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488299_playlist.json");
        // Saving after expansion is why the EXPANDED handler in PlaylistManagerReceiver does not
        // call savePlaylist.
        playlistIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only switched to the new playlist. The list scrolls to
     * the "listIndex" saved by savePlaylistPosition, or to 0. A pending auto-play or resume runs
     * only when a playlist and a service both exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488299);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity, unlike getPrefs, which is shared by name.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service, autoPlayTrack and resumePending stay set, so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it never cuts off a track that is playing. The index is cleared either way. Example:
            // service paused on this same playlist, so nothing plays and autoPlayTrack becomes -1.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else {
            if (resumePending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else
                return;
        }
        resumePending = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up anew on every call, and
     * the method returns when the layout has none.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // With this playlist playing, the seek bar range becomes the track duration. The title is
        // replaced only when it is unset or shows the no-track text, so a newer title from a
        // broadcast is kept.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A -1 position or duration from the service shows as "0:00".
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // The listener seeks only for user drags and only while this playlist is still the
            // service's; the elapsed-time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar bar) {}

                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // When the service is missing or plays another playlist, everything resets to the idle
        // state, blinking stops and the list is redrawn without highlighted state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Publishes this playlist through the manager's static slot and then asks the manager to write
     * "Audio488299_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488299.PlaylistManager.action.SAVE", null, this, Audio488299_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488299_playlist.json");
        // Set before startService, so the manager finds this playlist when the SAVE intent is
        // handled.
        Audio488299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Only acts once currentTimeView has been looked up, since the timer's tick hides that view.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo, so the dialog is not restored after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress shown while track info is fetched; cancelling it stops the
            // running task.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so the next request builds a
                // new one. With no task running, only the progress dialog itself closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that will fill
     * them. This also runs when a managed dialog is shown again after recreation, so a restored
     * pending item restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown only when its field is non-empty,
            // and all three are hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is laid out could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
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
        } else if (id == 3) {
            // The choice of lookup depends on the item: live streams query stream status, assets
            // are read from the APK, and anything else is read from its uri. Each task is stored
            // in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the stream query and shows the dialog with
                    // empty stream info at once.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio488299ShoutcastHandler(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback metadataListener = new Audio488299TrackInfoHandler(this, item);
                // Asset paths are resolved under the playlist folder when it is non-empty.
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with a null or empty
                // folder it opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Audio488299EmptyInfoTask(this, item));
                        return;
                    }
                }
                // Remote and other non-asset tracks are read from their uri by StreamInfoTask,
                // with the same callback as assets.
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing pending, for example after a cancel: dismiss the progress dialog and tell
            // that no info could be had.
            if (handler != null)
                handler.post(new Audio488299ErrorToast(this));
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds the service and unregisters all three receivers. Cached views are
     * dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists go through the manager's JSON file; a playlist built from
        // resources is rebuilt in onCreate.
        if (playlistExpandable)
            if (!Audio488299_PlaylistManager.isSaving(this))
                savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only serviceBinding is set releases a bind whose connection has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Leaving these as null makes updateControls and setTrackTitle call findViewById again on
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Binds the player with the START action and registers the three local receivers, each only if
     * not already present. updateControls then shows the idle state until onServiceConnected
     * refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers live from onStart to onStop, so broadcasts sent while the activity is stopped
        // are missed; the refresh in onServiceConnected catches up after rebinding.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talranix.gigi.broadcast.STATE_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
        updateControls();
    }

    /**
     * For an expandable playlist the ad is refreshed and the manager's last status decides what
     * happens: EXPANDED re-expands, and SAVED reloads the file when it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488299_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistManager(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Saves the list scroll and playback position each time the activity goes to the background,
     * and resets retaining.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retaining = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar into its stub, wires the buttons and the list, restores saved
     * dialog and status state, then gets the playlist: built at once from resources, loaded
     * through the manager, or left to a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488299_activity_title);

        // The control bar lives in a ViewStub; when inflation yields nothing the stub is hidden,
        // and later lookups of the control views return null.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        // pauseAtStart becomes true when the info dialog was showing or a lookup was pending; a
        // manager load then asks for a maximum age of 0 instead of one day.
        boolean pauseAtStart = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pauseAtStart = showingTrackInfo;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pauseAtStart = pauseAtStart || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so nothing auto-plays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is not loading, this activity decides the source. A non-expandable
        // playlist is built synchronously here and shown at once.
        if (!Audio488299_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488299_track_types, R.array.Audio488299_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio488299/playlist_921145_495624_488299";
                expander = expander.fromResources(this, R.array.Audio488299_track_files,
                        R.array.Audio488299_track_titles,
                        R.array.Audio488299_track_descriptions,
                        R.array.Audio488299_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
            else {
                needRefresh = playlistExpandable;
                // Example: no dialog and no pending lookup gives DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms); otherwise 0 is passed.
                long maxAgeMillis = !showingTrackInfo && !pauseAtStart ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistManager(maxAgeMillis);
            }
        }
        else {
            // A load is already running, for example after recreation; the flags are recomputed
            // only on a fresh start, because a restored bundle already set them, and the animation
            // resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488299_track_types, R.array.Audio488299_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio488299_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        applyTheme(-1);
    }

    /**
     * Writes the keys that onCreate reads back. "GettingTrackInfo" is written only for a pending
     * lookup, and the scroll offset only while the info dialog shows, so onCreate otherwise reads
     * the default 0.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView, so the dialog reopens at
        // the spot the user had reached.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Preference file shared by name with any code that opens "com.talranix.gigi.AudioActivity",
     * holding the shuffle and repeat modes; the list position uses the activity's own preferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == RecyclerView.NO_POSITION)
                currentItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentItem);

                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Stops any info lookup and the blink timer, and drops the service reference before the
     * activity is destroyed.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause sets it back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its background; the title colour still
     * goes through applyTheme, which treats -1 as no colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(titleColor);
    }

    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * If the menu has not been created, the request is kept in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred start, so a menu created later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on storage and with
     * the player's state, on a background thread. It reads the playlist and both services through
     * owner, which must be set before execute. The Boolean result says whether any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio488299 owner;

        protected final void onCancelled() {
        }

        /**
         * Each loop checks isCancelled per item, so a cancel from onStop ends the work early.
         * Nothing happens without both a playlist and a bound cache service.
         */
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = owner.playlist;
            boolean contentChanged = false;
            if (activityPlaylist != null && owner.audioCacheService != null) {
                boolean isCacheEnabled = NetworkState.isStorageAvailable();
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean serviceIsPlayingActivityPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem servicePlayingItem = serviceIsPlayingActivityPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem activityItem = owner.playlist.getItem(i);
                        if (activityItem != null) {
                            String audioFileUrl = activityItem.uri;
                            boolean isCurrentSong = activityItem.isSameAs(servicePlayingItem);
                            // A downloaded flag whose file is missing, or whose storage is
                            // unavailable, is cleared. A DOWNLOADED state without the flag gets
                            // the flag when the file exists and becomes NONE otherwise.
                            if (owner.audioCacheService.containsItem(audioFileUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioFileUrl);
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && owner.isFileCached(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(audioFileUrl, false);
                                        contentChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setDownloaded(audioFileUrl, true);
                                    else
                                        owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.NONE);
                                    contentChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING mark on any item other than the player's current one
                                // becomes STOPPED.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (activityItem.isDownloadable() && !activityItem.type.isLiveStream())
                                        owner.audioCacheService.download(activityItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlayingActivityPlaylist || !isCurrentSong)) {
                                    owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED when paused; a stopped player leaves its mark
                            // unchanged.
                            if (serviceIsPlayingActivityPlaylist && isCurrentSong) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.PLAYING);
                                    contentChanged = true;
                                }
                                else {
                                    if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.PAUSED);
                                        contentChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file reconciliation runs; play states are
                    // left alone.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem activityItem = owner.playlist.getItem(i);
                        if (activityItem != null) {
                            String audioFileUrl = activityItem.uri;
                            if (owner.audioCacheService.containsItem(audioFileUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioFileUrl);
                                if (cacheItem.downloaded) {
                                    if (isCacheEnabled && owner.isFileCached(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setDownloaded(audioFileUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCacheEnabled && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setDownloaded(audioFileUrl, true);
                                    else
                                        owner.audioCacheService.setItemStatus(audioFileUrl, CacheItem.CacheState.NONE);
                                }
                                contentChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Returned as a boxed Boolean because the task uses raw Object parameters;
            // onPostExecute casts it back.
            return new Boolean(contentChanged);
        }

        /**
         * A cancelled task never redraws, and an unchanged result leaves the list alone.
         */
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean) result;
            if (isCancelled()) return;
            if (contentChanged)
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the control bar and the list. Everything is ignored while the
     * service plays another playlist, so another activity's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also ignored when the service is not bound, since isPlayingCurrentPlaylist needs
            // audioService.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a name that is not a PlaybackState constant
                // makes valueOf throw.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusName);
                switch (status) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;
                    // On stop the progress resets and blinking ends. A title other than the
                    // no-track text is blanked, so the finished track's name is not left showing.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        resetBlink();
                        // The no-track text itself is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }
                // Every state change redraws the list so the row of the current track shows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extra means position 0, and the seek bar and label show it.
                    int currentTime = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
            } else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, incoming
                // text is blanked unless the title already shows the no-track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's results: a loaded or expanded playlist replaces this activity's
     * list, a missing file starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's queue with
                // the old playlist. An empty service queue also counts as current, and the service
                // then takes the new list.
                boolean loadingCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    loadingCurrentPlaylist = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Stored preferences override the modes read from the file, so the user's last
                // shuffle and repeat choice survives a reload. The order matters: applyPlaylist
                // needs the new instance, and updateControls runs after the service has it.
                Playlist loadedPlaylist = Audio488299_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // When the service was on the old version of this playlist, or on none, the
                    // new instance becomes its queue.
                    if (loadingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            } else if ("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without savePlaylist, since the manager saves after
                // expanding. The spinner stops even when no playlist came back.
                boolean loadingCurrentPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    loadingCurrentPlaylist = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio488299_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (loadingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped on both success and failure of an expansion.
                stopRefreshAnimation();
            } else if ("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talranix.gigi.Audio488299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here; loading and saving errors are
                // accepted silently. An unknown status name makes valueOf throw.
                String statusName = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
