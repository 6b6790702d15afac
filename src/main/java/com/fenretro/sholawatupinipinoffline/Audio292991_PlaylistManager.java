package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves a playlist on its worker thread, one intent at
 * a time; the status is kept in a field and mirrored to shared preferences so other components can
 * poll it.
 */
public class Audio292991_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by static callers; it is replaced only after a successful load
	 * or expansion, or through setPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
	public Audio292991_PlaylistManager() {
		super("Audio292991_PlaylistManager");
	} // constructor

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio292991_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts a file of any age, so an intent built here never yields a STALE
		// result; without this extra the handler would use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent

	/**
	 * Loads a playlist from the specified file, unless the file is older than
	 * the accepted maximum age.
	 * @param fileName The path of the file that contains the playlist
	 * @param maxAgeMillisecs The number of milliseconds since the file was last
	 *            modified that will be accepted and processed; otherwise it will
	 *            be considered "stale" and no playlist will be created. A value
	 *            of 0 or less accepts any age.
	 * @return The loaded Playlist object, or null if the file does not exist,
	 *         failed to load, was cancelled, or is "stale"
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The age is measured from the time taken before reading, so a slow read does
					// not make the file look older.
					long ageMillisecs = now - playlistLoader.timestamp;
					// A negative age, meaning a modification time in the future, is rejected
					// unless the max age is 0 or less. With a max age of 86400000 and an age of
					// 3600000 the playlist is accepted.
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out, so it already
						// has the playlist when receivers react.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} // try
			catch (FileNotFoundException e) {
				// The loader is left in place, so a later cancel check in onHandleIntent still
				// sees its state.
				setStatus(PlaylistStatus.NOT_FOUND);
			} // catch FileNotFoundException
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch IOException
		} // loader is not null
		return playlist;
	} // loadPlaylist

	/**
	 * Get the current playlist loading or expanding status of the background
	 * PlaylistManager service from persistent storage.
	 * @param context The application context for looking up the saved status in
	 *            the application's shared preferences
	 * @return The last saved loading or expanding status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref == null || !sharedPref.contains(KEY_STATUS)) {
			status = PlaylistStatus.UNKNOWN;
		}
		else {
			// valueOf throws IllegalArgumentException if the stored text is no longer a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // readStatus

	/**
	 * Broadcasts an error together with the current status.
	 * @param fileName The path to the file from which tracks or playlist was
	 *            expected to be loaded or saved, if any, or null
	 * @param playlistId The unique ID of the playlist, if any, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	} // broadcastError

	public static String getActionPrefix() {
		return "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.";
	} // getActionPrefix

	static Playlist getPlaylist() {
		return currentPlaylist;
	} // getPlaylist

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setPlaylist

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the stored status rather than the field, so it also answers from a process where
		// this service is not running.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // isSavingOrExpanding

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	/**
	 * Cancels loading (unless saving) or expanding a playlist if it's still in
	 * progress, and then destroys the service.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file is not left half written.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			String action = intent.getAction();
			// Performs the loading of the playlist from file:
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so pollers see progress even
				// when the request fails at once.
				setStatus(PlaylistStatus.LOADING);
				// Get the fileName from the Intent:
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Get the max age in milliseconds from the Intent (one day by default):
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked first, because a cancelled load also returns null
					// and would otherwise be reported as not loaded.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist last stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING if the reader failed without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Expands the current playlist with the tracks from resource arrays:
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveResult = false;
				Playlist playlist = null;
				// Takes a local reference so a setPlaylist call during expansion does not change
				// which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// A missing resource id stays 0, and getStringArray then throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving; a null name does not, and savePlaylist then
				// reports ERROR_SAVING.
				if ("".equals(fileName)) {
					saveResult = false;
				}
				else {
					saveResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					if (playlistToExpand != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.location = playlistToExpand.location;
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.image = playlistToExpand.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel arriving during expansion overrides its result; the shared playlist is
				// left unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not the
					// expanded result.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveResult) {
						// Saving runs on the same worker thread after the expanded broadcast, and
						// moves the status from EXPANDED to SAVING.
						savePlaylist(playlist, fileName);
					}
				} // expansion succeeded (playlist is not null)
			} // action is ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no file name, savePlaylist only reports
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} // else if the action is ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} // else if the action is ACTION_CANCEL
		}
	} // onHandleIntent

	/**
	 * Handles a cancel request right away instead of queueing it for the
	 * worker thread: sets the cancelRequested flag, cancels the running loader
	 * and expander, and then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
		// is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so every later load or expand in this instance
				// reports cancelled.
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			} // if the action is ACTION_CANCEL
		}
		// The cancel intent is still queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	/**
	 * Saves the playlist into the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader, so a later cancel or onDestroy acts on the writer instead.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, saveFileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		} // catch IOException
	} // savePlaylist

	/**
	 * Updates the current playlist status and stores it in the application
	 * shared preferences for polling by the activity.
	 * @param _status The new status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences sharedPref = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, _status.name());
				// commit writes synchronously so a poller reading right after sees the new value.
				editor.commit();
			} // if the preferences editor is not null
		} // if shared preferences is not null
	} // setStatus

	private static final String PREFS_NAME = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager";
	private static final String ACTION_CANCEL = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_ERROR = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOAD = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_STATUS = "STATUS";
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
} // Audio292991_PlaylistManager
