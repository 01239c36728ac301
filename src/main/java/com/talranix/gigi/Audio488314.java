/*
 * Runs a screen that lists audio tracks above a player bar, and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist either comes straight
 * from resource arrays or from Audio488314_PlaylistManager, a service that loads, expands and
 * saves a JSON file and answers with local broadcasts that PlaylistManagerReceiver handles.
 * Playback changes come back through AudioServiceReceiver broadcasts and the progressUpdater
 * polling loop. The activity and the service share the playlist field, which is handed to the
 * service before each play. Shuffle and repeat modes are kept in shared preferences. Per-track
 * context menu actions (ringtone, share, track info, cache) pass through permission prompts or
 * background tasks and then resume here.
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
 * Listens for clicks on the player bar buttons, for row clicks, and for row context menus from
 * PlaylistAdapter. Most actions go through the bound AudioService, with an Intent sent to that
 * service for each command.
 */
public class Audio488314 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener {
	/** Set ringtone. */
	private static final int GROUP_RINGTONE = 1;
	/** Set notification sound. */
	private static final int GROUP_NOTIFICATION = 2;
	/** Set alarm sound. */
	private static final int GROUP_ALARM = 3;
	/** Share... */
	private static final int GROUP_SHARE = 4;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, and the item id
	 * carries the track index. GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM also serve as
	 * runtime-permission request codes, matched again in onRequestPermissionsResult.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PREPARE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;
	/**
	 * Dialog ids passed to showDialog and removeDialog. TrackInfoLoadedCallback uses the literals
	 * 3 and 2 for these, so renumbering one means changing it there as well.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen. It must differ from the permission codes
	 * 1 to 3, because onActivityResult matches only this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 86400000 ms is 24 hours. It is the max age passed to loadPlaylist from onCreate and
	 * onRestart. onCreate passes 0 instead when a track info dialog was showing or pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance shares one checker. isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playbackConnection connects and cleared in onDestroy. Nearly every use is
	 * null-checked, because clicks and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info dialog. It is reset to 0 for each new lookup and
	 * restored through a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running. It survives recreation through the "GettingTrackInfo"
	 * parcelable, and a non-null value after restore makes onCreate load the playlist with max age
	 * 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and both
	 * result paths null it before showing the info dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stored by TrackInfoDownloadListener for two specific error codes. onPrepareDialog compares
	 * it with a live stream's URI, and when they are equal it shows empty station data without
	 * starting a lookup. It is kept across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Always false after onCreate. onServiceConnected and refreshPlaylistView read it and reset it
	 * after starting track 0.
	 */
	private boolean autoStartPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. Before that, startRefreshProgress
	 * only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/** Progress needs to be run when ready. */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/** For saving instance state. */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may become the very object the service holds when
	 * onServiceConnected finds the two are the same playlist.
	 */
	private Playlist playlist;
	private CacheConnection cacheStateListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name used in share text when a track gives none. It is -1 until
	 * onCreate resolves it.
	 */
	int fallbackNameId = -1;
	/** Requested type when asking for permissions. */
	private int permissionRequestCode = -1;
	/** Target track when asking for permissions. */
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the player icons. applyThemeColors replaces both colors from the toolbar
	 * theme or from the toolbar palette.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
	 * true as soon as bindService is called. onStop unbinds if either is set, and onStart binds
	 * only if neither is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the context menu entries and the share action bar button. They gate
	 * both building the menu and handling its items.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next tick. It flips after each tick, so the
	 * time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that built the activity.
	 * showTrackInfo and the dialog failure paths use it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track to start once both the playlist and the service are ready, taken from the
	 * "AutoPlayTrack" extra. It is -1 when there is none and is cleared after one attempt.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the playback service once bindService completes, then reconciles the activity's
	 * playlist with the service's before any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder keeps a reference to the service, and the result can be null, which is
			// why each use below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// If the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's instance so both share the current index and state. An empty or
			// missing service playlist is replaced with ours. A different playlist in the service
			// is left untouched.
			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist != null && service_playlist.size() != 0) {
					if (playlist.isSameAs(service_playlist)) {
						playlist = service_playlist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit index from the launching Intent takes priority over
				// autoStartPending, and both are cleared so auto-play runs at most once per
				// launch.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Binds the download cache service. On connect it switches to the shared cache file and then
	 * merges this screen's own cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio488314_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStateListener = null;
		}
	};
	/**
	 * Blink effect for the elapsed-time label while playback is paused. startTitleBlink and
	 * stopTitleBlink drive it. With no time view nothing toggles.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once per second and updates the seek bar and elapsed time. It re-posts
	 * itself only while the service reports playing, so pausing or stopping ends the loop until
	 * updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means no position is known. The seek bar receives it unchanged
				// and the label shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 *  Returns a formatted string indicating what the user is listening to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean has_artist = (artist != null) && (artist.length() > 0);
				boolean has_album = (album != null) && (album.length() > 0);
				boolean has_year = (year != null) && (year.length() > 0);
				// Example: title "Song", artist "Band", no album, year "1999", plus a URI gives
				// "Song (Band, 1999) <uri>". With only album and year, it gives "Song (Album,
				// 1999)". With no title, the bare URI is used. With neither, the result is
				// empty.
				if (has_artist || has_album || has_year) {
					title += " (";
					if (has_artist) {
						title += artist;
						if (has_album) {
							title += ", " + album;
						}
						if (has_year) {
							title += ", " + year;
						}
					} else if (has_album) {
						title += album;
						if (has_year) {
							title += ", " + year;
						}
					} else if (has_year) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their URI appended, so shared text lets the receiver find the
				// stream. Local items add nothing.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				msg = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					msg = item.uri;
				}
			}
		}
		// Wraps the text in the listening_to string. An empty result tells callers to fall back to
		// the app name.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write permission is
	 * granted. The code and track are stored first so the dialog, permission-result and
	 * activity-result callbacks can resume or clear them. requestCode must be GROUP_RINGTONE,
	 * GROUP_NOTIFICATION or GROUP_ALARM, and any other value only clears the stored request.
	 */
	private void requestSetSoundForTrack(int requestCode, int trackPosition) {
		permissionRequestCode = requestCode;
		pendingTrackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user first confirms a message. OK
			// starts the system prompt, and cancel, back or the negative button clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio488314.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackPosition = -1;
							}
						});
				return;
			}
			// The request code is the group id, so onRequestPermissionsResult knows which sound
			// type to set for pendingTrackPosition.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch(requestCode) {
			case GROUP_RINGTONE:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only when permission was already granted. The pending request is cleared because
		// it has been handled.
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist if it is no older than
	 * maxAge. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load_intent = new Intent("com.talranix.gigi.Audio488314.PlaylistManager.action.LOAD", null, this,
				Audio488314_PlaylistManager.class);
		load_intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488314_playlist.json");
		load_intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load_intent);
	}

	/**
	 * Fills the track info fields for a live stream from station metadata. A null info, or the
	 * shared empty instance (compared by reference), leaves only the item's title and description.
	 */
	private void applyShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String line_sep = System.getProperty("line.separator");
			// With title "Radio" and song "Tune" the dialog title becomes "Radio", two line
			// breaks, then "Tune". An empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + line_sep + line_sep + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(line_sep)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))).append(line_sep)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(line_sep)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(line_sep)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so onPrepareDialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path for live-stream lookups. The dialog work is posted to uiHandler so it runs on
	 * the activity's thread whatever thread called in.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before posting, so an onSaveInstanceState in between does not save a lookup that
		// has already finished.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// gets a fresh one with its cancel listener.
					removeDialog(DIALOG_PROGRESS);
					applyShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/** The track info helpers' steps of showTrackInfo: clear the task, reset the scroll position, clear the pending item. */
	void prepareStatusDialog() {
		trackInfoTask = null;
	}

	void loadAndSetAlbumArt() {
		trackInfoScrollY = 0;
	}

	void setStatusDisplay() {
		pendingTrackInfoItem = null;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// SEQUENTIAL resets the icon and tints it inactive, and SHUFFLE tints it active. Any
			// other value falls back to the inactive look and returns early.
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * icon, and stores the mode under PLAYLIST_MODE, where getShuffleMode reads it back. A null or
	 * empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		} else {
			service_playlist = null;
		}
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
			// When the service holds the same object as the activity, it has just been shuffled
			// above, and hasSameOrder keeps it from being shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !service_playlist.hasSameOrder(playlist))) {
				service_playlist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			int color;
			// ONE_TRACK swaps in the repeat-one icon, and OFF and ALL_TRACKS use the plain repeat
			// icon. The final color filter decides the tint.
			switch(repeatMode) {
				case OFF:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImg.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, then updates the icon and
	 * stores it under REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument, while
		// back or outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
	 * and the service is on this screen's playlist. The buttons are found lazily and cached in
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible_bool = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible_bool) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible_bool) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service maps that name to.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as not different, so callers then skip the network lookup.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen that grants this package write-settings access, after a
	 * confirmation. onActivityResult resumes the stored request if access was granted. Declining
	 * or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		permissionRequestCode = requestCode;
		pendingTrackPosition = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.talranix.gigi"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist there is nothing to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.validate();
				// When the service's playlist equals the activity's current one, no index work is
				// needed, and only the state copy and handover below run.
				if (!service_playlist.isEqualTo(playlist)) {
					// If the service is playing some other playlist, it is left alone and the new
					// one is not handed over.
					if (!service_playlist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if the item at that index is the one
					// actually playing. Otherwise the playing item is searched in the new
					// playlist, first as an item and then by URI, and -1 is the result if both
					// fail.
					int index = service_playlist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current_item = audioService.getCurrentItem();
						if (current_item != null) {
							index = newPlaylist.indexOf(current_item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current_item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found or is out of range leaves the new playlist's
					// selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new playlist so its rows show the
				// right play or pause state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// One Toast is created lazily and reused, so a new message replaces the text of the
			// current one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * (Re)applies text and icon colors.
	 */
	private void applyThemeColors(int icon_color) {
		// -1 means no color was supplied, so the toolbar theme's text color is used. If no toolbar
		// theme resolves, the previous active color stays.
		if (icon_color == -1) {
			int theme_res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme_res != 0) {
				icon_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_res));
				activeIconColor = icon_color;
			}
		} else {
			activeIconColor = icon_color;
		}
		// The inactive color is derived from the active one when a toolbar theme exists, and
		// otherwise it equals the active color.
		inactiveIconColor = activeIconColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeIconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}
	}

	private void setTrackAsSound(int trackPosition, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own long toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work from the item, the playlist's folder and
					// the RingtoneManager type, and reports through the RINGTONE_SET and ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
	 * Starts track index through the service. The index is always recorded in the local playlist,
	 * but nothing is sent if the adapter has no item there or the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the binding is gone, the play Intent is reused to bind, and the UI refresh then
			// happens in onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to a display name. Only the three sound types are valid, and any
	 * other value throws.
	 */
	private String getSoundTypeName(int type) {
		int res_id;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				res_id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res_id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res_id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res_id);
	}

	private void setTrackTitle(String title) {
		// The last title is kept in statusText even when no view exists. It is saved across
		// recreation and compared against no_track elsewhere.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty shell
	 * with this screen's key and saved modes is published first, and the service fills it, saves
	 * the JSON file, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.talranix.gigi.Audio488314.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio488314_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio488314/playlist_921145_495624_488314";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio488314_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488314_track_files);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488314_track_titles);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488314_track_descriptions);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488314_track_types);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488314_playlist.json");
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner, or defers it until the menu exists. PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll row, and then runs any
	 * pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// Initialize the RecyclerView
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, and later calls only swap in the new playlist so the
			// list is not rebuilt.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488314));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" comes from savePlaybackState in this activity's own preference file, and
		// defaults to the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		// Pending auto-play runs only when the service is stopped, or is paused with a
		// different playlist, so a playing track is never interrupted. A service paused on this
		// same playlist keeps its place. The index request is cleared either way.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoStartPending) {
					return;
				}
				boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Named preference file that holds the shuffle and repeat modes. It is separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.talranix.gigi.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat_mode;
		// valueOf throws if the stored name is not a RepeatMode constant. With preferences present
		// the result is the stored mode or OFF, and the playlist and service fallbacks below apply
		// only when preferences are null.
		if (prefs != null) {
			repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeat_mode = null;
		}
		if (repeat_mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat_mode = Playlist.RepeatMode.OFF;
		}
		return repeat_mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is, for refreshPlaylistView. Playback
	 * state and current index are stored as well when a playlist exists. Nothing is saved before
	 * the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * True whenever the service holds this screen's playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime grant is needed, so it always returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a device that reports
		// PHONE_TYPE_NONE hides the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu is not built yet, the flag
	 * makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the spinner and cancels any deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play or pause buttons in line with the service. The
	 * controls are enabled only when the service holds this screen's playlist, and otherwise reset
	 * to an idle "no track" state.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Only an empty or "no track" title is replaced, so a message already shown,
					// such as an error, is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String position_text;
					if (position != -1) {
						seekBar.setProgress(position);
						position_text = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						position_text = "0:00";
					}
					setCurrentTimeText(position_text);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Restarts the one-second polling loop, which stops by itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
								// Only user drags seek, and only while this playlist is the
								// service's. Otherwise the time label still follows the thumb.
								if (fromUser && (audioService != null)) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormat.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {}
						});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: seek bar disabled and zeroed, play shown, times 0:00, title "no track",
			// blink stopped, and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist statically, then asks the manager service to write it to the
	 * JSON file, which it answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talranix.gigi.Audio488314.PlaylistManager.action.SAVE", null, this,
				Audio488314_PlaylistManager.class);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488314_playlist.json");
		Audio488314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// The blink may have left the label hidden, so it is shown again.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the stored modes, not the playlist's fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id selects the action and its
	 * item id carries the row index. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info appears only when the row has an item.
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the check in
			// setTrackAsSound.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488314_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns an array of the class names to try as valid parents when the
	 * ActionBar's Home button or an Up navigation button is pressed.
	 *
	 * @return an array of class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True for Details, false for List.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Checks whether this Activity's first parent in the ActionBar is
	 * reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		// Resolved through the shared static checker.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen. If access is now granted and a request is stored,
	 * it moves on to the storage permission step. Otherwise the request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackPosition != -1)) {
					requestSetSoundForTrack(permissionRequestCode, pendingTrackPosition);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop go to the service as Intents. Previous
	 * and next move only the local selection when the service is not on this playlist. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch(view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// The service is handed the playlist first so the play action starts from this
					// screen's current index, or from 0 when there is no playlist.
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
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				// When the service plays this playlist it moves the track. Otherwise only the
				// highlighted row moves and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Any mode other than SEQUENTIAL counts as on and turns shuffle off.
			case R.id.indicator_shuffle: {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				switch(getRepeatMode()) {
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
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs the context menu entry the user picked. Any handled group returns true even when its
	 * checks made it do nothing. Unknown groups and id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateItemContextMenu. A value of -1 means the
		// entry is not one of this menu's.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group_id = item.getGroupId();
		switch(group_id) {
			// Only marks the item and shows the progress dialog. onPrepareDialog for
			// DIALOG_PROGRESS then starts the actual lookup.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(index);
					if (audio_item != null) {
						audio_item.type.isLiveStream();
						pendingTrackInfoItem = audio_item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Devices that need the write-settings grant first visit the system screen,
					// and the storage permission step follows from onActivityResult.
					if (canWriteSettings()) {
						requestSetSoundForTrack(GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(GROUP_RINGTONE, index);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSoundForTrack(GROUP_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, index);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetSoundForTrack(GROUP_ALARM, index);
					} else {
						requestWriteSettingsPermission(GROUP_ALARM, index);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audio_item = playlist.getItem(index);
						if (audio_item != null) {
							String msg = formatNowPlaying(audio_item);
							// When formatNowPlaying has nothing, for example no title and no URI,
							// the text names the app instead.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppDefaults.getAppName(this, fallbackNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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
			// Downloads the track and plays it afterwards. The play request travels as a
			// PendingIntent the cache service fires once the file is ready. Live streams and items
			// that cannot be downloaded are skipped silently.
			case GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(index);
					if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes, so a new
						// download's play intent does not reuse an earlier one's.
						int request_code = RequestCodes.next();
						Playlist current_playlist = this.playlist;
						String title = audio_item.title;
						Intent play_intent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
						play_intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
						play_intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
						if (current_playlist != null) {
							play_intent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", current_playlist.id);
						}
						// The manager prefix and a pending load intent let the player reload this
						// playlist from its JSON file if it is no longer in memory when playback
						// starts.
						play_intent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488314_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							play_intent.putExtra("com.talranix.gigi.extra.TITLE", title);
						}
						Intent load_intent = Audio488314_PlaylistManager.createLoadIntent(this, "Audio488314_playlist.json");
						play_intent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
						PendingIntent play_pending_intent = PendingIntent.getService(this, request_code, play_intent, 0);
						if (play_pending_intent != null) {
							// With the service bound it is called directly. Otherwise the download
							// goes through a started-service Intent carrying the same autoplay
							// intent.
							if (cacheService != null) {
								cacheService.downloadAudio(audio_item.uri, false, true, play_pending_intent);
							} else {
								Intent download_intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download_intent.putExtra("com.talranix.gigi.extra.FROM_URI", audio_item.uri);
								download_intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
								download_intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", play_pending_intent);
								startService(download_intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_CACHE_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(index);
					if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audio_item.uri);
						} else {
							Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talranix.gigi.extra.FROM_URI", audio_item.uri);
							intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case GROUP_CACHE_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audio_item = playlist.getItem(index);
					if (audio_item != null) {
						cacheService.cancelDownload(audio_item.uri);
					}
				}
				break;
			// PLAY and PREPARE both simply start the track.
			case PLAY:
			case PREPARE:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewinds a track's saved progress. For the playing track the player also seeks to 0.
			// For other rows only the cache's stored progress is reset, which needs the cache
			// service. Rows are redrawn only if something was reset.
			case GROUP_RESET:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(index);
					if (audio_item != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(audio_item.uri);
						} else {
							Intent intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talranix.gigi.extra.FROM_URI", audio_item.uri);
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
	 * Builds the screen, restores saved state, and picks the playlist source. If the manager
	 * service is busy, it waits for its broadcast. An expandable playlist is loaded from JSON or
	 * else expanded. A fixed playlist is built from resources right away.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio488314_activity_title);
		// The player bar is a ViewStub inflated here, and it is hidden if inflation yields
		// nothing.
		ViewStub view_stub = (ViewStub) findViewById(R.id.music_controls);
		if (view_stub != null) {
			view_stub.setLayoutResource(R.layout.music_controls);
			view_stub.setInflatedId(View.NO_ID);
			if (view_stub.inflate() == null) {
				view_stub.setVisibility(View.GONE);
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
		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) {
			fallbackNameId = AppDefaults.getAppNameId(this);
		}
		// True when a track info dialog was showing or a lookup was pending. It forces a fresh
		// load with max age 0.
		boolean needPlaylistLoadExpand;
		if (savedState != null) {
			needPlaylistLoadExpand = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needPlaylistLoadExpand;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needPlaylistLoadExpand = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			needPlaylistLoadExpand = false;
		}
		Intent passed_intent = getIntent();
		if (passed_intent != null) {
			// -1 means no auto-play was requested. The index is used once the service connects or
			// the playlist arrives.
			autoPlayTrackIndex = passed_intent.getIntExtra("AutoPlayTrack", -1);
			passed_intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// Starting another load while the manager is already loading or expanding is avoided. The
		// broadcast from the running job will update the screen.
		if (!Audio488314_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488314_track_types, R.array.Audio488314_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !needPlaylistLoadExpand ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// Fixed playlist: built synchronously from the four resource arrays with the saved
				// modes, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio488314/playlist_921145_495624_488314";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio488314_track_files,
						R.array.Audio488314_track_titles, R.array.Audio488314_track_descriptions,
						R.array.Audio488314_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After a restore these flags come from the bundle. On a fresh start they are computed
			// here.
			if (savedState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488314_track_types,
						R.array.Audio488314_track_files);
			}
			if (Audio488314_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps a dismissed dialog from reopening after
								// recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup and drops the pending item so no result
				// dialog appears later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar, or removed when sharing is off.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and a spinner requested earlier
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 *  Loads the content ad once delayed ads are ready.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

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
	 * Runs the action bar and overflow items. Shuffle items report unhandled, so the base class
	 * also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can restore it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// The share text prefers the service's now-playing text, adding the stream URI for
			// remote items. Without a service track it uses the local current item, and with
			// nothing it names the app.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem audio_item = audioService.getCurrentItem();
					if (audio_item != null && audio_item.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += audio_item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = formatNowPlaying(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppDefaults.getAppName(this, fallbackNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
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

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog each time it is shown. Track info rows appear only for non-empty fields. The
	 * progress dialog starts the info lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView title_view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title_view != null) {
					// An empty or missing title shows the "no title" text.
					title_view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_view != null) {
						artist_view.setText(trackInfoArtist);
						artist_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_view != null) {
						artist_view.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album_view != null) {
						album_view.setText(trackInfoAlbum);
						album_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album_view != null) {
						album_view.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year_view != null) {
						year_view.setText(trackInfoYear);
						year_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year_view != null) {
						year_view.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast_view != null) {
						shoutcast_view.setText(trackInfoShoutcast);
						shoutcast_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast_view != null) {
						shoutcast_view.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description_view != null) {
						description_view.setText(trackInfoDescription);
						description_view.setVisibility(View.VISIBLE);
						// The stored offset is applied in a post, after layout, when the
						// description row is shown.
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
				} else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description_view != null) {
						description_view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Starts the lookup for pendingTrackInfoItem. Live streams use ShoutcastInfoTask,
			// unless the URL equals lastBadHtml, in which case the info dialog opens at once with
			// empty station data. Assets are opened through AssetManager. Anything else goes to
			// StreamInfoTask. TrackInfoDownloadListener and TrackInfoLoadedCallback take the results.
			final AudioItem audio_item = this.pendingTrackInfoItem;
			if (audio_item != null) {
				// Live streams are looked up over the network unless the URI matches lastBadHtml.
				if (audio_item.type.isLiveStream()) {
					if (isDifferentFromLastBad(audio_item.uri)) {
						pendingTrackInfoItem = audio_item;
						TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, audio_item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {audio_item.uri});
						return;
					}
					// Known-bad stream: the dialog opens at once with the title and description
					// only.
					showTrackInfo(audio_item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = audio_item;
				TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, audio_item);
				if (audio_item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String file_name = audio_item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened from the playlist's folder when one is set. Folder
						// "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or null folder
						// uses "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + file_name : file_name;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new TrackInfoLoadedTask(this, audio_item));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {audio_item.uri});
				return;
			}
			// Shown with no pending item, for example after recreation lost it, so
			// TrackInfoFailedTask ends the progress dialog.
			if (uiHandler != null) {
				uiHandler.post(new TrackInfoFailedTask(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem rootMenuItem = menu.findItem(R.id.repeat_mode);
		if (rootMenuItem != null) {
			SubMenu submenu = rootMenuItem.getSubMenu();
			if (submenu != null) {
				// Modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
				int item_id = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						item_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						item_id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem childItem = submenu.findItem(item_id);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission prompt for the track in pendingTrackPosition. A denial does
	 * nothing. The stored request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case GROUP_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Coming back to an expandable playlist, it picks up whatever the manager finished while the
	 * screen was stopped. EXPANDED leads to another expansion and SAVED to a reload of the saved
	 * file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio488314_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the refresh flags for onCreate. The scroll offset is
	 * read only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll_view = trackInfoView.findViewById(R.id.scrollview);
			if (scroll_view != null) {
				trackInfoScrollY = scroll_view.getScrollY();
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

	/**
	 * Binds the playback service and registers the three local receivers. The null checks keep a
	 * repeated onStart from registering twice. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Player type is reread each time so a changed preference applies.
		streamingMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
			filter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
			filter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
			filter.addAction("com.talranix.gigi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once, and the connection callback refreshes them again when
		// binding finishes.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels
	 * reconciliation, unbinds, and unregisters receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio488314_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A toolbar color of -1 leaves the player bar background alone, while the icon color is always
	 * reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar_rgb, int icon_rgb) {
		if (toolbar_rgb != -1) {
			toolbarColor = toolbar_rgb;
			LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mcLayout != null) {
				mcLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(icon_rgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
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
	 * Applies results from the playlist manager: loaded and expanded playlists replace the local
	 * one and reach the service, a missing saved file starts an expansion, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service gets the new playlist only if it is bound and either holds none or holds
			// this same playlist, so another screen's playback is not replaced.
			boolean updateService = true;
			if ("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The modes are read before the swap, so the stored choices override whatever the
				// file held.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded = Audio488314_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// syncServicePlaylist carries the playing track's position into the new
					// instance before the list and the service see it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is written back, refreshing the saved file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, without saving, and with the refresh spinner stopped.
			if ("com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist expanded = Audio488314_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.talranix.gigi.Audio488314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.talranix.gigi.Audio488314.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status_name = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
				if (status_name != null) {
					// ERROR_SAVING and ERROR_LOADING change nothing on screen.
					switch(PlaylistStatus.valueOf(status_name)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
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
	 * Follows playback broadcasts from the service. Everything is ignored unless the service holds
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.talranix.gigi.extra.STATE");
				intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf.
				switch(AudioService.PlaybackState.valueOf(state_name)) {
					// Preparing already shows pause and a zeroed position, so the bar reacts
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// After a stop the title is blanked unless it already reads "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so per-track indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track". A real text arriving while the
				// service is stopped is blanked instead.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// Error messages replace the title. TRACK_CHANGED changes nothing here.
			if (!"com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)
					&& "com.talranix.gigi.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's item states with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose fields the pass reads. It must be set before execute.
		 */
		Audio488314 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist current_playlist = activity.playlist;
			boolean changed = false;
			if (current_playlist != null && activity.cacheService != null) {
				// Read once per pass, so a change in storage or network during the loop is not
				// seen.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the one the player holds, the current item is
					// AudioItem.empty(). No entry then counts as current, and every PLAYING or
					// STREAMING record below is set to STOPPED.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once cancelled, and an item's updates stay partial only
					// up to the cancel point.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audio_item = activity.playlist.getItem(i);
						if (audio_item != null) {
							String uri = audio_item.uri;
							boolean isCurrent = audio_item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cache_item = activity.cacheService.getItem(uri);
								// The downloaded flag must match the file. For example,
								// downloaded=true with a deleted file is set to false, and a
								// DOWNLOADED state with the file present turns the flag on.
								if (cache_item.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cache_item.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cache_item.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cache_item.state;
								// Queued downloads resume when downloading is allowed, except for
								// live streams and items that cannot be downloaded.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
										activity.cacheService.download(audio_item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when it is paused, and unchanged when it is
							// stopped.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled, and play states
					// are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audio_item = activity.playlist.getItem(i);
						if (audio_item != null) {
							String uri = audio_item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cache_item = activity.cacheService.getItem(uri);
								if (cache_item.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cache_item.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cache_item.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// True when any record changed, which onPostExecute uses to decide on redrawing the
			// rows.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled pass never touches the list.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the live-stream metadata result and always ends in showTrackInfo, so the progress
	 * dialog is replaced either way.
	 */
	static final class TrackInfoDownloadListener
	implements ShoutcastInfoTask.DownloadListener {
		final Audio488314 outer;
		final AudioItem item;

		TrackInfoDownloadListener(
			Audio488314 host,
			AudioItem track) {
			outer = host;
			item = track;
		}

		public final void onShoutcastInfo(
			ShoutcastInfo info) {
			outer.showTrackInfo(
				item, info);
		}

		public final void onError(
			String html,
			int httpResult) {
			// Codes -3 and -1 also store the returned html in lastBadHtml before the empty dialog
			// is shown, while other codes only show it.
			switch (httpResult) {
			case -3:
			case -1:
				break;
			default:
				outer.showTrackInfo(item, ShoutcastInfo.empty());
				return;
			}

			outer.lastBadHtml = html;
			outer.showTrackInfo(item, ShoutcastInfo.empty());
		}

	} // TrackInfoDownloadListener

	/**
	 * Result path for asset and stream lookups. Unlike showTrackInfo, it works directly on the
	 * calling thread without going through uiHandler.
	 */
	static final class TrackInfoLoadedCallback
	implements TrackInfoCallback {
		final Audio488314 outer;
		final AudioItem item;

		TrackInfoLoadedCallback(
			Audio488314 host,
			AudioItem track) {
			outer = host;
			item = track;
		}

		@Override public final void
		onTrackInfo(TrackInfo track) {
			// 3 is DIALOG_PROGRESS.
			outer.removeDialog(3);

			// The three helper calls clear trackInfoTask, reset the scroll offset and clear the
			// pending item, the same steps showTrackInfo takes.
			outer.prepareStatusDialog();

			outer.trackInfoTitle = item.title;
			// A null result still opens the dialog, with only the title and description.
			if (track != null) {
				outer.trackInfoArtist = track.artist;
				outer.trackInfoAlbum = track.album;
				outer.trackInfoYear = track.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = 
				item.description;

			outer.loadAndSetAlbumArt();
			outer.showingTrackInfo = true;

			outer.setStatusDisplay();
			// 2 is DIALOG_TRACK_INFO, and onPrepareDialog fills it from the fields set above.
			outer.showDialog(2);  
		} // trackInfoLoaded callback
	}
}
