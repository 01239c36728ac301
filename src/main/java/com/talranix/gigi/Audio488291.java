/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it intents. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio488291_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into seek bar, time and title updates. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters. Context menu actions set sounds after a
 * two-step permission flow, share, download, and open the track-info dialogs.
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
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Serves as its own listener for the control buttons and for the playlist adapter: refreshAdapter
 * passes this instance as both the item click and context menu listener, so row taps arrive in
 * onItemClick and menus are built in onCreateItemContextMenu.
 */
public class Audio488291 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ItemContextMenuListener {

  private static boolean debugEnabled = true;

  /**
   * One checker shared by every instance; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();

  /**
   * -1 means the app name resource id is not resolved yet; onCreate fills it once, and the share
   * actions use it to build fallback text when no track text is available.
   */
  int appNameId = -1;
  private int toolbarColor;
  /**
   * Both colors start at the same value and are overwritten by applyToolbarColor, which onCreate
   * calls with -1 and onToolbarSwatchReady calls again; the shuffle and repeat icons pick between
   * them by mode.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Set only in onServiceConnected and cleared in onDestroy; nearly every control path checks it
   * for null, because until the bind completes there is no service to send intents to.
   */
  private AudioService audioService;
  /**
   * True once the connection callback has run; cleared on disconnect and in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so onStart does not bind a second time while the first
   * connection is still pending; onStop unbinds when either this or serviceBound is set.
   */
  private boolean bindRequested = false;
  /**
   * Assigned only by cacheServiceConnection; while it is null, the download, delete and cache-sync
   * paths fall back to starting AudioCacheService with intents or skip their cache work.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheConnection cacheListener;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * The pending set-as request: the code is 1, 2 or 3 for ringtone, notification or alarm, and -1
   * means nothing pending. Both fields must survive the asynchronous permission dialogs and the
   * settings screen, so they are kept here rather than in locals.
   */
  private int permissionRequestCode = -1;
  /**
   * Holds the playlist position of the track to set, which startSetRingtoneService receives as its
   * first argument; -1 when no request is pending.
   */
  private int permissionRequestType = -1;

  /**
   * These flags decide which context menu entries onCreateItemContextMenu adds, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the playlist
   * manager; saved across recreation and used to gate loading in onCreate, refreshing in onRestart
   * and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * A request to play the first track once both the playlist and the service exist; consumed and
   * cleared by onServiceConnected or refreshAdapter, whichever finds both ready.
   */
  private boolean autoPlayPending;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a new message replaces the text of the previous one
   * instead of creating another toast.
   */
  private Toast toast = null;

  /**
   * Flipped on every blinker tick; true means the next tick makes the current time visible again.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it; showTrackInfo
   * and the loader failure paths post their dialog work here.
   */
  private final Handler handler = new Handler();
  /**
   * The view fields below are looked up lazily and cached; onStop drops titleView and seekBar so
   * they are looked up again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The last text written to the title view, kept even when the view is missing; compared against
   * the no_track string to decide whether service text may overwrite it, and saved across
   * recreation.
   */
  private String statusText;

  /**
   * Canceled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track was
   * requested. Consumed by onServiceConnected or refreshAdapter.
   */
  private int autoPlayTrack = -1;

