/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The outcome of each request is reported through local broadcasts built from the constants below.
 * Each step is recorded in a private SharedPreferences file, so the static status queries can read
 * progress from any context. The static currentPlaylist is the playlist that expand and save start
 * from, and it is replaced after a successful load or expand. A cancel request is handled early in
 * onStartCommand on the main thread, and it reaches running work through the volatile cancelled,
 * loader and expander fields.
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

public class Audio293002_PlaylistManager extends IntentService{
	/**
	 * Gives the prefix that starts every ACTION_ and BROADCAST_ name, so a receiver can match them
	 * all by prefix; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".";
	}	
	private static final String Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME = "com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager";
	private static final String ACTION_LOAD = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME + ".broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_STATUS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
	 * read it to tell receivers which state the failure happened in.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled; 	
    /**
     * Static, so it is shared by every instance of this service and by callers using
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy flag it as
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio293002_PlaylistManager()
	{
		super("Audio293002_PlaylistManager");
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	

	/**
	 * Reads the same preferences file and "STATUS" key that setStatus writes, so the result
	 * reflects the latest step even from another component; it is UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME, 0);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old it is; if the extra were missing, onHandleIntent would use 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{		
		Intent loadIntent = new Intent(ACTION_LOAD,null,context,Audio293002_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrompe operações pendentes ao sair
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isRunning()))
		{
			expander.cancel();
		}		
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (intent == null) return;		
		final String action = intent.getAction();		
		if (ACTION_LOAD.equals(action))
		{
			// Carrega
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Padrão = 24 Horas
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename,maxAge);				
				// Cancellation is checked after loading, so a cancel that arrived during the read
				// reports CANCELLED_LOADING and the playlist is dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || 
				    (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else
				{					
					if (playlist != null)
					{					
						if (playlist != null)
						{
							Intent filePlaylistReadyIntent = new Intent();
							filePlaylistReadyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							filePlaylistReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							filePlaylistReadyIntent.putExtra(EXTRA_FILENAME, filename);
							filePlaylistReadyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(filePlaylistReadyIntent);
						}
					}
					else
					{
						Intent filePlaylistNotReadyIntent = new Intent();
						filePlaylistNotReadyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						filePlaylistNotReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was returned, e.g. STALE,
						// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						filePlaylistNotReadyIntent.putExtra(EXTRA_STATUS, status.name());
						filePlaylistNotReadyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(filePlaylistNotReadyIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expandir
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the playlist kept by the last load, expand or
			// setCurrentPlaylist.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			String playlistId = basePlaylist.id;
			Playlist resultPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so a true flag with no filename still calls
			// savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,basePlaylist.id);
				return;
			}
			else
			{
		    	if (basePlaylist != null)
		    	{
			    	Resources resources = getResources();
			    	if (resources != null)
					{
				    	expander = new Playlist.PlaylistExpander(basePlaylist.id,
				    			basePlaylist.folder);
				        if (expander != null)
						{
					        // Each array comes from the resource id passed in the intent; the four
					        // arrays are handed to the expander together.
					        String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = basePlaylist.creator;
							expander.location = basePlaylist.location;
							expander.description = basePlaylist.description;
							expander.image = basePlaylist.image;
				        	resultPlaylist = expander.expand(files,titles,
								descriptions,trackTypes).build();
						}
			    	}
		    	}
			}
			// This is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if it built a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
			}
			else if (resultPlaylist != null)
		    {
	        	setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(basePlaylist);
				if (resultPlaylist != null)
				{
					Intent filePlaylistExpandedIntent = new Intent();
					filePlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					filePlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = resultPlaylist;
					filePlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
						resultPlaylist.id);
					broadcastManager.sendBroadcast(filePlaylistExpandedIntent);
				}
		    	// The save runs after the expanded broadcast, so the status moves from EXPANDED to
		    	// SAVING and then to SAVED or ERROR_SAVING.
		    	if (saveAfterExpanding)
		    	{
		    		// Solicita salvar o conteúdo da Playlist expandida
		    		savePlaylist(resultPlaylist,filename);
		    	}
		    }
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
	}
	else if (ACTION_SAVE.equals(action))
	{
		// Salva
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
		Playlist basePlaylist = currentPlaylist;			
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(basePlaylist,filename);			
    }
	else if (ACTION_CANCEL.equals(action))
	{
		// Se cancelado permanece com o último Status
    	// Setado
	}
}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences playlistManagerSharedPref = getSharedPreferences(
			Audio293002_PLAYLIST_MANAGER_PACKAGE_NAME,MODE_PRIVATE);
		if (playlistManagerSharedPref != null)
		{
			SharedPreferences.Editor editor = playlistManagerSharedPref.edit();
			if (editor != null) // Deveria ser sempre diferente de null
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent filePlaylistExpandedIntent = new Intent();
		filePlaylistExpandedIntent.setAction(BROADCAST_ERROR);
		filePlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Informa status do Playlist Manager
		filePlaylistExpandedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			filePlaylistExpandedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			filePlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
				playlistId);
		}
		broadcastManager.sendBroadcast(filePlaylistExpandedIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a load or expand that is still running on the worker thread instead of waiting
			// behind it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so the time spent opening the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.open(this,filename);
				// If open reports cancellation or failure without throwing, the result stays null
				// and the status stays LOADING.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long fileTime = loader.timestamp;
					long fileAge = now-fileTime;
					// Example: with maxAge 86,400,000 and a file written 25 hours ago, fileAge is
					// 90,000,000, so the status is STALE and null is returned. A negative age,
					// from a timestamp in the future, counts as stale too.
					if (maxAge > 0 &&
						(fileAge < 0 || fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}				
			}
			catch (FileNotFoundException fileNotFoundEx)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioeException)
			{
				ioeException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}						
		return result;
	}
	private void savePlaylist(Playlist basePlaylist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// error report at the end.
		if (basePlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(basePlaylist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent filePlaylistSavedIntent = new Intent();
				filePlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				filePlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				filePlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(filePlaylistSavedIntent);
				// Returning here keeps a successful save from reaching the error report below; an
				// IOException falls through to it.
				return;
			}
			catch (IOException ioeException) 
			{
				ioeException.printStackTrace();									
			}					
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
}
