/*
 * Shows one audio playlist with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is built from array resources or,
 * when expandable, loaded, expanded and saved by Audio488368_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop undoes both. Once the service is bound, playbackConnection
 * gives it this playlist and runs any pending auto-play. Shuffle and repeat modes live in shared
 * preferences and are copied onto both playlists. A row's context menu shows track info, shares
 * the track, or sets it as a system sound after permission checks.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter. So every button press and row gesture comes back to a
 * method of this one object.
 */
public class Audio488368 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * it on each showing: a track-info sheet, or an indeterminate progress dialog while the info
	 * is fetched.
	 */
	static final int DIALOG_TYPE_TRACK_INFO = 2;
	static final int DIALOG_TYPE_GETTING_INFO = 3;
	/**
	 * These three values serve as the context-menu group ids, the permission request codes and the
	 * pendingRequestType values. They must stay distinct from each other and from the other group
	 * ids that onContextItemSelected switches on (4, 6 and 11 to 19).
	 */
	private static final int SET_RINGTONE_REQUEST_TYPE = 1;
	private static final int SET_NOTIFICATION_REQUEST_TYPE = 2;
	private static final int SET_ALARM_REQUEST_TYPE = 3;
	/**
	 * Shared by every instance. isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	private int swatchColor;
	private String statusText;
	/**
	 * Taken from the binder in playbackConnection and set to null in onDestroy. It is null until
	 * the first bind completes, which is why almost every method checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheServiceConnection. audioCacheService is what the context-menu
	 * download, cancel and reset actions use when it is non-null.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Cancelled and dropped in onStop. Its background pass reads this activity's playlist and both
	 * services.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track-info fields hold the dialog's text outside the dialog. They are written to the
	 * saved instance state, so onPrepareDialog can refill the sheet after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only between the context-menu request
	 * and showTrackInfo or a cancel. It is saved as a parcelable, so a recreated activity still
	 * counts as showing track info.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares item URLs against this value. A live stream whose URL equals it is
	 * shown with empty Shoutcast info and no fetch. The field is volatile, so a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to start the refresh animation that arrived before the refresh menu item
	 * existed. onCreateOptionsMenu replays it once refreshItem is found. The flag is kept in the
	 * saved state.
	 */
	private boolean progressStartPending;
	/**
	 * True only for expandable playlists. onCreateOptionsMenu removes the refresh item when it is
	 * false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist; // master playlist for this activity
	private CacheConnection cacheConnection;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name's resource id is not resolved yet; onCreate fills it in once.
	 */
	int appNameId = -1;
	/**
	 * These two fields carry the chosen sound type and track across the asynchronous permission
	 * dialog, the permission result and the system-settings screen. -1 in both means nothing is
	 * pending, and each finishing path sets them back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrack = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start at the same value. applyColors replaces them from onCreate, and again
	 * from onToolbarSwatchReady.
	 */
	private int onColor = -536870913;
	private int offColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound. So onStart does not bind a second time, and onStop unbinds even if the
	 * connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All four flags start true and are not changed here. They decide which entries
	 * onCreateItemContextMenu adds and which actions onContextItemSelected carries out.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
	 * view.
	 */
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Comes from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of onServiceConnected
	 * or refreshList first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	
	/**
	 * Runs on the main thread when the bind made by onStart or playTrack completes. It links the
	 * service's playlist with the activity's, then starts any auto-play that was waiting for the
	 * service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, and the cast assumes
			// AudioService is what it holds.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls first, so the seek bar, times and buttons match the service
			// before any playlist change below.
			updateControls();
			/*
			 * If there is active playback then start the title blinking if playback has been paused.
			 *  The title is associated with the current time view.
			 */
			if (audioService != null && hasActivePlayback()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if ((blinkTimer != null)) {
					blinkTimer.start();
				}
			}
			// There are three outcomes. If the service has no playlist, this one is installed
			// without auto-starting. If the service already holds the same playlist, the activity
			// adopts the service's instance, which carries the live current index. Otherwise the
			// service keeps the playlist it has.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null ||
					audioServicePlaylist.size() == 0) {
					// set the first screen's playlist on the service
					audioService.setPlaylist(playlist);
					// Installing a playlist does not start playback. Only the playTrack call
					// below, or a later play intent, does.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					/*
					 * If the master playlist is the same as a playlist currently in use by the
					 *  playback service, substitute the playlist that is in use so that it is
					 *  tracked as the current playlist.
					 */
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// The adapter is switched to the adopted instance, so rows are drawn from the
					// same object the service advances.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// A track named by the launch intent wins over autoPlayFirst. Both flags are
				// cleared after one attempt, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators read the modes from preferences, so they are set even when no
			// playlist was installed above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	
	/**
	 * Connection for AudioCacheService. On connect it points the service at the shared cache file
	 * and merges this activity's own cache file into it. Disconnect clears the bound flag and the
	 * cacheConnection field.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchFile runs before mergeCache, so the merge applies to the file that was just
			// selected.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio488368_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnection = null;
		}
	};
	
	
	/**
	 * Each tick sets the current-time view to the state opposite its last one and then flips the
	 * flag, so successive ticks alternate invisible and visible. The timer starts on pause, and
	 * stopTitleBlink stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}

	});
	
	
	/**
	 * Refreshes the seek bar and current time, then reposts itself 1000 ms later while the service
	 * is playing. The chain ends once playback stops, the service is gone, or onStop has set
	 * seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				// getPosition returns -1 when there is no position. The bar still receives -1,
				// which ProgressBar clamps to 0, and the time text reads "0:00".
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00"); //$NON-NLS-1$
				}
				// post another progress update a second from now if the current
				// player is playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}			
		}

	};

	
	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The list of possible parent activities comes from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488368_activity_title);
	}

	
	/**
	 * Starts setting a track as ringtone, notification or alarm sound. With WRITE_EXTERNAL_STORAGE
	 * already granted, it calls setAudio at once and clears the pending fields. Otherwise it
	 * requests the permission, either directly or after a confirm dialog when a rationale is due.
	 * requestType is the request code, so onRequestPermissionsResult can tell the three kinds
	 * apart. The pending fields are set first because the answer arrives later.
	 */
	private void requestSetAudio(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from the field when the button is clicked,
							// not from the method argument.
							ActivityCompat.requestPermissions(Audio488368.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestType);
							break;

						// Cancel, and any other button value, drop the pending request, so a later
						// permission result cannot apply to a stale track.
						case DialogInterface.BUTTON_NEGATIVE:
							// canceled
							pendingRequestType = -1;
							pendingTrack = -1;
							break;

						default:
							// canceled
							pendingRequestType = -1;
							pendingTrack = -1;
							break;
						}
					}

				};
				// Covers closing the dialog with back or an outside touch, which does not go
				// through the click listener.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrack = -1;
					}

				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestType);
			}
		} else {
			// Permission is already held. An unknown request type does nothing, but still clears
			// the pending fields.
			switch (requestType) {
			case SET_RINGTONE_REQUEST_TYPE:
				setAudio(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_REQUEST_TYPE:
				setAudio(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST_TYPE:
				setAudio(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}						
			pendingRequestType = -1;
			pendingTrack = -1;
		}
	}


	/**
	 * OK and Cancel share one click listener, and the cancel listener covers dismissal without a
	 * button. So every way out of the dialog reaches one of the two handlers.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	

	/**
	 * The request codes are the SET_*_REQUEST_TYPE values used by requestSetAudio. A denial, or an
	 * empty grantResults from an interrupted request, skips setAudio. The pending fields are
	 * cleared on every path, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    
	    case SET_RINGTONE_REQUEST_TYPE:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
	            setAudio(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	    	}
	        break;
	    	
	    case SET_NOTIFICATION_REQUEST_TYPE:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
	            setAudio(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	    	}
	        break;
	    	
	    case SET_ALARM_REQUEST_TYPE:
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
	            setAudio(pendingTrack, RingtoneManager.TYPE_ALARM);
	    	}
	        break;
	    	
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    pendingRequestType = -1;
		pendingTrack = -1;
	}	

	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is forwarded in
	 * milliseconds. The outcome is handled in PlaylistManagerReceiver, which listens for this
	 * manager's LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.talranix.gigi.Audio488368.PlaylistManager.action.LOAD",
				null, Audio488368.this, Audio488368_PlaylistManager.class);
		loadIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488368_playlist.json");
		loadIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);		
	}
	
	
	/**
	 * Builds the text shared for a track and wraps it in listening_to unless it is empty. With
	 * title "Song", artist "A" and year "1999" the inner text is "Song (A, 1999)". A playable item
	 * then gets " " and its URL appended. With no title, only the URL is used. A null item gives
	 * an empty inner text.
	 */
	private String getListeningText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// see if there is artist, album or year
				String artist = item.artist;
				String album = item.album; 
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// If only album and year are present, title "Song" with album "B" and year "1999"
				// gives "Song (B, 1999)". With only a year it gives "Song (1999)". The artist is
				// always listed first when present.
				if (hasArtist || hasAlbum || hasYear) {
					// add Artist, album and/or year to title
					trackInfo = title + " ("; //$NON-NLS-1$
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += (", " + album); //$NON-NLS-1$
						}
						if (hasYear) {
							trackInfo += (", " + year); //$NON-NLS-1$
						}
					} else if (hasAlbum) {
						trackInfo += album;
						if (hasYear) {
							trackInfo += (", " + year); //$NON-NLS-1$
						}
					} else {
						trackInfo += year;
					}
					trackInfo += ")"; //$NON-NLS-1$
				} else {
					trackInfo = title;
				}
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " "; //$NON-NLS-1$
					}
					trackInfo += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackInfo = item.uri;
			}
		}
		
		// An empty inner text yields "", and callers then substitute the app-name message.
		String listeningTo = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
		return listeningTo;
	}

	
	/**
	 * Fills the track-info fields and opens the info dialog. The work is posted to handler, which
	 * was created with the activity on the main thread, so the dialog is touched on the UI thread
	 * whichever thread calls this. The fetch state is cleared first, so a save taken meanwhile no
	 * longer records a pending fetch.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next info
					// request builds a fresh one.
					removeDialog(DIALOG_TYPE_GETTING_INFO);
					String shoutcast = "";
					// The comparison is by reference with the instance ShoutcastInfo.empty()
					// returns. That instance is what onPrepareDialog passes when no fetch is made.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
						if (info.getSongTitle().length() > 0) {
							// The stream's current song is added under the item title after a
							// blank line. For example, "Radio X", blank line, "Artist - Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online. Listener counts, peak, maximum and
						// bitrate follow, each on its own line.
						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + 
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows.
					// Only the title, Shoutcast text and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Every field is set before showDialog, because onPrepareDialog reads them
					// when the dialog is shown.
					showDialog(DIALOG_TYPE_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
				
			});						
		}
	}

	
	/**
	 * Colours the shuffle button with onColor for SHUFFLE and offColor for SEQUENTIAL or anything
	 * else. A layout without the button is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = offColor;
			switch (shuffleMode) {
			case SHUFFLE:
				color = onColor;
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = offColor;
				break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);	
		}
	}

	
	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, saves it, and
	 * shows an optional toast. Menu items pass a null message, so only the control button shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// When both references point to one adopted instance, or the service list
					// already has the new order, the service list is not shuffled a second time.
					boolean needShuffle = (playlist != null)
							? audioServicePlaylist.hasSameOrder(playlist) == false
							: true;
					if (needShuffle) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
				// commit writes synchronously before returning. getShuffleMode reads the value
				// back from the same preferences.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	
	/**
	 * Chooses the icon and the on/off colour for the repeat button. ONE_TRACK swaps in the
	 * repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and differ in colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = offColor;
			switch (repeatMode) {
				case ALL_TRACKS:
					// repeat mode is All
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = onColor;
					break;
				case ONE_TRACK:
					// repeat mode is current track only
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = onColor;
					break;
				case OFF:
				default:
					// repeat mode is Off
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = offColor;
					break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);	
		}
	}

	
	/**
	 * Applies a repeat mode to the service first, then to the activity's playlist, then saves it
	 * and updates the indicator, in the same pattern as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
				editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	
	/**
	 * The stored preference wins, with OFF as the default. The stored string must be one of the
	 * enum's names, since Enum.valueOf throws on anything else. The later fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())  //$NON-NLS-1$
			);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	
	/**
	 * One Toast is created lazily and reused, and each call replaces its text and shows it again.
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
		    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
		    	toast.setText(text);
		    	toast.show();
			}
		}
	}


	/**
	 * Same rules as getRepeatMode: the stored preference is read first, with SEQUENTIAL as the
	 * default, and the playlist or service modes are used only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", //$NON-NLS-1$
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	/**
	 * The preference file name is fixed and not tied to this activity class. savePosition and
	 * refreshList use getPreferences(0) instead, which is per activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.talranix.gigi.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
		return prefs;
	}

	
	/**
	 * True only when the service exists and its playlist is the same list as this activity's. It
	 * gates the controls, the seek listener and every AudioServiceReceiver update.
	 */
	private boolean hasActivePlayback() {
		 return (audioService != null)
				 && (playlist != null)
				 && (playlist.isSameAs(audioService.getPlaylist()));
	}

	
	/**
	 * Collapsing the action view of the refresh item stops the animation. With no item, only the
	 * pending flag is cleared.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	
	/**
	 * If the menu is not built yet, the request is remembered, and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	
	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. A blank playlist carrying the key, the stored modes and the owner class is
	 * handed over through the manager's static setter before the intent is sent. The result is
	 * handled under PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.talranix.gigi.Audio488368.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio488368_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio488368/playlist_921145_495624_488368";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist expansionPlaylist = builder.build();
		Audio488368_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488368_track_files);
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488368_track_titles);
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488368_track_descriptions);
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488368_track_types);
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488368_playlist.json"); //$NON-NLS-1$
		// Asks for the expanded playlist to be written to the same JSON file that loadPlaylist
		// reads.
		expandIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}


	/**
	 * Saves the activity's current playlist. It is passed through the same static setter that
	 * expandPlaylist uses, rather than through the intent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.talranix.gigi.Audio488368.PlaylistManager.action.SAVE",
				null, this, Audio488368_PlaylistManager.class);
		saveIntent.putExtra("com.talranix.gigi.PlaylistManager.extra.FILENAME", "Audio488368_playlist.json");
		Audio488368_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	/*
	 * Hands a newly loaded playlist to the playback service, keeping the service's
	 *  current track selected when the new playlist matches the one in use.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validate();
				// The index repair is skipped when the service already holds a list equal to the
				// activity's current one. A service list that is not the same list as newPlaylist
				// is left in place, and the method returns early.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index is -1, or no longer points at the item actually
					// playing, the playing item is looked up in the new list. The lookup is first
					// by item, then by URL, and gives -1 when nothing matches.
					int playlistIndex = audioPlaylist.getCurrentIndex();
					if (playlistIndex == -1 ||
						!AudioItem.areSame(audioPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						// current index reports different from current item
						AudioItem mediaItem = audioService.getCurrentItem();
						if (mediaItem != null) {
							// there is a current item find it in the new list
							playlistIndex = newPlaylist.indexOf(mediaItem);
							if (playlistIndex == -1) {
								// search by URL
								playlistIndex = newPlaylist.indexOfUri(mediaItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's own current index
					// as loaded.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new list takes over the service's playback state, so rows and controls keep
				// showing playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist. The new list is installed without
			// starting playback.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	
	/**
	 * Saves the scroll position and playback details in this activity's private preferences, which
	 * refreshList reads back. Called from onPause and before a refresh.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example with an empty list. The saved
			// position then becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences mPrefs = getPreferences(0);
			if (mPrefs != null) {
				SharedPreferences.Editor ed = mPrefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index); //$NON-NLS-1$
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	
	/**
	 * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, counts as none, which hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
	}
	

	/**
	 * WRITE_SETTINGS needs a runtime check only from API 23. Earlier versions grant it at install,
	 * so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	
    /**
     * Explains why modify-system-settings access is needed, then opens this app's page in the
     * system settings. onActivityResult picks up the pending request under request code 50 when
     * the user returns.
     */
    private void requestWriteSettings(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrack = track;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					// start the write settings modify system settings screen
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.talranix.gigi"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// canceled
					pendingRequestType = -1;
					pendingTrack = -1;
					break;

				default:
					// canceled
					pendingRequestType = -1;
					pendingTrack = -1;
					break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrack = -1;
			}

		};
		String message = getString(R.string.write_settings_permission_request);
    	showConfirmDialog(message, clickListener, cancelListener);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	
    	// On return from the settings screen, the grant is checked again rather than taken from
    	// resultCode. If granted, the pending request continues into the storage-permission step.
    	// If not, it is dropped.
    	case 50: // request code for modify system settings for write settings
    		if (canWriteSettings()) {
    			if (pendingRequestType != -1 && pendingTrack != -1) {
    				requestSetAudio(pendingRequestType, pendingTrack);
    			}
    		} else {
    			pendingRequestType = -1;
    			pendingTrack = -1;    			
    		}
			break;

		default:
			break;
    	
    	}
    	// super is called for every request code, including code 50.
    	super.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * Hands the track to SetRingtoneService as the given RingtoneManager type. Shared storage must
     * be mounted, the index valid, and the item not a live stream. Ringtones also need phone
     * service. Each failed check shows its own long toast.
     */
    private void setAudio(int trackIndex, int audioType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {			
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// A live stream has no fixed file to install, so it is refused whatever the
					// type. getTypeName names the sound in the message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(audioType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || audioType != RingtoneManager.TYPE_RINGTONE) {
						// The playlist folder travels with the item. A notification or alarm sound
						// on a device without phone service passes the earlier check, because only
						// TYPE_RINGTONE requires it.
						Intent intent = new Intent(Audio488368.this, SetRingtoneService.class);
						intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talranix.gigi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.talranix.gigi.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(intent);
			    	} else {
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    	}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(audioType)), Toast.LENGTH_LONG).show();
    	}
    }
    
    
    /**
     * The view is looked up lazily and cached. The seek listener, progressUpdater and the
     * receivers all write through this method.
     */
    private void setCurrentTime(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
    }
    

    private void setTotalTime(String timeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeText);
    	}
    }
    
    
    /**
     * Makes trackIndex current in the activity's playlist, installs that playlist on the service
     * without auto-start, and sends a play intent carrying the index. recyclerView must already
     * exist, so this can only run after onCreate. Without an adapter item or a service, only the
     * current index changes.
     */
    private void playTrack(int trackIndex) {
    	// make sure the active playlist is considered current
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null
			&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; // set the starting play index
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass()
			);
			playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// updateControls rewrites the title only when titleView is null or shows the no-track
			// text. Clearing it lets the next update show the new track's name.
			titleView = null;
			// If the service is not bound yet, the play intent is also used to bind it.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
    }

    
	/**
	 * Only the three RingtoneManager types are valid here. Any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
	}

	
	/**
	 * Inflates the control bar, wires the buttons and the list, and restores dialog and title
	 * state. It then starts getting the playlist. If the manager is not already loading, an
	 * expandable playlist is requested from the manager, and any other playlist is built from
	 * resources and shown at once. If the manager is already loading, only the flags and the
	 * refresh animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio488368_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root already has, instead of assigning
			// the stub's inflated id. onToolbarSwatchReady later looks up R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedLayout = viewStub.inflate();
			if (inflatedLayout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		/*
		 * Use this setting to improve performance if you know that changes in content do not
		 * change the layout size of the RecyclerView
		 */
		recyclerView.setHasFixedSize(true);
		/*
		 * Use a linear layout manager
		 */
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}
		// This local copy also turns true when a fetch was in progress, while the field keeps only
		// the saved flag. The choice of maxAge below uses both.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html" exactly as spelled.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is put back through setTrackTitle, so statusText and the view
			// agree before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {			
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);		
		}
		// Always false here, so auto-play comes only from the "AutoPlayTrack" extra.
		autoPlayFirst = false;
		if (!Audio488368_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488368_track_types, R.array.Audio488368_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// With track info showing or being fetched, maxAge is 0. Otherwise it is 86400000
				// ms, which is 24 hours.
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// audioService is still null during onCreate, since binding starts in onStart. So
				// refreshList only displays the list here, and any auto-play waits for
				// onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio488368/playlist_921145_495624_488368";	
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Audio488368_track_files,
					R.array.Audio488368_track_titles,
					R.array.Audio488368_track_descriptions,
					R.array.Audio488368_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability. A recreated activity keeps the values
			// restored from its bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio488368_track_types, R.array.Audio488368_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio488368_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
        	lastRotation = disp.getRotation();
        }
		// -1 asks applyColors for the toolbar theme's text colour, until a swatch colour arrives
		// in onToolbarSwatchReady.
		applyColors(-1);
	}
	
	
	/**
	 * Dispatches the control-bar buttons. Play, pause and stop become intents to the service.
	 * Previous and next go to the service during active playback. Otherwise they only move the
	 * activity's current index and redraw the rows, without sound. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
    public void onClick(final View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The current index is sent, or 0 when there is no playlist. PLAYER_TYPE 0
					// matches what onStart sends when binding.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio488368.this, audioService.getClass());
					playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String eventName = Audio488368.getEventName();
					String screenName = Audio488368.this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio488368.this, audioService.getClass());
					startService(playIntent);	
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio488368.this, audioService.getClass());
					startService(playIntent);	
				}
			} else if (viewId == R.id.prev) {
				// Without active playback, the service is playing another list or nothing, so the
				// step applies to this screen's playlist only.
				if (hasActivePlayback()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio488368.this, audioService.getClass());
					startService(playIntent);	
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (hasActivePlayback()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, Audio488368.this, audioService.getClass());
					startService(playIntent);	
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the playlist field, so the button and the
				// menu stay in step with preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
				}
			}
		}		
	}

	
	/**
	 * Managed dialogs are built once per id and cached, so per-showing content is filled in
	 * onPrepareDialog. The progress dialog is dropped with removeDialog after each use, so it is
	 * rebuilt every time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_TYPE_TRACK_INFO:
	    	// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows and
	    	// scroll view.
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	return new AlertDialog.Builder(this)
	    	.setTitle(R.string.track_info_dialog_title)
	    	.setView(trackInfoView)
	    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
	    	
	    	})
	    	.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
	        	
	        })
	        .create();
	    case DIALOG_TYPE_GETTING_INFO: 
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and interrupts it, forgets the
			// pending item, and discards the cached dialog. A late result then finds no task to
			// report.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_TYPE_GETTING_INFO);
					}
				}
	
			});
			
			return dialog;
	    default:
	    	return super.onCreateDialog(id);
	    }
	}

	
	/**
	 * For track info, it shows each section only when it has text and restores the description's
	 * scroll position. For the progress dialog, it starts the fetch suited to the pending item. A
	 * track-info showing after the flag has been cleared, or before the view exists, is left
	 * unchanged.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TYPE_TRACK_INFO:
			if (showingTrackInfo == false || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			// Artist, album, year, Shoutcast and description all follow the same rule. The
			// heading, separator line and value are shown together when the text is non-empty, and
			// all set to GONE otherwise.
			View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
			View titleLine = trackInfoView.findViewById(R.id.artist_line);
			TextView titleValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.VISIBLE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.VISIBLE);
				}
				if (titleValue != null) {
					titleValue.setText(trackInfoArtist);
					titleValue.setVisibility(View.VISIBLE);
				}
			} else {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.GONE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.GONE);
				}
				if (titleValue != null) {
					titleValue.setVisibility(View.GONE);
				}
			}
			titleHeading = trackInfoView.findViewById(R.id.album_heading);
			titleLine = trackInfoView.findViewById(R.id.album_line);
			titleValue = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.VISIBLE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.VISIBLE);
				}
				if (titleValue != null) {
					titleValue.setText(trackInfoAlbum);
					titleValue.setVisibility(View.VISIBLE);
				}
			} else {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.GONE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.GONE);
				}
				if (titleValue != null) {
					titleValue.setVisibility(View.GONE);
				}
			}
			titleHeading = trackInfoView.findViewById(R.id.year_heading);
			titleLine = trackInfoView.findViewById(R.id.year_line);
			titleValue = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.VISIBLE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.VISIBLE);
				}
				if (titleValue != null) {
					titleValue.setText(trackInfoYear);
					titleValue.setVisibility(View.VISIBLE);
				}
			} else {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.GONE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.GONE);
				}
				if (titleValue != null) {
					titleValue.setVisibility(View.GONE);
				}
			}
			titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
			titleValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.VISIBLE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.VISIBLE);
				}
				if (titleValue != null) {
					titleValue.setText(trackInfoShoutcast);
					titleValue.setVisibility(View.VISIBLE);
				}
			} else {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.GONE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.GONE);
				}
				if (titleValue != null) {
					titleValue.setVisibility(View.GONE);
				}
			}
			
			titleHeading = trackInfoView.findViewById(R.id.description_heading);
			titleLine = trackInfoView.findViewById(R.id.description_line);
			titleValue = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.VISIBLE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.VISIBLE);
				}
				if (titleValue != null) {
					titleValue.setText(trackInfoDescription);		
					titleValue.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out and the
						// content has its height.
						scrollView.post(new Runnable()
			            {
			                public void run()
			                {
			                    scrollView.scrollTo(0, trackInfoScrollY);
			                }
			            });						
					}
				}
			} else {
				if (titleHeading != null) {
					titleHeading.setVisibility(View.GONE);
				}
				if (titleLine != null) {
					titleLine.setVisibility(View.GONE);
				}
				if (titleValue != null) {
					titleValue.setVisibility(View.GONE);
				}
			}
			return;

		case DIALOG_TYPE_GETTING_INFO: 
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				// A live stream is fetched only when its URL differs from lastBadHtml. Otherwise
				// the sheet opens at once with empty Shoutcast info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;
						AudioActivityDownloadListener downloadListener = new AudioActivityDownloadListener(this, item);
						infoTask = new ShoutcastInfoTask(downloadListener);
						((ShoutcastInfoTask)infoTask).execute(item.uri);
					} else {	
						showTrackInfo(item, ShoutcastInfo.empty());				
					}
				} else {
					// Other items get file metadata. Bundled assets are read through a file
					// descriptor, and anything else is read from its URI.
					gettingTrackInfo = item;
					AudioActivityTrackInfoListener listener = new AudioActivityTrackInfoListener(this, item);
					if (item.isAsset()) {
						infoTask = new AssetInfoTask(listener);
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							((AssetInfoTask)infoTask).execute(getAssets().openFd(url));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// AudioActivityShowDialogTask is posted in place of the result.
							e.printStackTrace();
							infoTask = null;					
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new AudioActivityShowDialogTask(this, item));
							}
						}
					} else {
						infoTask = new StreamInfoTask(listener);
						((StreamInfoTask)infoTask).execute(item.uri);
					}
				}
	        } else {
				// With no pending item, for example after a cancel, an error task is posted
				// instead of a fetch.
				if (handler != null) {
					handler.post(new AudioActivityErrorTask(this));
				}
			}
			break;
		}
	}

	/**
	 * The steps of showTrackInfo that AudioActivityTrackInfoListener and AudioActivityShowDialogTask
	 * take: the task is done, the scroll position is reset, and no item is pending.
	 */
	void displayInfo() {
		infoTask = null;
	}

	void fillInfo() {
		trackInfoScrollY = 0;
	}

	void generateInfo() {
		gettingTrackInfo = null;
	}

	/**
	 * A null URL gives false. While lastBadHtml is null, any non-null URL gives true.
	 */
	private boolean isNewBadHtml(final String mediaUrl) {
		return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int suggestedTextColor) {
		/*
		 * Only override the swatch color if one was generated.
		 */
		if (primaryColor != -1) {
			// The swatch colour becomes the control bar's background. The text colour below is
			// applied whether or not a swatch was generated.
			swatchColor = primaryColor;
		
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(suggestedTextColor);
	}

	
	/**
	 * Sets onColor to the given text colour, or, for -1, to the toolbar theme's text colour.
	 * offColor is derived from onColor through the theme's inactive colour, or equals onColor
	 * without a theme. Playback controls, the title and the times get onColor. The shuffle and
	 * repeat buttons start in offColor until their indicator methods recolour them.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
				onColor = textColor;
			}
		} else {
			onColor = textColor;
		}
		offColor = onColor;
		int toolbarThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			offColor  = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), onColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(onColor);
		}		
	}
	
	
	/**
	 * Keeps share as a permanent action with its icon. The refresh item is kept only for
	 * expandable playlists, and it is remembered so startRefreshAnimation can expand it. A start
	 * request that arrived before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}			
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	
	/**
	 * Handles the overflow menu. Shuffle items set the mode but leave processed false, so super
	 * also receives them and its answer is returned. Repeat items act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean processed = false;
		int itemId = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
	    switch (itemId) {
        case R.id.shuffle_mode_off:
        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	setShuffleMode(shuffleMode, null);
        	break;
        case R.id.shuffle_mode_on:
        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        	setShuffleMode(shuffleMode, null);
        	break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS; 
				setRepeatMode(repeatMode, null);
				processed = true;
			}
        	break;
        case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; 
				setRepeatMode(repeatMode, null);
				processed = true;
			}
        	break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK; 
				setRepeatMode(repeatMode, null);
				processed = true;
			}
        	break;        	        	
		case R.id.goto_current_track:
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.share:
			String listeningTo = "";
			// If the service has a track, the share text uses its now-playing text, skipping the
			// no-track placeholder, and adds the URL of a remote item. Otherwise it uses the
			// activity's current item through getListeningText.
			if (audioService != null
				&& audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}
				// add the URL
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item2.uri;
				}							
			} else if (playlist != null 
					   && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningText(playlist.getCurrentItem());
			}
			// With nothing to describe, the text names the app through the listening_to string
			// instead.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppDefaults.getAppName(Audio488368.this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
			processed = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so refreshList can restore it when
			// the expanded list arrives.
			savePosition();
			expandPlaylist();
			String eventName = getEventName();
			String screenName = getActivityTitleForAnalytics();
			processed = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, Audio488368.this, audioService.getClass());
				startService(playIntent);	
			}
			processed = true;
			break;
		}

	    if (!processed) {
	    	return super.onOptionsItemSelected(item) ? true : false;
	    } else {
	    	return true;
	    }
	}

	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * Picks up playlist changes made while stopped, for expandable playlists only. If the manager
	 * last expanded, the playlist is expanded again. If it last saved, the JSON is reloaded,
	 * accepted when no older than 24 hours. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio488368_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}			
		}
	}


	@Override
	protected void onDestroy() {
		// The fetch is cancelled and all references are dropped before super, so a late result
		// finds no task. blinkTimer stops so it no longer toggles the view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Position is saved on every pause, so refreshList can restore the scroll even if the
		// process is later killed.
		savePosition();
		retainingInstance = false;
	}


	/**
	 * Creates the adapter on the first call, with this activity as all three listeners, and later
	 * only swaps its playlist. It then restores the saved scroll position and runs any pending
	 * auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio488368));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore place in list
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// The list position written by savePosition, defaulting to the first row.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) { 
				layoutManager.scrollToPosition(position);
			}
		}
		// Auto-play starts only while the service is stopped, or is paused on a different
		// playlist, so a playing track is never interrupted. autoPlayTrack is consumed either
		// way; autoPlayFirst is cleared only when one of the two was pending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {					
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;		
		}	
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Writes the dialog and title state that onCreate reads back, under the same keys. The
	 * description scroll is read from the live view only while track info is showing. Otherwise no
	 * scroll key is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (gettingTrackInfo != null) {
	    	outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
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
	    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
	    outState.putString("StatusText", statusText);
	    
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Negative positions, such as -1 for a row no longer bound, are ignored. Otherwise a tap plays
	 * the tapped row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
	}


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens, so they follow changes made with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {					
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}			
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Each entry's group id names the action and its item id carries the row position. This is how
	 * onContextItemSelected finds both. The track-info entry is added only for a real item, and
	 * the ringtone entry only with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(
			ContextMenu menu,
			int position) {
		if (playlist == null
			|| !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);			
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasPhoneService()) {
			menu.add(SET_RINGTONE_REQUEST_TYPE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			menu.add(SET_NOTIFICATION_REQUEST_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(SET_ALARM_REQUEST_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}						
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no row, so it goes to super.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem selectedItem = null;
		switch (item.getGroupId()) {
		case Audio488368.SET_RINGTONE_REQUEST_TYPE: // set ringtone
			if (canSetRingtone) {
		    	// The system-settings grant comes first. Once it is granted, requestSetAudio goes
		    	// on to the storage permission.
		    	if (canWriteSettings()) {
		    		requestSetAudio(SET_RINGTONE_REQUEST_TYPE, position);
		    	} else {
		    		requestWriteSettings(SET_RINGTONE_REQUEST_TYPE, position);
		    	}
			}
			break;
		case Audio488368.SET_NOTIFICATION_REQUEST_TYPE: // set notification sound
			if (canSetNotification) {
				if (canWriteSettings()) {
		    		requestSetAudio(SET_NOTIFICATION_REQUEST_TYPE, position);
		    	} else {
		    		requestWriteSettings(SET_NOTIFICATION_REQUEST_TYPE, position);
		    	}
			}
			break;
		case Audio488368.SET_ALARM_REQUEST_TYPE: // set alarm sound
			if (canSetAlarm) {
				if (canWriteSettings()) {
					requestSetAudio(SET_ALARM_REQUEST_TYPE, position);	
		    	} else {
		    		requestWriteSettings(SET_ALARM_REQUEST_TYPE, position);
		    	}
			}
			break;
		case 4: // share track info
			if (canShare) {
				int errorMsg = -1;
				if (playlist != null) {
					selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String listeningTo = getListeningText(selectedItem);
						if (listeningTo.length() == 0) {
							listeningTo = getString(R.string.listening_to, AppDefaults.getAppName(Audio488368.this, appNameId));
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						startActivity(sendIntent);						
					} else {
						errorMsg = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMsg = R.string.error_no_playlist;
				}
				if (errorMsg != -1) {
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
			break;			
		// Only records the item and opens the progress dialog. onPrepareDialog starts the fetch,
		// and showTrackInfo finishes it.
		case 6: // get track info
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					gettingTrackInfo = selectedItem;
					// show a progress dialog
					showDialog(DIALOG_TYPE_GETTING_INFO);
				}
			}
			break;
		// Downloads the track and plays it afterwards, for downloadable items that are not live
		// streams. A pending intent carries the play request, with the playlist id, the manager
		// prefix, the title and a nested pending intent that reloads the playlist JSON. Each
		// pending intent gets its own code from RequestCodes.next, so they do not match one
		// another.
		case 11: // download and play
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String itemTitle = selectedItem.title;
					Intent playIntent = new Intent("com.talranix.gigi.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio488368_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.talranix.gigi.extra.TITLE", itemTitle);
					}
					Intent playlistIntent =
							Audio488368_PlaylistManager.createLoadIntent(this, "Audio488368_playlist.json");
					playIntent.putExtra("com.talranix.gigi.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);

					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						break;
					}
					// If the cache service is bound, it is called directly. Otherwise a DOWNLOAD
					// intent starts it, with the same pending intent under AUTOPLAY_INTENT.
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(selectedItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", true);
				    	downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);						
					}
					String eventName = getEventName();
					String screenName = this.getActivityTitleForAnalytics();
				}
			}
			break;
		// Same eligibility as download-and-play, but without autoplay.
		case 12: // download only
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.talranix.gigi.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.talranix.gigi.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.talranix.gigi.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service. Without it nothing happens.
		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);					
				}
			}
			break;
		case 14: // play track
		case 15: {
			playTrack(position);
			String eventName = getEventName();
			String screenName = getActivityTitleForAnalytics();
			break;
		}
		// Pause and stop act only when this row is the current track of the playlist the service
		// is playing. Other rows are ignored.
		case 16: // pause track
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) 
										 && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17: // stop track
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) 
										 && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// For the row the service is playing, it seeks to 0 and also resets the cached progress.
		// For any other row, only the cached progress is reset, which needs the cache service. The
		// rows are redrawn only when something was reset.
		case 18: // go to start of track
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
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
		case 19: // delete from cache
			if (playlist != null) {
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(selectedItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.talranix.gigi.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.talranix.gigi.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group returns true, including those whose checks failed and did nothing.
		return true;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
	}


    @Override
    protected void onStart() {
	    super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent only once per start cycle. onStop clears both flags, so the
		// next onStart binds again.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
		        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only when its field is null, so repeated onStart calls do
		// not register twice. LocalBroadcastManager delivers only broadcasts sent within this
		// app's process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talranix.gigi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}			
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talranix.gigi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talranix.gigi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}			
		}
	    updateControls();
    }


	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop, unless the manager is already saving.
		if (playlistIsExpandable && !Audio488368_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when only a bind request is outstanding, then resets both flags so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Dropping seekBar ends the progressUpdater chain, and dropping titleView makes the next
		// updateControls rewrite the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
    
    
    /**
     * Brings the control bar into line with the service. The seek bar is looked up again each time
     * because onStop drops it. Without active playback, everything is reset to "0:00" and the
     * no-track title. With it, the seek range, times, title and play/pause state come from the
     * service, and per-second updates start while playing.
     */
    private void updateControls() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	if (audioService == null
		    	|| (hasActivePlayback() == false)) {
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);	
	    		updatePlayPause(false);
	    		setCurrentTime("0:00"); //$NON-NLS-1$
	    		setTotalTime("0:00"); //$NON-NLS-1$
	    		setTrackTitle(getString(R.string.no_track));
	    		stopTitleBlink();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	    		}
	    		return;
	    	}
	        seekBar.setEnabled(true);
	    	if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no view is cached yet or it shows the
                // no-track text. This keeps messages set by broadcasts.
                if (titleView == null || 
        			(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                	setTrackTitle(audioService.getNowPlayingText());	         
                }
		        int pos = audioService.getPosition();
		        if (pos != -1) {
		            seekBar.setProgress(pos);
		            setCurrentTime(TimeFormat.format(pos));
		        } else {
		            seekBar.setProgress(0);
		            setCurrentTime("0:00"); //$NON-NLS-1$
		        }		        
                // A duration of -1 means unknown, and the total time then reads "0:00".
                int duration = audioService.getDuration();
                String timeText = "0:00"; //$NON-NLS-1$
                if (duration != -1) {
                	timeText = TimeFormat.format(duration);
                }
                setTotalTime(timeText);                
                // Set the progress bar to be moved every second while playing
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000);
    			}
            } else {
                seekBar.setProgress(0);
            }
	        seekBar.setOnSeekBarChangeListener(new
	                SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// fromUser skips progress set by code, such as by progressUpdater. A drag
					// seeks only during active playback, though the time text follows the thumb
					// either way.
					if (fromUser && audioService != null) {
						if (hasActivePlayback()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
			});
	        updatePlayPause(audioService.isPlaying());
	    }
    }
    
	
	/**
	 * statusText is kept beside the view because it goes into the saved state and is compared with
	 * the no-track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}	
	
	
	/**
	 * The pause button shows only when the service is playing this screen's playlist. In every
	 * other case play shows, so exactly one of the two is visible.
	 */
	private void updatePlayPause(boolean playing) {
		boolean pausing = playing && hasActivePlayback();
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (pausing) {
            	playButton.setVisibility(View.GONE);
        	} else {
            	playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (pausing) {
            	pauseButton.setVisibility(View.VISIBLE);
        	} else {
            	pauseButton.setVisibility(View.GONE);
        	}
        }
	}


	/**
	 * Nothing happens until the current-time view has been found. After a stop, the view is forced
	 * visible so a blink cannot leave it hidden.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Mirrors service broadcasts onto the control bar. Broadcasts are ignored unless the service
	 * is playing this screen's playlist. After any state change the rows are redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!hasActivePlayback()) {
            	return;
            }
            if ("com.talranix.gigi.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.talranix.gigi.extra.STATE");
            	intent.getIntExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
            	// The STATE extra must hold a PlaybackState name. Enum.valueOf throws for a
            	// missing or unknown name.
            	switch (AudioService.PlaybackState.valueOf(stateName)) {

            	// Preparing already shows the pause button and a fresh "0:00" position, before
            	// playback actually starts.
            	case Preparing:
            		if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
            		updatePlayPause(true);
            		stopTitleBlink();
            		if (seekBar != null) { 
            			seekBar.setProgress(0);
            		}
            		setCurrentTime("0:00"); //$NON-NLS-1$
            		break;

            	case Stopped:
            		if (seekBar == null) {
            			seekBar = (SeekBar)findViewById(R.id.seekbar);
            		}
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
                    setCurrentTime("0:00"); //$NON-NLS-1$
            		updatePlayPause(false);
            		stopTitleBlink();
            		// After a stop, a real track title is blanked, but the no-track text is left
            		// as it is.
            		if (statusText != null
            			&& !statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle("");
            		}
            		break;
            	
            	case Playing:
    				updateControls();
    	    		updatePlayPause(true);
    	    		stopTitleBlink();
            		break;
            	
            	// Pausing shows the play button and starts blinking the current time. The next
            	// Playing or Stopped state stops the blink.
            	case Paused:
            		updatePlayPause(false);
            		if ((blinkTimer != null)) {
            			blinkTimer.start();
            		}
            		break;

            	default:
            		break;
            	}
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
            	return;
            }
            
            if ("com.talranix.gigi.broadcast.POSITION_CHANGED".equals(action)) {
            	// Only applied while a seek bar is live, that is between updateControls and
            	// onStop.
            	if (seekBar != null) {
            		int pos = intent.getIntExtra("com.talranix.gigi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
            	}
            	return;
            }            	

            if ("com.talranix.gigi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String nowPlayingText = intent.getStringExtra("com.talranix.gigi.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes the no-track message. For example, with the service stopped
            	// and the title showing "Song", incoming text is replaced by "" rather than shown.
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		nowPlayingText = getString(R.string.no_track);
            	} else if (audioService != null
					   && audioService.getState() == AudioService.PlaybackState.Stopped
					   && statusText != null
					   && !statusText.equals(getString(R.string.no_track))) {
            			nowPlayingText = "";
            	}
            	setTrackTitle(nowPlayingText);
            	return;
            }
            
            if ("com.talranix.gigi.broadcast.TRACK_CHANGED".equals(action)) {
            	return;
        	}
            
            if ("com.talranix.gigi.broadcast.ERROR".equals(action)) {
            	String message = intent.getStringExtra("com.talranix.gigi.extra.ERROR_MESSAGE");
            	// A service error message replaces the track title.
            	if (message != null) {
            		setTrackTitle(message);
            	}
            	return;
            }            
        }
	}


    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talranix.gigi.SetRingtoneService.ERROR".equals(action)) {
            }         
        }
	}


	/**
	 * Takes playlists produced by the manager service. A load or expansion replaces this screen's
	 * playlist and pushes it to the service. A failed load falls back to expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It asks whether the service had
				// no list, or was on the old version of this screen's list.
				boolean matchService =
						(audioService != null) ?
							audioService.getPlaylist() == null
						  || audioService.getPlaylist().isSameAs(playlist)
							: false;
				/*
				 * the playlist loader service will only load a playlist from
				 * saved JSON if it is expandable otherwise it always expands
				 * it from the value resources and sends us a message that it
				 * has expanded it - the saved JSON is intended to perserve
				 * user modifications not to compensate for non expandable playlists
				 */
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	// The loaded list is read from the manager's static slot, the same handoff that
	        	// expandPlaylist and savePlaylist use. Without one, nothing changes.
	        	Playlist loadedPlaylist = Audio488368_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            	} else {
                	return;
            	}
            	// The stored modes override whatever the saved JSON contained.
            	playlist.repeatMode = repeatMode;
            	playlist.shuffleMode = shuffleMode;
            	updateServicePlaylist(playlist);
            	refreshList();
            	updateShuffleIndicator(getShuffleMode());
        		updateRepeatIndicator(getRepeatMode());
            	// save the loaded playlist
            	savePlaylist();
            	// The new list goes onto the service only when it had none, or was playing the old
            	// version of this list.
            	if (matchService) {
            		audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
            	}
        		updateControls();
    			// Blinking resumes if the service is paused on this playlist, as in
    			// onServiceConnected.
    			if (audioService != null
    				&& hasActivePlayback()) {
    				AudioService.PlaybackState audioServiceState = audioService.getState();
    				if (audioServiceState == AudioService.PlaybackState.Paused) {
    					if ((blinkTimer != null)) {
    						blinkTimer.start();
    					}					
    				}
    			}
            } else if ("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// the service could not load the playlist fall back on expanding it
            	expandPlaylist();
            } else if ("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as for a load, except that the result is not saved again and the
				// controls are not refreshed. The refresh animation stops even when no playlist
				// arrived.
				boolean matchService =
						(audioService != null) ?
							audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)
							: false;
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Audio488368_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	updateServicePlaylist(playlist);
	            	refreshList();
	            	updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	            	if (matchService) {
	            		audioService.setPlaylist(playlist);
	    				audioService.startIndex = 0;
	            	}
            	}
            	stopRefreshAnimation();
            } else if ("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            } else if ("com.talranix.gigi.Audio488368.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The STATUS extra must be a PlaylistStatus name. Only an expansion error stops
            	// the refresh animation.
            	String stringId = intent.getStringExtra("com.talranix.gigi.PlaylistManager.extra.STATUS");
            	if (stringId != null) {
                	PlaylistStatus status = PlaylistStatus.valueOf(stringId);
                	switch (status) {
                	case ERROR_EXPANDING:
                		stopRefreshAnimation();
                		break;
                	case ERROR_LOADING:
                		break;
                	case ERROR_SAVING:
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
	 * Runs off the UI thread and reconciles each playlist item's cache record with the files on
	 * disk and with playback. onPostExecute redraws the rows only when a record changed. The loop
	 * checks isCancelled on each pass, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio488368 activity;
        
		@Override
		protected Object doInBackground(Object[] params) 
		{
			Playlist currentPlaylist = activity.playlist;
			boolean valueChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean wifiConnected = NetworkState.isStorageAvailable();
				boolean networkConnected = NetworkState.isDownloadAllowed();
				AudioService currentAudioService = activity.audioService;
				// With a service, the file checks run as below, and playback states are also
				// brought into line with the service's current item.
				if (currentAudioService != null) {
					boolean sync = activity.playlist.isSameAs(currentAudioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in for the
					// current one, so no row matches.
					AudioItem currentItem = sync
								  ? currentAudioService.getCurrentItem()
								  : AudioItem.empty();				
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
						        // A record counts as cached only when wifiConnected is true, the
						        // file name is non-empty, and the file exists at the cache path.
						        boolean checkCached = 
						        		wifiConnected &&
						        		(activity.audioCacheService != null) && 
						        		(cacheItem.fileName != null) && 
						        		(cacheItem.fileName.length() > 0) &&
						        		(new File(activity.audioCacheService
						        				.getFilePath(cacheItem.fileName))
						        						.exists());
								// A downloaded flag without the file is cleared. A DOWNLOADED
								// state without the flag sets the flag if the file exists, or
								// resets the state to NONE.
								if (cacheItem.downloaded) {
									if (!checkCached) {
										activity.audioCacheService.setDownloaded(uri, false);
										valueChanged = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkCached) { 
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri,
												CacheItem.CacheState.NONE);
									}
									valueChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when download is allowed and
								// the item is downloadable and not a live stream. Playing or
								// streaming records for any other item become STOPPED.
								if (networkConnected 
									&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING 
									        || cacheState == CacheItem.CacheState.STREAMING)
									       && !(sync && matchCurrent)) {
									activity.audioCacheService.setItemStatus(
											uri, 
											CacheItem.CacheState.STOPPED);
									valueChanged = true;
								}
							}
							if (sync && matchCurrent) {
								CacheItem.CacheState state = null;
								// The service's current item records STREAMING, PLAYING or PAUSED.
								// If it is neither playing nor paused, the loop moves to the next
								// item and its record keeps its state.
								if (currentAudioService.isPlaying()) {
									state = currentAudioService.isStreaming() 
											? CacheItem.CacheState.STREAMING 
											: CacheItem.CacheState.PLAYING;
								} else if (currentAudioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemStatus(
										uri, 
										state);
								valueChanged = true;
							}
						}
					} 
				} else {
					/*
					 * No audio service just adjust download states for downloaded tracks
					 */
					int size = activity.playlist.size();
					// Without a service, only the file checks run, and playback states are left as
					// they are.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
						        boolean checkCached = 
						        		wifiConnected &&
						        		(activity.audioCacheService != null) && 
						        		(cacheItem.fileName != null) && 
						        		(cacheItem.fileName.length() > 0) &&
						        		(new File(activity.audioCacheService
						        				.getFilePath(cacheItem.fileName))
						        						.exists());
								if (cacheItem.downloaded) {
									if (!checkCached) {
										activity.audioCacheService.setDownloaded(uri, false);
										valueChanged = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkCached) { 
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, 
												CacheItem.CacheState.NONE);
									}
									valueChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(valueChanged);
		}


		@Override
		protected void onCancelled()
		{
		}


		/**
		 * Nothing is redrawn after a cancel or when no record changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}


		CacheSyncTask()
		{
		}
	}
}
