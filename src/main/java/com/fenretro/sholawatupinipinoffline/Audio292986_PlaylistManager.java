package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists and reports the outcome via local broadcasts.
 * 
 * <p>PlaylistManager is an IntentService which is started via the actions ACTION_LOAD which 
 * loads a playlist from a file, ACTION_EXPAND which expands the current playlist from string 
 * array resources, and ACTION_SAVE which saves the current playlist to a file. ACTION_CANCEL 
 * stops any ongoing work.</p>
 */
public class Audio292986_PlaylistManager
							extends IntentService {

	/**
	 * ACTION_LOAD loads a playlist from a playlist file. The filename must be 
	 * specified via extra with the key EXTRA_FILENAME.
	 */
	private final static String ACTION_LOAD = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.LOAD";
	/**
	 * ACTION_EXPAND expands the current playlist from the string array resources 
	 * given via the EXTRA_*_RES_ID extras.
	 */
	static final String ACTION_EXPAND = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.EXPAND";
	/** ACTION_SAVE saves the current playlist. The filename is specified via extra with the key EXTRA_FILENAME */
	static final String ACTION_SAVE = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.SAVE";
	/** ACTION_CANCEL cancels any ongoing loading or expanding and stops PlaylistManager. */
	static final String ACTION_CANCEL = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.CANCEL";
	
	/** BROADCAST_PLAYLIST_LOADED is broadcast when a playlist has been loaded from a file */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** BROADCAST_PLAYLIST_NOT_LOADED is broadcast when a playlist failed to load */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** BROADCAST_PLAYLIST_EXPANDED is broadcast when a playlist has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** BROADCAST_PLAYLIST_SAVED is broadcast when a playlist has been saved successfully */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** BROADCAST_ERROR is broadcast when an error occured */
	private static final String BROADCAST_ERROR = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.ERROR";
		
	/** EXTRA_STATUS specifies the current PlaylistStatus */ 
	static final String EXTRA_STATUS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";
	
	/** Intent string extra key containing the playlist filename */
	 static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";
	/** Intent long extra key containing the maximum age (in millisecs) allowed for a playlist 
	 * file without being marked as stale upon read */
	 static final String EXTRA_MAX_AGE_MILLISECS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra key to be used with a broadcasted intent; it contains the current playlist id */
	static final String EXTRA_PLAYLIST_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent int extra key containing the resource id of a string array listing track filenames for a playlist */
	static final String EXTRA_FILES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
	/** Intent int extra key containing the resource id of a string array listing the title of each track for a playlist */
	static final String EXTRA_TITLES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent int extra key containing the resource id of a string array listing the descriptions of each track for a playlist */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent int extra key containing the resource id of a string array listing the type of each track for a playlist */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent boolean extra key containing true if the full playlist should be written to a file after being expanded */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Name of SharedPreferences inside which we store PlaylistManager properties such as its current status. */
	private static final String PREFS_NAME = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager";
	/** Key inside SharedPreferences pointing to stored PlaylistManager's current status */
	private static final String STATUS = "STATUS";
	
	// Default max age in millisecs of a playlist file before it gets flagged as stale
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; //24 hours in millisecs 
	
	/** PlaylistManager's current status. */ 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Recreated on each load and each save, so it always refers to the most recent file operation;
	 * onDestroy and onStartCommand flag it as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	/**
	 * Written by the worker thread during EXPAND and read by onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by ACTION_CANCEL and never reset, so every intent handled later by
	 * this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// Current playlist, shared with the rest of the app
	private static Playlist currentPlaylist;
	
	/**
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}
	
	/**
	 * Lets other components replace the shared playlist without going through LOAD or EXPAND.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Create an Intent to LOAD a playlist file, regardless of its age. 
	 * @param context
	 * @param filename Playlist filename
	 * @return LOAD Intent<br>
	 *         Playlist filename can be read via getStringExtra(EXTRA_FILENAME).<br>
	 *         Max millisecs of valid age for a file to be loaded can be read 
	 *         via getLongExtra(EXTRA_MAX_AGE_MILLISECS).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio292986_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// Force reload
		
		return intent;
	}

	/**
	 * Read PlaylistManager's last recorded status.
	 * @param context
	 * @return Last PlaylistStatus recorded or UNKNOWN if no status could be found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String stringStatus = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(stringStatus);
		}
		
		return status;
	}
	
	/** 
	 * Return the prefix shared by PlaylistManager's actions and broadcasts. 
	 * @return PlaylistManager's action prefix
	 */
	public static String getActionPrefix() {
		return "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager."; 
	}

	/**
	 * See if the playlist expander is up and running.
	 * @param context
	 * @return True if PlaylistManager is busy expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the last recorded state even when no
		// instance of the service is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if the playlist loader/expander is up and running.
	 * @param context
	 * @return True if PlaylistManager is busy loading/expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if the playlist saver/expander is up and running.
	 * @param context
	 * @return True if PlaylistManager is busy saving/expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
     * Store a new status, both in memory and in SharedPreferences.
     * @param status Playlist service's new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

     
     /**
      * Create PlaylistManager.
      */
     public Audio292986_PlaylistManager() {
 		super("Audio292986_PlaylistManager");
     }
  
     @Override
    public void onCreate() {
     	super.onCreate();

     	// Created here rather than in the constructor because the service has no Context until
     	// onCreate.
     	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * <p>Cancel all ongoing work as soon as possible.</p>
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the playlist file is not left partly written;
		// only reads are cancelled.
		if (status != PlaylistStatus.SAVING) {	
			// Stop any active reading of a playlist file as soon as possible, i.e. when the 
			// file handler is either running or still has a pending task.
			if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
				fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		// Cancelled whatever the status, because an expansion only changes the in-memory playlist.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * <p>Handle requests to {LOAD, EXPAND, SAVE} and broadcast the results and errors.</p> 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent returnIntent;
		if (intent != null) {
		    final String action = intent.getAction();
			
		    /* 
		     * LOAD
		     * ----
		     */
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any check, so isLoading reports true while the filename is
				// validated and the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// file system.
				if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
					return;
				}
			
				// Load playlist via PlaylistFile. If its age is greater than the given max age, 
				// we report it as being stale.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Playlist file has returned (either a valid playlist, or null playlist, be it 
				// returned because of an io open/ read issue, was stale, or because it was cancelled)
				if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					/* 
					 * Easy case first: we have loaded the playlist
					 */
	                if (loadedPlaylist != null) {
	                    if (loadedPlaylist != null) {
	                        returnIntent = new Intent();
	                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // The shared playlist is replaced only on success; on failure the
	                        // previous one stays current.
	                        currentPlaylist = loadedPlaylist;
	                        returnIntent.putExtra(EXTRA_FILENAME, filename);
	                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                        
	                        broadcaster.sendBroadcast(returnIntent);
	                    }
	
						return;// Done with normal case
					}

					/* 
					 * PlaylistFile was unable to produce a Playlist; it returned an error status: 
					 */
                    returnIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries the status set inside loadPlaylist (STALE, NOT_FOUND or
                	// ERROR_LOADING) so receivers can tell why nothing was loaded.
                	returnIntent.putExtra(EXTRA_STATUS, status.name());
                	returnIntent.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcaster.sendBroadcast(returnIntent);
				}

            /* 
		     * EXPAND
		     * ------
		     */
			} else if (ACTION_EXPAND.equals(action)) {
				// Status is set before the null check, so an EXPAND with no current playlist ends
				// as ERROR_EXPANDING rather than leaving EXPANDING recorded.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist; a concurrent setCurrentPlaylist does not affect
				// this expansion.
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String id = playlist.id;
				// Defaults of 0 are not valid resource ids; getStringArray would throw
				// Resources.NotFoundException if an extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
					return;
				} else if (playlist != null) {
					// Access application's resources, used later to read the (string) arrays below
					Resources res = getResources();
					
					if (res != null) {// Extra protection
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							// All four arrays are read before expanding; their element counts are
							// not compared here.
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copy some basic properties:
							expander.folder = playlist.folder;
							expander.location = playlist.location;
							expander.mediaType = playlist.mediaType;
							expander.flags = playlist.flags;
							
							// Build the baseline playlist from the arrays and then return the 
							// expanded playlist:
							expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Handle cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					
				// Handle non-cancellation
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist before expansion, while the
					// broadcast below carries the expanded one's id.
					AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the shared one before receivers get the
                        // broadcast, so getCurrentPlaylist already returns it.
                        currentPlaylist = expandedPlaylist;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
                        broadcaster.sendBroadcast(returnIntent);
                    }

					if (saveAfterExpanding) {
						// Saving runs on this same worker thread, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

            /* 
		     * SAVE
		     * ----
		     */
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; savePlaylist handles a null playlist or
				// filename.
				savePlaylist(playlist, filename);
				
		    /* 
		     * CANCEL
		     * ------
		     */
			} else if (ACTION_CANCEL.equals(action)) {
			    // Placeholder ; ACTION_CANCEL has already been handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
	 * previous intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
    	    final String action = intent.getAction();
    
    	    if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel playlist reading, if it is running
    		    if (fileHandler != null) {
    			    // Unlike onDestroy, this also cancels a save in progress.
    			    fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    		    }
    
        		if (expander != null) {
        		    expander.cancel();
        		}
        
                // Shutdown PlaylistManager as soon as possible
        		stopSelf();
            } 
	    }
        
        // CANCEL is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
	  
	/* 
     * Load & save playlist
     * --------------------
     */
	
	/**
	 * If the given filename points to an existing playlist file and if its age is within the given 
	 * max age, then return the playlist and notify AudioService; if the file does not exist or 
	 * is stale then return null. Update status along the way.
	 * @param filename Filename of the playlist to be loaded
	 * @param maxAgeMillisecs Max acceptable age for the playlist file to be valid; 0 to always load it
	 * @return Loaded playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		try {
			fileHandler = new Playlist.PlaylistFile();
			if (fileHandler != null) {
				// Timestamp taken before opening the file, so time spent opening does not count
				// towards the file's age.
				long today = System.currentTimeMillis();
				fileHandler.open(this, filename);
				
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long runningLength = today - fileHandler.timestamp;
					// A modification time in the future (negative age) is also treated as stale;
					// with max age 0 neither check applies. E.g. a file 25 h old with the default
					// 24 h is STALE.
					if (maxAgeMillisecs > 0 && (runningLength < 0 || runningLength > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileHandler.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller checks for cancellation, so
						// it may hear about a playlist that is then discarded.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}

	/**
	 * Save the playlist to the given filename and broadcast the outcome.
	 * @param playlist Playlist to be saved
	 * @param filename Filename of the file to write the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING and no file is created.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		fileHandler = new Playlist.PlaylistFile(playlist);
		if (fileHandler == null) {
			return;// Can't happen (?)
		}
			
		try {
			fileHandler.save(this, filename);
			// SAVED is recorded only after writePlaylist returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

            Intent returnIntent = new Intent();
            returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
            returnIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcaster.sendBroadcast(returnIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Broadcast that an error has taken place. Add the current 
	 * status, filename and/or playlist id if they are not null.
	 * @param filename Filename
	 * @param playlistId Playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the status set just before this call to tell which operation failed.
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(returnIntent);
	}
}
