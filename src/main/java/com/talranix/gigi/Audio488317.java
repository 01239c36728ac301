package com.talranix.gigi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen for one audio collection, built from its resource arrays. A tapped track plays
 * through AudioService, and the context menu shows a track's info through the
 * ShoutcastInfoDownloadListener, TrackInfoLoadedCallback, TrackInfoResetRunnable and
 * UnableToGetInfoRunnable helpers.
 */
public class Audio488317 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	static final int DIALOG_TYPE_TRACK_INFO = 2;
	static final int DIALOG_TYPE_GETTING_INFO = 3;
	private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	private AudioService audioService;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	private Playlist playlist; // master playlist for this activity
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private final Handler handler = new Handler();


	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio488317_activity_title);
	}


	/**
	 * Called when the station's figures arrive, or at once when the stream's status page failed
	 * before. The task fields are cleared at once so a later cancel does not act on a finished
	 * task; the dialog work is posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		gettingTrackInfo = null;
		handler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(DIALOG_TYPE_GETTING_INFO);
				String shoutcast = "";
				// ShoutcastInfo.empty() is compared by reference; passing it means the stream
				// details section is left out.
				if (info != null && info != ShoutcastInfo.empty()) {
					String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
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
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TYPE_TRACK_INFO);
			}

		});
	}


	/**
	 * Hands this screen's playlist to the service and plays the track.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null && audioService != null) {
			playlist.setCurrentIndex(trackIndex);
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.talranix.gigi.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio488317_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio488317/playlist_921145_495624_488317";
		builder.ownerClassName = this.getClass().getName();
		playlist = builder.fromResources(this,
			R.array.Audio488317_track_files,
			R.array.Audio488317_track_titles,
			R.array.Audio488317_track_descriptions,
			R.array.Audio488317_track_types).build();
		refreshList();
	}


	/**
	 * Dialog 2 shows the track info from the trackInfo fields; dialog 3 is the progress dialog of
	 * the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TYPE_TRACK_INFO:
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
			// Cancelling the progress dialog cancels the running lookup and forgets the item.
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
	 * Fills the track info dialog from the trackInfo fields. For the progress dialog, it starts
	 * the lookup that fits the item.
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
			textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle
					: getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll runs after the new text has been laid out.
			scrollView.post(new Runnable() {

				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}

			});
			return;

		case DIALOG_TYPE_GETTING_INFO:
			// A stream gets the station's figures, unless its status page failed before; an asset
			// and a remote file get their tags.
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;
						infoTask = new ShoutcastInfoTask(new ShoutcastInfoDownloadListener(this, item));
						((ShoutcastInfoTask)infoTask).execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						infoTask = new AssetInfoTask(listener);
						try {
							String url = item.uri;
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								url = playlist.folder + "/" + url;
							}
							((AssetInfoTask)infoTask).execute(getAssets().openFd(url));
						} catch (IOException e) {
							// The asset cannot be opened: the dialog shows the title and
							// description only.
							infoTask = null;
							gettingTrackInfo = null;
							handler.post(new TrackInfoResetRunnable(this, item));
						}
					} else {
						infoTask = new StreamInfoTask(listener);
						((StreamInfoTask)infoTask).execute(item.uri);
					}
				}
			} else {
				handler.post(new UnableToGetInfoRunnable(this));
			}
			break;
		}
	}


	/**
	 * Shows a section's heading, divider and value when the value is non-empty; otherwise all
	 * three are GONE.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
		int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}


	/**
	 * The steps of showTrackInfo that TrackInfoLoadedCallback and TrackInfoResetRunnable take: the task is done, the
	 * scroll position is reset, and no item is pending.
	 */
	void onTrackInfoReceived() {
		infoTask = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		gettingTrackInfo = null;
	}


	/**
	 * False for a null URL or for the URL recorded in lastBadHtml.
	 */
	private boolean isNewBadHtml(final String mediaUrl) {
		return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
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


	@Override
	protected void onDestroy() {
		// Cancelled so the lookup's listener does not show a dialog for a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Shows the current playlist in the list. The adapter is created once; later calls only swap
	 * its playlist.
	 */
	private void refreshList() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio488317));
		} else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}


	@Override
	public void onItemClick(int position) {
		playTrack(position);
	}


	/**
	 * The menu item id is the row position; group 6 is track info.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem selectedItem = (playlist != null) ? playlist.getItem(position) : null;
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		AudioItem selectedItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
		if (selectedItem != null) {
			gettingTrackInfo = selectedItem;
			// show a progress dialog; preparing it starts the lookup
			showDialog(DIALOG_TYPE_GETTING_INFO);
		}
		return true;
	}


	/**
	 * Binds to the playback service once per start; onStop unbinds.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBound && !bindRequested) {
			// bindRequested keeps a second bind from being issued before the first connection
			// arrives.
			bindRequested = true;
			Intent startIntent = new Intent("com.talranix.gigi.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.talranix.gigi.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
	}


	/**
	 * Fills the track info fields from the tags of an asset or a remote file, then shows dialog 2.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio488317 outer;
		final AudioItem item;

		TrackInfoLoadedCallback(Audio488317 activity, AudioItem track) {
			outer = activity;
			item = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			outer.onTrackInfoReceived();
			outer.trackInfoTitle = item.title;
			// A null result still opens the info dialog, with artist, album and year blank. Title and
			// description always come from the item.
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	}
}
