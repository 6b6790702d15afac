/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load reads a playlist file and may reject it as too
 * old. Expand builds a full playlist from four string-array resources plus the static current
 * playlist, and can be followed by a save. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences, which the static helpers read back. A cancel arrives on the main
 * thread and marks the active loader or expander cancelled, and the worker checks this after each
 * step.
 */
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

public class Audio292982_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value written by setStatus so broadcasts can attach it without rereading
	 * preferences; volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Prefix for action and broadcast names; getPreferencesPrefix hands out the same string.
	 */
	private static final String PRFX = "com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.";

	public static final String ACTION_LOAD = PRFX + "action.LOAD";
	public static final String ACTION_EXPAND = PRFX + "action.EXPAND";
	public static final String ACTION_SAVE = PRFX + "action.SAVE";
	public static final String ACTION_CANCEL = PRFX + "action.CANCEL";

	public static final String BRDCST_ERROR = PRFX + "broadcast.ERROR";
	public static final String BRDCST_PLAYLIST_LOADED = PRFX + "broadcast.PLAYLIST_LOADED";
	public static final String BRDCST_PLAYLIST_NOT_LOADED = PRFX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BRDCST_PLAYLIST_SAVED = PRFX + "broadcast.PLAYLIST_SAVED";
	public static final String BRDCST_PLAYLIST_EXPANDED = PRFX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PFX = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static, so a playlist loaded or expanded by one service instance stays visible to later
	 * instances and to getCurrentPlaylist callers; ACTION_EXPAND and ACTION_SAVE read it instead
	 * of taking a playlist in the intent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Hold the loader or expander of the running step so onStartCommand and onDestroy, on the main
	 * thread, can cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by an ACTION_CANCEL intent in onStartCommand; nothing in this class clears it, so it
	 * affects every later request handled by the same instance.
	 */
	private volatile boolean cancelRequested;
	
	public static String getPreferencesPrefix() {
		return PRFX;
	}
	
	/**
	 * Reads the status persisted by setStatus; returns UNKNOWN when the preference file has no
	 * STATUS entry yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status=readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status=readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	static Intent createLoadIntent(final Context context, final String albumId) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio292982_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, albumId);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	public Audio292982_PlaylistManager() {
		super("Audio292982_PlaylistManager");
	}

	/**
	 * Writes both the field and shared preferences; commit is synchronous, so the status is stored
	 * before the next step or broadcast runs.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		final SharedPreferences prefs = getSharedPreferences("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * status unchanged when the loader reports cancellation or failure.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				final long time = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = time - playlistLoader.timestamp;
					// Age is measured from the time taken before opening. Example: maxAgeMillis
					// 86400000 and a timestamp 25 hours old give age 90000000, which exceeds the
					// limit, so the file is STALE; a timestamp in the future gives a negative age
					// and is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(result);
					return result;
				}
				else 
					return result;
			}
			catch (FileNotFoundException fnfx) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException iox) {
				iox.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;					
			}
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save reports SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
                    i.setAction(BRDCST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException iox) {
					iox.printStackTrace();
				}
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Receivers tell failures apart by the attached status name; the filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BRDCST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null)
        	i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86400000 ms (24 hours) are rejected as
				// stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelRequested || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
				            final Intent i = new Intent();
				            i.setAction(BRDCST_PLAYLIST_LOADED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            i.putExtra(EXTRA_FILENAME, fileName);
				            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            this.broadcastManager.sendBroadcast(i);
						}
					}
					else {
			            final Intent i = new Intent();
			            i.setAction(BRDCST_PLAYLIST_NOT_LOADED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            i.putExtra(EXTRA_STATUS, this.status.name());
			            i.putExtra(EXTRA_FILENAME, fileName);
			            this.broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static reference, so reassigning currentPlaylist
				// elsewhere does not change the source of this run.
				final Playlist collection = currentPlaylist;
				if (collection != null) {
					final String playlistId = collection.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test and, when saving is requested, is rejected by
					// savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collection.id);
						return;
					}
					else if (collection != null) {
						final Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(collection.id, collection.folder);
							if (playlistExpander != null) {
								// The caller must supply all four resource ids; each defaults to 0
								// when its extra is missing.
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.creator = collection.creator;
								playlistExpander.year = collection.year;
								playlistExpander.album = collection.album;
								playlistExpander.image = collection.image;
								// Album metadata is copied from the source playlist onto the
								// expander before expand and build produce the new playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}				
					}
					// A cancel that arrived during expansion wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (collection != null)
							AudioService.onPlaylistExpanded(collection);
						
						if (playlist != null) {
				            final Intent i = new Intent();
				            i.setAction(BRDCST_PLAYLIST_EXPANDED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the static one, so a later
				            // ACTION_SAVE writes the expanded version.
				            currentPlaylist = playlist;
				            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            this.broadcastManager.sendBroadcast(i);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED before SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}						
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and sends its own success or error broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action=intent.getAction();
			// Handled on the main thread before the intent is queued, so it can stop a load or
			// expansion already running in onHandleIntent; the queued cancel intent itself does
			// nothing there.
			if (Audio292982_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and its onDestroy repeats the cancellation unless a
				// save is running.
				stopSelf();
			}
		}
		// The super call queues the intent, cancel intents included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	
}
