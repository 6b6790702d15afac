/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). onHandleIntent picks a branch by action: LOAD reads a file and stores the
 * result in the static loadedPlaylist, EXPAND builds a new playlist from that stored one plus
 * string-array resources, and SAVE writes the stored playlist out. Each step records a
 * PlaylistStatus in a field and in private shared preferences, which the static getStatus helpers
 * read. CANCEL is handled in onStartCommand on the main thread, so loader, expander and cancelled
 * are volatile.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests
 * on behalf of launching Activity instances.</p>
 */
public class Audio293007_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written by setStatus; onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Obtained in onCreate, so every broadcast sent here relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the current file helper for either a load or a save, so cancel and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by cancel(); the worker checks it after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives one service instance: EXPAND and SAVE work on whatever LOAD,
	 * an earlier EXPAND or setLoadedPlaylist last stored here, and report an error while it is
	 * still null.
	 */
	private static Playlist loadedPlaylist;
	
    /**
     * Creates an Intent for launching this service in the background
     * @param parent the launching context
     * @param filename the playlist file name
     */
    static Intent createLoadIntent(final Context parent, final String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD",  null,
                                    parent,  Audio293007_PlaylistManager.class);
        result.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",  filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, instead of the
        // one-day default that applies when the extra is absent.
        result.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",  (long)0);
        return result;
    }
    
	public Audio293007_PlaylistManager() {
		super("Audio293007_PlaylistManager");
	}

	@Override
    public void onDestroy() {
    	// A save in progress is left to finish; otherwise a running load is flagged CANCELLED so
    	// isLoaderCancelled reports it.
    	if(status != PlaylistStatus.SAVING) {
		    if(loader != null &&
		      (loader.isRunning() || loader.isRunning())) {
		    	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		    }
    	}
    	if(expander != null &&
	      (expander.isPending() ||
	    	expander.isRunning())) expander.cancel();
    	super.onDestroy();
	}
	
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	// The preference file name is the action prefix without its trailing dot, the same name
    	// getStatus reads from.
    	final SharedPreferences statePrefs = super.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),  MODE_PRIVATE);
		if(statePrefs != null) {
			final SharedPreferences.Editor stateEditor = statePrefs.edit();
			if(stateEditor != null) {
				stateEditor.putString("STATUS",  status.name());
				// commit() writes synchronously, so a getStatus call made right after returns the
				// new value.
				stateEditor.commit();
			}
		}
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * @return Whether or not the stored status is expanding.
     * @param appContext the parent Activity context   
     */
    static boolean isExpanding(final ContextWrapper appContext) {
        return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return Whether or not the stored status is loading or expanding.
     * @param appContext the parent Activity context   
     */
    static boolean isLoading(final ContextWrapper appContext) {
    	final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING);
    }

	@Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before the read starts so isLoading reports true while the file is being
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds =
					intent.getLongExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);	// <--- 1 day = 24 hours = 86,400,000 milliseconds 	
				
				// A null or empty name fails at once with ERROR_LOADING; for null the error
				// broadcast carries no FILENAME extra.
				if(filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename,  null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancel that arrived mid-read
					// ends as CANCELLED_LOADING even when a playlist came back.
					if(cancelled ||
					   isLoaderCancelled() ||
					   isExpanderCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename,  null);
			        	return;
					}
					if(playlist != null) {

				        if(playlist != null) {
				    		final Intent broadcast = new Intent();
				    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Stored before the broadcast goes out, so a receiver calling
				    		// getLoadedPlaylist gets this playlist.
				    		loadedPlaylist = playlist;
				    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",  filename);
				    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",  playlist.id);
				        	broadcastManager.sendBroadcast(broadcast);
				        }
					}
			        else {
			    		// Reached for a stale file, a missing file, a read error, or a loader that
			    		// failed without throwing; the STATUS extra tells them apart as STALE,
			    		// NOT_FOUND, ERROR_LOADING, or still LOADING.
			    		final Intent broadcast = new Intent();
			    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS",  status.name());
			    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",  filename);
			        	broadcastManager.sendBroadcast(broadcast);
			        }
				}
			}
			else
			if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so every later step of the expansion uses the same
				// source.
				final Playlist source = loadedPlaylist;
		        if(source != null) {
		        	final String targetId = source.id;
		        	int filesResId =
		                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int titlesResId =
		                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int descriptionsResId =
		                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId =
		                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String filename =
		    			intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");
		        	// A null filename passes the empty-string test, but savePlaylist then rejects
		        	// it and reports ERROR_SAVING.
		        	final boolean save =
		        			(!"".equals(filename) &&
		        			 intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
			        if(cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null,  source.id);
			        	return;
			        }
			        else {
			        	final Resources res = getResources();
						if(res != null) {
							// Assigned to the field before expand() runs so cancel() on the main
							// thread can reach it during expansion.
							expander =
						    	new Playlist.PlaylistExpander(source.id, source.folder);
							if(expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								// carry the source playlist's attributes over to the expanded one
								playlistExpander.creator = source.creator;
								playlistExpander.description = source.description;
								playlistExpander.description = source.description;
								playlistExpander.image = source.image;
								playlist =
									playlistExpander.expand(
											files,
											titles,
											descriptions,
											trackTypes).build();
							}
						}
			        }
			    	// Checked after expansion, so a cancelled expander yields CANCELLED_EXPANDING
			    	// even when a playlist was built.
			    	if(isExpanderCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null,  targetId);
						return;
			    	}
		        	if(playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	AudioService.onPlaylistExpanded(source);
			        	if(playlist != null) {
				    		final Intent broadcast = new Intent();
				    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the source, so a later SAVE writes
				    		// the expanded version.
				    		loadedPlaylist = playlist;
				    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",  playlist.id);
				        	broadcastManager.sendBroadcast(broadcast);
			        	}
			        	// With SAVE_AFTER_EXPANDING the status moves on from EXPANDED to SAVING,
			        	// then SAVED or ERROR_SAVING.
			        	if(save) {
			        		savePlaylist(playlist, filename);
			        		return;
			        	}
		        	}
		        	else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null,  targetId);
		        	}
				}
		        else {
		        	// Nothing loaded to expand: LOAD or setLoadedPlaylist has to come first.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null,  null);
		        }
			}
			else
			if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	        	final String filename =
	    			intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME");

				// Saves whatever loadedPlaylist holds; a null playlist or a missing name ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }
	
	/**
	 * Writes the playlist through a PlaylistFile built around it and broadcasts PLAYLIST_SAVED; a
	 * null playlist, empty name or IOException never reaches saved = true and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if(playlist != null &&
		   filename != null &&
		  !"".equals(filename)) {
			// Set again because the EXPAND branch calls this method directly; SAVING also tells
			// onDestroy to leave this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader =
				new Playlist.PlaylistFile(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					
					saved = true;

					setStatus(PlaylistStatus.SAVED);
					
		    		final Intent broadcast = new Intent();
		    		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",  filename);
		        	broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					// The exception leaves saved false, so the failure is reported below.
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		
    	if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
	}
    

	/**
	 * Returns the parsed playlist only when the file opens, the loader is neither cancelled nor
	 * failed, and the file is fresh enough; otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// Taking the time before open keeps the reading time out of the computed age.
				final long time = System.currentTimeMillis();
				
				loader.open(this, filename);

				if(!isLoaderCancelled() &&
				   !loader.hasFailed()) {
					final long age =
						(time - loader.timestamp);
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
					// is STALE and a future timestamp gives a negative age that is also STALE; a
					// max age of 0 or less skips the check.
					if(maxAgeMilliseconds <= 0 ||
					   (age >= 0 &&
						age <= maxAgeMilliseconds)) {
						
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing is stored yet; names
     * written by setStatus map back through valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences statePrefs = 
			wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),  MODE_PRIVATE);
		if(statePrefs != null &&
		  (statePrefs.contains("STATUS"))) {
			result =
				PlaylistStatus.valueOf(statePrefs.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    /**
     * Lets other code hand a playlist to EXPAND or SAVE without going through LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    public static String getActionPrefix() {
		return "com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.";
    }

    private boolean isLoaderCancelled() {
        return (loader != null &&
        	    loader.isCancelled());  
    }
    
    private boolean isExpanderCancelled() {
        return (expander != null &&
        		expander.isCancelled());  
    }
    
	static boolean isSaving(final ContextWrapper appContext) {
    	final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status field, so each caller sets the failure status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS",  status.name());
		if(fileName != null) broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",  fileName);
		if(playlistId != null) broadcast.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID",  playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread from onStartCommand: raises the volatile flag, marks any loader and
	 * expander cancelled so the worker's checks see it, and asks the service to stop.
	 */
	private void cancel() {
		cancelled = true;
		if(loader != null) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(expander != null) expander.cancel();
		stopSelf();
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for each start request before the intent is queued, so CANCEL
        // takes effect while an earlier LOAD or EXPAND is still running; super still queues the
        // CANCEL intent.
        if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancel();
			}
        }
		return super.onStartCommand(intent, flags, startId);
    }
}
