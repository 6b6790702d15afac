/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The static current playlist links the steps: a
 * load sets it, an expand reads it and replaces it with the expanded result, and a save writes it
 * to a file. Every status change is stored both in a field and in private shared preferences, so
 * the static getters can answer from any component without a service instance. A cancel intent is
 * handled in onStartCommand, outside the worker queue. It sets flags and cancels the loader or
 * expander, and the worker checks these after its long step.
 */
package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the IntentService worker thread and reports
// the results with local broadcasts.
public class Audio292989_PlaylistManager extends IntentService
{
	/**
	 * Receivers can use getActionPrefix to match every action and broadcast name, since all of
	 * them are built from this prefix.
	 */
	private static final String PM_PREFIX = "com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.";
	/**
	 * Extra keys use a different prefix, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_PREFIX = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.";
	public static String getActionPrefix() { return PM_PREFIX; }

	// Actions
	private static final String    ACTION_LOAD = PM_PREFIX + "action.LOAD";
	private static final String   ACTION_CANCEL = PM_PREFIX + "action.CANCEL";
	private static final String   ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
	private static final String     ACTION_SAVE = PM_PREFIX + "action.SAVE";

	// Broadcast actions
	private static final String PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = PM_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The status is stored in this preferences file under SP_STATUS as the enum name, which
	 * getStatus turns back with valueOf.
	 */
	private static final String SHARED_PREFS = "com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager";
	private static final String SP_STATUS = "STATUS";	

