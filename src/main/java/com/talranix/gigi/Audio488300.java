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
 * Serves as its own button click listener and is passed to PlaylistAdapter as both the row click
 * and the row context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio488300 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    private Audio488300.CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Service object taken from the binder in playerConnection; it stays null until the service
     * connects and is set to null again in onDestroy, which is why nearly every use first checks
     * it.
     */
    private AudioService audioService;
    /**
     * Receiver for AudioService broadcasts; a non-null value means it is registered, which is how
     * onStart avoids registering it twice and onStop knows to unregister it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Set when cacheConnection connects; while it is null the cache menu actions fall back to
     * sending intents to AudioCacheService with startService.
     */
    private AudioCacheService audioCacheService;
    private CacheConnection cacheSession;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Holds the context-menu group of a pending sound request (1 ringtone, 2 notification, 3
     * alarm) while the user is sent to a permission prompt or the system settings screen; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track for that pending request, not a RingtoneManager
     * type; -1 means nothing is pending. The two fields are set and cleared together.
     */
    private int pendingRingtoneType = -1;
    
    /**
     * Set when bindService is called and reset in onStop; together with serviceBound it keeps
     * onStart from binding again while a bind is still waiting for onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    
    /**
     * Text shown in the track info dialog; fillTrackInfo writes these fields, onPrepareDialog
     * reads them, and they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    
    /**
     * Track whose info is being fetched while the progress dialog is up; it is parceled in
     * onSaveInstanceState, and onPrepareDialog starts the fetch for it again when the progress
     * dialog is rebuilt.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * sets it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved on recreation and reapplied after the description
     * text is set; showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the track arrays must be expanded by the manager service; the list then lives in
     * Audio488300_playlist.json, the refresh action is offered, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows and edits; PlaylistManagerReceiver, onServiceConnected and
     * onCreate can each replace the object, so a reference taken before those calls may no longer
     * be the shown list afterwards.
     */
    private Playlist playlist;
 
    /**
     * One checker shared by instances of this screen through a static field; isParentReachable
     * asks it with the "material" argument.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * Looked up in onCreate and then used without a null check by several methods, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppDefaults; the share texts pass it to
     * AppDefaults.getAppName.
     */
    int appNameId = -1;

    /**
     * Tint for icons and text that are in use; the start value stays until applyThemeColor finds a
     * toolbar theme or is given a color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColor derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Palette color last given to onToolbarSwatchReady, which also paints it on the control bar
     * background.
     */
    private int toolbarColor;
    
    /**
     * Visibility the next blink tick will apply; the tick applies it and then flips it, so the
     * time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // setCurrentTime caches this view on first use, so ticks before that lookup do
                    // nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Created with the looper of the thread that builds the activity, so posted runnables run on
     * the main thread after the current callback returns; showTrackInfo and the failure paths of
     * onPrepareDialog rely on that.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True when html is not null and differs from lastHtml; onPrepareDialog uses it on a live
     * stream's uri to choose between fetching fresh Shoutcast details and showing the dialog with
     * empty details. For example, with lastHtml equal to the stream uri the result is false and no
     * fetch starts.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE is treated as phoneless, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * WRITE_SETTINGS became a special permission granted through a settings screen in API 23;
     * before that it comes with the install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service reports playing, and returns early once onStop has set seekBar to
     * null, so pausing, stopping or leaving the screen ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            // -1 means the service has no position to report, so the label falls back to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Keeps the text in statusText even when the view cannot be found, because onSaveInstanceState
     * saves it and refreshPlayerUi and AudioServiceReceiver compare it with the no_track
     * placeholder.
     */
    private void setTitle(String title) {
        statusText = title;
        // The view is looked up lazily; onStop and playTrack set the cache to null so the next
        // call finds it again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when the service is bound and its list is the same playlist as this screen's by
     * isSameAs; the player bar, the seek bar and AudioServiceReceiver act on service state only
     * when this holds.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) &&
                (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writes the first fully visible row, the playlist's playback state and its current index to
     * this activity's private preferences; refreshList scrolls back to the stored row. It runs in
     * onPause and before a refresh so a rebuilt list opens at the same place.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is fully visible, as with an empty list, so 0 is
        // stored instead.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously and returns only after the write.
                editor.commit();
            }
        }
    }

    /**
     * A named file, unlike getPreferences, so the shuffle and repeat choices stored under
     * PLAYLIST_MODE and REPEAT_MODE are read from one place by the methods here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.talranix.gigi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when nothing is stored. Enum valueOf
     * throws IllegalArgumentException for an unknown name rather than returning null, so the
     * fallback to the playlist, then the service, then SEQUENTIAL runs only when getAppPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = preferences.getString("PLAYLIST_MODE", defaultName);
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Same order as getShuffleMode: the stored REPEAT_MODE name first with OFF as default, and the
     * playlist, service and OFF fallbacks only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String name = preferences.getString("REPEAT_MODE", defaultName);
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Yields "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488300_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static checker, with "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument it receives
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or outside the dialog goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
               setPositiveButton(android.R.string.ok, clickListener).
               setNegativeButton(android.R.string.cancel, clickListener).
               setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the current playlist, restores the saved scroll row and then runs any pending
     * autoplay. The first call creates the adapter with this activity as context and as both
     * listeners; later calls only swap the adapter's playlist. Autoplay needs the service, so when
     * it is not yet bound the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_audio488300);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row stored by savePlaybackState, 0 when nothing is stored.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                int track = -1;
                // Plays the track from the AutoPlayTrack extra only if the service is stopped, or
                // paused on a different list; a service paused on this same list keeps its place.
                // For example, with autoPlayTrack 2 and the service paused on this list, replacing
                // is false, track stays -1 and nothing plays. The field is reset to -1 either way,
                // so the extra is acted on once.
                if (autoPlayTrack >= 0) {
                    boolean replacing = true;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        replacing = false;
                    }
                    if (audioService.isStopped() || (audioService.isPaused() && replacing)) {
                        track = autoPlayTrack;
                    }
                    autoPlayTrack = -1;
                    if (track >= 0) {
                        playTrack(track);
                    }
                }
                else if (pendingAutoPlay) {
                    // Same rule as above, but the first track is started.
                    boolean replacing = true;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        replacing = false;
                    }
                    if (audioService.isStopped() || (audioService.isPaused() && replacing)) {
                        track = 0;
                    }
                    if (track >= 0) {
                        playTrack(track);
                    }
                }
                // Cleared once the service is there, whether or not a track was started.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed by
     * refreshList or onServiceConnected, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    /**
     * Saves the info dialog state, the spinner request, the expandable flag and the status text;
     * onCreate reads them back from its bundle rather than from onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // Saved so that a spinner requested before the menu existed is started once
        // onCreateOptionsMenu finds the refresh item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True when the refresh spinner was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu then starts it.
     */
    private boolean refreshSpinning;

    /**
     * Last text given to setTitle, compared with the no_track placeholder to tell a real title
     * from an empty bar.
     */
    private String statusText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a track info fetch still running and drops the service reference; the binding and
     * the receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Builds the player bar and list, restores saved state, then gets the playlist in one of three
     * ways: from resources at once, by asking the manager service to load it, or by waiting for a
     * load or expansion already running. Ads, the volume stream, the display rotation and the
     * theme tint are set last.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488300_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID makes the inflated root keep the id
        // from its own layout instead of taking one from the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached here and wired to onClick; getPlayButton and getPauseButton repeat
        // the same lazy lookup.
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

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it does not relayout itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet looked up.
        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending,
        // and that lifts the one-day freshness limit below.
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh screen starts with no pending autoplay of the first track; refreshList and
        // onServiceConnected clear it after use.
        pendingAutoPlay = false;

        // New work is started only when the manager is not already loading or expanding this list.
        if (!Audio488300_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio488300_track_types,
                            R.array.Audio488300_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipUpToDateCheck = showingTrackInfo || restoringTrackInfo;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; while dialog state is being
                // restored, 0 is passed instead.
                long maxAgeMs = 24L * 60L * 60L * 1000L;
                if (skipUpToDateCheck) {
                    maxAgeMs = 0L;
                }
                loadPlaylist(maxAgeMs);
            }
            else {
                // Lists that need no expansion are built straight from the four resource arrays,
                // take the stored shuffle and repeat modes, and are shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist.
                expander.key = "Audio488300/playlist_921145_495624_488300";
                Playlist.PlaylistExpander trackExpander =
                        expander.fromResources(this,
                                R.array.Audio488300_track_files,
                                R.array.Audio488300_track_titles,
                                R.array.Audio488300_track_descriptions,
                                R.array.Audio488300_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so no new request is sent and its result arrives as a
            // PLAYLIST_* broadcast to playlistReceiver. The flags are computed only on a fresh
            // start; after recreation both were restored from the bundle.
            if (savedState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio488300_track_types,
                                R.array.Audio488300_track_files
                        );
            }
            // An expansion in progress shows the spinner, or marks it to start once the menu
            // exists.
            if (Audio488300_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the service, registers the three local receivers and redraws the player bar. The bind
     * intent names the START action and player type 0, and BIND_AUTO_CREATE creates the service if
     * it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still waiting for its connection is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver field is null only while unregistered, so a second onStart without an
        // onStop does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talranix.gigi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio488300.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The actions carry this screen's manager prefix, matching the broadcasts
            // Audio488300_PlaylistManager sends for this list.
            IntentFilter filter = new IntentFilter("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, which shows the idle bar; onServiceConnected runs it
        // again with real state.
        refreshPlayerUi();
    }

    /**
     * Coming back to an expandable list reads the manager's status: EXPANDED starts a new
     * expansion and SAVED reloads the file with a one-day age limit; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback state whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on the way out unless the manager is already saving or expanding, so a
        // save does not start on top of that work.
        if (playlistExpandable) {
            boolean working = Audio488300_PlaylistManager.isSavingOrExpanding(this);
            if (!working) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when the bind was only requested; bindService registers the connection at
        // once, so unbindService is valid before onServiceConnected has run.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // Cached views are dropped so the next start looks them up again; with seekBar null the
        // progressUpdater chain stops at its next tick.
        trackTitleView = null;

        this.seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so onCreateOptionsMenu does not
        // restart it.
        stopRefreshAnimation();
    }

    /**
     * 50 is the request code used when requestWriteSettingsPermission opens the system settings
     * screen. The result code is not consulted; canWriteSettings is checked again, and on success
     * the stored group and position resume the sound request, otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The share item becomes a toolbar action with its icon when shareAsAction is set and is
     * removed otherwise. The refresh item is kept only when needRefreshAction holds;
     * refreshMenuItem then refers to it, and a spinner asked for earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change recreation; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the radio item that matches the stored modes each time the menu opens. A shuffle mode
     * other than SEQUENTIAL checks "on", and a repeat mode outside ONE_TRACK and ALL_TRACKS checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before the menu exists there is no item to expand, so the request is kept in refreshSpinning
     * for onCreateOptionsMenu; once the item is expanded, the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the manager service to read Audio488300_playlist.json, passing the age limit in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.talranix.gigi.Audio488300.PlaylistManager.action.LOAD", null, this, Audio488300_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488300_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Builds a list from an expander given no track arrays, carrying the key, source, stored modes
     * and owner class, hands it to the manager's static slot, and starts the EXPAND action with
     * the ids of the four resource arrays. SAVE_AFTER_EXPANDING asks for the expanded list to be
     * written to the same json file that loadPlaylist reads. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488300_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio488300/playlist_921145_495624_488300";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio488300_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488300_track_files);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488300_track_titles);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488300_track_descriptions);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488300_track_types);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488300_playlist.json");
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list goes to the manager through its static setter, not as an intent extra; the intent
     * only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talranix.gigi.Audio488300.PlaylistManager.action.SAVE", null, this, Audio488300_PlaylistManager.class);
        intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488300_playlist.json");
        Audio488300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the timer can leave the label hidden mid-blink, so it is made visible again;
     * nothing happens until setCurrentTime has cached the view.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick runs the runnable given to blinkTimer where the field is declared.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows a zero position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service maps the stored name to a file path and that file's existence decides.
     */
    private boolean isCachedFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses the row position as its item id and an action constant as its group id;
     * onContextItemSelected reads both back. An invalid position adds nothing, and a row without
     * an item gets the generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            String itemText = getString(R.string.audio_context_menu_track_info);
            menu.add(GROUP_TRACK_INFO, position, 0, itemText);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when ringtones are enabled and the device has a phone.
        if (ringtoneEnabled && hasPhoneService()) {
            int itemId = R.string.audio_context_menu_ringtone;
            String itemText = getString(itemId);
            menu.add(GROUP_RINGTONE, position, 0, itemText);
        }
        if (notificationEnabled) {
            int itemId = R.string.audio_context_menu_notification_sound;
            String itemText = getString(itemId);
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, itemText);
        }
        if (alarmEnabled) {
            int itemId = R.string.audio_context_menu_alarm_sound;
            String itemText = getString(itemId);
            menu.add(GROUP_ALARM_SOUND, position, 0, itemText);
        }
        if (shareEnabled) {
            int itemId = R.string.audio_context_menu_share;
            String itemText = getString(itemId);
            menu.add(GROUP_SHARE, position, 0, itemText);
        }
    }

    /**
     * Groups 1 to 3 double as permission request codes: setRingtoneWithPermission and
     * onRequestPermissionsResult switch on the literal values 1, 2 and 3 to choose the
     * RingtoneManager type, so these three must keep their numbers.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_TRACK_FROM_CACHE = 11;
    private static final int GROUP_CACHE_TRACK = 12;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_PLAY_SELECTED_TRACK = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_SELECTED_TRACK = 16;
    private static final int GROUP_STOP_SELECTED_TRACK = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;
    
    /**
     * The item id carries the row position and the group id the action; -1 and unknown groups go
     * to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // The settings-write permission is checked first; when it is missing the user
                    // is sent to the system screen and onActivityResult resumes the request. The
                    // storage permission is checked next, inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns an empty string for an item with neither title
                            // nor uri; the share then names the app instead.
                            String templateText = describeTrack(audioItem);
                            if (templateText.length() == 0) {
                                templateText =
                                        getString(
                                                R.string.listening_to,
                                                AppDefaults.getAppName(this, appNameId)
                                        );
                            }
                            String listeningTo = templateText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which
                        // reads the item from this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_PLAY_SELECTED_TRACK:
            case GROUP_PLAY_TRACK:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads the track and has the cache service start playback when it is done. The
            // play intent carries the index, playlist id, manager prefix, the title when
            // non-empty, and a PendingIntent for the manager's load action on the playlist file;
            // the play intent is itself wrapped in a PendingIntent that goes to the cache service.
            // Only downloadable, non-live tracks qualify.
            case GROUP_PLAY_TRACK_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags 0 a match with
                        // an existing PendingIntent would be returned with its old extras, so
                        // distinct codes keep the new extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488300_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
                        }
                        Intent serviceIntent = Audio488300_PlaylistManager.createLoadIntent(this, "Audio488300_playlist.json");
                        playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
                                intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            // Returns here so the toast below is reached only when no
                            // PendingIntent was made.
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a plain download with AUTOPLAY false, for downloadable non-live tracks only.
            case GROUP_CACHE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_REMOVE_FROM_CACHE:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PAUSE_SELECTED_TRACK:
                // Acts only when the service is playing this list and the row is its current
                // track, so choosing pause on another row does nothing. startIndex is reset and
                // autostart turned off before the pause action is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP_SELECTED_TRACK:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_RESET_PROGRESS:
                // Resets progress for a row: if it is the track now playing from this list, the
                // service seeks to 0 and the stored progress is zeroed; another row only has its
                // stored progress zeroed, which needs the cache service. Rows are redrawn only
                // when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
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
     * True for expandable lists; decides whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Last html compared in isNewHtml; saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * Refresh menu item, null before the menu is built or when refresh is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Share builds its text from the service when it has a track: the now playing text unless
     * empty or the no_track placeholder, followed by the track uri for a remote track. Without a
     * service track it describes the playlist's current item, and an empty result falls back to
     * the app name. For example, title "Song" on a remote track gives the listening_to text for
     * "Song", then a space and the uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String templateText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track))) {
                        templateText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (templateText.length() > 0) {
                            templateText += " ";
                        }
                        templateText += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    templateText = describeTrack(playlist.getCurrentItem());
                }
                if (templateText.length() == 0) {
                    templateText =
                            getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, appNameId));
                }
                String listeningTo = templateText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll row is saved first so the list rebuilt after expansion opens at the
                // same row.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop needs the bound service; the item counts as handled either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only while a playlist exists; otherwise the item goes on to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local list, retints the indicator and commits the
     * name under REPEAT_MODE, which getRepeatMode reads. A null or empty message shows no toast,
     * as from the menu; the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String propertyRepeatModeName = repeatMode.name();
                editor.putString("REPEAT_MODE", propertyRepeatModeName);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor and SHUFFLE tints the icon in
     * activeColor; an unknown mode resets to the inactive icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog. Each optional field's heading, divider line and text are shown together when the
     * value is non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string.
                    String string =
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(string);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch Shoutcast details when isNewHtml reports a new uri and otherwise
            // open the dialog with empty details; other tracks read their info from an asset file
            // descriptor or from the stream uri. Results go to the handler object built with this
            // activity and the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask =
                                new ShoutcastInfoTask(new Audio488300ShoutcastHandler(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio488300TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uriString = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                uriString = audioFolder + "/" + uriString;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                        }
                        catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The fallback is posted, because this runs while the dialog itself is
                            // being prepared.
                            if (handler != null) {
                                handler.post(new Audio488300EmptyInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without a pending item (for example, restored without one), the progress dialog
                // is dismissed and a toast says that no info could be had.
                if (handler != null) {
                    handler.post(new Audio488300ErrorToast(this));
                }
            }
        }
    }

    /**
     * Fetch in progress for the info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both OK
     * and cancel clear showingTrackInfo so it is not restored. The progress dialog's cancel stops
     * a running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // removeDialog runs only when a task was running.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog ids passed to showDialog; both are built in onCreateDialog and refreshed in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sets the dialog fields from the item and any Shoutcast details; artist, album and year are
     * blanked. With details, a non-empty song title goes under the station title after a blank
     * line, for example "Radio", two line separators, then "Tune", and sc holds the online or
     * offline status followed by the listener, peak, maximum and bitrate lines.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String sc;
        // Compared by reference against ShoutcastInfo.empty().
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String br = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online.
            sc =
                    ((shoutcastInfo.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    + br +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            br +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            br +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            br +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            sc = "";
        }
        trackInfoShoutcast = sc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the main thread closes the progress
     * dialog, fills the fields, resets the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            fillTrackInfo(item, shoutcastInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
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
        pendingTrackInfoItem = null;
    }

    /**
     * Same lazy lookup as in onCreate.
     */
    private ImageButton getPlayButton() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        return playButton;
    }

    private ImageButton getPauseButton() {
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        return pauseButton;
    }

    /**
     * Shows pause and hides play only when enabled is true and the service is playing this list;
     * other cases show play. For example, enabled true while the service plays another list still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean invert = false;
        if (enabled) {
            if (isPlayingPlaylist()) {
                invert = true;
            }
        }
        ImageButton playButton = getPlayButton();
        if (playButton != null) {
            if (invert) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = getPauseButton();
        if (pauseButton != null) {
            if (invert) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the player bar buttons and the two mode indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this list to the service and starts the playlist's current index with player
        // type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this list the action goes to the service; otherwise only the
            // local current index moves and rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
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
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                    break;
                default:
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                    break;
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The local list is shuffled first. The service list is shuffled only when hasSameOrder does
     * not hold, so a shared list is not shuffled twice. The stored mode is committed
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherList = null;
        if (audioService != null) {
            otherList = audioService.getPlaylist();
        }
        if (otherList != null) {
            otherList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if (playlist != null) {
                    same = otherList.hasSameOrder(playlist);
                }
                if (!same) {
                    otherList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * On connect, takes the service from the binder, redraws the bar and starts blinking if it is
     * paused on this list. A non-empty service list that isSameAs this one replaces the local
     * object, so both share one current index; an empty or missing service list receives this one;
     * a different non-empty list is left playing. Pending autoplay then runs and the indicators
     * are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist otherList = audioService.getPlaylist();
                // The else belongs to the size check, so a non-empty but different service list
                // skips both branches.
                if ((otherList != null) && (otherList.size() != 0)) {
                    if (playlist.isSameAs(otherList)) {
                        playlist = otherList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay is consumed here when refreshList ran before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to audio_cache.dat and merges Audio488300_cache.dat
     * into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio488300_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * color -1 takes activeColor from the toolbar theme's text color; another value is used
     * directly. inactiveColor starts equal to activeColor and is then derived from the theme.
     * Controls are tinted active and the two indicators inactive until updateModeIndicators
     * retints them.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }

        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIconView = (ImageView) findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = (ImageView) findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Looks the seek bar up again on each call, which restores it after onStop. When the service
     * plays this list, the bar shows its duration, position and times, polling starts while
     * playing, the seek listener is attached and the buttons are set; otherwise the bar is zeroed,
     * the title shows no_track, blinking stops and rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingList = false;
            if ((audioService != null) && isPlayingPlaylist()) {
                playingList = true;
            }
            if (playingList) {
                seekBar.setEnabled(true);
                // Without a track the max is left as it was and only the progress is zeroed.
                final boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the bar text only when the title view is not
                    // cached, nothing is shown yet, or the placeholder is shown.
                    if (trackTitleView == null ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags act; the service seeks only while it plays this list, but the
                // elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        }
                );
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                Audio488300.this.setCurrentTime("0:00");
                Audio488300.this.setTotalTime("0:00");
                Audio488300.this.setTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
     * Ignores broadcasts while the service is not playing this list. STATE_CHANGED parses the
     * state name with valueOf, so an unknown name throws; rows are redrawn after each state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.talranix.gigi.extra.STATE");
                intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing resets the bar to zero and shows the pause button while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing redraws the whole bar, which also posts a new progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the bar and blanks a real title, leaving the placeholder as
                    // it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used directly as seek bar progress and formatted as the elapsed
                // time.
                if (seekBar != null) {
                    final int moved = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(moved);
                    setCurrentTime(TimeFormat.format(moved));
                }
            }
            else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder; a real text while stopped blanks the bar
                // unless the placeholder is already shown.
                String title = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTitle(title);
            }
            else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; null leaves it.
                String message = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // If the service list isEqualTo the old local list, the new list keeps its own
                // index. Otherwise the new list must be the same playlist by isSameAs or nothing
                // is handed over. The index comes from the service list when it still points at
                // the item being played; else the played item is found in the new list by item,
                // then by uri. For example, index 3 no longer matching, with the item now at 5,
                // sets 5.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            trackIndex = newList.indexOf(oldItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED install the manager's list with the
     * stored modes, sync it into the service, redraw the rows and, when the service was on this
     * list or had none, hand it over. LOADED also saves the list again and redraws the bar;
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // currentlyPlaying has to be worked out before playlist is replaced, because
            // isSameAs(playlist) must test the list the service had from this screen. It is also
            // true when the service holds no playlist at all.
            if ("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentlyPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                 audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist otherList = Audio488300_PlaylistManager.getCurrentPlaylist();
                if (otherList != null) {
                    playlist = otherList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the freshly loaded list back with the stored modes applied.
                    savePlaylist();
                    // currentlyPlaying was computed against the old list object, before
                    // syncServicePlaylist ran.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist otherList = Audio488300_PlaylistManager.getCurrentPlaylist();
                if (otherList != null) {
                    playlist = otherList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.talranix.gigi.Audio488300.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records group and position, then checks the storage permission. When it is missing, either a
     * rationale dialog asks first or the permission is requested straight away, with the group as
     * request code so onRequestPermissionsResult can map it back. When granted, groups 1, 2 and 3
     * map to the ringtone, notification and alarm types and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field because the dialog answer arrives after
                                        // this method has returned; it still holds the group.
                                        ActivityCompat.requestPermissions(
                                                Audio488300.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Records group and position, then explains why write-settings access is needed; OK opens the
     * system's MANAGE_WRITE_SETTINGS screen for this package with request code 50, and a refusal
     * or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String actionName = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(actionName);
                                intent.setData(Uri.parse("package:com.talranix.gigi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults, as for an
     * interrupted request, counts as denied. The track position comes from pendingRingtoneType,
     * and both pending fields are cleared after the switch whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                boolean didGranted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        didGranted = true;
                    }
                }
                if (didGranted) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                boolean didGranted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        didGranted = true;
                    }
                }
                if (didGranted) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                boolean didGranted = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        didGranted = true;
                    }
                }
                if (didGranted) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Needs mounted external storage, a playlist, a valid position and a non-live track; a
     * ringtone also needs phone service. The item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome returns as a broadcast to SetRingtoneReceiver. Each failed
     * check shows its own toast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // MEDIA_MOUNTED means external storage is present with read and write access.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean phoneService = true;
                        if ((ringtoneType == RingtoneManager.TYPE_RINGTONE) && !hasPhoneService()) {
                            phoneService = false;
                        }
                        if (phoneService) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the position current, reads the item from the adapter, and when the service is there
     * hands it this list and sends a play intent with the index. If the service is not bound yet
     * the play intent also binds it; otherwise the bar is redrawn at once. Nothing plays while
     * audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            int trackIndex = position;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces setTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Callers pass one of the three RingtoneManager types; another value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, adds the uri for a remote
     * track, and wraps it in listening_to. For example, title "Song", album "Best", no artist and
     * year "1999" give "Song (Best, 1999)". An item without a title uses its uri alone; no title
     * and no uri return an empty string.
     */
    private String describeTrack(final AudioItem item) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = true;
                if ((album == null) || (album.length() == 0)) {
                    hasAlbum = false;
                }
                boolean hasArtist = true;
                if ((artist == null) || (artist.length() == 0)) {
                    hasArtist = false;
                }
                boolean hasYear = true;
                if ((year == null) || (year.length() == 0)) {
                    hasYear = false;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * -1 means no palette color, so the control bar keeps its background; the icons are retinted
     * from effectiveColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int effectiveColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(effectiveColor);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reconciles cache records for this playlist with the files on disk and with playback, and
     * reports whether a record changed. With the service present, it also starts queued downloads
     * and marks the track now playing as playing, streaming or paused; without it, only the file
     * checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio488300 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage availability decides whether a cached file can count as present;
                // download permission gates starting queued downloads.
                final boolean cacheContentAvailable = NetworkState.isStorageAvailable();
                final boolean streamingEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the item compared against is
                    // AudioItem.empty().
                    final AudioItem currentItem = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean thisCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!cacheContentAvailable || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is confirmed when the
                                    // file exists, else reset to NONE.
                                    if (cacheContentAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                if (streamingEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record that is not the current item
                                    // of this list is set to STOPPED.
                                    if (!currentPlaylist || !thisCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while it plays and
                            // PAUSED while paused.
                            if (currentPlaylist && thisCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // In this loop a file that is still present leaves its record
                                    // untouched and skips the change flag.
                                    if (cacheContentAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                }
                                else {
                                    // Records neither downloaded nor in the DOWNLOADED state are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheContentAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
