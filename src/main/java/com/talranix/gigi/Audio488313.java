/*
 * Shows a list of audio tracks in a RecyclerView, controls playback through a bound AudioService,
 * and keeps its play, pause, seek and title controls in step with the service through local
 * broadcasts. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so UI updates arrive only between those two calls. The list is either built at
 * once from resource arrays or, when it is expandable, requested from Audio488313_PlaylistManager
 * with LOAD, EXPAND and SAVE intents. The answers come back as broadcasts, and
 * PlaylistManagerReceiver installs each new list through syncPlaylist and refreshPlaylistAdapter.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local list and
 * the service's list. Track context menus start downloads, cache changes, track info dialogs, or
 * setting a sound after a write-settings and then storage permission chain that keeps its pending
 * request in two fields.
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
 * PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu, and every playback
 * button in the controls bar is routed to onClick, so this activity is the single handler for all
 * list and control input.
 */
public class Audio488313 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		View.OnClickListener {

	/**
	 * Extra that names the track position a play intent starts from; playTrack, onClick and the
	 * download auto-play intent all put the index under this key.
	 */
	private static final String TRACK_INDEX = "com.talranix.gigi.extra.TRACK_INDEX";

	/**
	 * Extra sent with play and start intents; every intent built here sets it to 0.
	 */
	private static final String PLAYER_TYPE = "com.talranix.gigi.extra.PLAYER_TYPE";

	// Dialog IDs
	private static final int DIALOG_STREAM_INFO = 2;

	/**
	 * Dialog ID for the progress dialog; preparing this ID in onPrepareDialog is what starts the
	 * track info lookup for pendingItem.
	 */
	private static final int DIALOG_GETTING_STREAM_INFO = 3;

	// Permission request codes
	private static final int REQUEST_CODE_SET_RINGTONE = 1;

	/**
	 * Request codes 1 to 3 serve both as the value kept in pendingRequestCode and as Android
	 * permission request codes, so they must stay distinct from each other and from 50, the
	 * write-settings result code.
	 */
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

	// Broadcast actions
	private static final String BROADCAST_STATE_CHANGED = "com.talranix.gigi.broadcast.STATE_CHANGED";

	/**
	 * The five audio broadcasts from here down to BROADCAST_ERROR form the filter registered for
	 * AudioServiceReceiver in onStart.
	 */
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String BROADCAST_POSITION_CHANGED = "com.talranix.gigi.broadcast.POSITION_CHANGED";

	private static final String BROADCAST_TRACK_CHANGED = "com.talranix.gigi.broadcast.TRACK_CHANGED";

	private static final String BROADCAST_ERROR = "com.talranix.gigi.broadcast.ERROR";

	/**
	 * The two SetRingtoneService broadcasts are the actions registered for SetRingtoneReceiver.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.talranix.gigi.SetRingtoneService.RINGTONE_SET";

	private static final String BROADCAST_RINGTONE_ERROR = "com.talranix.gigi.SetRingtoneService.ERROR";

	/**
	 * The PlaylistManager broadcasts from here down to BROADCAST_PLAYLIST_ERROR carry the results
	 * of the LOAD, SAVE and EXPAND intents sent by startPlaylistLoad, savePlaylist and
	 * expandPlaylist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_ERROR = "com.talranix.gigi.Audio488313.PlaylistManager.broadcast.ERROR";

	/**
	 * File name passed to the playlist manager for every load, save and expand, and to the load
	 * intent embedded in download auto-play requests.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio488313_playlist.json";

	/**
	 * The view fields are looked up lazily with findViewById; onStop clears seekBar and
	 * trackTitleView, so the next access looks them up again.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Set only when the options menu keeps the refresh item; while it is null, showRefreshAction
	 * records refreshPending instead of expanding the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Local broadcast manager used to register and unregister all three receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcasts;

	// Preferences keys
	private static final String PREFS_NAME = "com.talranix.gigi.AudioActivity";

	/**
	 * Preference key holding a RepeatMode name; getRepeatMode reads it back with valueOf, so only
	 * exact enum names may be stored.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Preference key holding a ShuffleMode name, written by setShuffleMode and read by
	 * getPlaylistMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * KEY_CURRENT_TRACK, SAVED_STATE and SAVED_LIST_INDEX go to getPreferences, the activity's own
	 * file, not to PREFS_NAME; only SAVED_LIST_INDEX is read back, by refreshPlaylistAdapter.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private static final String SAVED_STATE = "playerState";

	private static final String SAVED_LIST_INDEX = "listIndex";

	// Tags for saving state
	private static final String TAG_SHOWING_STREAM_INFO = "ShowingTrackInfo";

	private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	/**
	 * Bundle key for the track whose info was being fetched; a value present on restore makes
	 * onCreate treat track info as showing.
	 */
	private static final String TAG_PENDING_STREAM_INFO_ITEM = "GettingTrackInfo";

	private static final String TAG_LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Holds refreshPending across recreation, so the refresh progress action can be shown again
	 * once the menu exists.
	 */
	private static final String TAG_REFRESH_CONTROLS = "StartProgressWhenActionReady";

	/**
	 * Holds needRefreshAction, which decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private static final String TAG_REFRESH_PENDING = "NeedRefreshAction";

	private static final String TAG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String TAG_STATUS_TEXT = "StatusText";

	/**
	 * Read from the launch intent as an int extra, not from the saved bundle; -1 means no track
	 * should auto-play.
	 */
	private static final String TAG_AUTOPLAY_TRACK = "AutoPlayTrack";

	private static final String FROM_NOTIFICATION = "fromNotification";