  /**
   * The fields below hold the contents of the track info dialog (id 2) so onPrepareDialog can fill
   * it again after the activity is recreated; all are saved in onSaveInstanceState.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Inflated once by onCreateDialog(2) and filled on every onPrepareDialog(2).
   */
  private View trackInfoView;
  /**
   * The metadata task started when dialog 3 is prepared; canceled when that dialog is canceled or
   * the activity is destroyed.
   */
  TrackInfoTask loaderTask;
  /**
   * The item whose info is being fetched. It is saved as a parcelable, so after recreation
   * onCreate treats track info as still pending.
   */
  AudioItem pendingTrack;
  /**
   * Compared against a track's uri by isNewBadHtml; when they match, a live stream's metadata
   * fetch is skipped. Volatile, so a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;

  /**
   * Non-null only while the refresh item is kept in the options menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress made before the menu item existed;
   * onCreateOptionsMenu replays it once the item is available.
   */
  private boolean progressStartPending;
  /**
   * Whether the refresh item stays in the options menu; saved across recreation.
   */
  private boolean refreshNeeded;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to LocalBinder and the service read from its serviceRef. The UI is
      // refreshed first so the controls reflect the service before the playlists are reconciled
      // below.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // Restarts the blinking that marks a paused track when the service is paused on this
      // playlist, because the rebuilt UI starts with the time text steady.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // Reconciles the two playlists: if the service already holds one that isSameAs ours, its
      // instance is adopted so both sides share the current index and state; if the service holds
      // none, ours is handed over. A different non-empty service playlist is left in place.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // startIndex 0 and autostart off keep the service from beginning playback on its own
            // after it receives a playlist here.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          } // same playlist
        } // service has a playlist
        else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } // no playlist in service, but we have one
        // Pending autoplay requests are honoured only now that both sides exist: an explicit track
        // index wins over the first-track request, and both are cleared afterwards so they run
        // once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } // autoplay track selected
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        } // autoplay first track
      }

      // The icons follow the saved preferences rather than the service's modes.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    } // onServiceConnected

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; bindRequested stays set, so onStart does not bind again
      // and onStop still unbinds.
      serviceBound = false;
    } // onServiceDisconnected
  }; // serviceConnection

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Once bound, the service is pointed at the shared "audio_cache.dat" file and then given
      // this activity's own cache file name to merge.
      cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeCache("Audio488291_cache.dat");
    } // onServiceConnected

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping the listener on disconnect leaves no reference to the gone service.
      cacheListener = null;
    } // onServiceDisconnected
  }; // cacheServiceConnection

  // toggles the current time text while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Alternates the current time between visible and invisible on each tick; stopBlinking forces
    // it visible, so a stop in the middle of a cycle never leaves it hidden.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    } // run
  }); // blinker

  /**
   * Updates the seek bar and time once, then re-posts itself one second later for as long as the
   * service reports playing; once playback stops the chain ends until refreshPlaybackUi posts it
   * again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position, so the label shows "0:00"; any other value is
          // shown in the TimeFormat form.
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
    } // run
  }; // progressUpdater

  /**
   * True only when the service exists and holds a playlist that isSameAs ours. The controls, the
   * receiver and the seek handler check this, so state from a different playlist in the service is
   * ignored here.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds the lower-case label "audio_event" from "Audio".
   */
  private static String getEventType() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * False for a null or empty name or when the cache service is not bound; otherwise asks the
   * cache service for the full path and checks that the file exists on disk.
   */
  private boolean isCachedFilePresent(String path) {
    return cacheService != null
        && path != null
        && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * Stopping the timer alone could leave the time text hidden mid-blink, so it is forced visible
   * afterwards.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Below API 23 (Android M) writing system settings needs no runtime grant, so the answer is
   * true; from M on it depends on Settings.System.canWrite, which the user toggles on the system
   * screen.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return (result);
  }

  /**
   * The playlist is handed to the manager through its static setter before the service starts, so
   * the SAVE action finds it and writes it to "Audio488291_playlist.json".
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.talranix.gigi.Audio488291.PlaylistManager.action.SAVE", null, this,
                               Audio488291_PlaylistManager.class);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488291_playlist.json");

    Audio488291_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stores the first fully visible row as "listIndex" (0 when none is fully visible, where the
   * layout manager reports -1) so refreshAdapter can scroll back to it, and stores the playlist's
   * state name and current index. commit writes synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * If the menu has not been created yet the request is only remembered; onCreateOptionsMenu calls
   * this again and then expands the item.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    }
    else {
      progressStartPending = true;
    }
  }

  /**
   * Clears the pending flag even when there is no item, so a later menu creation does not show
   * progress for a finished operation.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * With -1 (no swatch text color) the active color comes from the toolbar theme's text color; if
   * that theme attribute does not resolve, activeColor keeps its previous value. The inactive
   * color is then derived from the theme and the active color.
   */
  private void applyToolbarColor(int swatchTitleTextColor) {
    if (swatchTitleTextColor == -1) {
      final int controlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (controlsTheme != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, controlsTheme));
      }
    }
    else {
      activeColor = swatchTitleTextColor;
    }
    inactiveColor = activeColor;

    final int controlsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (controlsTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, controlsTheme), activeColor);
    }

    // Play, pause, previous, next, title and times take the active color. Shuffle and repeat start
    // inactive, and updateShuffleIcon and updateRepeatIcon switch them by mode.
    ImageView button;
    TextView text;

    button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  /**
   * The seek bar is looked up again on every call because onStop drops it. When the service plays
   * this playlist the controls show its position, duration and title; otherwise everything is
   * reset to an empty, disabled state.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when there is no cached title view, no
          // status text, or the no-track text is showing, so text set by broadcasts such as an
          // error is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int progress = audioService.getPosition();
          String timeString;
          // Position and duration of -1 mean unknown and are shown as "0:00"; for example, a
          // position of 65000 is passed through TimeFormat.format instead.
          if (progress != -1) {
            seekBar.setProgress(progress);
            timeString = TimeFormat.format(progress);
          }
          else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTimeText(timeString);
          progress = audioService.getDuration();
          timeString = progress != -1 ? TimeFormat.format(progress) : "0:00";
          setTotalTimeText(timeString);
          // Starts the once-a-second updater only while audio is playing; paused or preparing
          // tracks keep a still seek bar.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh. Only user drags count: they seek the
        // service when it still plays this playlist, and the time label follows the thumb either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              String timeString = TimeFormat.format(progress);
              setCurrentTimeText(timeString);
            }
          } // onProgressChanged

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          } // onStartTrackingTouch

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          } // onStopTrackingTouch
        }); // new SeekBar.OnSeekBarChangeListener
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // With no service or a different playlist in it, the bar is disabled and zeroed, the title
        // shows no_track, blinking stops, and the rows are redrawn against the changed state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other value throws
   * IllegalArgumentException, so callers pass only the ringtone, notification or alarm types.
   */
  private String getSetAsLabel(int which) {
    final int res;
    switch (which) {
      case RingtoneManager.TYPE_RINGTONE:
        res = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        res = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        res = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + which);
    }
    return (getString(res));
  }

  /**
   * A missing TelephonyManager counts as telephony present; the answer is false only when the
   * phone type is NONE. This hides the ringtone menu entry and refuses ringtone requests on such
   * devices.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * The status text is recorded even when the title view cannot be found, so later comparisons and
   * state saving still see it.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Looks the view up only while the cached reference is null; a failed lookup is retried on the
   * next call.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The playing flag is combined with isPlayingThisPlaylist, so the pause button appears only for
   * this playlist. Exactly one of the two buttons is visible after each call.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingThisPlaylist();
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

  /**
   * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
   * the drawable and tint it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button;
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS and OFF use the plain repeat
   * drawable, and the tint marks the mode: active for the two repeat modes, inactive for OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      switch (mode) {
        case ONE_TRACK:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // This filter is replaced by the next call, so the icon ends tinted with activeColor.
          icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Reads "REPEAT_MODE" from the shared file, defaulting to OFF when absent; a stored name that is
   * not a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks run
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                              Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return (mode);
  }

  /**
   * Same scheme as getSavedRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the
   * default and the final fallback.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return (mode);
  }

  /**
   * Applies the mode to the service, to our playlist, to the icon and to the shared preferences in
   * that order; a null or empty message skips the toast, which the options menu paths use.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Our playlist is reordered when shuffling is turned on. The service's playlist is shuffled
   * again only when we have no playlist or hasSameOrder reports a different order, so a service
   * playlist already in our order is not reshuffled. Turning shuffle off only changes the mode
   * field.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean different = playlist != null ?
            !servicePlaylist.hasSameOrder(playlist) :
            true
        ; // different
        if (different) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    // The mode is stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads.
    SharedPreferences preferences = getPreferences2();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
   * with back or outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show()
    ; // AlertDialog.Builder
  }

  /**
   * Null or empty messages are ignored; the toast is created once with empty text and reused.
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
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and telephony exists for ringtones; each failure shows its own
   * long toast. On success SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void startSetRingtoneService(int position, int which) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            if (hasTelephony() || which != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", which);
              startService(intent);
            } // telephony available or not a ringtone
            else {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            } // no telephony
          } // not a stream
          else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getSetAsLabel(which)),
                           Toast.LENGTH_LONG).show();
          } // is a stream
        } // item found
        else {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        } // item not found
      } // playlist != null
      else {
        Toast.makeText(this,
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      } // playlist == null
    } // external storage mounted
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(which)),
                     Toast.LENGTH_LONG).show();
    } // external storage not mounted
  }

  /**
   * Builds a descriptor playlist with the fixed key, the saved modes and this class name, gives it
   * to the manager through its static setter, then asks the manager to expand it from the four
   * resource arrays and save afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR
   * broadcast; refresh progress shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.talranix.gigi.Audio488291.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio488291_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio488291/playlist_921145_495624_488291";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio488291_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio488291_track_files);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio488291_track_titles);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488291_track_descriptions);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio488291_track_types);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488291_playlist.json");
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Asks the manager to load the saved json file with the given maximum age in milliseconds; it
   * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
   * expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.talranix.gigi.Audio488291.PlaylistManager.action.LOAD", null, this,
                               Audio488291_PlaylistManager.class);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488291_playlist.json");
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Formats a title with its album, artist and year in brackets, skipping empty parts: title
   * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". Remote items get their uri
   * appended; with no title the uri alone is used. An empty result is returned as "" rather than
   * wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        } // has album, artist, or year
        else {
          text = title;
        }

        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        } // shareable
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
   * back to the saved "listIndex". Pending autoplay requests are handled last, and only when both
   * the playlist and the service exist; otherwise they stay pending for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio488291));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // restore the list position
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    // if there are pending requests
    if (playlist != null && audioService != null) {
      // Autoplay starts only if the service is stopped, or paused on another playlist, so a playing
      // track is never interrupted. autoPlayTrack is consumed even when nothing is played.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        } // stopped or paused and different playlist
        autoPlayTrack = -1;
      } // autoplaying selected track
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        } // stopped or paused and different playlist
      } // autoplaying first track
      else {
        // nothing to do
        return;
      }
      // Reached only after one of the autoplay branches, so the first-track request is cleared
      // even when nothing was played.
      autoPlayPending = false;
    }
  }

  /**
   * Sets the current index before anything else so the rows reflect the selection, hands the
   * playlist to the service and starts its play action with the track index. The title view is
   * dropped so it is looked up again; if the service is set but no longer bound, a bind is
   * requested and onServiceConnected refreshes the UI.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Carries the service's playback over to a freshly loaded playlist. If the service holds an
   * unrelated playlist it returns without touching the service. If the service's playlist differs
   * from ours but isSameAs the target, the target adopts the service's current index, and in every
   * non-returning case it takes the service's state before being handed to the service.
   */
  private void syncServicePlaylist(Playlist targetPlaylist) {
    if (audioService != null && targetPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(targetPlaylist)) {
            return;
          } // another playlist is in service
          // When the service's stored index is -1 or points at a different item than the one it
          // plays, the playing item is searched in the target first by item and then by uri; with
          // no playing item the index stays -1 and the target's index is left unchanged.
          int sourceIndex = servicePlaylist.getCurrentIndex();
          if (sourceIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(sourceIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              sourceIndex = targetPlaylist.indexOf(item);
              if (sourceIndex == -1) {
                sourceIndex = targetPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              sourceIndex = -1;
            }
          } // service track differs from its own index?
          if (targetPlaylist.isValidIndex(sourceIndex)) {
            targetPlaylist.setCurrentIndex(sourceIndex);
          }
        } // service playlist is same as our new playlist
        targetPlaylist.playbackState = audioService.getState();
      } // service playlist is not null
      audioService.setPlaylist(targetPlaylist);
      audioService.startIndex = 0;
    } // audioService != null && playlist != null
  }

  /**
   * Loader callbacks call this; the work is posted to the handler so the dialogs are changed
   * there. The progress dialog is removed, the info fields are filled, and showDialog(2) leads to
   * onPrepareDialog, which copies the fields into the view.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    loaderTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast = "";
          // For live stream data that is not the empty ShoutcastInfo, the current song is added to
          // the title after a blank line and the status, listener, peak, maximum and bitrate lines
          // form the shoutcast section.
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                                     R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                          info.currentListeners, info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                          info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                          info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                          info.bitrate)
            ; // shoutcast
          } // info?
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are cleared, so onPrepareDialog hides those sections for info
          // shown through this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        } // run
      }); // handler.post
    } // handler?
  }

  /**
   * The steps of showTrackInfo that the track-info helpers (Audio488291TrackInfoHandler,
   * Audio488291EmptyInfoTask) take: the task is done,
   * the scroll position is reset, and no item is pending.
   */
  void cancelTrackInfoRequestTimeout() {
    loaderTask = null;
  }

  void updateTrackInfo() {
    trackInfoScrollY = 0;
  }

  void clearTrackInfoCallbacks() {
    pendingTrack = null;
  }

  /**
   * False for null; otherwise true when the uri differs from lastBadHtml, which onPrepareDialog
   * uses to decide whether to fetch live stream metadata.
   */
  private boolean isNewBadHtml(String body) {
    return body != null && !body.equals(lastBadHtml);
  }

  /**
   * Uses a shared file named for AudioActivity rather than this activity's own getPreferences
   * file, so shuffle and repeat modes are stored in that common file, while the list position
   * stays in the per-activity file.
   */
  private SharedPreferences getPreferences2() {
    return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Records the pending request first, because every later step reads the fields rather than the
   * parameters. Without the storage grant it either explains first and asks on OK, or asks
   * directly; the answer arrives in onRequestPermissionsResult. With the grant it sets the sound
   * at once and clears the request.
   */
  private void requestStoragePermissionThenSet(final int requestCode, final int which) {
    permissionRequestCode = requestCode;
    permissionRequestType = which;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // Uses the stored request code so onRequestPermissionsResult can
                                  // map the answer back to ringtone, notification or alarm.
                                  ActivityCompat.requestPermissions(Audio488291.this,
                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    permissionRequestCode);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  // Declining or any other button clears the pending request so a
                                  // later result cannot act on it.
                                  permissionRequestCode = -1;
                                  permissionRequestType = -1;
                                  break;
                              } // which?
                            } // onClick
                          }, // DialogInterface.OnClickListener
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              permissionRequestCode = -1;
                              permissionRequestType = -1;
                            } // onCancel
                          } // DialogInterface.OnCancelListener
        ); // showConfirmDialog
      } // explain first
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      } // request directly
    } // no write permission yet
    else {
      // Here which is the playlist position; the request code picks the RingtoneManager type.
      // Codes other than 1 to 3 do nothing but still clear the request.
      switch (requestCode) {
        case  1:
          startSetRingtoneService(which, RingtoneManager.TYPE_RINGTONE);
          break;

        case  2:
          startSetRingtoneService(which, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case  3:
          startSetRingtoneService(which, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionRequestType = -1;
    } // have write permission
  }

  /**
   * Asks the user to open the system screen that grants this package permission to modify
   * settings; the screen is started with request code 50, and onActivityResult continues with the
   * storage step if the grant was given.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int which) {
    permissionRequestCode = requestCode;
    permissionRequestType = which;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.talranix.gigi"));
                              startActivityForResult(intent, 50);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              permissionRequestCode = -1;
                              permissionRequestType = -1;
                              break;
                          } // which?
                        } // onClick
                      }, // DialogInterface.OnClickListener
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          permissionRequestCode = -1;
                          permissionRequestType = -1;
                        } // onCancel
                      } // DialogInterface.OnCancelListener
    ); // showConfirmDialog
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventType();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry carries an action code as its group id and the track position as its item id;
   * onContextItemSelected decodes both. Track info (group 6) is added only when the item exists,
   * and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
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
    return getString(R.string.Audio488291_activity_title);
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
    // Asks the shared checker with this activity and the "material" key.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Returning from the system settings screen: if writing settings is now allowed and a
      // request is still pending, the storage permission step runs next; otherwise the request is
      // dropped.
      case  50:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 &&
              permissionRequestType != -1) {
            requestStoragePermissionThenSet(permissionRequestCode, permissionRequestType);
          }
        }
        else {
          permissionRequestCode = -1;
          permissionRequestType = -1;
        }
        break;
    }
    // The superclass still sees every result, including code 50.
    super.onActivityResult(requestCode,  resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // permissionRequestType holds the track position saved earlier. An empty grantResults array,
    // which a canceled request can produce, counts as denied. The pending request is cleared after
    // every result, including those passed to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionRequestType = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Handles the control buttons by view id; a null view is ignored.
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          // The service gets our playlist and plays its current index, or index 0 without a
          // playlist, with player type 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventType();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent =  new Intent(audioService.getPauseAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent =  new Intent(audioService.getStopAction(),
                                      null,
                                      this,
                                      audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // When the service plays this playlist the previous and next buttons go to it; otherwise
        // only the local selection moves and the rows are redrawn, so nothing starts playing.
        if (isPlayingThisPlaylist()) {
          Intent intent =  new Intent(audioService.getPreviousAction(),
                                      null,
                                      this,
                                      audioService.getClass());
          startService(intent);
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
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent intent =  new Intent(audioService.getNextAction(),
                                      null,
                                      this,
                                      audioService.getClass());
          startService(intent);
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
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist's
        // field.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                         getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                         getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Cycles the saved mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;

          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

        } // switch
        break;

    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateItemContextMenu; -1 means the item did not
    // come from that menu and goes to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return (super.onContextItemSelected(item));
    }

    int groupId = item.getGroupId();
    // Track info stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
    // loader that fits the item type.
    if (groupId == 6) {
      // track info
      if (playlist != null) {
        AudioItem track = playlist.getItem(position);
        if (track != null) {
          track.type.isLiveStream();
          pendingTrack = track;
          showDialog(3);
        }
      }
      return (true);
    }

    switch (groupId) {
      // Set-as entries need settings write access first and storage access second; when writing is
      // already allowed the flow skips straight to the storage step.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return (true);

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return (true);

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return (true);

      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              // Builds the share text from the track; when the track has no usable text, the app
              // name fills the listening_to template instead.
              String text = buildNowPlayingText(track);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
        return (true);

      // Download then play: a PLAY intent for the service carries the track index, player type 0,
      // playlist id, manager prefs name, optional title and a nested PendingIntent that reloads
      // the playlist file. Each PendingIntent gets its own request code from RequestCodes.next, so
      // the two do not match each other.
      case 11:
        // download, then play
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488291_PlaylistManager.getPrefsName());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
            }
            Intent loadIntent = Audio488291_PlaylistManager.createLoadIntent(this, "Audio488291_playlist.json");
            playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return (true);
            }
            // With the cache service bound the download is requested directly; otherwise the same
            // request goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
            if (cacheService != null) {
              cacheService.downloadAudio(track.uri, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventType();
            getActivityTitleForAnalytics();
          }
        }
        return (true);

      case 12:
        // download
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          // Only downloadable items that are not live streams are fetched; a bound cache service
          // takes the request directly, else a DOWNLOAD intent without autoplay is sent.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.uri);
              return (true);
            }
            Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return (true);

      case 13:
        // Canceling needs a bound cache service; otherwise the request is dropped.
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        return (true);

      case 14:
      case 15:
        playTrack(position);
        getEventType();
        getActivityTitleForAnalytics();
        return (true);

      // Pause and stop act only when the position is the current track of this playlist inside the
      // service, so a menu on another row cannot stop unrelated playback.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return (true);

      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return (true);

      case 18:
        // rewind to the start
        if (audioService != null && playlist != null) {
          // The current track is sought to 0 in the service and its saved progress cleared; any
          // other track only has its cached progress cleared, which needs the cache service. The
          // rows are redrawn when either happened.
          boolean reset = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
            }
            reset = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
            reset = true;
          }
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return (true);

      case 19:
        // delete
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            // A bound cache service deletes the cached file directly; otherwise a DELETE intent is
            // sent.
            if (cacheService != null) {
              cacheService.deleteFromCache(track.uri);
              return (true);
            }
            Intent deleteIntent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
                                             getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.talranix.gigi.extra.FROM_URI", track.uri);
            startService(deleteIntent);
          }
        }
        return (true);

      default:
        return (super.onContextItemSelected(item));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The local broadcast manager must exist before onStart registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio488291_activity_title);

    ViewStub stub;

    // Inflates the music controls into the stub; -1 (View.NO_ID) as the inflated id leaves the
    // root with the id from its own layout. The buttons found next exist only after this
    // inflation.
    stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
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

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // recyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain the recycler view; it is used without a null check here and in every
    // later method that reads the adapter.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppDefaults.getAppNameId(this);
    }

    boolean trackInfoPending;

    // Restores the track-info dialog fields and menu flags. A saved pending track marks track info
    // as pending, which makes the playlist load below use a maximum age of 0.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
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
        setTrackTitleText(statusText);
      }

      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // An explicit track to play can come with the launching intent; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    } // autoplay

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded (maximum age one day, or 0 while
    // track info is showing or pending); otherwise the playlist is built at once from the resource
    // arrays with the saved modes. Autoplay then waits in refreshAdapter or onServiceConnected for
    // the service.
    if (!Audio488291_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio488291_track_types,
                                                 R.array.Audio488291_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio488291/playlist_921145_495624_488291";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                                                 R.array.Audio488291_track_files,
                                                                 R.array.Audio488291_track_titles,
                                                                 R.array.Audio488291_track_descriptions,
                                                                 R.array.Audio488291_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // With the manager already busy, a first run only works out whether the playlist is
      // expandable; the result will arrive through the receiver registered in onStart, and
      // progress is shown if an expansion is under way.
      if (savedInstanceState == null) {   // first run
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio488291_track_types,
                                                                   R.array.Audio488291_track_files);
      }
      if (Audio488291_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Applies the theme colors until onToolbarSwatchReady supplies swatch colors.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The info dialog is built once around an inflated view; onPrepareDialog fills it each time
      // it is shown. OK and cancel both clear showingTrackInfo so a recreated activity does not
      // reopen it.
      case 2:
        // track info
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          } // onClick
                        }) // DialogInterface.OnClickListener
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          } // onCancel
                        }) // DialogInterface.OnCancelListener
                        .create()
        ; // AlertDialog.Builder
        break;

      case 3:
        // track info loader
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Canceling the progress dialog cancels the loader and removes the dialog, so the next
        // request builds a fresh one; without a running loader the cancel does nothing more.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (loaderTask != null) {
              loaderTask.cancel(true);
              loaderTask = null;
              pendingTrack = null;
              removeDialog(3);
            } // loaderTask?
          } // onCancel
        }); // new DialogInterface.OnCancelListener
        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return (dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed.
    if (shareMenuEnabled) {
      MenuItem actionItem = menu.findItem(R.id.share);
      if (actionItem != null) {
        actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (actionItem != null) {
          actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          actionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } // should have the menu item
    else {
      menu.removeItem(R.id.share);
    } // should not have the menu item
    // The refresh item is kept only for playlists that can be refreshed; a progress request made
    // before the menu existed is replayed here.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshAction();
      }
    } // should have the menu item
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    } // should not have the menu item
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running metadata task and drops the service reference and pending track, then
    // stops the blinker so it no longer touches the time view.
    if (loaderTask != null) {
      loaderTask.cancel(true);
      loaderTask = null;
    }
    pendingTrack = null;

    audioService = null;

    if (blinker != null) {
      blinker.stop();
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled;
    switch (id) {
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Refreshing saves the list position first, then expands the playlist again from its
      // sources.
      case R.id.refresh:
        handled = true;
        savePlaybackState();
        expandPlaylist();
        getEventType();
        getActivityTitleForAnalytics();
        break;

      case R.id.share:
        handled = true;
        String text = "";
        // Share text prefers the service's now-playing text (unless it is the no_track text) plus
        // the uri of a remote current item; without a service track it falls back to the
        // playlist's current item, and finally to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;

      // The shuffle entries leave handled false, so the superclass is also asked about them.
      case R.id.shuffle_mode_off:
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                       null);
        break;

      case R.id.shuffle_mode_on:
        handled = false;
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                       null);
        break;

      case R.id.repeat_mode_off:
        handled = false;
        // Repeat entries count as handled only when a playlist exists; otherwise the superclass
        // gets them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
          handled = true;
        }
        break;

      default:
        handled = false;
        break;
    } // id?
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return (true);
      } // menu action handled
      return (false);
    } // not handled here
    return (true);          // handled
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here stores the list position and playback state every time the activity leaves the
    // foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // track info
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View lineView;
          View headingView;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                 trackInfoTitle :
                                 getString(R.string.track_has_no_title));
          }

          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } // artist
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } // album
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } // year
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } // shoutcast
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the description text has been laid out;
                // trackInfoScrollY comes from saved state or is 0 for newly loaded info.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  } // run
                }); // scroll runnable
              } // scrollView?
            } // description text view?
          } // description
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // track info loader
        final AudioItem item = pendingTrack;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrack = item;
              loaderTask = new ShoutcastInfoTask(new Audio488291ShoutcastHandler(this, item));
              loaderTask.execute(new String[] { item.uri });
            }
            else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            pendingTrack = item;
            TrackInfoCallback listener = new Audio488291TrackInfoHandler(this, item);
            if (item.isAsset()) {
              loaderTask = new AssetInfoTask(listener);
              try {
                String filename = item.uri;
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  filename = playlist.folder + "/" + filename;
                }
                loaderTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
              } // open the asset
              catch (IOException e) {
                e.printStackTrace();
                loaderTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Audio488291EmptyInfoTask(this, item));
                } // handler?
              } // IOException
            } // item is an asset
            else {
              loaderTask = new StreamInfoTask(listener);
              loaderTask.execute(new String[] { item.uri });
            } // item is not an asset
          }
        } // pendingTrack?
        else if (handler != null) {
          // With no pending item, an error toast is posted instead of starting a loader.
          handler.post(new Audio488291ErrorToast(this));
        } // handler?
        break;
    } // id?
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved shuffle and repeat modes, with OFF as the
    // default for repeat.
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      Menu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                             R.id.shuffle_mode_off :
                                             R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      Menu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int id;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;

        } // switch
        MenuItem item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only refreshable playlists act on restart: an expanded status leads to a new expansion, a
    // saved status to a load with one day as the maximum age, and other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio488291_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending track is saved so onCreate can treat track info as still pending after
    // recreation.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing; otherwise no
    // position is saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reads the player type on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds only once per start cycle; BIND_AUTO_CREATE creates the service if needed, and the
    // connection callback fills audioService later.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, so repeated starts do not register
    // twice; onStop unregisters and clears them.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the service connects, so on a fresh start it shows the empty disabled state
    // until onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // A refreshable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio488291_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds whenever a bind was requested, including one still waiting for its connection, and
    // resets both flags so the next onStart binds again.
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

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * A swatch color of -1 leaves the controls' background unchanged; the text color is passed to
   * applyToolbarColor, which treats -1 as "use the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(swatchTitleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Both ringtone results are accepted without any change to the UI.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // ignore
      }
      else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
        // ignore
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies playback broadcasts to the controls, but only while the service plays this playlist;
   * broadcasts about other playlists return at once.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.talranix.gigi.extra.STATE");
        intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
        // An unknown or missing state string makes valueOf throw, so the service must send one of
        // the PlaybackState names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Stopped zeroes the bar and time, shows the play button, stops blinking and blanks the
          // title unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }

            break;

          // Preparing shows the service's now-playing text and the pause button with a zeroed
          // position.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            // Playing does a full refresh, which also restarts the once-a-second updater.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;

        } // state?
        // Rows are redrawn after every state change so their display matches the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } // state intent
      else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position;
          // The position defaults to 0 when the extra is missing and is shown through TimeFormat.
          position = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeString = TimeFormat.format(position);
          setCurrentTimeText(timeString);
        }
      } // position changed intent
      else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, new text is blanked unless
        // the title already shows no_track, which matches the Stopped handling above.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } // no text
        else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            } // prefer no title text
          } // stopped
        } // have text
        setTrackTitleText(text);
      } // now playing text intent
      else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
      } // track changed intent
      else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it unchanged.
        String errorText = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitleText(errorText);
        }
      } // error intent
    } // onReceive
  } // AudioServiceReceiver

  /**
   * Receives the playlist manager's results and makes the loaded or expanded playlist the current
   * one.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      Playlist.RepeatMode savedRepeatMode;
      Playlist.ShuffleMode savedShuffleMode;
      boolean playing;
      if ("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist is replaced: true when the service holds no playlist or
        // holds the old one, in which case the service is given the new one below.
        playing = audioService != null &&
                  (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSameAs(playlist));
        savedRepeatMode = getSavedRepeatMode();
        savedShuffleMode = getSavedShuffleMode();
        Playlist audioPlaylist = Audio488291_PlaylistManager.getCurrentPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          // Saved shuffle and repeat modes override whatever the loaded file carried; the
          // service's position and state are then carried over by syncServicePlaylist before the
          // adapter is refreshed.
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          // The loaded playlist, now carrying the saved modes and the service's position, is
          // written back at once.
          savePlaylist();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        } // audioPlaylist != null
        return;
      } // playlist loaded
      // No saved playlist to load, so it is expanded from its sources instead.
      if ("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same takeover as a load, without the extra save, since the expand request already asks
        // the manager to save after expanding; refresh progress is hidden even when no playlist
        // came back.
        playing = audioService != null &&
                  (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSameAs(playlist));
        savedRepeatMode = getSavedRepeatMode();
        savedShuffleMode = getSavedShuffleMode();
        Playlist stationPlaylist = Audio488291_PlaylistManager.getCurrentPlaylist();
        if (stationPlaylist != null) {
          playlist = stationPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        } // expand stationPlaylist != null
        hideRefreshAction();
        return;
      } // playlist expanded
      else if ("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // ignore
      }
      else if ("com.talranix.gigi.Audio488291.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // An unknown status string makes valueOf throw. Only an expansion error changes the UI,
          // by hiding the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              // ignore
              break;

            case ERROR_SAVING:
              // ignore
              break;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

          }
        }
      }
    } // onReceive
  } // PlaylistManagerReceiver

  /**
   * Background pass that reconciles the cache service's records for every playlist item with the
   * files on disk and the service's playback. The activity field must be set before execute; the
   * result is a Boolean that tells onPostExecute whether to redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio488291 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      final Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        // Both flags are read once per pass, so a change during the loop is not seen until the
        // next run.
        final boolean networkAvailable = NetworkState.isStorageAvailable();
        final boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // When the service plays another playlist, items are compared against an empty item; the
          // status updates at the end of the loop also require playing, so no item is marked
          // playing or paused in that case.
          boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // The loop stops early once the task is canceled, which onStop does.
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean same = item.isSameAs(current);
              if (activity.cacheService.containsItem(url)) {
                CacheItem cachedItem = activity.cacheService.getItem(url);
                // A record marked downloaded whose file is missing, or when the storage flag is
                // false, is marked not downloaded. A record in state DOWNLOADED without that mark
                // gets the mark back if the file exists, or is reset to NONE otherwise.
                if (cachedItem.downloaded) {
                  if (!(networkAvailable && activity.isCachedFilePresent(cachedItem.fileName))) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  } // file is missing
                } // keep file
                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (networkAvailable && activity.isCachedFilePresent(cachedItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                } // downloaded
                CacheItem.CacheState state = cachedItem.state;
                // Queued items are downloaded when auto-download is allowed and the item is
                // downloadable and not a live stream; a record that claims playing or streaming
                // for an item the service is not playing is set to STOPPED.
                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING ||
                          state == CacheItem.CacheState.STREAMING) &&
                         (!playing || !same)) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                } // status indicates audio item is playing, but it's not
              } // already tracked
              // The item the service is playing from this playlist gets STREAMING or PLAYING while
              // it plays, or PAUSED while paused.
              if (playing && same) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              } // same item that's playing
            } // item found
          } // each item
        } // audio service is available
        else {
          // Without a service only the file checks run; playback statuses are left as they are.
          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.containsItem(url)) {
                CacheItem cachedItem = activity.cacheService.getItem(url);
                if (cachedItem.downloaded) {
                  if (!(networkAvailable && activity.isCachedFilePresent(cachedItem.fileName))) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } // keep
                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (networkAvailable && activity.isCachedFilePresent(cachedItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              } // already tracked
            } // item found
          } // each item
        } // audio service is unavailable
      } // playlist != null && cacheService != null
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      } // no cache service
      // The flag is boxed because the raw AsyncTask works with Objects.
      return (new Boolean(changed));
    } // doInBackground

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when a record changed, the task was not canceled, and the list view
      // still exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } // task not canceled
    } // onPostExecute

    @Override
    protected final void onCancelled() {
    } // onCancelled
  } // CacheSyncTask

} // Audio488291
