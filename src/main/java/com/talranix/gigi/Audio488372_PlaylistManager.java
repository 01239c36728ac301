/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus both in a volatile field and
 * in a private preferences file, so the static helpers can read the status from any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. Load and expand store their result in the static current playlist, which later save and
 * expand requests read, so one of them must succeed first. A CANCEL intent is handled on the main
 * thread by setting flags that the worker checks after loading or expanding returns.
 */
package com.talranix.gigi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488372_PlaylistManager extends IntentService
{
	/**
	 * Written only through setCurrentPlaylist, by the loaded and expanded broadcasts; read by SAVE
	 * and EXPAND handling and by getCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	static private final String ACTION_PREFIX = "com.talranix.gigi.Audio488372.PlaylistManager.";

	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static private final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must read extras
	 * with these exact keys.
	 */
	static private final String EXTRA_PREFIX = "com.talranix.gigi.PlaylistManager.extra.";
	static private final String FILENAME = EXTRA_PREFIX + "FILENAME";
	static private final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static private final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static private final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static private final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static private final String PREFS_FILE = "com.talranix.gigi.Audio488372.PlaylistManager";
	/**
	 * Key in PREFS_FILE whose value is a PlaylistStatus constant name, which readStatus turns back
	 * into the enum.
	 */
	static private final String STATUS = "STATUS";

	// One day
	static private final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/**
	 * These fields are written on the worker thread by onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only when a CANCEL intent arrives; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio488372_PlaylistManager()
	{
		super("Audio488372_PlaylistManager");
	}

	/**
	 * Without the max-age extra, onHandleIntent would apply the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio488372_PlaylistManager.class);
		intent.putExtra(Audio488372_PlaylistManager.FILENAME, filename);
		// A maximum age of 0 turns off the staleness check
		intent.putExtra(Audio488372_PlaylistManager.MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the file opens and passes the age check; every other path
	 * returns null after setting NOT_FOUND, ERROR_LOADING or STALE, or leaves the status as it was
	 * when cancelled. With a max age of 86400000 and a timestamp two days old, the age is
	 * 172800000, which is more than the max, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			Playlist playlist = null;

			try
			{
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled open returns null without changing the status; a failed one sets
				// ERROR_LOADING first.
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

				// A timestamp later than now gives a negative age, which is also treated as stale
				// when the check is on.
				long ageMillisecs = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException exception)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		else
			return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE, matching setStatus.
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILE, 0);

		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// The current playlist is kept in a static field so that it is shared
	// with the activities that use this service
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio488372_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException from
	 * save, it falls through to ERROR_SAVING and an error broadcast. On success the early return
	 * skips that error path.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tell the receiver which file was written
				intent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so a broadcast built right after this call reports the new
		// status.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_FILE, 0);
		if (prefs == null) return;
		Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString(STATUS, status.name());
			// commit writes synchronously, so readStatus sees the value as soon as this returns.
			editor.commit();
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * state.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and in isSaving, so an expand reports as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loaders are cancelled by setting their state directly, except while a save is running.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is never cancelled
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader
						.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// ! Do NOT attempt to affect the UI thread from any methods called in
	// onHandleIntent(). This is a separate thread.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// The default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check for a cancel once loading has returned
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled()
							|| playlistExpander != null
							&& playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null playlist here means stale, not found or failed; the NOT_LOADED
					// broadcast carries that status name.
					if (playlist != null)
					{
						// AudioService is told first, and then broadcastLoaded sets the current
						// playlist before it sends.
						AudioService.onPlaylistLoaded(playlist);
						broadcastLoaded(filename, playlist);
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the same playlist for the whole expand even if the static
				// field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					Playlist modifiedPlaylist = null;
					// Absent ids default to 0; Resources.getStringArray throws NotFoundException
					// for an id that does not exist.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still asks
					// for a save, which savePlaylist then rejects as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// The expander copies the source playlist's metadata so the built
								// playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.version = playlist.version;
								playlistExpander.category = playlist.category;
								modifiedPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Check for a cancel once expanding has returned
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (modifiedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(modifiedPlaylist);
						broadcastExpanded(modifiedPlaylist);
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(modifiedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// The error broadcast has no id, because there was no current playlist to
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * The static playlist is updated before sending, so receivers that call getCurrentPlaylist get
	 * the new one.
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * expander that is still busy on the worker. super still queues the CANCEL intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
