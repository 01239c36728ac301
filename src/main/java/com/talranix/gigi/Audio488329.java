/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by sending intents to a bound AudioService. onStart binds that service and
 * registers three local broadcast receivers (playback state, ringtone result, playlist manager);
 * onStop saves, unbinds and unregisters them again. The playlist is either built at once from
 * resource arrays or, when it needs expanding, loaded, expanded and saved by a playlist-manager
 * service that answers by broadcast, after which the shared playlist field is swapped and the
 * service's copy is synced. Shuffle and repeat modes live in shared preferences and are read back
 * on every query. Context-menu actions set a track as a phone sound after permission steps, share
 * text, or manage downloads through AudioCacheService, and a track-info dialog is filled by
 * background tasks.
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
import android.graphics.Color;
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

import com.talranix.gigi.AudioService.PlaybackState;
import com.talranix.gigi.CacheItem.CacheState;
import com.talranix.gigi.Playlist.AdvanceReason;
import com.talranix.gigi.Playlist.PlaylistExpander;
import com.talranix.gigi.Playlist.PlaylistSource;
import com.talranix.gigi.Playlist.RepeatMode;
import com.talranix.gigi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio488329
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener
{
  /**
   * Holds the view inflated for the track-info dialog (id 2). onPrepareDialog fills its sections
   * and onSaveInstanceState reads its scroll offset, so it stays null until that dialog has been
   * created once.
   */
  private View trackInfoView;
  private static boolean enabledFlag = true;

  /**
   * The activity's current queue, shared with the list adapter. Playlist-manager broadcasts
   * replace it, and on service connect it is swapped for the service's own instance when both
   * describe the same list, so later index changes are seen on both sides.
   */
  private Playlist playlist;

  /**
   * Static, so one checker serves every instance of this activity; isParentReachable asks it with
   * the "material" key.
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker =
      new AndromoActivity.ParentReachabilityChecker();

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBinding is set just before
   * bindService. onStart checks both so a bind already in flight is not repeated, and onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set and cleared only by cacheConnection; the download and delete actions test
   * audioCacheService itself rather than this flag.
   */
  private boolean cacheBound;
  private LocalBroadcastManager localBroadcastManager;
  private CacheConnection metadataTask;
  private CacheSyncTask cacheTask;

  /**
   * True when the track resource arrays need expanding by the playlist manager. It decides whether
   * onRestart reloads and whether onStop saves, and it is carried across recreation in the saved
   * state.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to start once both the service and the playlist are available; the
   * service connection or refreshList consumes it and sets it back to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner requested while refreshMenuItem did not exist yet, so
   * onCreateOptionsMenu can expand the action once the menu has been built.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; when false, the item is removed and
   * refreshMenuItem stays null, so the spinner calls do nothing visible.
   */
  private boolean needRefreshAction;
  private Toast toast = null;

  int appNameId = -1;
  /**
   * Pending sound request: code 1 is ringtone, 2 notification and 3 alarm, paired with the track
   * index it applies to. Both are -1 when nothing is pending; they carry the request through the
   * permission dialog or the system settings screen.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor;

  private String statusText;

  /**
   * Tint for the main controls and times, while accentColor is the dimmer tint for the shuffle and
   * repeat indicators; applyThemeColor overwrites both once toolbar colors are known.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;

  /**
   * Track-info dialog state: the flag says dialog 2 is up, and the strings below are what
   * onPrepareDialog shows. All of them go into the saved instance state so the dialog reappears
   * with the same text and scroll position after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details dialog 3 is fetching, paired with pendingTask, the running fetch; both
   * are cleared when the result is shown, on cancel and in onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Uri that isNewBadHtml compares against before a live stream is queried; volatile, so a write
   * from any thread is visible to the UI-thread read.
   */
  volatile String lastBadHtml;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility phase of the blinking current-time view, flipped on every blinkTimer tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted here (dialog display,
   * empty-info and error fallbacks) run on the UI thread even when the caller is a background
   * callback.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; set back to -1
   * once refreshList or the service connection has acted on it.
   */
  private int autoPlayTrack = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Builds the share text for one item. Example: title "Song", no album, artist "Ann", year "1999"
   * gives "Song (Ann, 1999)"; a remote item then gets a space and its uri appended, and the whole
   * is wrapped in the "listening to" string.
   */
  private String describeItem(final AudioItem item)
  {
    String details = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesised part lists only the non-empty fields, joined by ", ", always in album,
        // artist, year order.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist)
              title += ", " + artist;

            if (hasYear)
              title += ", " + year;
          }
          else if (hasArtist) {
            title += artist;

            if (hasYear)
              title += ", " + year;
          }
          else if (hasYear)
            title += year;

          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0)
            title += " ";

          title += item.uri;
        }

        details = title;
      }
      else {
        // Without a title the uri alone is used, for local items as well as remote ones.
        String uri = item.uri;

        if (uri != null && uri.length() > 0)
          details = item.uri;
      }
    }

    // An empty result means nothing describable; the share caller then substitutes the app name.
    return details.length() > 0 ? getString(R.string.listening_to, details) : "";
  }

  /**
   * Storage-permission step of setting a phone sound. Code and index are stored in fields first,
   * because the dialog callbacks, onRequestPermissionsResult and onActivityResult all read them
   * back from there rather than from parameters.
   */
  private void applyWithPermission(final int requestCode, final int trackIndex) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    final int permissionCheck = ContextCompat.checkSelfPermission(
        this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first; the permission is requested only after the user
        // confirms.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The stored code doubles as the permission request code, so
                  // onRequestPermissionsResult can map it back to the sound type.
                  ActivityCompat.requestPermissions(Audio488329.this,
                      new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequestCode);
                  break;
                // The negative button, and any other answer, drops the pending request so a later
                // result cannot act on it.
                case DialogInterface.BUTTON_NEGATIVE:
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
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else {
      // Permission has already been granted
      switch (requestCode) {
      // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code does nothing
      // here but still clears the pending state below.
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
   * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(final long maxAge) {
    Intent intent = new Intent("com.talranix.gigi.Audio488329.PlaylistManager.action.LOAD", null,
        this, Audio488329_PlaylistManager.class);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488329_playlist.json");
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track-info fields for a live stream. A non-empty info puts the current song under
   * the item title after two line separators and builds a status block of online state, listeners,
   * peak, maximum and bitrate; ShoutcastInfo.empty() is matched by identity and yields the title
   * alone.
   */
  private void loadShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
  {
    String sc;

    if (info != null && info != ShoutcastInfo.empty()) {
      String nl = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
      else
        trackInfoTitle = item.title;

      StringBuilder sb = new StringBuilder();

      // A status of 0 reads as offline, any other value as online.
      sb.append(getString(info.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline))
        .append(nl)
        .append(getString(
            R.string.metadata_current_listeners,
            info.currentListeners,
            info.uniqueListeners)).append(nl)
        .append(getString(R.string.metadata_peak_listeners,
            info.peakListeners)).append(nl)
        .append(getString(R.string.metadata_max_listeners,
            info.maxListeners)).append(nl)
        .append(getString(R.string.metadata_bitrate, info.bitrate));

      sc = sb.toString();
    }
    else {
      trackInfoTitle = item.title;
      sc = "";
    }

    // Artist, album and year are cleared because stream statistics take the place of file tags, so
    // onPrepareDialog hides those sections.
    trackInfoShoutcast = sc;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // The tag and fallback helpers' steps of showTrackInfo: clear the finished task, open the
  // dialog at the top, clear the pending item.
  void resetTrackInfo()
  {
    pendingTask = null;
  }

  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog()
  {
    pendingItem = null;
  }

  /**
   * Receives a fetched stream result. The dialog work is posted because the caller may be off the
   * UI thread; the progress dialog 3 is removed rather than dismissed, so the next request builds
   * a fresh one, and dialog 2 then opens scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    pendingTask = null;
    pendingItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          loadShoutcastInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL is drawn in the dimmer accent color and SHUFFLE in the primary color, so the active
   * state stands out against the inactive one.
   */
  private void updateShuffleIndicator(final ShuffleMode mode)
  {
    ImageButton button =
        (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      int color;

      switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's queue and the service's queue, redraws the indicator,
   * persists the mode and optionally shows a toast.
   */
  private void setShuffleMode(final ShuffleMode mode, final String toastMessage)
  {
    // change shuffle mode immediately
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // change shuffle mode of service playlist if playing
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
        : null;

    // The service may be holding a playlist from another screen; its mode is changed as well.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // shuffle the service playlist too unless it shares this
      // activity's queue
      if (mode == ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(mode);

    // Persisted under PLAYLIST_MODE because getShuffleMode reads preferences before anything else,
    // so the indicator and menus follow this value; commit writes synchronously.
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * OFF uses the plain icon in the accent color; ONE_TRACK switches to the repeat-one icon and
   * ALL_TRACKS keeps the plain icon, both ending in the primary color.
   */
  private void updateRepeatIndicator(final RepeatMode mode)
  {
    ImageView button =
        (ImageView) findViewById(R.id.indicator_repeat);

    if (button != null) {
      int color;

      switch (mode) {
      case OFF:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;
      case ONE_TRACK:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;
      case ALL_TRACKS:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(
            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service, the local list, the indicator and the REPEAT_MODE preference,
   * which getRepeatMode reads first; a non-empty message is then toasted.
   */
  private void setRepeatMode(final RepeatMode mode, final String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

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

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or an
   * outside touch reaches the cancel listener instead, so callers reset their pending state in
   * both.
   */
  private void showConfirmDialog(final String message,
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play and pause. A playing service only counts while it plays this
   * activity's playlist, so playback started from another screen leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
   * non-null uri counts as new.
   */
  private boolean isNewBadHtml(final String html) {
    boolean result = false;
    String lastHtml = lastBadHtml;
    if (html != null && !html.equals(lastHtml))
      result = true;
    return result;
  }

  /**
   * Write-settings step for sound requests: after the user agrees, the system screen for this
   * package opens with request code 50, and onActivityResult resumes with the stored code and
   * index.
   */
  private void requestWriteSettings(final int requestCode, int reqTrackIndex) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = reqTrackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent settingsIntent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              settingsIntent.setData(Uri.parse("package:com.talranix.gigi"));
              startActivityForResult(settingsIntent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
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

  /**
   * Reuses one Toast so a new message replaces the text of the one showing instead of queueing
   * behind it; null or empty messages are ignored.
   */
  private void showToast(final String message)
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
   * Gives "audio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * When called with Color.WHITE, as onCreate does, the text color of the toolbar theme takes its
   * place if the theme attribute resolves; otherwise primaryColor keeps its previous value. Any
   * other color is used as given.
   */
  private void applyThemeColor(int color)
  {
    // -1 means: take the color from the toolbar theme
    if (color == Color.WHITE) {
      int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        color = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, themeAttr));
        primaryColor = color;
      }
    } else
      primaryColor = color;
    // Accent starts equal to primary and is then dimmed from it when the toolbar theme is
    // available.
    accentColor = primaryColor;
    int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      accentColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
    }

    // Play, pause, title, both time labels, previous and next get the primary tint; the shuffle
    // and repeat indicators get the accent tint.
    ImageView imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.prev);

    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);

    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio488329_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent class names come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reachability of the parent screen is decided by the shared static checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Hands one track to SetRingtoneService as the given sound type after checks: external storage
   * mounted, a playlist with an item at that index, not a live stream, and for ringtones a phone
   * radio. Each failed check shows its own long toast instead.
   */
  private void startSetRingtone(final int trackIndex, final int type)
  {
    String extState = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(extState)) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony()
              && RingtoneManager.TYPE_RINGTONE == type) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The item, its playlist folder and the type travel as extras; the service answers
            // with a RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent(this,
                SetRingtoneService.class);

            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    }
    else
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
          Toast.LENGTH_LONG)
          .show();
  }

  /**
   * Label for the toast texts; only the three RingtoneManager types are accepted, and anything
   * else throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(final int type)
  {
    int resId;

    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  /**
   * The label view is looked up once and cached; a missing view is ignored.
   */
  private void setTotalTime(final String totalTime)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Starts one track: the index becomes the playlist's current one, and the service gets this
   * playlist and a play intent carrying TRACK_INDEX. The item comes from the adapter, so nothing
   * is sent when the adapter or service is missing or the index has no item.
   */
  private void playTrack(final int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
        : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(
          audioService.getPlayAction(),
          null, Audio488329.this, audioService.getClass());

      intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached title view makes the next setTrackTitle look it up again.
      titleView = null;

      // An unbound service is bound here and the UI refresh waits for onServiceConnected; a bound
      // one gets an immediate refresh.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
        refreshPlaybackUi();
    }
  }

  private void setCurrentTime(final String currentTime)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * On connect, the cache service switches to the shared cache file and merges this activity's own
   * cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service)
          .serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio488329_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      metadataTask = null;
    }
  };

  /**
   * Background pass that reconciles cache entries with files on disk and with what the service is
   * playing. The activity field must be set before execute, since there is no constructor.
   * doInBackground returns whether any entry changed, and onPostExecute redraws the list only
   * then.
   */
  final class CacheSyncTask extends AsyncTask<String, Void, Boolean> {
    Audio488329 activity;

    @Override
    protected Boolean doInBackground(String... params) {
      boolean changed = false;
      Playlist list = activity.playlist;

      if (list != null && activity.audioCacheService != null) {
        // testForContent gates the file-existence checks, and testForNetwork gates starting queued
        // downloads.
        boolean testForContent = NetworkState.isStorageAvailable();
        boolean testForNetwork = NetworkState.isDownloadAllowed();
        AudioItem serviceItem;

        if (activity.audioService != null) {
          // serviceItem is AudioItem.empty() when the service plays another list, so no item of
          // this list matches it and none is marked as playing.
          boolean isSameList =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());

          serviceItem = isSameList ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          // for each track available
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount; i++) {
            // stop early once the task has been cancelled
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean isSameItem = item.isSameAs(serviceItem);

              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem(uri);
                boolean fileExists = false;

                // A downloaded entry whose file is gone is marked not downloaded; when storage
                // can't be checked, fileExists stays false, so such an entry is marked not
                // downloaded too.
                if (cacheItem.downloaded) { // track is saved
                  if (testForContent) {
                    // check to see if the file is still there
                    boolean dirOk = activity.audioCacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0;

                    if (dirOk)
                      fileExists = new File(
                          activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  // if we're not sure the file exists
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } // end if (cacheItem.downloaded
                else {
                  CacheState cacheState = cacheItem.state;

                  // An entry in DOWNLOADED state without the flag is settled by its file: present
                  // sets the flag, absent resets the state to NONE, and either outcome counts as a
                  // change.
                  if (cacheState == CacheState.DOWNLOADED) {
                    // check for the existence of the file
                    if (testForContent) {
                      boolean dirOk = activity.audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0;

                      if (dirOk)
                        fileExists = new File(
                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }

                    if (fileExists) {
                      // keep the file
                      activity.audioCacheService.setDownloaded(uri, true);
                    }
                    else {
                      // reset to NONE
                      activity.audioCacheService.setItemStatus(uri,
                          CacheState.NONE);
                    }

                    changed = true;
                  }
                }

                CacheState cacheState = cacheItem.state;

                // Queued entries start downloading only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (testForNetwork && cacheState == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if (cacheState == CacheState.PLAYING
                    || cacheState == CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on anything but the service's current item of this
                  // list is stale and becomes STOPPED.
                  if (!isSameList || !isSameItem) {
                    activity.audioCacheService.setItemStatus(uri,
                        CacheState.STOPPED);
                    changed = true;
                  }
                }
              } // end if (activity.audioCacheService.containsItem(uri))

              // The service's current item is marked STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped service leaves its mark alone.
              if (isSameList && isSameItem) {
                CacheState cacheState;
                AudioCacheService audioCacheService;

                if (activity.audioService.isPlaying()) {
                  audioCacheService = activity.audioCacheService;

                  if (activity.audioService.isStreaming())
                    cacheState = CacheState.STREAMING;
                  else
                    cacheState = CacheState.PLAYING;

                  audioCacheService.setItemStatus(uri, cacheState);

                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri,
                      CacheState.PAUSED);
                  changed = true;
                }
              }
            } // end if (item != null)
          } // end for
        } // end if (activity.audioService != null)
        else {
          // for each track available
          int trackCount = activity.playlist.size();

          // Without a service only the file checks run; playing marks and queued downloads are
          // left as they are.
          for (int i = 0; i < trackCount; i++) {
            // stop early once the task has been cancelled
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem(uri);
                boolean fileExists = false;

                if (cacheItem.downloaded) { // track is saved
                  if (testForContent) {
                    // check to see if the file is still there
                    boolean dirOk = activity.audioCacheService != null
                        && cacheItem.fileName != null
                        && cacheItem.fileName.length() > 0;

                    if (dirOk)
                      fileExists = new File(
                          activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  }

                  // if we're not sure the file exists
                  if (!fileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } // end if (cacheItem.downloaded
                else {
                  CacheState cacheState = cacheItem.state;

                  if (cacheState == CacheState.DOWNLOADED) {
                    // check for the existence of the file
                    if (testForContent) {
                      boolean dirOk = activity.audioCacheService != null
                          && cacheItem.fileName != null
                          && cacheItem.fileName.length() > 0;

                      if (dirOk)
                        fileExists = new File(
                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    }

                    if (fileExists) {
                      // keep the file
                      activity.audioCacheService.setDownloaded(uri, true);
                    }
                    else {
                      // reset to NONE
                      activity.audioCacheService.setItemStatus(uri,
                          CacheState.NONE);
                    }

                    changed = true;
                  }
                }
              } // end if (activity.audioCacheService.containsItem(uri))
            } // end if (item != null
          }
        } // end else for (activity.audioService == null);
      } // end if (list != null && activity.audioCacheService != null);
      else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task never touches the list; otherwise the adapter is redrawn only when some
      // entry changed.
      if (!isCancelled()) {
        if (result && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
   * next go to the service only while it plays this playlist, and otherwise just move this list's
   * cursor and redraw.
   */
  @Override
  public void onClick(final View view)
  {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(
              audioService.getPlayAction(),
              null,
              Audio488329.this,
              audioService.getClass());

          // Playback starts at the playlist's current index, or at 0 without a playlist.
          intent.putExtra(
              "com.talranix.gigi.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null,
              Audio488329.this,
              audioService.getClass());

          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              Audio488329.this,
              audioService.getClass());

          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {

        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getPreviousAction(),
              null,
              Audio488329.this,
              audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          // Without service playback of this list only the local cursor moves; nothing starts
          // playing.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG)
              .show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(
              audioService.getNextAction(),
              null,
              Audio488329.this,
              audioService.getClass());

          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG)
              .show();
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
          setShuffleMode(ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = getRepeatMode();

        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        switch (repeatMode) {
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist as the
   * queue, NOT_LOADED falls back to expanding from resources, SAVED is ignored, and ERROR with
   * ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if ("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: the service takes the new list only if it had none
        // or was holding this activity's old one, so a list from another screen is left alone.
        boolean serviceShouldReplaceQueue = false;

        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
            serviceShouldReplaceQueue = true;
        }

        // Modes are read before the swap and written onto the new list, so persisted values win
        // over whatever the loaded file carried.
        RepeatMode mode = Audio488329.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio488329.this.getShuffleMode();

        Playlist loadedList = Audio488329_PlaylistManager.getLoadedPlaylist();

        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          Audio488329.this.refreshList();
          Audio488329.this.updateShuffleIndicator(getShuffleMode());
          Audio488329.this.updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved back here; the expand path gets its save from
          // SAVE_AFTER_EXPANDING instead.
          savePlaylist();

          if (serviceShouldReplaceQueue) {
            // audioService is non-null here because the flag can only turn true inside the
            // non-null check above.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // Resumes the blinking time when the service is paused on this list.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } // end if (PLAYLIST_LOADED.equals(action))
      else if ("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceShouldReplaceQueue = false;

        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
            serviceShouldReplaceQueue = true;
        }

        RepeatMode mode = Audio488329.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio488329.this.getShuffleMode();

        // The expanded list arrives through the same static holder as a loaded one.
        Playlist expandedList = Audio488329_PlaylistManager.getLoadedPlaylist();

        if (expandedList != null) {
          playlist = expandedList;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          Audio488329.this.refreshList();
          Audio488329.this.updateShuffleIndicator(getShuffleMode());
          Audio488329.this.updateRepeatIndicator(getRepeatMode());

          if (serviceShouldReplaceQueue) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops whether or not an expanded list was available.
        hideRefreshAction();
      }
      else if ("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
      else if ("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.ERROR".equals(action)) {
        String extra =
            intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");

        if (extra != null) {
          // The status extra must name a PlaylistStatus constant, since valueOf throws
          // IllegalArgumentException for any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(extra);

          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          case ERROR_LOADING:
          case ERROR_SAVING:
            break; // do nothing for now
          default:
            break;
          }
        }
      }
    }

  }

  /**
   * Hands a new playlist object to the service while keeping its playing position. When the
   * service list differs from the activity's playlist but is the same logical list as newPlaylist,
   * the current index is carried over; when it is a different list, the method returns and the
   * service keeps its own.
   */
  private void syncServicePlaylist(final Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.validate();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          // The service index is trusted only while it still points at the item being played;
          // otherwise the item is looked up in the new list, first as an item, then by uri.
          // Example: index -1 with current item "b.mp3" found at 5 makes 5 current.
          int playingIndex = servicePlaylist.getCurrentIndex();

          // the service's index doesn't match its current item, so look
          // the item up in the new playlist
          if (playingIndex == -1
              || !AudioItem.areSame(
                  servicePlaylist.getItem(playingIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              playingIndex = newPlaylist.indexOf(currentItem);
              if (playingIndex == -1)
                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              playingIndex = -1;
          }

          // A lookup that found nothing (-1) leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(playingIndex))
            newPlaylist.setCurrentIndex(playingIndex);
        }

        // The service's playback state is copied into the new list even when no index was carried
        // over.
        newPlaylist.playbackState = audioService.getState();
      }

      // Also reached when the service had no playlist, in which case newPlaylist is installed
      // directly.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {

    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) ;
      else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) ;
    }

  }

  @Override
  public final void onItemClick(final int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  // context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound,
  // 4 share, 6 track info
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu,
      final int position)
  {
    // Each entry carries the track position as its item id and the action as its group id, which
    // onContextItemSelected reads back. Track info is offered only when the item exists, and
    // ringtone only with a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the track position; -1 is passed on to the base class.
    int position = item.getItemId();

    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();

    // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then starts the
    // fetch.
    if (groupId == 6) {
      // track info
      if (playlist != null) {
        AudioItem item2 = playlist.getItem(position);

        if (item2 != null) {
          item2.type.isLiveStream();

          pendingItem = item2;
          showDialog(3);
        }
      }

      return true;
    }

    Intent intent = null;

    switch (groupId) {
    // Sound actions need write-settings first: when held, applyWithPermission handles storage;
    // otherwise the settings screen is requested and the request resumes in onActivityResult.
    case 1: // ringtone
      if (ringtoneEnabled) {
        if (canWriteSettings())
          applyWithPermission(1, position);
        else
          requestWriteSettings(1, position);
      }
      return true;
    case 2: // notification sound
      if (notificationEnabled) {
        if (canWriteSettings())
          applyWithPermission(2, position);
        else
          requestWriteSettings(2, position);
      }
      return true;
    case 3: // alarm sound
      if (alarmEnabled) {
        if (canWriteSettings())
          applyWithPermission(3, position);
        else
          requestWriteSettings(3, position);
      }
      return true;
    case 4: // share
      if (shareEnabled) {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null) {
            String message = describeItem(item2);

            // Falls back to "listening to" plus the app name when the item has nothing
            // describable.
            if (message.length() == 0) {
              message = getString(R.string.listening_to,
                  AppDefaults.getAppName(this, appNameId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
          }
          else
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();

        if (intent != null)
          startActivity(intent);
      }
      return true;
    // Download and play: builds a play PendingIntent for AudioService and passes it with the
    // download request as the autoplay intent.
    case 11: // download and play
      if (playlist != null) {
        AudioItem item2 = playlist.getItem(position);

        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
          // Each PendingIntent gets its own code from RequestCodes.next(), so the play and load
          // intents are not matched to each other or to earlier ones with equal intents.
          int playRequestCode = RequestCodes.next();
          Playlist playlist = this.playlist;
          String title = item2.title;

          Intent intent2 = new Intent(
              "com.talranix.gigi.audio.action.PLAY",
              null,
              this,
              AudioService.class);

          intent2.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
          intent2.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

          if (playlist != null)
            intent2.putExtra("com.talranix.gigi.extra.PLAYLIST_ID",
                playlist.id);

          intent2.putExtra(
              "com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
              Audio488329_PlaylistManager.getActionPrefix());

          if (title != null && !title.isEmpty())
            intent2.putExtra("com.talranix.gigi.extra.TITLE", title);

          // The play intent also carries a pending LOAD intent for this playlist file, beside the
          // playlist id and the manager's action prefix.
          Intent loadIntent = Audio488329_PlaylistManager.createLoadIntent(
              this, "Audio488329_playlist.json");
          intent2.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(),
                  loadIntent, 0));

          PendingIntent pendingPlayIntent = PendingIntent.getService(
              this,
              playRequestCode,
              intent2, 0);

          if (pendingPlayIntent == null) {
            Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG)
                .show();
            return true;
          }

          // A bound cache service takes the request directly; otherwise a DOWNLOAD intent with
          // AUTOPLAY true carries it.
          if (audioCacheService != null) {
            audioCacheService.downloadAudio(item2.uri, false, true,
                pendingPlayIntent);
          }
          else {
            intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT",
                pendingPlayIntent);
            startService(intent);
          }

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    // Plain download follows the same route without autoplay.
    case 12: // download
      if (playlist != null) {
        AudioItem item2 = playlist.getItem(position);

        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(item2.uri);
          }
          else {
            intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
            intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      return true;
    // Cancelling works only through the bound cache service; without it nothing happens.
    case 13: // cancel download
      if (playlist != null && audioCacheService != null) {
        AudioItem item2 = playlist.getItem(position);

        if (item2 != null)
          audioCacheService.cancelDownload(item2.uri);
      }
      return true;
    case 14:
    case 15: // play
      playTrack(position);

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only when the chosen track is the current one of the list the service is
    // playing.
    case 16: // pause
      if (audioService != null
          && playlist != null
          && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(position)) {
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        intent = new Intent(audioService.getPauseAction(),
            null, Audio488329.this, audioService.getClass());
        startService(intent);
      }
      return true;
    case 17: // stop
      if (audioService != null
          && playlist != null
          && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(position)) {
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        intent = new Intent(audioService.getStopAction(),
            null, Audio488329.this, audioService.getClass());
        startService(intent);
      }
      return true;
    // Play from the start: the current track is seeked to 0 and its stored progress reset; any
    // other track only gets its stored progress reset, which needs the cache service. The list is
    // redrawn when anything changed.
    case 18: // play from the start
      if (audioService != null && playlist != null) {
        boolean shouldRefresh = false;

        if (playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);

          if (audioCacheService != null)
            audioCacheService.setProgress2(playlist.getUri(position), 0);

          shouldRefresh = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUri(position), 0);
          shouldRefresh = true;
        }

        if (shouldRefresh) {
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    // Delete download: a direct call when the cache service is bound, otherwise a DELETE intent.
    case 19: // delete download
      if (playlist != null) {
        AudioItem item2 = playlist.getItem(position);

        if (item2 != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteFromCache(item2.uri);
          }
          else {
            intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.talranix.gigi.extra.FROM_URI", item2.uri);
            startService(intent);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent data)
  {
    // Request code 50 is the write-settings screen; on return, the pending sound request continues
    // to the storage step if the permission is now held, or is dropped if not.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          applyWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reacts to the service's local broadcasts, but only while the service plays this activity's
   * playlist; broadcasts about other lists are ignored entirely.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingPlaylist())
        return;

      if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
        String extra =
            intent.getStringExtra("com.talranix.gigi.extra.STATE");
        intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

        // The state extra must name a PlaybackState constant, since valueOf throws for anything
        // else.
        PlaybackState state = PlaybackState.valueOf(extra);

        switch (state) {
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          showTimeAndStopBlink();
          break;
        // Paused makes the current time blink; Playing, Preparing and Stopped stop the blink and
        // show the time.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTimer != null)
            blinkTimer.start();
          break;
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());

          updatePlayPauseButtons(true);
          showTimeAndStopBlink();

          if (seekBar != null)
            seekBar.setProgress(0);

          setCurrentTime("0:00");

          break;
        // Stopped resets the bar and time; the title is cleared unless it already reads "no
        // track".
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

          if (seekBar != null)
            seekBar.setProgress(0);

          setCurrentTime("0:00");

          updatePlayPauseButtons(false);
          showTimeAndStopBlink();

          if (statusText != null
            && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");

          break;
        default:
          break;
        }

        // Every state change redraws the list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates need a cached seek bar; after onStop it is null until refreshPlaybackUi
        // finds it again.
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
      }
      else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String extra =
            intent.getStringExtra(
                "com.talranix.gigi.extra.NOW_PLAYING_TEXT");

        // An empty text shows "no track"; with the service stopped and the title not already "no
        // track", the title is blanked instead.
        if (extra == null || extra.length() == 0) {
          extra = getString(R.string.no_track);
        }
        else if (audioService != null) {
          PlaybackState playbackState = audioService.getState();

          if (playbackState == PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track)))
            extra = "";
        }

        setTrackTitle(extra);
      }
      else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) ;
      else if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
        String extra =
            intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
        if (extra != null)
          setTrackTitle(extra);
      }
    }
  }

  /**
   * On connect, the UI is refreshed and the queues are reconciled: an empty service gets this
   * playlist, a service holding the same list lends its instance to the activity and adapter, and
   * any pending autoplay request runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(final ComponentName name,
        final IBinder service)
    {
      // audioService is set before refreshPlaybackUi, which reads it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == PlaybackState.Paused) {
          if (blinkTimer != null)
            blinkTimer.start();
        }

      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // A missing or empty service queue is filled with this playlist without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          // Adopting the service's instance makes the activity, adapter and service share one list
          // object.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter)
              recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // An explicit autoplay track wins over the generic first-track request; both are cleared
        // after use.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          // start the first track of this playlist if we
          // didn't get something to auto play
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * True when a service is bound and its playlist is the same list as this activity's; most
   * controls and broadcasts check this first.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean result = true;

    // the write settings permission was new in Marshmallow. Below that,
    // there is nothing to worry about.
    if (Build.VERSION.SDK_INT >= 23)
      result = Settings.System.canWrite(this);

    return result;
  }

  /**
   * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no phone radio, as on
   * devices without cellular service.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);

    boolean result = true;

    if (telephony != null)
      result =
          telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return result;
  }

  /**
   * Sets up the controls and list, restores saved state, then obtains the playlist one of three
   * ways: load it through the manager, build it from resource arrays, or, while the manager is
   * busy, only restore the flags and the spinner.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio488329_activity_title);

    // The controls stub is inflated with NO_ID so the inflated layout keeps its own id, which
    // onToolbarSwatchReady looks up as music_controls.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);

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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app name id is looked up once and reused by the share fallbacks.
    if (appNameId == -1)
      appNameId = AppDefaults.getAppNameId(this);

    boolean trackInfoPending = false;

    // Restores the keys written by onSaveInstanceState; a pending item means a track-info fetch
    // was interrupted, which also counts as track info pending.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      // Autoplay index from the launch intent, -1 when absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Audio488329_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio488329_track_types,
          R.array.Audio488329_track_files);

      // An expandable playlist goes through the manager and arrives later by broadcast, with the
      // refresh action kept; the day limit is 60 × 60 × 24 × 1000 = 86,400,000 ms.
      if (playlistExpandable) {
        needRefreshAction = true;
        // reload if the playlist is older than a day; while track info is
        // shown or being fetched, any saved copy is taken
        long maxAge = !showingTrackInfo && !trackInfoPending
            ? 60L * 60L * 24L * 1000L : 0L;
        loadPlaylistIfStale(maxAge);
      }
      else {
        // A fixed playlist is built at once from the resource arrays with the persisted modes and
        // a fixed key, and shown immediately.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio488329/playlist_921145_495624_488329";
        PlaylistExpander filled = expander.fromResources(this,
            R.array.Audio488329_track_files,
            R.array.Audio488329_track_titles,
            R.array.Audio488329_track_descriptions,
            R.array.Audio488329_track_types);
        filled.source = PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.ownerClassName = getClass().getName();
        playlist = filled.build();
        refreshList();
      }
    }
    else {
      // While the manager is working, the flags come from the resource arrays only on a fresh
      // start; a restored state keeps its own values.
      if (savedInstanceState == null) {
        needRefreshAction = Playlist.isExpandable(this,
            R.array.Audio488329_track_types,
            R.array.Audio488329_track_files);
        playlistExpandable = needRefreshAction;
      }

      if (Audio488329_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad layout is filled here and again in onDelayedAdLoad.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();

    // Color.WHITE asks applyThemeColor for the toolbar theme's text color until
    // onToolbarSwatchReady supplies a real one.
    applyThemeColor(Color.WHITE);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Closing
    // dialog 2 either way clears showingTrackInfo, so it is not reopened after recreation.
    switch (id) {
    case 2:
      // The view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
      // shown.
      trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);

      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
    case 3: {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running fetch and removes the dialog, so a
      // later request builds it fresh.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    // Pins the share action when enabled and keeps the refresh item only when needRefreshAction is
    // set; a spinner requested before the menu existed is started here.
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
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels any track-info fetch and drops the service reference before the base teardown; the
    // blink timer is stopped so it no longer touches the views.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTimer != null)
      blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    Intent intent = null;
    boolean result = true;

    // Shuffle items return false so the base class also sees them; repeat items do so only without
    // a playlist, and unknown ids always go to the base class.
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
      break;
    case R.id.refresh:
      // The scroll position and state are saved before the playlist is rebuilt from resources.
      savePlaybackState();
      expandPlaylist();

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      result = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      result = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(RepeatMode.OFF, null);
      else
        result = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      else
        result = false;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      else
        result = false;
      break;
    case R.id.share:
      // Share text prefers the service's now-playing text plus the uri of a remote item, then the
      // playlist's current item, then "listening to" with the app name.
      String message = "";

      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track)))
          message = getString(R.string.listening_to, title);

        AudioItem item2 = audioService.getCurrentItem();

        if (item2 != null && item2.isRemote()) {
          if (message.length() > 0)
            message += " ";

          message += item2.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem item2 = playlist.getCurrentItem();
        message = describeItem(item2);
      }

      if (message.length() == 0) {
        message = getString(R.string.listening_to,
            AppDefaults.getAppName(this, appNameId));
      }

      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      break;
    case R.id.stop:
      if (audioService != null) {
        intent = new Intent(
            audioService.getStopAction(),
            null, Audio488329.this, audioService.getClass());
        startService(intent);
      }
      break;
    default:
      result = false;
    }

    if (!result)
      return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  protected void onPause() {
    // Saves the list position and playback state each time the activity leaves the foreground.
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    // For dialog 2, each section's heading, divider and text are shown only when its string is
    // non-empty. For dialog 3, the fetch for pendingItem starts here.
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          String text = "";

          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            text = trackInfoTitle;
          else
            text = getString(R.string.track_has_no_title);

          textView.setText(text);
        }

        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerView != null)
            headerView.setVisibility(View.VISIBLE);

          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null)
            headerView.setVisibility(View.GONE);

          if (lineView != null)
            lineView.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerView != null)
            headerView.setVisibility(View.VISIBLE);

          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null)
            headerView.setVisibility(View.GONE);

          if (lineView != null)
            lineView.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerView != null)
            headerView.setVisibility(View.VISIBLE);

          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null)
            headerView.setVisibility(View.GONE);

          if (lineView != null)
            lineView.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerView != null)
            headerView.setVisibility(View.VISIBLE);

          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null)
            headerView.setVisibility(View.GONE);

          if (lineView != null)
            lineView.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null)
            headerView.setVisibility(View.VISIBLE);

          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // restore the saved scroll position
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
          if (headerView != null)
            headerView.setVisibility(View.GONE);

          if (lineView != null)
            lineView.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
        // dialog opens at once with empty stream info.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;

            // The handler receives the result for this item; pendingTask lets the progress dialog
            // cancel it.
            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio488329ShoutcastHandler(this, item));
            pendingTask = task;
            task.execute(new String[] { item.uri });
          }
          else
            showTrackInfo(item, ShoutcastInfo.empty());
        }
        else {
          // Files and non-live streams show their tags (artist, album, year) when the file has
          // them.
          pendingItem = item;
          TrackInfoCallback listener = new Audio488329TrackInfoHandler(this, item);

          // Assets open through the AssetManager under the playlist folder: folder "audio" and uri
          // "a.mp3" give "audio/a.mp3", while an empty or missing folder uses the uri alone.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            pendingTask = assetTask;
            try {
              String fileName = item.uri;
              String rawFolder = playlist != null ? playlist.folder : null;
              String path = rawFolder != null && !"".equals(rawFolder)
                  ? rawFolder + "/" + fileName : fileName;

              assetTask.execute(new AssetFileDescriptor[] {
                  getAssets().openFd(path) });
            } catch (IOException e) {
              // If the asset can't be opened, the pending state is cleared and an empty-info
              // runnable is posted instead.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio488329EmptyInfoTask(this, item));
              }
            }
          }
          else {
            // Every other item is read from its uri by a stream task.
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            pendingTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (uiHandler != null) {
        // With no pending item, an error toast is posted instead of a fetch.
        uiHandler.post(new Audio488329ErrorToast(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    // Checks the submenu entries that match the current shuffle and repeat modes, both read from
    // preferences.
    MenuItem menuItem = null;
    menuItem = menu.findItem(R.id.shuffle_mode);

    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        ShuffleMode mode = getShuffleMode();
        int itemId = mode == ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        menuItem = subMenu.findItem(itemId);

        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);

    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;

        switch (mode) {
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
        }

        menuItem = subMenu.findItem(itemId);

        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
    // Codes 1 to 3 set the sound for pendingTrackIndex when the first result is granted. The
    // pending fields are cleared afterwards whatever the outcome, including for codes handled by
    // the base class.
    case 1: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // reset the pending variables
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning to an expandable list re-expands it when the manager's last status is EXPANDED, or
    // reloads the saved copy if it is older than a day when the status is SAVED.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio488329_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // reload if the playlist hasn't been updated in a day
        long maxAge = 60L * 60L * 24L * 1000L;
        loadPlaylistIfStale(maxAge);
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
    // Set here and cleared again in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState)
  {
    // Keys must match the ones onCreate reads, including "LastBad7Html" and "GettingTrackInfo".
    // The live scroll offset is captured only while the dialog is showing.
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // Binds the audio service with a START intent unless already bound or binding, registers the
    // three local receivers, then refreshes the controls; onStop undoes each step.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(
          "com.talranix.gigi.audio.action.START",
          null, Audio488329.this, AudioService.class);
      intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null, and onStop unregisters and nulls them, so each start
    // registers one of each.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");

      filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
      filter.addAction("com.talranix.gigi.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.talranix.gigi.Audio488329.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves the queue unless the manager is already saving it.
    if (playlistExpandable &&
        !Audio488329_PlaylistManager.isSaving(this))
      savePlaylist();

    // A running cache pass is cancelled, so its onPostExecute skips the redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind that is still pending is released too, so its connection cannot arrive after stop.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next lookup finds the current layout; a null seekBar also
    // silences POSITION_CHANGED handling.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means no swatch; otherwise the controls bar takes the toolbar color, and
    // the foreground color always goes to applyThemeColor.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    applyThemeColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {

  }

  private void expandPlaylist() {
    // Rebuilds the playlist from the resource arrays through the manager: an empty playlist with
    // the key, modes and owner is handed over first, then the EXPAND intent names the arrays and
    // asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
    Intent intent = new Intent("com.talranix.gigi.Audio488329.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio488329_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.key = "Audio488329/playlist_921145_495624_488329";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio488329_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio488329_track_files);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio488329_track_titles);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio488329_track_descriptions);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio488329_track_types);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488329_playlist.json");
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  private void refreshList()
  {
    // Binds the current playlist to the adapter, creating it on first use, scrolls to the row
    // savePlaybackState stored under listIndex, then handles pending autoplay.
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio488329);

      recyclerView.setAdapter(adapter);
    }
    else {
      // replace the playlist with this one
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      int listIndex =
          preferences.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

        // && binds tighter than ||, so the track starts whenever the service is stopped, or when
        // it is paused on a different playlist, so a playing track is never interrupted.
        if (audioService.isStopped() || audioService.isPaused()
            && !isSameList)
          playTrack(autoPlayTrack);

        // The autoplay track is consumed whether or not it started.
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

        // The same grouping applies here: stopped on its own is enough, while paused also needs
        // a different list.
        if (audioService.isStopped() || audioService.isPaused()
            && !isSameList)
          playTrack(0);
      }
      else
        return;

      // Reached only when an autoplay request was considered; otherwise the method has already
      // returned.
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // A fixed preference file name, so any screen opening the same name shares these shuffle and
    // repeat settings.
    return getSharedPreferences(
        "com.talranix.gigi.AudioActivity", MODE_PRIVATE);
  }

  private RepeatMode getRepeatMode()
  {
    // Preferences win, defaulting to OFF; valueOf throws on an unknown stored name. The playlist
    // or service fallback applies only when no preferences object is returned.
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = RepeatMode.OFF;
    }

    return repeatMode;
  }

  private ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode, defaulting to SEQUENTIAL.
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      shuffleMode = ShuffleMode.valueOf(prefs.getString(
          "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private void savePlaybackState()
  {
    // Stores the first fully visible row (0 when none) for refreshList, plus the playlist's state
    // name and current index; commit writes synchronously.
    if (layoutManager != null) {
      int firstVisibleIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == RecyclerView.NO_POSITION)
        firstVisibleIndex = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);

          if (playlist != null) {
            editor.putString("playerState",
                playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    // The playlist is handed to the manager through its static holder before the SAVE intent goes
    // out, since the intent carries only the file name.
    Intent intent = new Intent("com.talranix.gigi.Audio488329.PlaylistManager.action.SAVE",
        null, this, Audio488329_PlaylistManager.class);
    intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488329_playlist.json");
    Audio488329_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  // non-recyclerview methods ---------------

  private void setTrackTitle(final String title)
  {
    // statusText mirrors the title; it is saved and restored, and other methods compare it with
    // the "no track" text.
    statusText = title;

    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void refreshPlaybackUi()
  {
    // Syncs the seek bar, times, title and buttons with the service. While it plays this list, max
    // and progress come from the service and a missing position or duration shows "0:00";
    // otherwise everything resets to "no track" and the list is redrawn.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        // get the seek bar limit if there is a track loaded, set the
        // total time if there is one
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // refresh the track title if we need to
          if (titleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          // set the current position if there is one, set the progress bar
          // position either way
          int position = audioService.getPosition();
          String timeString = "0:00";

          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormat.format(position);
          }
          else
            seekBar.setProgress(0);

          setCurrentTime(timeString);

          int duration = audioService.getDuration();

          timeString = "0:00";

          if (duration != -1)
            timeString = TimeFormat.format(duration);

          setTotalTime(timeString);

          // Only a playing service starts the one-second updater; the updater then keeps itself
          // going.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
          // no track
          seekBar.setProgress(0);
        }

        // User drags show the new time, and seek only while the service plays this list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormat.format(progress));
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
        // With no service, or another list playing, the bar is disabled and the controls return to
        // the no-track state.
        seekBar.setEnabled(false);

        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimeAndStopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Expands the refresh action view as a spinner; without the menu item, the request is remembered
   * in progressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    boolean doProgress = false;

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else
      doProgress = true;

    progressWhenReady = doProgress;
  }

  /**
   * Collapses the spinner and drops any remembered request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private void showTimeAndStopBlink()
  {
    // Needs both the timer and the cached time view; otherwise nothing changes.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick alternates the current-time view between visible and invisible, producing the paused
   * blink.
   */
  private BlinkTimer blinkTimer =
      new BlinkTimer(new Runnable()
  {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
            : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the bar and time from the service and reposts itself one second later while playing,
   * so the loop ends on its own on pause or stop, or once seekBar is cleared.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(this, 1000);
        }
      }
    }
  };
}
