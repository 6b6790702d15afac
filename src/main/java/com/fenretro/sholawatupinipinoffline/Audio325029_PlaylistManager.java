/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and storing a PlaylistStatus both in a field and in
 * shared preferences. Other components can poll that stored status with readStatus and the is*
 * helpers. A load reads a playlist file, can reject it as too old, and on success stores it in the
 * static currentPlaylist. Expand and save both work on that shared playlist, so a load or
 * setCurrentPlaylist has to come first. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags and cancels the loader and expander objects that the worker
 * checks.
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

public class Audio325029_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; written by successful loads and expansions and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because updateStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The file operation or expansion in progress, kept in fields so cancel handling and onDestroy
	 * on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio325029_PlaylistManager() {
		super("Audio325029_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running job; the intent is still queued and later hits the
		// empty ACTION_CANCEL branch.
		if (intent != null && Audio325029_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				{ updateStatus(PlaylistStatus.LOADING); }
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent this is 86,400,000 ms, or one day; a value of zero or
				// less turns off the age check in loadPlaylist.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				
				if (filename == null || "".equals(filename)) {
					{ updateStatus(PlaylistStatus.ERROR_LOADING); }
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxage);
					// A result is reported only if none of the three cancel sources fired;
					// otherwise CANCELLED_LOADING replaces whatever status loadPlaylist set.
					if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						// The broadcast status carries the reason set by loadPlaylist, for example
						// STALE for an old file or NOT_FOUND for a missing one.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							{ broadcastManager.sendBroadcast(broadcastIntent); }
						} else {
							{
								{
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										// The shared playlist is replaced before the broadcast
										// goes out, so a receiver calling getCurrentPlaylist sees
										// the new one.
										currentPlaylist = playlist;
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										{ broadcastManager.sendBroadcast(broadcastIntent); }
									}
								}
							}
						}
					} else {
						{ updateStatus(PlaylistStatus.CANCELLED_LOADING); }
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				{ updateStatus(PlaylistStatus.EXPANDING); }
				
				// Read into a local once, so a concurrent setCurrentPlaylist cannot change which
				// playlist this expansion works on.
				final Playlist origPlaylist = currentPlaylist;
				
				if (origPlaylist == null) {
					{ updateStatus(PlaylistStatus.ERROR_EXPANDING); }
					broadcastError(null, null);
				} else {
					final String playlistID = origPlaylist.id;
					// All four array IDs must be supplied; an absent extra gives 0, which is not a
					// valid resource ID for getStringArray.
					final int namesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					
					final Playlist playlist;
					// Cancellation is checked before the expansion starts; the return skips the
					// result handling below.
					if (cancelled) {
						{ updateStatus(PlaylistStatus.CANCELLED_EXPANDING); }
						broadcastError(null, playlistID);
						playlist = null;
						return;
					} else {
						playlist = expandPlaylist(origPlaylist, namesResID, titlesResID, descriptionsResID, typesResID);
					}
					
					// Expander cancellation wins over the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if ((expander != null && expander.isCancelled())) {
						{ updateStatus(PlaylistStatus.CANCELLED_EXPANDING); }
						broadcastError(null, playlistID);
					} else if(playlist == null) {
						{ updateStatus(PlaylistStatus.ERROR_EXPANDING); }
						broadcastError(null, playlistID);
					} else {
						{ updateStatus(PlaylistStatus.EXPANDED); }
						// AudioService is given the original playlist, before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);
						{ 
							{
								{
									if (playlist != null) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										currentPlaylist = playlist;
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										{ broadcastManager.sendBroadcast(broadcastIntent); }
									}
								}
							}
						}
						
						// Saving needs the flag to be set; a null file name passes this test, but
						// savePlaylist then reports ERROR_SAVING.
						if (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
							savePlaylist(playlist, saveFileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				{ updateStatus(PlaylistStatus.SAVING); }
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the shared playlist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do, cancelling stuff is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			{ updateStatus(PlaylistStatus.ERROR_SAVING); }
			broadcastError(filename, null);
		} else {
			{ updateStatus(PlaylistStatus.SAVING); }
			// The save reuses the loader field, but onDestroy does not cancel the loader while the
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, filename);
				{ updateStatus(PlaylistStatus.SAVED); }
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					{ broadcastManager.sendBroadcast(broadcastIntent); }
				}
			} catch (IOException e) {
				e.printStackTrace();
				{ updateStatus(PlaylistStatus.ERROR_SAVING); }
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The current status name tells receivers why the error happened; file name and playlist ID
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistID != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		{ broadcastManager.sendBroadcast(broadcastIntent); }
	}
	
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader == null) { return null; }
		
		try {
			// The time is taken before open, so the time spent opening does not add to the file's
			// age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) { return null; }
			
			// Example: with maxage 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds maxage and the file is STALE; a timestamp later than now gives a negative
			// age and is also STALE.
			long age = now - loader.timestamp;
			
			if (maxage > 0L && (age < 0L || age > maxage)) {
				{ updateStatus(PlaylistStatus.STALE); }
				return null;
			}
			
			playlist = loader.readPlaylist(this);
			{ updateStatus(PlaylistStatus.FRESH); }
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			{ updateStatus(PlaylistStatus.NOT_FOUND); }
		} catch (IOException e) {
			e.printStackTrace();
			{ updateStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}
	
	private Playlist expandPlaylist(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int typesResID) {
		if (playlist == null) { return null; }
		
		Playlist retValue = null;;
		Resources resources = getResources();
		if (resources == null) { return null; }
		
		// The expander takes the original ID and folder, and the lines below copy its metadata, so
		// the expanded playlist keeps them.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		if (expander == null) { return null; }
		
		String filenames[] = resources.getStringArray(filesResID);
		String titles[] = resources.getStringArray(titlesResID);
		String descriptions[] = resources.getStringArray(descriptionsResID);
		String types[] = resources.getStringArray(typesResID);
		
		expander.creator = playlist.creator;
		expander.image = playlist.image;
		expander.description = playlist.description;
		expander.genre = playlist.genre;
		
		// The four string arrays are passed in the order filenames, titles, descriptions, types.
		retValue = expander.expand(filenames, titles, descriptions, types).build();
		
		return retValue;
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread when the service stops; the loader is cancelled unless a save is
		// in progress, so a write is not cut short.
		if (! PlaylistStatus.SAVING.equals(status)
				&& loader != null
				&& (loader.isRunning() || loader.isRunning())
				) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file is named after the action prefix; commit writes synchronously, so
		// readStatus sees the value as soon as this returns.
		SharedPreferences settings = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
	 * constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Counts both LOADING and EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING.equals(readStatus(ctx));
	}
	
	/**
	 * Counts both SAVING and EXPANDING as saving.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	public static String getActionPrefix() {
		return "com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager."; 
	}

	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix, while the extras
	 * below use their own fixed prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Sets max age to 0, so loads started with this intent skip the staleness check.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio325029_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
}