	// Context menu group IDs
	private static final class ItemGroups {
		/**
		 * Context menu items carry the action in their group ID and the track position in their
		 * item ID, and onContextItemSelected switches on the group. The values must stay unique.
		 * Only TRACK_INFO, SET_RINGTONE, SET_NOTIFICATION_SOUND, SET_ALARM_SOUND and SHARE_TRACK
		 * are added by onCreateItemContextMenu.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION_SOUND = 2;
		static final int SET_ALARM_SOUND = 3;
		static final int SHARE_TRACK = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_TRACK = 11;
		static final int CACHE_TRACK = 12;
		static final int UNCACHE_TRACK = 13;
		static final int STARTOVER_TRACK = 14;
		static final int PLAY_TRACK = 15;
		static final int PAUSE_TRACK = 16;
		static final int STOP_PLAYBACK = 17;
		static final int REMOVE_CACHED_FILE = 18;
		static final int DELETE_CACHED_TRACK = 19;
	}

	/**
	 * A live-stream URI equal to this value skips the Shoutcast fetch in onPrepareDialog; it is
	 * saved and restored with the instance state, and volatile makes a write from any thread
	 * visible to isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker sActivityHelper = new AndromoActivity.ParentReachabilityChecker();

	private static boolean sEnabled = true;

	private int toolbarColor;

	private String statusText;

	/**
	 * True when the resource arrays describe a list that the playlist manager must expand. It
	 * decides between building the list directly and the LOAD or EXPAND path, and whether
	 * onRestart and onStop touch the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no autoPlayTrack is set, track 0 plays once both the service and the list are
	 * ready; onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the progress action once the item is created.
	 */
	private boolean refreshPending;

	/**
	 * Replaced in onStart by the value from PodcastPreferences, so this initial value holds only
	 * until the first start.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// For showing user messages
	private Toast toast = null;

	// Colors for icons
	private int defaultIconColor = 0xdfffffff;

	/**
	 * Tint for shuffle and repeat in their off state; applyThemeColors derives it from
	 * defaultIconColor through ThemeUtils.getInactiveColor.
	 */
	private int activeIconColor = 0xdfffffff;

	// Handler for posting UI work
	private final Handler handler = new Handler();

	/**
	 * True while the track info dialog is open; the OK button and cancel both clear it, and
	 * onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields feed onPrepareDialog; they are saved in onSaveInstanceState so a
	 * rotated dialog shows the same text and scroll position.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	int trackInfoScrollY;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The list this screen shows. After onServiceConnected it may be the very object the service
	 * holds, and isPlayingCurrentPlaylist compares it with the service's list.
	 */
	private Playlist playlist;

	/**
	 * Taken from the binder's weak reference in onServiceConnected; it stays null until then and
	 * is cleared in onDestroy, so every use checks it.
	 */
	private AudioService playerService;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection; onStop unbinds when
	 * either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track index to auto-play once the service and list are ready; -1 means none, and it is reset
	 * to -1 after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Cache service taken from the binder in cacheConnection; while it is null, cache actions fall
	 * back to startService intents.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService; the cast
			// fails for any other binder.
			ServiceBinder binder = (ServiceBinder) service;
			playerService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first, so they reflect whatever the service is already doing
			// before the list is reconciled.
			updatePlayerUi();