	/**
	 * These two are volatile because onStartCommand and onDestroy read and cancel them while the
	 * worker thread assigns them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; expand and save read it, and load and expand
	 * replace it.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager  broadcastManager;

	/**
	 * Set only by a CANCEL intent; the load and expand paths check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept alongside the stored preference so broadcasts and onDestroy can read it without
	 * touching preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Handle intents asynchronously on a worker thread
	public Audio292989_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio292989_PlaylistManager");
	}
	
//============ Static methods to generate and parse intents ============

	// Create a PlaylistManager intent to load a playlist
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio292989_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// This overrides the one-day default that onHandleIntent uses when the extra is absent.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L); // A max age of 0 accepts a saved playlist of any age
		return intent;
	}

	// Read the playlist status saved in preferences
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when the preferences are missing or the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
			if (sharedPrefs.contains(SP_STATUS))
				status = PlaylistStatus.valueOf(sharedPrefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// Subsequent calls to getCurrentPlaylist return the given playlist,
	// which is also the one a SAVE action writes.
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Check if PlaylistManager is expanding a playlist
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored status, so the answer reflects the last setStatus of any service
		// instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Check if PlaylistManager is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Check if PlaylistManager is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

//============ IntentService methods ============
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this manager, so it stays inside the app's
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // While saving, the loader field holds the save job, so it is left alone and a save in
        // progress is not cut off.
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
        	(loader.isRunning() || loader.isPending()))
        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        
        if((expander != null) && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
        
        super.onDestroy();
    }
	
	// Load, expand or save a playlist as requested by the intent action,
	// by calls to private methods of this class.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// ===== Load a playlist =====
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// When the extra is missing, the default is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && !"".equals(filename))
				{
					// Load may return null if the file doesn't exist or is stale
					Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					else if (p != null)
					{
						if (p != null)
						{
							// Broadcast PLAYLIST_LOADED
							Intent plIntent = new Intent();
							plIntent.setAction(PLAYLIST_LOADED);
							plIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							setCurrentPlaylist(p);				
							
							plIntent.putExtra(PARAM_FILENAME, filename);
							plIntent.putExtra(PARAM_PLAYLIST_ID, p.id);
	
							broadcastManager.sendBroadcast(plIntent);
						}
					}
					
					else // (p == null)
					{
						Intent plIntent = new Intent();
						plIntent.setAction(PLAYLIST_NOT_LOADED);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING. It is still LOADING if the loader failed without
						// throwing.
						plIntent.putExtra(PARAM_STATUS, status.name());
						plIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(plIntent);
					}
				}
				else // (filename == null) || ""
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}

			else if (ACTION_EXPAND.equals(action))
			{
				// ===== Expand a playlist =====
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist comes from an earlier load or from setCurrentPlaylist; without one,
				// the error broadcast carries no ids.
				Playlist p = currentPlaylist;
				Playlist expandedPl = null;
				
				if (p != null)
				{
					final String playlistId = p.id;
					// Callers must send all four ids: the default 0 is not a valid resource id,
					// and getStringArray throws for it.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
					
					// This is checked once before expanding; a cancel that arrives during
					// expansion is caught by the isCancelled test below.
					if(cancelled )
					{					
						// Cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in the field before any work starts, so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(p.id, p.folder);
							if (expander != null)
							{
								String[] fileStrings = res.getStringArray(filesResId);
								String[] titleStrings = res.getStringArray(titlesResId);
								String[] descStrings = res.getStringArray(descriptionsResId);
								String[] typeStrings = res.getStringArray(trackTypesResId);
								
								// The settings are copied from the source playlist so the expanded
								// playlist keeps them.
								expander.mode = p.mode;
								expander.flags = p.flags;
								expander.options = p.options;
								expander.extras = p.extras;
								
								expandedPl = expander.expand(fileStrings,
														titleStrings,
														descStrings,
														typeStrings).build();
							}
						}
					}
			        
					// As with loading, cancellation takes priority over a built playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else if (expandedPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the playlist from before expansion; subscribers
						// and currentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(p);
						
						if (expandedPl != null)
						{
							// Broadcast PLAYLIST_EXPANDED to subscribers
							Intent plIntent = new Intent();
							plIntent.setAction(PLAYLIST_EXPANDED);
							plIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// NOTE setCurrentPlaylist is used to save as well
							setCurrentPlaylist(expandedPl);
							plIntent.putExtra(PARAM_PLAYLIST_ID, expandedPl.id);
			
							broadcastManager.sendBroadcast(plIntent);
						}
						
						// The save runs after the broadcast, so the status goes from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPl, filename);
					}
					
					else // no expanded playlist
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // no current playlist
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				// ===== Save a playlist =====
				setStatus(PlaylistStatus.SAVING);

				// The save uses whatever the current playlist is at this moment; a null playlist
				// or filename ends in ERROR_SAVING.
				Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(PARAM_FILENAME);
					
				savePlaylist(p, filename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		} // intent != null
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Stop the service on cancel
		if(intent != null)
		{
			final String action = intent.getAction();

			// Service callbacks run on the main thread, so a cancel takes effect while the worker
			// is busy with an earlier intent, instead of waiting behind it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed to super for queuing; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
//============ Helper methods ============
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist p = null;
		// The loader is stored in the field before open, so a cancel can mark it while the file is
		// being read.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The current time is read before open, so the time spent opening does not count
				// toward the age.
				long userNowMillis = System.currentTimeMillis();
				long ageMillis = 0L;
				
				loader.open(this, filename);

		        // Go on only if the load was neither cancelled nor failed
		        if (!loader.isCancelled() && !loader.hasFailed())
		        {
		        	// A max age of 0 or less accepts a saved playlist of any age
		        	ageMillis = userNowMillis - loader.timestamp;
		        	if ((maxAgeMillis <= 0L) ||
		        		((ageMillis >= 0L) && (ageMillis <= maxAgeMillis)))
		        	{
						// Cached version is "fresh"; load and return it.
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only on a fresh load.
						AudioService.onPlaylistLoaded(p);
		            } else
		            	setStatus(PlaylistStatus.STALE);
		        }
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// This reuses the loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(p);
			if(loader == null) return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast PLAYLIST_SAVED
				Intent plIntent = new Intent();
				plIntent.setAction(PLAYLIST_SAVED);
				plIntent.addCategory(Intent.CATEGORY_DEFAULT);
				plIntent.putExtra(PARAM_FILENAME, filename);
		
				broadcastManager.sendBroadcast(plIntent);
				// Returning here skips the error status and broadcast below, which any other path
				// reaches.
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}							
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		android.content.SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(SP_STATUS, status.name());
				// commit writes synchronously, so getStatus in other components sees the change at
				// once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent plIntent = new Intent();
		plIntent.setAction(ERROR);
		plIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status extra tells receivers which step failed or was cancelled.
		plIntent.putExtra(PARAM_STATUS, status.name());
		if(filename != null)
			plIntent.putExtra(PARAM_FILENAME, filename);
		if(playlistId != null)
			plIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(plIntent);
	}
}
