/*
 * Shows one audio playlist as a list with a player control bar and drives playback through a bound
 * AudioService. Playlists are either built straight from string array resources in onCreate or
 * requested from Audio488371_PlaylistManager, which loads, expands and saves them and answers with
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and
 * registers the receivers, and onStop releases both, so the UI hears from the service only between
 * those calls. AudioServiceReceiver and syncPlaybackUi keep the seek bar, time labels, play/pause
 * buttons and title in step with the service, but only while the service holds this activity's
 * playlist. Shuffle and repeat modes are saved in shared preferences and pushed to both the local
 * playlist and the service's copy. Long-pressing a row opens actions for setting a ringtone,
 * notification or alarm sound (after settings and storage permission steps), sharing, cache work
 * and a track info dialog filled by background tasks.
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

import com.talranix.gigi.AudioService.PlaybackState;
import com.talranix.gigi.CacheItem.CacheState;
import com.talranix.gigi.Playlist.AdvanceReason;
import com.talranix.gigi.Playlist.PlaylistSource;
import com.talranix.gigi.Playlist.RepeatMode;
import com.talranix.gigi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio488371 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Created on the thread that builds the activity, so runnables posted here run on the UI
	 * thread; the track info flow posts its dialog swaps here so they run after the current
	 * callback returns.
	 */
	private final Handler handler = new Handler();
	private static boolean active = true;
	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the background colour of the
	 * music controls bar.
	 */
	private int toolbarColor;
	private boolean retainingInstance;
	/**
	 * -1 means not yet known; onCreate fills it from AppDefaults, and the share actions use it to
	 * name the app when there is no track text.
	 */
	int appNameId = -1;

	/**
	 * Receivers are registered with this manager in onStart and unregistered in onStop, so
	 * broadcasts only reach a started activity.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Playlist, tracks, and metadata **/
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none.
	 * refreshAdapter or onServiceConnected uses it at most once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The playlist this screen shows. onServiceConnected can replace it with the service's own
	 * instance when both are the same playlist, so later index changes are seen by both sides.
	 */
	private Playlist playlist;

	/** Load/save requests **/
	private boolean playlistExpandable;
	
	/** Permissions requests **/
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds the menu group code (1 ringtone, 2 notification, 3 alarm) and
	 * this field holds the playlist position; both are -1 when no request is in flight and every
	 * exit of the permission flows resets them.
	 */
	private int pendingPermissionType = -1;
	
	/** Services **/
	private boolean bindRequested = false, cacheBound, serviceBound = false;
	/**
	 * Taken from the binder in onServiceConnected, null until then and set back to null in
	 * onDestroy; almost every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; each use checks for null, and several actions fall back
	 * to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;

	/** Broadcast receivers **/
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Widgets **/
	private TextView currentTimeView, totalTimeView, trackTitleView;
	/**
	 * Cached views are looked up lazily by the setters below and dropped in onStop, so a null
	 * field means look it up again.
	 */
	private SeekBar seekBar;
	private ImageButton pauseButton, playButton;
	/**
	 * Non-null only while the options menu holds the refresh action; the spinner helpers check it
	 * to decide whether to act now or later.
	 */
	private MenuItem refreshMenuItem;

	/** CacheSyncTask will check the state of individual cached items. **/
	private CacheSyncTask cacheSyncTask;

	/** Colors for the player controls. Will be replaced by toolbar tint color. **/
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	/** Context menu **/
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone entry also needs telephony.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	True if we should show the share action.
	*/
	private boolean shareVisible = true;

	/** Track info dialog **/
	boolean showingTrackInfo;
	/**
	 * Inflated when dialog 2 is created; showTrackInfoOn fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Saved with the instance state and reapplied after layout by a posted scrollTo in
	 * showTrackInfoOn, so a rotated dialog keeps its place.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo and saved and restored with the instance state, so the dialog can be
	 * refilled after a rotation without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; the context menu sets it before showDialog(3), and
	 * onPrepareDialog reads it to choose which task to start.
	 */
	AudioItem pendingTrack;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfoDialog clears
	 * it once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a live item's URI with this value; on a match the Shoutcast fetch is
	 * skipped and empty info is shown. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * progressActionPending records a spinner start asked for before the menu existed;
	 * needRefreshAction decides whether the refresh item stays in the menu.
	 */
	private boolean progressActionPending, needRefreshAction;
	/**
	 * Flipped on each blink tick to swap the current-time label between visible and invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * The last text given to setTrackTitle; several handlers compare it with the no_track string
	 * to decide whether a new title may replace it.
	 */
	String statusText;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Updates the seek bar and current time once, then posts itself again after 1000 ms while the
	 * service is playing, so the loop stops by itself on pause or stop and syncPlaybackUi has to
	 * start it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				// getPosition returns -1 when no position is known; the bar still gets -1, which
				// ProgressBar clamps to its minimum of 0, and the label shows 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Handles the audio service's state, position, now-playing text and error broadcasts, and
	 * ignores them all while the service is playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();

			// Skip this broadcast section if this is not the playlist currently being played.
			if (!isPlayingThisPlaylist()) return;

			if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other value, including a missing extra.
				String stateName = intent.getStringExtra("com.talranix.gigi.extra.STATE");
				intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// A new track is being prepared, so the title is taken from the service and
					// the seek bar and time start again at zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// While paused, the blink timer makes the current time flash until a Playing,
					// Preparing or Stopped state ends it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before the reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Blanks the title on stop unless it already shows the no_track text, so
						// that message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows show each track's playback state, so the whole list is redrawn after any
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}

			else if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra counts as position 0, which resets both the bar and the
					// label.
					int position = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}

			else if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When stopped, any other title is blanked unless the
				// no_track text is already showing; for example, with statusText "Song" and state
				// Stopped, the new text becomes "".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}

			else if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.talranix.gigi.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title as it is.
				String error = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}

		}
	}

	/**
	 * Reacts to the playlist manager's load, expand and error broadcasts by adopting the manager's
	 * current playlist and handing it to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			Playlist newPlaylist;
			if ("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one: true when the service has none or plays the same
				// playlist.
				boolean pushPlaylistToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Saved modes are read before the new list is adopted and override whatever modes
				// the loaded list carried.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				newPlaylist = Audio488371_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current track position into the new list when the
					// service plays the same playlist.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Writes the adopted playlist, now carrying the saved modes, back through the
					// manager.
					savePlaylist();
					if (pushPlaylistToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncPlaybackUi();
					// syncPlaybackUi does not start blinking, so a paused state gets its blink
					// here.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is built again from the track
				// resources.
				expandPlaylist();
			}
			else if ("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case but without savePlaylist, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean pushPlaylistToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				newPlaylist = Audio488371_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (pushPlaylistToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner even when the manager has no current playlist, so a failed
				// expand never leaves it spinning.
				stopRefreshSpinner();
			}
			else if ("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expand error changes the UI, by stopping the spinner; load and save
				// errors are ignored. valueOf throws for a status name that is not a
				// PlaylistStatus constant.
				String stateName = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String action = intent.getAction();
			if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
		}
	}

	/**
	CacheSyncTask will check the state of individual cached items.
	*/
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * this field without checking it.
		 */
		Audio488371 activity;

		/**
		 * Runs on a worker thread and walks the playlist once, matching each cached item's
		 * downloaded flag and state to the files on disk, starting queued downloads, and copying
		 * the player's state onto the current item. It returns a Boolean telling onPostExecute
		 * whether the list needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			File file;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// isWifi holds the result of NetworkState.isStorageAvailable; when that is false
				// no file check can pass, so each item marked downloaded has the flag cleared.
				boolean isWifi = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				CacheState cacheStatus;
				if (activity.audioService != null)
				{
					// The current item comes from the service only when it holds this playlist;
					// otherwise AudioItem.empty() is used so isSameAs always gets an argument.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					String url;
					int count = activity.playlist.size();
					AudioItem audioItem;
					CacheItem cacheItem;
					boolean isCurrentItem;
					for (int i = 0; i < count; i++)
					{
						// cancel(true) in onStop sets this flag, ending the loop before the next
						// item.
						if (isCancelled()) break;
						audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						url = audioItem.uri;
						isCurrentItem = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);
							// A downloaded flag whose file name is empty or whose file is gone is
							// cleared.
							if (cacheItem.downloaded)
							{
								boolean fileExists = (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}
							cacheStatus = cacheItem.state;
							// Queued items start downloading only when downloads are allowed, and
							// never for items that are not downloadable or are live streams.
							if (downloadAllowed && cacheStatus == CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if (cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on an item the service is not
								// playing is changed to STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem)
								{
									activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Runs for every item, cached or not, so the current track always shows
						// the player's state.
						if (isCurrentPlaylist)
						{
							if (isCurrentItem)
							{
								// Update the item's cache state with the current player state.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service bound, only the file checks are done; no playing or
					// queued state is touched.
					String url;
					int count = activity.playlist.size();
					AudioItem audioItem;
					CacheItem cacheItem;
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;
						audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						url = audioItem.uri;
						if (activity.audioCacheService.containsItem(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								boolean fileExists = (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
								if (!fileExists)
								{
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so it can pass through the raw AsyncTask result type.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			// onPostExecute runs on the UI thread; a task cancelled after the loop finished still
			// skips the redraw.
			if (!isCancelled())
			{
				if (((Boolean)changed).booleanValue())
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static String getEventName()
	{
		// Lowercases "Audio" and adds the suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets up the controls and the list, restores saved UI state, reads the autoplay extra, then
	 * gets a playlist one of three ways: a load request for expandable playlists, a direct build
	 * from resources, or waiting on a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio488371_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// setInflatedId(View.NO_ID) lets the inflated root keep the id given in its own
			// layout.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons may be absent from the layout, so each one is wired only if found; the activity
		// handles every click in onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The layout must contain the recycler; it is used here without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks appNameId as not yet set. It is then taken from AppDefaults.
		if (appNameId == -1)
		{
			appNameId = AppDefaults.getAppNameId(this);
		}

		// True when the track info dialog was showing or a fetch was still pending at the last
		// save; it decides the maximum age of the playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track that was saved in the bundle also counts as pending info.
			if (pendingTrack != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back before any service state is known.
			if (statusText != null) setTrackTitle(statusText);
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Only when the manager is not already loading does this decide how the playlist is
		// obtained.
		if (!Audio488371_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488371_track_types, R.array.Audio488371_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms (24 hours) normally, and 0 when the track info
				// dialog was showing or pending; the manager decides what the age means.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the four array resources, with
				// no manager round trip and no refresh action.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio488371/playlist_921145_495624_488371";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio488371_track_files, R.array.Audio488371_track_titles, R.array.Audio488371_track_descriptions, R.array.Audio488371_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			// A load is already running; only a fresh launch works out expandability again, since
			// a restored one kept it in the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488371_track_types, R.array.Audio488371_track_files);
			}
			if (Audio488371_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 as an int equals 0xFFFFFFFF, so applyToolbarColors takes its theme lookup branch for
		// the first colouring.
		applyToolbarColors(-1);
	}

	// Sets the playlist on the adapter, restores the list position and handles a pending autoplay.
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		// The first call creates the adapter with this activity as its click and context menu
		// listener; later calls only swap the playlist into it.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488371));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll position that savePlaylistState wrote to the activity's private
		// preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay needs a bound service; until then the request stays set and onServiceConnected
		// handles it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Despite its name, the flag is true when the service already holds this playlist.
				boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a playing track is never interrupted. autoPlayTrack is cleared either way, so an
				// autoplay request is tried at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// A pending autoplay with no track index starts at the first track, under the same
				// conditions as above.
				boolean isNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isNewPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the service is bound or when given a null playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.validate();
				// Compares the service's list with the playlist field, not the argument; when they
				// are equal, the index step is skipped.
				if (!currentPlaylist.isEqualTo((Object)playlist))
				{
					// The service is playing a different playlist, so it keeps that one and
					// nothing is handed over.
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// If the service list's current index does not point at the service's current
					// item, the item is looked up in the new list, first as the same object and
					// then by URI; for example, an item at index 2 before an expand that is now at
					// index 4 gives index 4.
					int idx = currentPlaylist.getCurrentIndex();
					if (idx == -1 || !AudioItem.areSame(currentPlaylist.getItem(idx), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							idx = newPlaylist.indexOf(currentItem);
							if (idx == -1)
							{
								idx = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							idx = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(idx))
					{
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// The new list takes the service's playback state so rows show it straight away.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons into line with the service, or resets them all
	 * when the service is unbound or playing another playlist.
	 */
	private void syncPlaybackUi()
	{
		// Looked up fresh on each call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar runs from 0 to the duration, so its progress is the playback
					// position.
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is set or it shows
					// no_track, so an error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Restarts the one-second progress loop, which stops by itself when playback
					// stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags act on the listener set here; the service changes progress
				// through the broadcasts.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.talranix.gigi.Audio488371.PlaylistManager.action.LOAD", null, this, Audio488371_PlaylistManager.class);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488371_playlist.json");
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.talranix.gigi.Audio488371.PlaylistManager.action.SAVE", null, this, Audio488371_PlaylistManager.class);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488371_playlist.json");
		// The playlist reaches the manager through this static setter, so it must be set before
		// the service starts.
		Audio488371_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, together with the playback
	 * state and current index, in the activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes at once and blocks until done, so the values are on disk
					// before the activity goes further into the background.
					editor.commit();
				}
			}
		}
	}

	// Start the refresh spinner immediately, if the action is ready, otherwise set the flag to start it later when it is ready.
	private void startRefreshSpinner()
	{
		// Expanding the refresh item's action view shows the spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionPending = false;
		}
		else
		{
			progressActionPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			// Stop the progress spinner
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so onCreateOptionsMenu will not start the
		// spinner later.
		progressActionPending = false;
	}

	/**
	 * Shuffle on only tints the button; shuffle off also sets the plain shuffle icon and tints it
	 * with the inactive colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the local playlist, updates the service's playlist, saves the mode under
	 * PLAYLIST_MODE and shows the optional message.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		else audioServicePlaylist = null;
		// When the service shares this same object, the local shuffle has already changed its
		// order, hasSameOrder is true and it is not shuffled twice.
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// audioServicePlaylist uses the object in audioService; playlist may be newer or it may be a different playlist.
				boolean isNewPlaylist = (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true);
				if (isNewPlaylist)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			// Empty or null messages show nothing.
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS and OFF use the same icon and differ only in tint; ONE_TRACK uses the repeat-one
	 * icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode directly, and the local playlist and the REPEAT_MODE preference
	 * are updated to match, so getSavedRepeatMode returns the new mode.
	 */
	private void setRepeatMode(final RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * While preferences are available, the stored name or OFF is always returned; the fallbacks
	 * run only when getPrefs gives null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getSavedRepeatMode, with SEQUENTIAL as the default; an unknown stored name
	 * makes valueOf throw.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Forced to false when the service plays another playlist, so this screen then offers
		// Play; exactly one of the two buttons is visible.
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Seeks only on user drags and only when the service plays this playlist; the time label
	 * follows the drag either way.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean isFromUser)
		{
			if (isFromUser && audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar p1)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar p1)
		{
		}
	}

	/**
	 * A named preferences file, separate from the activity-private getPreferences used for the
	 * scroll and track state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.talranix.gigi.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int TYPE)
	{
		int resourceId = 0;
		switch (TYPE)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + TYPE);
		}
		return getString(resourceId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Storage permission step of setting a sound. The codes are stored first because the dialog
	 * and permission callbacks read them. The request code equals TYPE, so for example TYPE 2 and
	 * POSITION 5 come back to onRequestPermissionsResult as code 2 and call
	 * startRingtoneService(5, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermissionThenSet(final int TYPE, final int POSITION)
	{
		pendingPermissionRequest = TYPE;
		pendingPermissionType = POSITION;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The permission has not yet been granted. Check whether user has denied it in the past.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code as request code, which is the same TYPE
									// given when the dialog opened.
									ActivityCompat.requestPermissions(Audio488371.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation is needed; request the permission.
				ActivityCompat.requestPermissions(Audio488371.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						TYPE);

				// The callback method gets the result of the request.
			}
		}
		else
		{
			// Already granted, so the sound is set straight away; a TYPE outside 1 to 3 does
			// nothing but clear the pending state.
			switch (TYPE)
			{
				case 1:
					startRingtoneService(POSITION, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneService(POSITION, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startRingtoneService(POSITION, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}

	}

	/**
	 * From API 23 changing system sounds needs the write settings grant; on older versions it is
	 * treated as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean permissionGranted = true;
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			permissionGranted = Settings.System.canWrite(this);
		}
		return permissionGranted;
	}

	/**
	Asks the user to allow modifying system settings; the result arrives in onActivityResult.
	@see android.app.Activity#onActivityResult
	@see Settings.System#canWrite
	*/
	private void requestWriteSettingsThenSet(final int TYPE, final int POSITION)
	{
		pendingPermissionRequest = TYPE;
		pendingPermissionType = POSITION;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package's write settings access
							// with request code 50; onActivityResult checks the grant again when
							// the user returns.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.talranix.gigi");
							intent.setData(uri);
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			}
		);
	}

	/**
	@param POSITION
		The playlist index of the audio item, used for ringtone/notification/alarm.
	@param TYPE
		The RingtoneManager sound type.
	*/
	private void startRingtoneService(final int POSITION, final int TYPE)
	{
		// Checks run in this order: external storage mounted, a playlist, a valid position, not a
		// live stream, and telephony for ringtones. Each failure shows a toast and nothing is sent
		// to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(POSITION) ? playlist.getItem(POSITION) : null);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(TYPE)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && TYPE == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", TYPE);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(TYPE)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		// With no telephony manager the device is treated as having telephony.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		int phoneType = telephonyManager.getPhoneType();
		// A device without GSM/CDMA telephony reports PHONE_TYPE_NONE.
		boolean hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	@see #showTrackInfo(AudioItem, ShoutcastInfo)
	*/
	private boolean hasNewHtml(String html)
	{
		// True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
		// any non-null string passes.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	Replaces the progress dialog with the track info dialog.
	@see #showTrackInfo
	@see #hasNewHtml
	*/
	void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// Called with fetched info; the dialog work is posted so it runs on the handler's thread
		// after the caller returns.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before the info dialog opens; showDialog(2)
					// leads to onPrepareDialog, which fills the view from the fields set just
					// before.
					removeDialog(3);
					showTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	The steps of showTrackInfoDialog that StreamInfoCallback and TrackInfoFailureRunnable take: the
	task is done, the scroll position is reset, and no track is pending.
	*/
	void clearTrackInfo()
	{
		trackInfoTask = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void hideTrackInfoViews()
	{
		pendingTrack = null;
	}

	/**
	@see #onPrepareDialog
	*/
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// Empty info is detected by comparing with ShoutcastInfo.empty() by reference. With a song
		// title the heading becomes the item title, two line breaks, then the song; the stats
		// block lists status (online when status is non-zero), listeners, peak, max and bitrate,
		// one per line.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			StringBuilder builder = new StringBuilder();
			builder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(eol);
			builder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
			builder.append(eol);
			builder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
			builder.append(eol);
			builder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
			builder.append(eol);
			builder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
			trackInfoShoutcast = builder.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so showTrackInfoOn hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	Fills the track info dialog with the stored track info.
	@see #showTrackInfo(AudioItem, ShoutcastInfo)
	*/
	private void showTrackInfoOn()
	{
		// Each section's heading, rule and text are shown only when its string is non-empty; a
		// missing title shows the track_has_no_title text instead.
		if (trackInfoView == null) return;

		TextView textView;
		boolean visible;

		// Title
		textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (textView != null)
		{
			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
			{
				textView.setText(trackInfoTitle);
			}
			else
			{
				textView.setText(getString(R.string.track_has_no_title));
			}
		}

		// Artist
		View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
		View artistDivider2 = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
		if (visible)
		{
			if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
			if (artistDivider2 != null) artistDivider2.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistDivider != null) artistDivider.setVisibility(View.GONE);
			if (artistDivider2 != null) artistDivider2.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		// Album
		View albumDivider = trackInfoView.findViewById(R.id.album_heading);
		View albumDivider2 = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
		if (visible)
		{
			if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
			if (albumDivider2 != null) albumDivider2.setVisibility(View.VISIBLE);
			if (albumText != null)
			{
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumDivider != null) albumDivider.setVisibility(View.GONE);
			if (albumDivider2 != null) albumDivider2.setVisibility(View.GONE);
			if (albumText != null) albumText.setVisibility(View.GONE);
		}

		// Year
		View yearDivider = trackInfoView.findViewById(R.id.year_heading);
		View yearDivider2 = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		visible = (trackInfoYear != null && trackInfoYear.length() > 0);
		if (visible)
		{
			if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
			if (yearDivider2 != null) yearDivider2.setVisibility(View.VISIBLE);
			if (yearText != null)
			{
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearDivider != null) yearDivider.setVisibility(View.GONE);
			if (yearDivider2 != null) yearDivider2.setVisibility(View.GONE);
			if (yearText != null) yearText.setVisibility(View.GONE);
		}

		// Shoutcast info
		View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastDivider2 = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
		if (visible)
		{
			if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
			if (shoutcastDivider2 != null) shoutcastDivider2.setVisibility(View.VISIBLE);
			if (shoutcastText != null)
			{
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
			if (shoutcastDivider2 != null) shoutcastDivider2.setVisibility(View.GONE);
			if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		}

		// Description
		View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
		View descriptionDivider2 = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
		if (visible)
		{
			if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
			if (descriptionDivider2 != null) descriptionDivider2.setVisibility(View.VISIBLE);
			if (descriptionText != null)
			{
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				// Restore the scroll position on the nested scrollview within this layout.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Posted so the scroll happens after the dialog has been laid out; an earlier
					// scrollTo would have no content height to scroll within.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
			if (descriptionDivider2 != null) descriptionDivider2.setVisibility(View.GONE);
			if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		}

	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so saved state and later
		// comparisons still see the latest title.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; a Paused state starts
	 * it, and stopTitleBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	private void stopTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	Selects the track, hands the playlist to the service and starts playback at the given index.
	Binds the service if it's not already bound.
	*/
	private void playTrackAt(int index)
	{
		// The item is read through the adapter, and nothing is sent when the adapter has no item
		// there or the service is unbound; only the local index moves then.
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem audioItem = null;
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (recyclerAdapter != null) audioItem = (AudioItem)recyclerAdapter.getItem(index);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The play intent carries the track index and is sent as a start command, so playback
			// goes on after this activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If not yet bound, the play intent also binds, and onServiceConnected syncs the UI
			// later; otherwise the UI is synced now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	/** Show a toast popup. **/
	private Toast toast = null;
	/**
	 * One Toast is reused, so quick calls in a row replace its text instead of queuing more
	 * popups.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	Asks the playlist manager to expand the playlist from the track resources and starts the refresh spinner.
	@see #startRefreshSpinner
	@see #stopRefreshSpinner
	*/
	private void expandPlaylist()
	{
		// Seeds the manager's current playlist with one built from the key, source, saved modes
		// and owner class before starting the EXPAND request; the result arrives as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.talranix.gigi.Audio488371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488371_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio488371/playlist_921145_495624_488371";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio488371_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488371_track_files);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488371_track_titles);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488371_track_descriptions);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488371_track_types);
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488371_playlist.json");
		intent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName p1, IBinder p2)
		{
			// The service is read through the binder's serviceRef, and the code below checks it
			// for null before use.
			audioService = (AudioService)((ServiceBinder)p2).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; when the service holds the same playlist,
				// its instance replaces the local one so both share a single object.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
					if (isSamePlaylist)
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// The autoplay request is served here when it arrived before binding finished, and
				// then cleared.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are refreshed from the saved modes, which may differ from the
			// service's.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName p1)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName p1, IBinder p2)
		{
			// switchFile is called before mergeCache, so this playlist's own cache file is merged
			// into the shared audio cache.
			audioCacheService = (AudioCacheService)((ServiceBinder)p2).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio488371_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName p1)
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	private CacheConnection cacheConnectionState;

	private int displayRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share stays only when shareVisible is true; refresh stays only for expandable playlists,
		// and a spinner asked for before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// Set the share icon manually, to get a black version.
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unprocessed fall through to super, including both shuffle entries, which
		// leave processed false.
		boolean processed = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
			{
				// Saves the scroll position before the re-expand replaces the list.
				savePlaylistState();
				expandPlaylist();
				processed = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.share:
				Intent intent;
				String nowPlayingText;
				String listeningText;
				nowPlayingText = "";
				// Prefers the service's now-playing text and adds the item URI for remote items,
				// giving for example the listening_to text for "Song" plus a space and the URI.
				// Without a service track it uses the playlist's current item, and with no text at
				// all it uses the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				listeningText = nowPlayingText;
				if (nowPlayingText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				processed = true;
				break;
			default:
				break;
		}
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				processed = true;
			}
		}
		return processed;
	}

	/**
	 * For example, title "Song", album "A", artist "B" and no year give "Song (A, B)". A shareable
	 * item adds " " plus the URL. The result is wrapped in the listening_to string, or "" if empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = false, hasArtist = false, hasYear = false;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (year != null && year.length() > 0) hasYear = true;
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
						{
							details += ", " + artist;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				// Remote items get a space and their URI added after the title.
				if (audioItem.isRemote())
				{
					nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					nowPlayingText = title;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				nowPlayingText = audioItem.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;
		// Ticks the submenu entries that match the saved modes each time the menu is about to
		// show.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				final ShuffleMode mode = getSavedShuffleMode();
				int itemId;
				if (mode == ShuffleMode.SEQUENTIAL) itemId = R.id.shuffle_mode_off;
				else itemId = R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				final RepeatMode mode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				if (mode == RepeatMode.ONE_TRACK) itemId = R.id.repeat_mode_single;
				else if (mode == RepeatMode.ALL_TRACKS) itemId = R.id.repeat_mode_all;
				item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Called when a list item is tapped.
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Called when a list item is long clicked.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the list position, which
		// onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Called when an item of the context menu of a list item is tapped.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the list position set in onCreateItemContextMenu, not a resource id.
		int position = menuItem.getItemId();
		// NO_POSITION is -1; such items are passed to super.
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(menuItem);
		}
		AudioItem audioItem;
		int groupId = menuItem.getGroupId();
		Intent intent;
		String listeningText;
		switch (groupId)
		{
			// Groups 1 to 3 first need the write settings grant, then the storage permission, then
			// the sound is set.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermissionThenSet(1, position);
					}
					else
					{
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermissionThenSet(2, position);
					}
					else
					{
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermissionThenSet(3, position);
					}
					else
					{
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			// Shares the text built for the chosen item, or the app name when that text is empty.
			case 4:
				if (shareMenuEnabled)
				{
					audioItem = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem == null)
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (audioItem != null)
					{
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0)
						{
							listeningText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
						}
						else
						{
							listeningText = nowPlayingText;
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						startActivity(intent);
					}
				}
				break;
			// Sets the pending track and opens the progress dialog; onPrepareDialog starts the
			// fetch.
			case 6:
				audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrack = audioItem;
					showDialog(3);
				}
				break;
			// Download, then play. The PLAY intent carries the index, playlist id, manager prefix,
			// optional title and a PendingIntent that reloads the saved playlist. Separate request
			// codes from RequestCodes.next keep the two PendingIntents distinct.
			case 11:
				audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String audioItemTitle = audioItem.title;

					// 1.) Create the intent that will play the item once downloaded.
					Intent downloadCompleteIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
					downloadCompleteIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
					downloadCompleteIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) downloadCompleteIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", currentPlaylist.id);
					downloadCompleteIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", Audio488371_PlaylistManager.getActionPrefix());
					if (audioItemTitle != null && !audioItemTitle.isEmpty())
					{
						downloadCompleteIntent.putExtra("com.talranix.gigi.extra.TITLE", audioItemTitle);
					}
					// Create a pending intent that the audio service will use to load the saved playlist.
					Intent savedPlaylistLoadIntent = Audio488371_PlaylistManager.createLoadIntent(this, "Audio488371_playlist.json");
					downloadCompleteIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), savedPlaylistLoadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, downloadCompleteIntent, 0);

					// 2.) Download the item, then start the pending intent that will play it.
					if (pendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as an intent with autoplay turned on.
						if (audioCacheService != null)
						{
							audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent downloadAudioIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadAudioIntent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
							downloadAudioIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
							downloadAudioIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadAudioIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download only, with autoplay off.
			case 12:
				audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri);
					}
					else
					{
						intent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				audioItem = null;
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current item of the playlist the service
			// holds.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restart from zero: the current item is also seeked to 0, while any other item only
			// has its stored progress reset, and the list redraws when a reset was made.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean setProgress = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(position), 0);
						setProgress = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						setProgress = true;
					}
					if (setProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFromCache(audioItem.uri);
					}
					else
					{
						intent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talranix.gigi.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	@see #showTrackInfo(AudioItem, ShoutcastInfo)
	*/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the indeterminate progress shown while info is fetched, and cancelling it
		// cancels the task. Dialog 2 is the info dialog, whose view onPrepareDialog fills and
		// whose OK or cancel clears showingTrackInfo.
		Dialog dialog;
		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoMessageBuilder = new AlertDialog.Builder(this);
				infoMessageBuilder.setTitle(R.string.track_info_dialog_title);
				infoMessageBuilder.setView(trackInfoView);
				infoMessageBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					});
				infoMessageBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface p1)
						{
							showingTrackInfo = false;
						}
					} );
				dialog = infoMessageBuilder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running fetch so its callback cannot act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Keeps the scroll position and current track in preferences each time the screen leaves
		// the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 3 it picks the task by item type: Shoutcast info for live streams whose URI
		// passes hasNewHtml, an asset descriptor for assets, and StreamInfoTask for the rest.
		if (id == 2)
		{
			if (!showingTrackInfo || trackInfoView == null) return;
			showTrackInfoOn();
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrack;
			// Without a pending track, NoTrackInfoRunnable is posted and no task is started.
			if (audioItem == null)
			{
				if (handler != null)
				{
					handler.post(new NoTrackInfoRunnable(this));
				}
				return;
			}
			boolean isLive = audioItem.type.isLiveStream();
			if (isLive)
			{
				boolean hasNewHtml = hasNewHtml(audioItem.uri);
				if (hasNewHtml)
				{
					pendingTrack = audioItem;
					ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, audioItem);
					trackInfoTask = new ShoutcastInfoTask(callback);
					trackInfoTask.execute(new String[]{audioItem.uri});
				}
				else
				{
					showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
				}
			}
			else
			{
				pendingTrack = audioItem;
				StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, audioItem);
				if (audioItem.isAsset())
				{
					trackInfoTask = new AssetInfoTask(streamInfoCallback);
					try
					{
						String source = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetFilename = source;
						// The asset path is the playlist folder plus the URI when there is a
						// folder, for example folder "music" and URI "a.mp3" give "music/a.mp3".
						if (folder != null && !"".equals(folder)) assetFilename = folder + "/" + source;
						AssetFileDescriptor[] params = new AssetFileDescriptor[1];
						params[0] = getAssets().openFd(assetFilename);
						((AssetInfoTask)trackInfoTask).execute(params);
					}
					catch (final IOException e)
					{
						// An asset that cannot be opened clears the pending state and posts
						// TrackInfoFailureRunnable, so the progress dialog does not stay up.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new TrackInfoFailureRunnable(this, audioItem));
						}
					}

				}
				else
				{
					trackInfoTask = new StreamInfoTask(streamInfoCallback);
					trackInfoTask.execute(new String[]{audioItem.uri});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the TYPE values from ensureStoragePermissionThenSet, and the
		// stored position names the track; a denied or cancelled request does nothing. Pending
		// state is cleared in every case.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the activity, an expandable playlist is synced with the manager again:
		// re-expanded if last expanded, or reloaded with a 24-hour maximum age if last saved.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio488371_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll position is read from the live view only while the info dialog shows;
		// otherwise the key is not written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Bind to the audio service unless it is already bound or a bind was requested, then register the receivers.
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the preferred player type on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binds with a START action and player type 0; BIND_AUTO_CREATE creates the service if
			// needed.
			Intent intent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast Managers

		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop clears the
			// fields, so each start registers them exactly once.
			IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talranix.gigi.Audio488371.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// The service may not be bound yet, so this usually resets the controls until
		// onServiceConnected syncs them again.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist unless the manager is already saving.
		if (playlistExpandable && !Audio488371_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		// Stop updating download status
		if (cacheSyncTask != null)
		{
			// Cancelling stops the cache check loop at its next item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested too, since bindService had already been called.
		if (bindRequested || serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped here and looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		// Play hands this playlist to the service and plays its current index, or 0 without a
		// playlist.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", index);
				intent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Events
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingThisPlaylist being true means the service is bound. When the service plays
			// another playlist, only the local index moves and the list redraws.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes based on the saved one and shows a toast.
			if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
			// step.
			RepeatMode mode = getSavedRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int titleColor)
	{
		// A main colour of -1 means no swatch colour, so the control bar keeps its background.
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	private void applyToolbarColors(int titleColor)
	{
		// A white title colour, which is also -1 as an int, is replaced by the toolbar theme's
		// text colour; if the theme attribute is missing, activeColor keeps its previous value.
		// The inactive colour for the shuffle and repeat buttons is then derived from the theme.
		if (titleColor == 0xFFFFFFFF)
		{
			// The color resource should come from the active theme.
			int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attributeId != 0)
			{
				Context themeStyle = ThemeUtils.getThemedContext(this, attributeId);
				titleColor = ThemeUtils.getTextColor(themeStyle);
				activeColor = titleColor;
			}
		}
		else
		{
			activeColor = titleColor;
		}
		inactiveColor = activeColor;
		int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attributeId != 0)
		{
			Context themeStyle = ThemeUtils.getThemedContext(this, attributeId);
			inactiveColor = ThemeUtils.getInactiveColor(themeStyle, activeColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(activeColor);
		}
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the playlist is missing; otherwise true when the
		// service's playlist isSameAs this one.
		boolean isPlayingThis = false;
		if (audioService != null && playlist != null)
		{
			isPlayingThis = (playlist.isSameAs(audioService.getPlaylist()));
		}
		return isPlayingThis;

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resourceId = R.string.Audio488371_activity_title;
		return getString(resourceId);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Do not draw a decor with a custom window color.
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared checker decides whether the parent screen can be reached.
		return (parentReachability.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used to open the write settings screen. If the grant now holds,
		// the flow goes on to the storage step with the stored codes; otherwise the pending
		// request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
