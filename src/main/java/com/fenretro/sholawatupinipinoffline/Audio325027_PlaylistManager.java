package com.fenretro.sholawatupinipinoffline;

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

/**
 * A worker component that loads, expands and saves the playlist in the background.
 */
public class Audio325027_PlaylistManager extends IntentService
{
	/**
	 * The loaded/expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The current playlist file.
	 */
	private volatile Playlist.PlaylistFile storage = null;

	/**
	 * A playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether a cancel request has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Sends the local broadcasts of the playlist manager.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Static intent factory. Creates an intent to load the specified playlist file.
	 * 
	 * @param context
	 *            The context.
	 * @param filename
	 *            The playlist file name.
	 * @return An intent that starts the playlist manager.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The LOAD action string must match the one onHandleIntent compares against, or the
		// request is silently ignored.
		Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.LOAD", null,
				context, Audio325027_PlaylistManager.class);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check in loadPlaylist; if this extra were missing,
		// onHandleIntent would default to one day (86400000 ms).
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the specified playlist file.
	 * 
	 * @param filename
	 *            The file name.
	 * @param maxAgeMillis
	 *            The maximum age in milliseconds (0 if any age).
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				// The header is read first so the age check can run before the full playlist body
				// is parsed.
				storage.open(this, filename);
				if (!(storage.isCancelled() || storage.hasFailed()))
				{
					// A negative age means the file is dated in the future; with a max age set,
					// that counts as stale just like an old file.
					long fileAge = now - storage.timestamp;
					// Example: with maxAgeMillis 86400000 and a file modified 90000000 ms ago, the
					// age exceeds the limit and the status becomes STALE.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						// if max age was specified and the playlist file is too “old” or dated
						// in the future, cancel
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// The status is set to FRESH only after the body is read, so an
						// IOException here leaves ERROR_LOADING instead.
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist manager status.
	 * 
	 * @param context
	 *            The context.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Retrieves the prefix of the playlist manager's intent names.
	 * 
	 * @return The prefix.
	 */
	public static String getPrefsName()
	{
		return "com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.";
	}

	/**
	 * Sets the playlist so that it can be accessed statically.
	 * 
	 * @param playlist
	 *            The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist file.
	 * 
	 * @param playlist
	 *            The playlist.
	 * @param filename
	 *            The file name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING is stored before the file is created so that onDestroy skips cancelling the
			// storage while a write is in progress.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached on invalid input and on a write failure alike; only a successful write returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Modifies the playlist manager status.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted as well as kept in the field, so the static readStatus checks
		// can see it from other components.
		SharedPreferences prefs = getSharedPreferences(
				"com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast.
	 * 
	 * @param filename
	 *            An optional file name.
	 * @param playlistId
	 *            An optional playlist ID.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell which stage failed.
		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Gets the loaded/expanded playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Tells whether the playlist manager is expanding a playlist.
	 * 
	 * @return True or false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist manager is loading or expanding a playlist.
	 * 
	 * @return True or false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether the playlist manager is saving or expanding a playlist.
	 * 
	 * @return True or false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Default constructor.
	 */
	public Audio325027_PlaylistManager()
	{
		super("Audio325027_PlaylistManager");
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A load in progress is cancelled through its state flag; a save is left to finish.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			// if we're loading a playlist file, cancel that
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			// if we're expanding a playlist, cancel that
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.LOAD".equals(action))
			{
				// LOAD ACTION
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
				// Without the extra, a one-day maximum age applies; createLoadIntent always sends
				// 0 instead.
				long maxAge = intent.getLongExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel counts even if loading returned a playlist; in that case the result
					// is discarded and no LOADED broadcast is sent.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that read getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(i);
						}
						return;
					}

					// Reached when the file was stale, missing or unreadable; the status extra
					// tells which.
					Intent i = new Intent();
					i.setAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
					return;
				}
			}

			if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND ACTION
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; it has no input
				// of its own without that.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					final String unexpandedPlaylistId = unexpandedPlaylist.id;

					// A missing resource ID defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// When cancelled here, no expander is created and only CANCELLED_EXPANDING is
					// sent.
					if (cancelled)
					{
						// check if expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.folder);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.creator = unexpandedPlaylist.creator;
								expander.description = unexpandedPlaylist.description;
								expander.description = unexpandedPlaylist.description;
								expander.image = unexpandedPlaylist.image;

								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand while expand ran.
					if (expander != null && expander.isCancelled())
					{
						// check if expanding has been cancelled meanwhile
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The unexpanded playlist is passed here, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(
									"com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(i);
						}

						if (saveAfterExpanding)
						{
							// Saving uses the expanded playlist and reports its own SAVED or
							// ERROR_SAVING broadcast.
							savePlaylist(playlist, filename);
						}
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			}

			if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE ACTION
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}

			if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.CANCEL".equals(action))
			{
				// CANCEL ACTION (handled in onStartCommand)
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, because the worker thread runs
			// queued intents one at a time and would only reach it after the current job ends.
			if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.CANCEL".equals(action))
			{
				// CANCEL ACTION
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any remaining load
				// or expansion.
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