			// If paused, start blinking "currently playing" track indicator
			if (playerService != null
					&& isPlayingCurrentPlaylist()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// If we have a list, set it in the service
			if (playlist != null && playerService != null) {

				// If the service has a list, then use it instead of the
				// default list (but check for matching the default list first)
				Playlist savedPlaylist = playerService.getPlaylist();
				// The service already has a non-empty list. It is adopted only when it is the same
				// list as the local one, so the service's current track and state carry over;
				// otherwise the screen keeps its own list and the service keeps playing its own.
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					if (playlist.isSameAs(savedPlaylist)) {
						playlist = savedPlaylist;
						playerService.startIndex = 0;
						playerService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(savedPlaylist);
					}
				} else {
					// The service has no list yet, so it receives this screen's list without
					// starting playback.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoStart(false);
				}

				// Pending auto-play runs once here, and both flags are reset so a later reconnect
				// does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators follow the saved preferences, not the service's list.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file on the service, then merges this screen's cache file
			// into it, in that order.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio488313_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	// For animated "currently playing" track indicator
	private boolean blinkVisible = false;

	/**
	 * Each tick flips currentTimeView between visible and invisible, making the elapsed time flash
	 * while playback is paused; stopBlink stops it and leaves the time visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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
	 * Inflated in onCreateDialog for DIALOG_STREAM_INFO; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * pendingRequestCode and pendingPermissionAction hold the sound type and track index across
	 * the permission dialogs and the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingPermissionAction = -1;

	private int displayRotation = -1;

	/**
	 * Track whose info is being fetched; a non-null value is saved with the instance state so the
	 * fetch can resume after recreation.
	 */
	AudioItem pendingItem;

	TrackInfoTask infoTask;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppDefaults and the share fallbacks use it
	 * for the app name.
	 */
	int appNameId = -1;

	/**
	 * The allow flags gate both the context menu entries and their handlers; allowRingtone is
	 * further limited to devices with telephony.
	 */
	private boolean allowRingtone = true;

	private boolean allowNotification = true;

	private boolean allowAlarm = true;

	private boolean allowShare = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = true;

	private CacheConnection cacheTask;

	// Runnable for updating progress-related UI
	private Runnable progressRunnable = new Runnable() {
		// Runs on the seek bar's message queue and posts itself again every 1000 ms while the
		// service is playing, so the loop ends by itself once playback stops. A position of -1
		// shows "0:00".
		@Override
		public void run() {
			if (playerService == null || seekBar == null)
				return;
			int position = playerService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (playerService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" key.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488313_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ------------------------------------------------------------------------
	// Activity lifecycle methods
	// ------------------------------------------------------------------------

	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class must create the layout before the toolbar title and views below can be
		// set up.
		super.onCreate(savedInstanceState);

		// Get an instance of the broadcast manager
		localBroadcasts = LocalBroadcastManager.getInstance(this);

		// From here on views are looked up, so every lookup depends on audio_main having been set
		// as the content view.
		setToolbarTitle(R.string.Audio488313_activity_title);

		// The stub is swapped for music_controls; with NO_ID the inflated root keeps the ID from
		// its own layout instead of taking a new one.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControls = musicControls.inflate();
			if (inflatedControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause may already be cached, so each is looked up only when null; every control
		// uses this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener((View.OnClickListener) this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener((View.OnClickListener) this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener((View.OnClickListener) this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener((View.OnClickListener) this);

		// Shuffle and repeat indicators
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain the recycler view; it is used without a null check here and in
		// refreshPlaylistAdapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is kept.
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}

		Intent intent;
		// True if track info was showing or being fetched
		boolean showingInfo = false;

		// Restores the dialog, refresh and status state saved by onSaveInstanceState, so a rotated
		// screen shows the same text and dialog.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(TAG_SHOWING_STREAM_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(TAG_PENDING_STREAM_INFO_ITEM);
			// A saved pending item means an info fetch was in progress, which counts as showing
			// info when the load age is chosen below.
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TAG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TAG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					TAG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
			// A saved status such as an error message is shown again instead of the default title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(TAG_REFRESH_CONTROLS);
			needRefreshAction = savedInstanceState.getBoolean(TAG_REFRESH_PENDING);
			playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_EXPANDABLE);
		}

		intent = getIntent();

		if (intent != null) {
			// Track to auto-play from the launch intent, -1 when absent.
			autoPlayTrack = intent.getIntExtra(TAG_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// When the manager is idle, this screen decides how to get its list; when it is already
		// loading or expanding, its broadcast will deliver the list.
		if (!Audio488313_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio488313_track_types,
					R.array.Audio488313_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000L is 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS;
				// when track info was showing or being fetched, 0 is passed instead.
				long maxAgeMillis = !showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L
						: 0L;
				// Load saved playlist or expand
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Not expandable: the list is built straight from the four resource arrays, with
				// the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// The same key is given to the expander in expandPlaylist, so both paths describe
				// the same list.
				expander.key = "Audio488313/playlist_921145_495624_488313";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio488313_track_files,
						R.array.Audio488313_track_titles,
						R.array.Audio488313_track_descriptions,
						R.array.Audio488313_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// The list exists before the service connects, so onServiceConnected can hand it
				// over.
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Load saved playlist or show Refresh action for expanding
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation the restored values stand.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio488313_track_types,
						R.array.Audio488313_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh progress action, or defers it until the
			// menu exists.
			if (Audio488313_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If there are advertisements, configure them
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of device rotation state
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Rotation is recorded only when a default display is available; otherwise it stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply theme colors
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater;
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is shown, it is forced onto the toolbar with the share icon.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when the list needs refreshing; otherwise it is removed and
		// refreshMenuItem is cleared, so showRefreshAction defers.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the progress animation if called for
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	// Called when the options menu is about to be displayed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Checks the submenu entry that matches the saved modes: SEQUENTIAL checks shuffle off and
		// any other mode checks shuffle on.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				item = sub
						.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on));
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// OFF and any unlisted mode leave repeat off checked.
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				item = sub.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Called when user selects an options menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean checked = false;
		switch (item.getItemId()) {
			// Refresh the playlist
			case R.id.refresh: {
				// Saves the scroll position before the list is replaced by the expansion.
				savePlaylistState();
				expandPlaylist();
				// Analytics values are computed but not sent
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				checked = true;
			}
			break;

			// Go to currently playing track
			case R.id.goto_current_track:
				// Always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				checked = true;
				break;

			// Shuffle off
			case R.id.shuffle_mode_off:
				// The shuffle cases leave checked false, so the base class also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Shuffle on
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat off
			case R.id.repeat_mode_off:
				// Without a list, a repeat choice is not handled here and falls through to the
				// base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					checked = true;
				}
				break;

			// Repeat current track
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					checked = true;
				}
				break;

			// Repeat all tracks
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					checked = true;
				}
				break;

			// Cancel player notification
			case R.id.stop:
				// Sends the service its own stop action; checked is set even when no service is
				// bound.
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				checked = true;
				break;

			// Share what's currently playing
			case R.id.share:
				// Share text: a now-playing title "X" on a remote item gives the listening_to text
				// for "X", then a space and the item URI. The no_track placeholder is not used as
				// a title.
				String shareText = "";
				if (playerService != null && playerService.hasTrack()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = playerService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0) {
							shareText += ' ';
						}
						shareText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					shareText = buildTrackTitle(item2);
				}
				// An empty result falls back to the listening_to text with the app name.
				if (shareText.length() == 0) {
					// Set default string
					String appName = AppDefaults.getAppName(this, appNameId);
					shareText = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				checked = true;
				break;

			default:
				break;
		}

		return checked || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the result of asking the user for permission to write system
	 * settings
	 *
	 * @param requestCode
	 *            Integer request ID
	 * @param resultCode
	 *            The Activity result code
	 * @param data
	 *            The passed-in Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 must match the request code that checkWriteSettingsPermission uses to open the
		// settings screen; both are local constants.
		final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			// Only a granted write-settings permission goes on to the storage check with the saved
			// sound type and track; a refusal clears the pending request.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionAction != -1) {
					checkStoragePermission(pendingRequestCode,
							pendingPermissionAction);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// If dialog is currently visible, save pending info
		if (pendingItem != null) {
			// Saved only while a fetch is pending, so onCreate can tell a pending fetch from none.
			savedInstanceState.putParcelable(TAG_PENDING_STREAM_INFO_ITEM, pendingItem);
		}
		savedInstanceState.putString(TAG_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(TAG_SHOWING_STREAM_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TAG_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		savedInstanceState.putString(TAG_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(TAG_REFRESH_CONTROLS, refreshPending);
		savedInstanceState.putBoolean(TAG_REFRESH_PENDING, needRefreshAction);
		savedInstanceState.putBoolean(TAG_PLAYLIST_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(TAG_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reacts to the manager's last status: EXPANDED expands again, and SAVED reloads with a
		// one-day age. The ad refresh runs only for expandable lists.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio488313_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Connect to the MediaService if not already connected
		if ( !serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives does not bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Instantiate and register the audio broadcast receiver (if not already)
		if (audioReceiver == null) {
			// Each receiver is created and registered once per start and unregistered in onStop.
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcasts.registerReceiver(audioReceiver, intentFilter);
		}

		// Instantiate and register the ringtone broadcast receiver (if not already)
		if (ringtoneReceiver == null) {
			// Receives the ringtone set and error broadcasts from SetRingtoneService.
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcasts.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Instantiate and register the PlaylistManager receiver (if not already)
		if (playlistReceiver == null) {
			// Receives the results of the LOAD, SAVE and EXPAND intents.
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcasts.registerReceiver(playlistReceiver, intentFilter);
		}

		// Update the UI to reflect the current playback state
		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and current track every time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it was expanded
		if (playlistExpandable && !Audio488313_PlaylistManager.isSavingOrExpanding(this)) {
			// An expanded list is saved when stopping, unless the manager is already saving or
			// expanding.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// cancel(true) also interrupts the background loop, which checks isCancelled on every
			// track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			// Unbinding without clearing both flags would make the next onStart skip binding.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Un-register the receivers
		if (audioReceiver != null) {
			// Unregistering stops broadcasts from reaching views of a stopped screen.
			localBroadcasts.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the progress action and clears refreshPending.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch, so its callback finds no pending item.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		playerService = null;

		// Stops the blink timer.
		if (blinker != null)
			blinker.stop();

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same layout used in onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		// -1 means no background color; the controls bar keeps its color and only the icons are
		// tinted.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, Shoutcast, description) shows its heading,
		// divider and text only when its value is non-empty, and hides all three otherwise.
		if (id == DIALOG_STREAM_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title text.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				// Artist
				View artistContainer = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistContainer != null) {
						artistContainer.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistContainer != null) {
						artistContainer.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Album
				View albumContainer = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumContainer != null) {
						albumContainer.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumContainer != null) {
						albumContainer.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year
				View yearContainer = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearContainer != null) {
						yearContainer.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearContainer != null) {
						yearContainer.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// ShoutCast metadata
				View shoutcastContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastContainer != null) {
						shoutcastContainer.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastContainer != null) {
						shoutcastContainer.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionContainer = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionContainer != null) {
						descriptionContainer.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out; run
							// at once, it would act on the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionContainer != null) {
						descriptionContainer.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_STREAM_INFO) {
			// Picks a lookup by item type: live streams use ShoutcastInfoTask, assets use
			// AssetInfoTask on an opened asset descriptor, and everything else uses StreamInfoTask
			// on the URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// the item with empty Shoutcast info.
					if (isNewHtml(item.uri)) {
						TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
						ShoutcastInfoTask localTask = new ShoutcastInfoTask(callback);
						infoTask = localTask;
						localTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask localTask = new AssetInfoTask(callback);
						infoTask = localTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed: folder "audio" and URI "a.mp3" open
							// "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + '/' + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							localTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped and the item is
							// still shown, posted through the handler.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Non-asset, non-live items hand their URI to StreamInfoTask.
						StreamInfoTask localTask = new StreamInfoTask(callback);
						infoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead of starting a lookup.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Track info dialog
			case DIALOG_STREAM_INFO: {
				// showDialog keeps the created dialog, so this runs once per dialog instance;
				// trackInfoView then points at the view the current dialog uses.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final AlertDialog streamInfoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				return streamInfoDialog;
			}

			// Progress dialog when getting track info
			case DIALOG_GETTING_STREAM_INFO: {
				ProgressDialog gettingStreamInfoDialog = new ProgressDialog(this);
				gettingStreamInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingStreamInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the item;
				// removeDialog drops the cached dialog so the next request creates a new one.
				gettingStreamInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_STREAM_INFO);
						}
					}
				});
				return gettingStreamInfoDialog;
			}

			default: {
				break;
			}
		}

		return super.onCreateDialog(id);
	}

	// Applies theme colors to the playback controls
	private void applyThemeColors(int themeColor) {

		// Handle theme swatch colors for icons
		int dialogTheme = 0;

		// -1 means no swatch color was given, so the text color of the toolbar theme is used, if
		// that theme resolves.
		if (themeColor == -1) {
			// No color given, so take it from the toolbar theme
			dialogTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (dialogTheme != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, dialogTheme));
			}
		} else {
			defaultIconColor = themeColor;
		}

		// activeIconColor starts equal to defaultIconColor and becomes the inactive variant only
		// when the toolbar theme resolves.
		activeIconColor = defaultIconColor;
		dialogTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (dialogTheme != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, dialogTheme), defaultIconColor);
		}

		// Play, pause, previous, next and the time texts take defaultIconColor; shuffle and repeat
		// take activeIconColor.
		ImageView playbackButton = (ImageView) this.findViewById(R.id.play);
		if (playbackButton != null) {
			playbackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		playbackButton = (ImageView) this.findViewById(R.id.pause);
		if (playbackButton != null) {
			playbackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply colors to title and time views
		TextView tv = (TextView) this.findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}
		tv = (TextView) this.findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}

		playbackButton = (ImageView) this.findViewById(R.id.prev);
		if (playbackButton != null) {
			playbackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		playbackButton = (ImageView) this.findViewById(R.id.next);
		if (playbackButton != null) {
			playbackButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Set accent colors for shuffle and repeat buttons
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply colors to time views
		tv = (TextView) this.findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Updates the shuffle indicator visual
	 *
	 * @return none
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Shuffle off, and any unlisted mode, sets the shuffle icon in activeIconColor; shuffle on
		// keeps the current icon and tints it with defaultIconColor.
		int color = activeIconColor;
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				// Shuffle is turned off, so use material icon then apply accent blending
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeIconColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Shuffle is turned on, so use the default icon color
				color = defaultIconColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode
	 *
	 * @param shuffleMode
	 *            the shuffle mode to set
	 * @param message
	 *            an optional user message
	 * @return none
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local list is reshuffled every time shuffle is turned on. The service's copy is
		// reshuffled only when hasSameOrder reports that it differs from the list just shuffled,
		// so one list is not shuffled twice.
		if (playlist != null) {
			// Turning shuffle on reshuffles the local list every time; turning it off only records
			// the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (playerService != null) {
			p = playerService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only force a new shuffle if on different playlist
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}

		// Update shuffle visual
		updateShuffleIndicator(shuffleMode);

		// commit writes the mode at once, so getPlaylistMode reads it back right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator visual
	 *
	 * @param repeatMode
	 *            the repeat mode to set
	 * @return none
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF and ALL_TRACKS show the same repeat icon; OFF uses activeIconColor and ALL_TRACKS
		// ends in defaultIconColor, so color alone tells them apart. ONE_TRACK uses the repeat-one
		// icon.
		int color = activeIconColor;
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				// OFF, so use material icon then apply accent blending
				default:
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					view.setColorFilter(color);
					view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode to repeat all tracks, the current track, or none.
	 *
	 * @param repeatMode
	 *            the repeat mode to set
	 * @param message
	 *            an optional user message
	 * @return none
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Pushed to the service, the local list and the preferences, so the three agree.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Build the Context menu for an item in the group
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The header and info entry need a valid position with a non-null item; with a null item,
		// only the sound and share entries follow the generic header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ItemGroups.TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs telephony; the notification, alarm and share entries need
			// only their allow flags.
			if (allowRingtone && hasTelephony())
				menu.add(ItemGroups.SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			if (allowNotification)
				menu.add(ItemGroups.SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (allowAlarm)
				menu.add(ItemGroups.SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(ItemGroups.SHARE_TRACK, position, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles an item select event
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		// Invalid item ID
		if (itemId == -1) {
			// An item ID of -1 carries no track position.
			return super.onContextItemSelected(menuItem);
		}
		int itemGroupId = menuItem.getGroupId();
		Intent intent = null;
		AudioItem item;

		// Process the request
		switch (itemGroupId) {
		// Download and then auto-play: the cache service is given a PendingIntent that later
		// starts AudioService on this track, carrying the list ID, the manager prefix, the title
		// and a PendingIntent to reload the saved list.
		case ItemGroups.DOWNLOAD_TRACK:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// The play and load PendingIntents get separate request codes, since
					// getService with flags 0 returns an existing PendingIntent whose request code
					// and intent match.
					int requestId = RequestCodes.next();
					String API_ACTION_PLAY = "com.talranix.gigi.audio.action.PLAY";
					Playlist inPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent(API_ACTION_PLAY, null, this,
							AudioService.class);
					playIntent.putExtra(TRACK_INDEX, itemId);
					playIntent.putExtra(PLAYER_TYPE, 0);
					if (inPlaylist != null) {
						playIntent.putExtra(
								"com.talranix.gigi.extra.PLAYLIST_ID",
								inPlaylist.id);
					}
					playIntent.putExtra(
							"com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX",
							Audio488313_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.talranix.gigi.extra.TITLE", title);
					}

					// The embedded load intent lets the player restore this screen's list from the
					// saved file.
					Intent loadIntent = Audio488313_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILE_NAME);
					playIntent.putExtra(
							"com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0));

					PendingIntent pintent = PendingIntent.getService(this,
							requestId, playIntent, 0);

					if (pintent != null) {
						// A bound cache service downloads directly; otherwise the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY true.
						if (cacheService != null) {
							cacheService.downloadAudio(item.uri, false, true,
									pintent);
						} else {
							// Cache service is not bound, so ask it to
							// download the item asynchronously
							intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
							intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
							intent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", pintent);
							startService(intent);
						}

						// Analytics values are computed but not sent
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Caches without auto-play; live streams and non-downloadable items are skipped.
		case ItemGroups.CACHE_TRACK:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item.uri);
					} else {
						// Cache service is not bound, so ask it to
						// download the item asynchronously
						intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
						intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case ItemGroups.UNCACHE_TRACK:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Deletes the cached file directly or through a DELETE intent when the service is not
		// bound.
		case ItemGroups.DELETE_CACHED_TRACK:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(item.uri);
					} else {
						// Cache service is not bound, so ask it to
						// delete the cached file asynchronously
						intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.talranix.gigi.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		case ItemGroups.REMOVE_CACHED_FILE: {
			if (playerService != null && playlist != null) {
				boolean refresh = false;
				// For the track the service is on in this list, playback also seeks to 0. For
				// other tracks the stored progress is reset only when the cache service is bound.
				if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					playerService.startIndex = 0;
					playerService.setAutoStart(false);
					playerService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(itemId), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case ItemGroups.STOP_PLAYBACK:
			if (playerService != null && playlist != null) {
				Playlist currentList = playerService.getPlaylist();
				// Stop and pause act only when the chosen row is the service's current track on
				// this same list.
				if (playlist.isSameAs(currentList) && playlist.isCurrentIndex(itemId)) {
					playerService.startIndex = 0;
					playerService.setAutoStart(false);

					intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			break;

		case ItemGroups.PAUSE_TRACK:
			if (playerService != null && playlist != null) {
				Playlist currentList = playerService.getPlaylist();
				if (playlist.isSameAs(currentList) && playlist.isCurrentIndex(itemId)) {
					playerService.startIndex = 0;
					playerService.setAutoStart(false);

					intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}
			break;

		// Start over and play both restart the chosen track through playTrack.
		case ItemGroups.STARTOVER_TRACK:
		case ItemGroups.PLAY_TRACK:
			playTrack(itemId);
			// Analytics values are computed but not sent
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the lookup.
		case ItemGroups.TRACK_INFO:
			if (playlist != null) {
				item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(DIALOG_GETTING_STREAM_INFO);
				}
			}
			break;
		case ItemGroups.SET_RINGTONE:
			if (allowRingtone) {
				// First the write-settings permission, then storage; each step keeps the sound
				// type and track in the pending fields.
				if (!canWriteSettings()) {
					checkWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE,
							itemId);
				} else {
					checkStoragePermission(REQUEST_CODE_SET_RINGTONE, itemId);
				}
			}
			break;

		// Shares the chosen row's description, or the app-name fallback when it is empty.
		case ItemGroups.SHARE_TRACK:
			if (allowShare) {
				if (this.playlist != null) {
					item = this.playlist.getItem(itemId);
					if (item != null) {
						String shareText = buildTrackTitle(item);
						if (shareText.length() == 0) {
							// Set default string
							String appName = AppDefaults.getAppName(this, appNameId);
							shareText = getString(R.string.listening_to, appName);
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(sendIntent);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case ItemGroups.SET_NOTIFICATION_SOUND:
			if (allowNotification) {
				if (!canWriteSettings()) {
					checkWriteSettingsPermission(
							REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
				} else {
					checkStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND,
							itemId);
				}
			}
			break;
		case ItemGroups.SET_ALARM_SOUND:
			if (allowAlarm) {
				if (!canWriteSettings()) {
					checkWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND,
							itemId);
				} else {
					checkStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
				}
			}
			break;
		// Groups not handled here go to the base class; every handled group returns true.
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	// Action to take when user selects an item
	@Override
	public void onItemClick(int trackIndex) {

		// If invalid index, ignore it
		if (trackIndex < 0) {
			// Negative positions come from rows without an adapter position and are ignored.
			return;
		}

		// playTrack makes this list current in the service and starts the chosen index.
		playTrack(trackIndex);

		// Analytics values are computed but not sent
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands the service this screen's list and starts the list's current index, or 0 when
		// there is no list.
		if (id == R.id.play) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(TRACK_INDEX, index);
				intent.putExtra(PLAYER_TYPE, 0);
				startService(intent);
				// Analytics values are computed but not sent
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, it moves to the previous track; otherwise only the
			// local current index moves and the rows redraw.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Next mirrors previous: a service step when playing this list, else a MANUAL advance
			// of the local list.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Advance the repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service plays some other list, so this screen's
			// controls only follow its own list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String extra = intent.getStringExtra("com.talranix.gigi.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on null or unknown
				// text.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extra);
				switch (newState) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing: {
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					// Stopped resets the seek bar and time; the title is blanked unless it already
					// shows the no_track text.
					case Stopped: {
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					// Paused shows play and starts the blink timer; Playing refreshes everything
					// and stops blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}

					default:
						break;
				}
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows, so the current-track marker follows the
				// state.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates move the seek bar and time text, and only while the seek bar is
				// cached.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String extra = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while stopped with another status
				// showing, the title is blanked instead.
				if (extra == null || extra.length() == 0) {
					extra = getString(R.string.no_track);
				} else if (playerService != null
						&& playerService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					extra = "";
				}
				setTrackTitle(extra);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Track changes need no work here.
				return;
			} else if (BROADCAST_ERROR.equals(action)) {
				// An error message replaces the title; a missing message leaves it as it was.
				String errorMessage = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// No action is taken on these broadcasts
			if (BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus status = null;

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Update playlist
				boolean updateService = playerService != null
						&& (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
				// updateService is computed before playlist is replaced, so it compares the
				// service's list with the old local list; the service is updated only if it had no
				// list or was playing that one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio488313_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// The saved preference modes override whatever modes the loaded list carries.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist keeps the service's current track on the new list before the
					// adapter and indicators are refreshed.
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved back at once through the manager.
					savePlaylist();

					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}

					updatePlayerUi();
					// If paused, start blinking "currently playing" track indicator
					if (playerService != null
							&& isPlayingCurrentPlaylist()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved list, so the list is expanded from the resources instead.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Update playlist
				boolean updateService = playerService != null
						&& (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio488313_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Expansion finished, so the progress action is collapsed; the expanded list was
				// sent to be saved when the expansion was requested.
				hideRefreshAction();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				// Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the
				// UI, collapsing the progress action.
				String statusString = intent
						.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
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
	 * Both time setters look their view up on first use and do nothing when the layout lacks it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when showPause is true and the service plays this list; showPause
		// true on another list still shows play.
		boolean canToggle = isPlayingCurrentPlaylist();
		if ( !showPause || !canToggle) {
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
		} else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	// Stops the blinking indicator and leaves the time visible
	private void stopBlink() {
		// The timer is stopped only when the time view is cached.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String s) {
		if (s == null || s.length() == 0)
			return;
		// The first message creates the Toast; later ones replace its text and show it again.
		if (toast == null) {
			toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	/**
	 * False for null or for the URI stored as lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file it maps to
	 * exists.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private void playTrack(int index) {

		// Sets the local current index first, so the play intent and the rows agree.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter; without an adapter, an item or a service, nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;

		// The service is given this list, then told to play the index; setAutoStart(false) is
		// applied before the intent is sent.
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoStart(false);

			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra(TRACK_INDEX, index);
			startService(intent);

			// Cleared so updatePlayerUi looks the title view up again and replaces the title.
			trackTitleView = null;
			// When the service is not yet bound, the same play intent is used to bind, and
			// onServiceConnected then updates the UI.
			if ( !serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update UI
				updatePlayerUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the shown text, so onSaveInstanceState can restore it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Expand the playlist
	private void expandPlaylist() {
		// EXPAND is sent with the resource array IDs, the file name and SAVE_AFTER_EXPANDING.
		Intent intent = new Intent("com.talranix.gigi.Audio488313.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio488313_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.key = "Audio488313/playlist_921145_495624_488313";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist input = expander.build();
		// The manager is first given a list built from the expander's key and modes, without
		// resource arrays.
		Audio488313_PlaylistManager.setLoadedPlaylist(input);

		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio488313_track_files);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio488313_track_titles);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio488313_track_descriptions);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio488313_track_types);

		String fileName = PLAYLIST_FILE_NAME;
		intent.putExtra(
				"com.talranix.gigi.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The progress action stays up until an EXPANDED or ERROR_EXPANDING broadcast collapses
		// it.
		showRefreshAction();
	}

	// Load the saved playlist
	private void startPlaylistLoad(long maxAgeMillis) {
		// The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
		// expansion.
		Intent intent = new Intent("com.talranix.gigi.Audio488313.PlaylistManager.action.LOAD", null,
				this, Audio488313_PlaylistManager.class);
		String fileName = PLAYLIST_FILE_NAME;
		intent.putExtra(
				"com.talranix.gigi.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	// Refresh the adapter for the track list
	private void refreshPlaylistAdapter() {
		// Does nothing before onCreate has found the recycler view.
		if (recyclerView == null)
			return;

		// Get the recycler view adapter and update the list (or create if none)
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is created once; later calls only swap in the new list.
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488313);
			recyclerView.setAdapter(adapter);
		} else {

			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore any saved state
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row saved by savePlaylistState, 0 when none
			// was saved.
			int currentIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}
		if (playlist != null && playerService != null) {
			// Auto-play starts only when the service is stopped, or paused on another list; a
			// track paused on this same list is left alone. The request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisList = playlist.isSameAs(playerService.getPlaylist());
				if ( (playerService.isStopped()) ||
						(playerService.isPaused() && !isPlayingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				// With no explicit track, auto-play starts track 0 under the same conditions.
				boolean isPlayingThisList = playlist.isSameAs(playerService.getPlaylist());
				if ( (playerService.isStopped()) ||
						(playerService.isPaused() && !isPlayingThisList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Updates the UI to reflect the current playback state
	 *
	 * @return none
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up again on every call, restoring the reference cleared in
		// onStop.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// If not playing the currently loaded playlist, reset the controls
		if (playerService == null || !isPlayingCurrentPlaylist()) {
			// Not playing this list: the controls reset to a disabled 0:00 state with the no_track
			// title.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			// Stop blinker if not currently playing the loaded playlist
			stopBlink();

			// Refresh the list
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}
		// Past this point the service is bound and plays this list.
		seekBar.setEnabled(true);

		// Initialize the progress bar if we have a track
		if (playerService.hasTrack()) {
			// The bar's range is the duration, in the same units getPosition returns.
			seekBar.setMax(playerService.getDuration());
			// The title is replaced only when there is none or it shows no_track, so an error or
			// status text stays.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(playerService.getNowPlayingText());
			}

			int position = playerService.getPosition();
			// A position of -1 means unknown and shows 0:00; a duration of -1 also shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = playerService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormat.format(duration));
			} else {
				setTotalTimeText("0:00");
			}

			// Update the seekbar if audio is playing
			if (playerService.isPlaying()) {
				// Starts the once-per-second progress loop while audio plays.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			// No track yet
			seekBar.setProgress(0);
		}

		// Add a listener to the progress slider
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// A new listener is set on every call. Only user drags count: they seek the service
			// when it plays this list and always update the time text.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && playerService != null) {
					if (isPlayingCurrentPlaylist()) {
						playerService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Show play or pause depending on the playback state
		updatePlayPauseButtons(playerService.isPlaying());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
		if (tm == null) {
			return true;
		}
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void showRefreshAction() {
		// Without the menu item, the request is kept in refreshPending and replayed by
		// onCreateOptionsMenu.
		boolean deferRefresh = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			deferRefresh = true;
		}
		refreshPending = deferRefresh;
	}

	private void hideRefreshAction() {
		// Clears refreshPending whether or not the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	private void savePlaylist() {
		// The list is handed to the manager through setLoadedPlaylist before the SAVE intent
		// starts.
		Intent intent = new Intent("com.talranix.gigi.Audio488313.PlaylistManager.action.SAVE", null, this, Audio488313_PlaylistManager.class);
		String fileName = PLAYLIST_FILE_NAME;
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", fileName);
		Audio488313_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded or expanded list to the player service while keeping the same track
	 * current. Both callers assign the new list to playlist first, so freshPlaylist and playlist
	 * are the same object here. If the service holds a list that neither isEqualTo playlist
	 * nor isSameAs freshPlaylist, the method returns without calling setPlaylist, and the service
	 * keeps playing its own list.
	 */
	private void syncPlaylist(Playlist freshPlaylist) {
		// Without a bound service or a new list there is nothing to hand over.
		if (playerService == null || freshPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = playerService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.validate();
			// Reconcile the current track unless the service already holds this list
			if (!currentPlaylist.isEqualTo((Object) playlist)) {
				// Reaching here means the service's list equals neither list by either test, so it
				// is left playing as it is.
				if ( !currentPlaylist.isSameAs(freshPlaylist)) {
					// The current playlist is not valid, so leave it in place
					return;
				}

				// Finds the service's current track in the new list, for example: index 3 whose
				// item is not the service's current item triggers a search of the new list by
				// item, then by URI. No match gives -1.
				int currentIndex = currentPlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
					AudioItem currentTrack = playerService.getCurrentItem();
					if (currentTrack != null) {
						currentIndex = freshPlaylist.indexOf(currentTrack);
						if (currentIndex == -1) {
							currentIndex = freshPlaylist.indexOfUri(currentTrack.uri);
						}
					} else {
						currentIndex = -1;
					}
				}

				// Keep the same track current on the fresh playlist
				if (freshPlaylist.isValidIndex(currentIndex)) {
					// An invalid index, such as -1 from a failed search, leaves the new list's own
					// current index.
					freshPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list takes the service's playback state.
			freshPlaylist.playbackState = playerService.getState();
		}
		// The service receives the new list even when it held none.
		playerService.setPlaylist(freshPlaylist);
		playerService.startIndex = 0;
	}

	private SharedPreferences getPrefs() {
		// PREFS_NAME file for the shuffle and repeat preferences, separate from the getPreferences
		// file.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// Gets the Repeat Mode that was last saved
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			// The default is OFF; an unknown stored name makes valueOf throw.
			String name = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		// Reached only when no preferences file is available: the local list, then the service,
		// then OFF.
		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (playerService != null) {
				result = playerService.getRepeatMode();
			} else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	// Gets the Shuffle Playlist Mode that was last saved
	private Playlist.ShuffleMode getPlaylistMode() {
		// Same chain for shuffle: preferences, the local list, the service, then SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (playerService != null) {
				result = playerService.getShuffleMode();
			} else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private void savePlaylistState() {
		int index;
		if (layoutManager == null)
			return;
		// -1, returned when no row is fully visible, is stored as 0.
		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putInt(SAVED_LIST_INDEX, index);

				// Store the state of the current track if any
				if (playlist != null) {
					// The current track's playback state and index are stored along with the
					// scroll position.
					prefEdit.putString(SAVED_STATE, playlist.playbackState.name());
					prefEdit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				prefEdit.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {

		// Compares the local list with the service's list through isSameAs; false when either is
		// missing.
		return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
	}

	private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
		// Ask permission to write System Settings
		pendingRequestCode = requestCode;
		// Stores the pending request before asking, so onActivityResult can continue it.
		pendingPermissionAction = trackIndex;

		// Shows a confirm dialog. OK opens the system write-settings screen for this package, and
		// cancelling or closing it clears the pending request.
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Must stay equal to the code checked in onActivityResult.
						final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.talranix.gigi"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingPermissionAction = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionAction = -1;
			}
		};
		// OK and Cancel share one listener and are told apart by which.
		showConfirmDialog(message, l, cl);
	}

	private void checkStoragePermission(int requestCode, int trackIndex) {
		// Storage permission granted runs the action now; otherwise a rationale dialog or a direct
		// request leads to onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingPermissionAction = trackIndex;

		// Check if the Storage permission is already available
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide additional rationale to the user.
				// This would happen if the user denied
				// the permission previously
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request uses pendingRequestCode, so the result arrives under
								// the same sound-type code.
								final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio488313.this,
										new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingPermissionAction = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionAction = -1;
					}
				};
				showConfirmDialog(message, l, cl);
			} else {
				// Storage permission has not been granted yet. Request it
				// directly.
				final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission is already available,
			int type = RingtoneManager.TYPE_ALL;
			// Maps the request code to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM.
			switch (pendingRequestCode) {
			default:
				break;
			case REQUEST_CODE_SET_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				startSetRingtone(pendingPermissionAction, type);
				break;
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
				type = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtone(pendingPermissionAction, type);
				break;
			case REQUEST_CODE_SET_ALARM_SOUND:
				type = RingtoneManager.TYPE_ALARM;
				startSetRingtone(pendingPermissionAction, type);
				break;
			}
			// Clears the pending request once dispatched, so a later result cannot repeat it.
			pendingRequestCode = -1;
			pendingPermissionAction = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			// Only a grant starts the action, using the track index stored in
			// pendingPermissionAction.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so run the next action
				startSetRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so run the next action
				startSetRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Cleared after every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingPermissionAction = -1;
	}

	private void startSetRingtone(int trackIndex, int type) {
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
					.getItem(trackIndex) : null;
			if (item != null) {
				// Live streams cannot become a sound.
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
					// A ringtone needs telephony; notification and alarm sounds do not.
					// SetRingtoneService receives the item, the list's folder and the type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types are named; startSetRingtone passes no others.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private boolean canWriteSettings() {
		// From API 23 the system write-settings permission must be granted; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener l,
			DialogInterface.OnCancelListener cl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		// Both buttons share listener l, and cl runs when the dialog is dismissed without a
		// button.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cl);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)". A shareable URI is
	 * appended after a space. An item without a title is described by its URI alone. The result is
	 * wrapped in the listening_to string, and is "" for empty text, e.g. a null item.
	 */
	private String buildTrackTitle(AudioItem item) {
		// Describe the track with title, artist, album and year
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				shareText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: artist "A", album "B" and year "1999" give "Song (A, B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					shareText += " (";
					if (hasArtist) {
						shareText += artist;
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						// Without an artist: album "B" and year "1999" give "Song (B, 1999)".
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				}
				// Remote items add their URI, so a shared text can point at the stream.
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				shareText = item.uri;
			}
		}
		// The result is wrapped in listening_to only when it is non-empty.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {

		// Clear any previous info retrieval state
		infoTask = null;
		// The pending fetch state is cleared at once, before the posted work runs.
		pendingItem = null;

		if (handler != null) {
			// Posted through the handler so the dialog work runs on the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Drops the progress dialog so it is created afresh for the next lookup.
					removeDialog(DIALOG_GETTING_STREAM_INFO);

					// ShoutCast metadata
					String shoutcast = "";
					// Reference comparison: only the object returned by ShoutcastInfo.empty()
					// counts as no metadata and shows the plain title.
					if (status == null || status == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;

					} else {
						String endline = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after two line
						// separators.
						trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + endline
								+ endline + status.getSongTitle() : item.title;
						// A non-zero status shows the online text; the listener counts and bitrate
						// follow on separate lines.
						shoutcast = getString(status.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ endline
								+ getString(R.string.metadata_current_listeners,
								status.currentListeners,
								status.uniqueListeners)
								+ endline
								+ getString(R.string.metadata_peak_listeners,
								status.peakListeners)
								+ endline
								+ getString(R.string.metadata_max_listeners,
								status.maxListeners)
								+ endline
								+ getString(R.string.metadata_bitrate,
								status.bitrate);
					}

					// Artist, album and year are cleared, so their sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Sets the fields first so onPrepareDialog fills the dialog from them.
					showDialog(DIALOG_STREAM_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/** The track info helpers' steps of showTrackInfo: clear the task, reset the scroll position, clear the pending item. */
	void clearTrackInfoTextViews() {
		infoTask = null;
	}

	void updateTrackInfoTextViews() {
		trackInfoScrollY = 0;
	}

	void refreshTrackInfoDialog() {
		pendingItem = null;
	}

	// Brings the cache state of the playlist's tracks in line with the player
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute read the list and services
		 * through it.
		 */
		Audio488313 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Works only with both a list and a cache service; otherwise it returns false.
			if (list != null && activity.cacheService != null) {
				// Storage and download availability are read once for the whole pass.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.playerService != null) {
					// When the service plays this list, its current item is the one to mark;
					// otherwise AudioItem.empty() is used as the current item.
					boolean playingThisList = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag whose file is gone, or whose storage is
								// unavailable, is cleared.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag when the
									// file exists, and falls back to NONE otherwise.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when downloads are allowed; only
								// downloadable non-live tracks are sent.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									// A PLAYING or STREAMING mark on any track other than the one
									// being played is reset to STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The track being played is marked STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves its mark unchanged.
							if (playingThisList && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.playerService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flags are reconciled with the
					// files on storage.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
			// Reports whether any cache entry changed, so onPostExecute redraws only then.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws the rows only when the pass finished and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
