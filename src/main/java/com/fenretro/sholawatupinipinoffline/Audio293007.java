/*
 * Runs a playlist screen for an audio player: it builds or loads a playlist, shows it in a
 * RecyclerView, and turns play, pause, stop, skip, shuffle and repeat taps into intents for a
 * bound AudioService. onStart binds the player and cache services and registers local broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache sync, unbinds and unregisters.
 * When the cache service connects, a CacheSyncTask checks each item's cache record against the
 * files on disk and the player's state, then refreshes the list. Expandable playlists are loaded,
 * expanded and saved by a separate playlist manager service, which hands its result back through a
 * static loaded-playlist slot and a broadcast. Track info, ringtone setting (behind two permission
 * steps) and sharing are started from the context and options menus.
 */
package com.fenretro.sholawatupinipinoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also the track click and track
 * menu listener. refreshPlaylistAdapter passes it to PlaylistAdapter in all three roles, so all of
 * those callbacks arrive in this class.
 */
public class Audio293007
	extends AndromoActivity
	implements android.view.View.OnClickListener
			 , PlaylistAdapter.TrackClickListener
			 , PlaylistAdapter.TrackMenuListener
{
	static private boolean defaultEnabled = true;
	/**
	 * One helper is shared by every instance; isParentReachable asks it with the "material" key.
	 */
	static private AndromoActivity.NavigationHelper parentCheckHelper =
		new AndromoActivity.NavigationHelper();
	
	/**
	 * Runs in the background when the cache service connects. It compares each playlist item's
	 * cache record with the cache files and, when the player is bound, with the player's current
	 * item. It returns whether it changed anything, and onPostExecute uses that to decide whether
	 * to redraw the list.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Must be set by the caller before execute(); the background thread reads the activity's
		 * playlist and service fields through it.
		 */
		Audio293007 activity;

		// Runs on a background thread.
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes the task result. Every setItemSaved or setItemStatus call below sets it, so
			// the adapter is refreshed only when a record really changed.
			boolean modified = false;
			// The pass needs both the playlist and the cache service; if either is missing it
			// changes nothing and returns false.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			else
			{
				// Both flags are read once per pass, so a change in storage or network during the
				// loop shows only on the next sync.
				boolean allowCaching = NetworkState.isStorageAvailable();
				boolean allowDownloading = NetworkState.isOnline();

				// Without a bound player, the pass only reconciles the saved and downloaded flags.
				// It leaves the playing, streaming and queued states alone.
				if (activity.audioService == null)
				{
					// Without the audio service only the cache flags of the items are checked.
					int itemCount = activity.playlist.size();
					// isCancelled is checked before each item, so onStop's cancel(true) ends the
					// pass early and leaves the remaining items untouched.
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex)
					{
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null)
						{
							String itemUri = item.uri;
							// Items with no cache record are skipped.
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.saved)
								{
									// A cached item stays cached only if caching is allowed and its file exists.
									boolean fileExists =
										(allowCaching && activity.cacheService != null &&
										 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									// When caching is not allowed, fileExists is false even if the
									// file is still on disk, so the saved flag is cleared.
									if (!fileExists)
									{
										activity.cacheService.setItemSaved(itemUri, false);
										modified = true;
									}
								}
								else
								{
									// A downloaded item becomes cached if its file exists, otherwise it is reset.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists =
										(allowCaching && activity.cacheService != null &&
										 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
										if (fileExists)
											activity.cacheService.setItemSaved(itemUri, true);
										else
											activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										// Set for both outcomes, because a DOWNLOADED record
										// always becomes saved or goes back to NONE here.
										modified = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// An item can be the active one only when this screen's list is the one the
					// service holds. Otherwise the empty placeholder item makes every areSame
					// check below false.
					boolean thisIsActiveList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem = (thisIsActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex)
					{
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null)
						{
							String itemUri = item.uri;
							// Worked out once per item and reused both for resetting stale playing
							// states and for matching the active item to the player.
							boolean isActiveItem = AudioItem.areSame(item, activeItem);
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

								if (cacheItem.saved)
								{
									// A cached item stays cached only if caching is allowed and its file exists.
									boolean fileExists =
										(allowCaching && activity.cacheService != null &&
										 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists)
									{
										activity.cacheService.setItemSaved(itemUri, false);
										modified = true;
									}
								}
								else
								{
									// A downloaded item becomes cached if its file exists, otherwise it is reset.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists =
										(allowCaching && activity.cacheService != null &&
										 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
										if (fileExists)
											activity.cacheService.setItemSaved(itemUri, true);
										else
											activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										modified = true;
									}
								}

								// Read from the record fetched before the updates above, so it is
								// the state this item had when the pass reached it.
								CacheItem.CacheState state = cacheItem.state;
								// A queued download starts only while online; while offline the
								// item stays queued until a later sync. Items that cannot be
								// cached and live streams are never downloaded.
								if (allowDownloading && state == CacheItem.CacheState.QUEUED)
								{
									// Start the queued download.
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.downloadItem(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || 
										  state == CacheItem.CacheState.STREAMING) &&
										 (!thisIsActiveList || !isActiveItem))
								{
									// This is not the active item.
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									// An item of this list left at PLAYING or STREAMING while the
									// player is on another item or another list is reset to
									// STOPPED. This clears the playing marks on rows that are no
									// longer playing.
									modified = true;
								}
							}

							// This runs whether or not the item has a cache record. It writes a
							// status for the player's current item of this list.
							if (thisIsActiveList && isActiveItem)
							{
								// Match the cache state of the active item to the player.
								CacheItem.CacheState newState;
								// A playing player maps to STREAMING or PLAYING, depending on
								// isStreaming, and a paused one maps to PAUSED.
								if (activity.audioService.isPlaying())
								{
									newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// For any other player state, continue skips both the status
									// write and the modified flag.
									continue;
								}
								activity.cacheService.setItemStatus(itemUri, newState);
								modified = true;
							}
						}
					}
				}
			}
			
			// Boxed because the untyped AsyncTask passes its result to onPostExecute as an Object.
			return new Boolean(modified);
		}

		/**
		 * After cancel, onPostExecute is not called, so the list is not redrawn. Changes already
		 * written to the cache service stay.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Update the audio item list adapter if there were changes.
			Boolean modified = (Boolean)result;
			// Guards against a cancel that arrives after doInBackground has finished.
			if (!isCancelled())
			{
				// onPostExecute runs on the main thread, so the adapter can be notified here.
				if (modified && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Set when the cache service connects and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Player, ringtone and playlist manager events all arrive as local broadcasts. The manager is
	 * created in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * onCreateDialog inflates this for DLG_TRACK_INFO and onPrepareDialog fills it;
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * The description's scroll offset. It is saved only while the info dialog is shown and
	 * restored by the post in onPrepareDialog; 0 when nothing was saved.
	 */
	int trackInfoScrollY;

	// Data of the track shown in the track info dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched. It is saved in the instance state, so after a recreate
	 * the progress dialog's prepare step starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. Both the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Restored from and saved to the instance state and compared in hasNewHtml. volatile makes a
	 * write visible to reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expansion by the playlist manager. The list then arrives
	 * through broadcasts instead of being built directly, and onStop and onRestart save or reload
	 * it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Asks for track 0 to start once both the playlist and the service are present.
	 * refreshPlaylistAdapter or the player connection uses it up, whichever comes first.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a configuration change retains the instance; cleared in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Looked up in onCreate. Several handlers call getAdapter on it afterwards without a null
	 * check, so it must exist before any playlist or broadcast arrives.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set only while the options menu shows a refresh action. When it is null,
	 * updateRefreshMenuItem stores the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh indicator requested before the menu existed. onCreateOptionsMenu starts
	 * it, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;	// Set true if the refresh action is shown.

	/**
	 * True while the track info dialog is meant to be open. It gates onPrepareDialog's filling of
	 * the dialog and makes onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The list this screen shows. The player connection may replace it with the service's own
	 * instance, and the playlist manager receiver may replace it with a loaded list.
	 */
	private Playlist playlist;
	private CacheLoader pendingLoadTask;
	
	/**
	 * Receivers are created and registered in onStart and unregistered and cleared in onStop; null
	 * means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * updateSeekBarState looks this up again and onStop clears it, so the position updaters leave
	 * it alone while the activity is stopped.
	 */
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by their setters and kept after the first successful
	 * lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. It is saved in the instance state and compared with
	 * the no-track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * The primary color tints the active controls and the secondary color the shuffle and repeat
	 * indicators when off; applyThemeColor sets both.
	 */
	private int primaryIconColor;
	private int secondaryIconColor;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested stops
	 * onStart from binding a second time while a bind is still pending.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the context menu and
	 * the share action of the options menu.
	 */
	private boolean showRingtoneMenu;
	private boolean showNotificationMenu;
	private boolean showAlarmMenu;
	private boolean showShareMenu;
	private boolean showShareAction;
	/**
	 * The phase of the blink shown while paused; each BlinkableOnPostStringCallback run flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the activity.
	 * Track info results are posted here so the dialogs are shown from that thread.
	 */
	private final Handler mainHandler;
	private int lastRotation;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppStrings.getSourceId, and the share
	 * fallbacks pass it to AppStrings.getName.
	 */
	int appIconRes = -1;
	
	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The pending ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) and the
	 * track index. It is kept across the write settings screen and the permission prompt; -1 means
	 * none.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	
	/**
	 * The track to play once both the playlist and the service are ready, taken from the
	 * "AutoPlayTrack" extra. -1 means none, and it is reset after one use.
	 */
	private int autoPlayTrackIndex;
	
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast;

	/**
	 * Runs before onCreate, so only plain fields are set here; resources and views are not
	 * available yet.
	 */
	public Audio293007()
	{
		autoPlayTrackIndex = -1;
		playerType = PlayerType.STREAM;

		toast = null;
		
		// Default alpha 0xdf on white, kept until applyThemeColor finds a theme color.
		primaryIconColor = 0xdfffffff;
		secondaryIconColor = 0xdfffffff;
		
		serviceBound = false;
		bindRequested = false;
		showRingtoneMenu = true;
		showNotificationMenu = true;
		showAlarmMenu = true;
		showShareMenu = true;
		showShareAction = true;
		
		this.blinkVisible = false;
		mainHandler = new Handler();
		cacheSyncTask = null;
		
		lastRotation = -1;
		// The blink callback is an inner class, so the controller's runs act on this activity's
		// currentTimeView and blinkVisible.
		blinkController = new BlinkController(new BlinkableOnPostStringCallback());
	}
	
	private void launchPlaylistExpand()
	{
		// Asks the playlist manager to rebuild the list from the track resources and save it to
		// the JSON file. The result comes back as a PLAYLIST_EXPANDED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent intent =
			new Intent("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.action.EXPAND"
					,  null
					,  getApplicationContext()
					,  Audio293007_PlaylistManager.class);
		// A seed list carrying the saved shuffle and repeat modes and the same id as the list
		// built in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio293007/playlist_775141_245788_293007";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = this.getClass().getName();
		Playlist tempPlaylist = expander.build();
		// Stored before startService, so the slot already holds the seed when the service handles
		// the intent.
		Audio293007_PlaylistManager.setLoadedPlaylist(tempPlaylist);
		// Only resource ids are sent; the service reads the four parallel arrays itself.
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID"
				  	  , R.array.Audio293007_track_files);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID"
				  	  , R.array.Audio293007_track_titles);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
				  	  , R.array.Audio293007_track_descriptions);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID"
					  , R.array.Audio293007_track_types);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293007_playlist.json");
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh indicator now, or when the options menu is next created.
		updateRefreshMenuItem();
	}
	
	private boolean hasNewHtml(String html)
	{
		// True for a non-null string that differs from lastBadHtml; null never counts as new. With
		// lastBadHtml set to "a", "b" is new and "a" is not.
		String lastHtml = lastBadHtml;
		return (html != null && !html.equals(lastHtml)); 
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the bound service holds a list that isSameAs this one, whether it is
		// playing, paused or stopped.
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			Playlist tempList = audioService.getPlaylist();
			if (playlist.isSameAs(tempList))
				isPlaying = true;
		}
		return isPlaying;
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of Play and Pause is shown. Pause shows only when playing is true and the
		// service holds this list; for example, playing=true with another screen's list still
		// shows Play.
		boolean togglePlayButton = false;
		if (playing && isCurrentPlaylistPlaying())
			togglePlayButton = true;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (togglePlayButton)
			{
				// Hide Play and show Pause.
				playButton.setVisibility(View.GONE);
			}
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (togglePlayButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager to load the saved JSON, passing the maximum age in
		// milliseconds. PlaylistManagerReceiver handles the LOADED reply, and answers NOT_LOADED
		// by expanding the list instead.
		Intent intent =
			new Intent("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.action.LOAD"
					,  null
					,  Audio293007.this
					,  Audio293007_PlaylistManager.class);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293007_playlist.json");
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode newMode)
	{
		// SEQUENTIAL uses the secondary color and SHUFFLE the primary. Any other mode returns
		// early with the secondary color. SHUFFLE keeps whatever drawable the button already has.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int iconColor = primaryIconColor;
			switch (newMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryIconColor;
				break;
			case SHUFFLE:
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMsg)
	{
		// The mode goes on this screen's list first; a SHUFFLE here reorders it immediately.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The service's copy gets the same mode. It is reshuffled only when its order differs from
		// this list's order, so two instances of one list do not end up in different orders. With
		// no local list, it is always shuffled.
		Playlist tempList = (audioService != null ? audioService.getPlaylist() : null);
		if (tempList != null)
		{
			tempList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !tempList.hasSameOrder(playlist) : true))
				tempList.shuffle();
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name; getSavedShuffleMode reads it back with valueOf.
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the saved mode is in place before the icon and
				// menu read it again.
				editor.commit();
			}
			
		}
		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
	}

	private void updateRepeatIcon(Playlist.RepeatMode newMode)
	{
		// OFF uses the secondary color. ONE_TRACK and ALL_TRACKS end with the primary icon color;
		// ONE_TRACK also switches to the repeat-one drawable.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int colorMod = primaryIconColor;
			switch (newMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorMod = secondaryIconColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(colorMod, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode newMode, String statusMsg)
	{
		// Unlike shuffle, repeat reaches the service through its own setter rather than through
		// the service's list.
		if(audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIcon(newMode);
		
		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Read back by getSavedRepeatMode with valueOf, so only enum names may be stored
				// under this key.
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
	}
	
	// Both the OK and the Cancel button report to the same listener.
	private void showConfirmDialog(String msg, android.content.DialogInterface.OnClickListener listener,
			                       android.content.DialogInterface.OnCancelListener cancelListener)
	{
		// Callers tell the buttons apart by the which argument: BUTTON_POSITIVE for OK, any other
		// value for Cancel.
		AlertDialog dialog =
				new AlertDialog.Builder(this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create();
		dialog.show();
	}
	
	@Override
	public void onClick(View v)
	{
		// Transport buttons send intents to the service class and use the bound reference only to
		// get action strings, so each branch needs a bound service.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Start playing the current track.
				if (audioService != null)
				{
					// Play always gives the service this screen's list first, so it switches the
					// player away from any other list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(), null, Audio293007.this, audioService.getClass());
					// With no list, play starts at index 0.
					int playIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", playIndex);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
				
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = 
						new Intent(audioService.getPauseAction(), null, Audio293007.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
							new Intent(audioService.getStopAction(), null, Audio293007.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service holds this list, prev and next go to the player. Otherwise
				// only the list's current track moves and the rows are redrawn; nothing starts
				// playing.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(audioService.getPrevAction(), null, Audio293007.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Only move the selection in the list.
					if (playlist != null)
					{
						playlist.previous();
						// recyclerView is assumed to exist here, as it was set in onCreate.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(audioService.getNextAction(), null, Audio293007.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the saved preference, not the live list. Any saved mode other
				// than SEQUENTIAL turns shuffle off.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming each new mode.
				switch (getSavedRepeatMode())
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK
								, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
								, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF
								, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored; any other position goes to playTrackAt, which checks it
		// through the adapter.
		if (position < 0)
			return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the command and its item id carries the track position;
		// onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm
		// and 4 share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with a phone radio, matching
			// setAsRingtone's own check.
			if (showRingtoneMenu && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio293007_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the shared static helper, keyed by "material".
		return parentCheckHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// The item ID of a context menu entry is the track index, the group ID the command.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Track positions are never -1, so an item with that id belongs to the base class.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int grpId = item.getGroupId();
		// Info is handled before the switch. It stores the item and opens the progress dialog, and
		// that dialog's prepare step starts the fetch.
		if (grpId == 6)
		{
			// Track info.
			if (playlist != null)
			{
				AudioItem tempItem = playlist.getItem(index);
				if (tempItem != null)
				{
					tempItem.type.isLiveStream();
					pendingTrackInfoItem = tempItem;
					showDialog(DLG_RETRIEVING_INFO);
				}
			}
			return true;
		}

		switch (grpId)
		{
		// Groups 1 to 3 become the pending ringtone type, which is later used as the permission
		// request code. Without write settings access, the user is first sent to the system
		// settings screen.
		case 1:
			if (showRingtoneMenu)
			{
				if (canWriteSettings())
					handleStoragePermission(1, index);
				else
					handleWriteSettingsPermission(1, index);
				return true;
			}
			break;
		
		case 2:
			if (showNotificationMenu)
			{
				if (canWriteSettings())
					handleStoragePermission(2, index);
				else
					handleWriteSettingsPermission(2, index);
				return true;
			}
			break;

		case 3:
			if (showAlarmMenu)
			{
				if (canWriteSettings())
					handleStoragePermission(3, index);
				else
					handleWriteSettingsPermission(3, index);
				return true;
			}
			break;

		case 4:
			if (showShareMenu)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem tempItem = playlist.getItem(index);
					if (tempItem != null)
					{
						// The label comes from buildTrackLabel. The share goes as plain text to
						// whichever app handles ACTION_SEND.
						String label = buildTrackLabel(tempItem);
						String shareText =
								(label.length() == 0
									? getString(R.string.listening_to, AppStrings.getName(this, appIconRes))
									: label);
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;

		// Group 11 downloads the item and then plays it. The play intent is wrapped in a
		// PendingIntent and passed to the cache service as its autoplay intent. That intent
		// carries the playlist id, the manager's action prefix and a second PendingIntent that
		// reloads the saved playlist file.
		case 11:
			// Download the item and play it afterwards.
			if (playlist != null)
			{
				AudioItem tempItem = playlist.getItem(index);
				if (tempItem != null && tempItem.isCacheable() && !tempItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator, so two
					// requests with matching intents are not merged into one PendingIntent.
					int pendingPlayRequestId = IdGenerator.next();
					Playlist tempList = playlist;
					String title = tempItem.title;
					
					Intent playIntent =
					new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
					if (tempList != null)
						playIntent.putExtra
							("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID", tempList.id);
					playIntent.putExtra
						("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX"
					   , Audio293007_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", title);
					}

					PendingIntent loadPendingIntent;
					Intent loadIntent =
							Audio293007_PlaylistManager.createLoadIntent(this, "Audio293007_playlist.json");
					loadPendingIntent =
						PendingIntent.getService
							(this, IdGenerator.next(), loadIntent, 0);
					playIntent.putExtra
						("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					
					PendingIntent playPendingIntent =
						PendingIntent.getService
							(this, pendingPlayRequestId, playIntent, 0);
					if (playPendingIntent == null)
					{
						Toast.makeText
							(this
						   , R.string.error_unable_to_start_audio_service
						   , Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound, it is called directly. Otherwise the same
					// request goes as a DOWNLOAD intent with the AUTOPLAY extras.
					if (cacheService != null)
					{
						cacheService.download
							(tempItem.uri, false, true, playPendingIntent);
					}
					else
					{
						Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD"
												 , null
												 , getApplicationContext()
												 , AudioCacheService.class);
						intent.putExtra
							("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", tempItem.uri);
						intent.putExtra
							("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
						intent.putExtra
							("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		case 12:
			// Download the item.
			if (playlist != null)
			{
				AudioItem tempItem = playlist.getItem(index);
				if (tempItem != null && tempItem.isCacheable() && !tempItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadItem(tempItem.uri);
						return true;
					}
					Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD"
											 , null
											 , getApplicationContext()
											 , AudioCacheService.class);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", tempItem.uri);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;

		case 13:
			// Group 13, cancel download, works only through a bound cache service.
			if (playlist != null && cacheService != null)
			{
				AudioItem tempItem = playlist.getItem(index);
				if (tempItem != null)
				{
					cacheService.cancelDownload(tempItem.uri);
					return true;
				}
			}
			break;

		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause the item if it is the current one of the playing list.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getPauseAction(), null, Audio293007.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;

		case 17:
			// Stop the item if it is the current one of the playing list.
			if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getStopAction(), null, Audio293007.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;

		case 18:
			// Rewind the item to its start.
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getItemUri(index), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getItemUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19:
			// Delete the cached file of the item.
			if (playlist != null)
			{
				AudioItem tempItem = playlist.getItem(index);
				if (tempItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteItem(tempItem.uri);
						return true;
					}
					Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE"
											 , null
											 , getApplicationContext()
											 , AudioCacheService.class);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", tempItem.uri);
					startService(intent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Known groups whose action did not run still consume the event here.
		return true;
	}

	/**
	 * The order of steps matters. The controls stub is inflated before the buttons are looked up,
	 * and the recycler view and its layout manager exist before any list reaches
	 * refreshPlaylistAdapter. Saved state is read before deciding how the list is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio293007_activity_title);
		
		// The stub is given the music_controls layout, and NO_ID lets the inflated view keep the
		// id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that changes to the list do not change its own size, which saves
		// a relayout on each notify.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appIconRes == -1)
			appIconRes = AppStrings.getSourceId(this);
		boolean prepareTrackInfoUpdate = false;
		// A restored open dialog or pending fetch marks a track info refresh. That makes the
		// playlist load below ask for a max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			prepareTrackInfoUpdate = showingTrackInfo;
			// This key and the ones below must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				prepareTrackInfoUpdate = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once, before any service state arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 when the launching intent has no "AutoPlayTrack" extra.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// This instance starts a load or builds the list only when the manager is idle. A load
		// already running reports its result to the receiver registered in onStart.
		if (Audio293007_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable =
					Playlist.isExpandable
						(this
					   , R.array.Audio293007_track_types
					   , R.array.Audio293007_track_files);
			if (playlistExpandable == true)
			{
				// The playlist manager service loads the playlist asynchronously and broadcasts it.
				needRefreshAction = true;
				// The max age is one day, 24*60*60*1000 = 86,400,000 ms, or 0 while track info is
				// shown or being restored.
				loadPlaylist(showingTrackInfo == false && prepareTrackInfoUpdate == false ? 24*60*60*1000 : 0);
			}
			else
			{
				// Build the playlist from the resources.
				Playlist tempPlaylist;
				// A list that needs no expansion is built synchronously from the four parallel
				// resource arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio293007/playlist_775141_245788_293007";
				Playlist.PlaylistExpander resourceExpander =
						expander.fromResources
									(this
								   , R.array.Audio293007_track_files
								   , R.array.Audio293007_track_titles
								   , R.array.Audio293007_track_descriptions
								   , R.array.Audio293007_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.id = this.getClass().getName();
				tempPlaylist = resourceExpander.build();
				playlist = tempPlaylist;
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The playlist is currently being loaded.
			if (savedInstanceState == null)
			{
				// After a recreate, these flags come from the saved state; a fresh instance works
				// them out from the resources.
				playlistExpandable =
						Playlist.isExpandable
							(this
						   , R.array.Audio293007_track_types
						   , R.array.Audio293007_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh indicator while an expansion started earlier is still running.
			if (Audio293007_PlaylistManager.isExpanding(this) == true)
				updateRefreshMenuItem();
		}

		// Make Volume controls change the media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)adLayout);
		
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Saved so later code can compare the display rotation.
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the icon colors from the toolbar theme; onToolbarSwatchReady applies a color
		// later when one is available.
		applyThemeColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These are managed dialogs. Each id is created here once and cached, onPrepareDialog runs
		// before every show, and removeDialog drops the cached dialog so the next show creates it
		// again.
		Dialog dialog = null;
		switch (id)
		{
		case DLG_TRACK_INFO:
			{
				LayoutInflater inflator = LayoutInflater.from(this);
				// Inflated without a parent and kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								// Clearing the flag on OK or cancel stops later prepares and saves
								// from treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
		case DLG_RETRIEVING_INFO:
			{
				// Progress dialog shown while the track info is retrieved in the background.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// If we canceled, cancel the background task.
						if (infoTask != null)
						{
							// cancel(true) may interrupt the background thread of the fetch.
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog means the next info request builds a fresh one,
							// and its prepare step starts a new fetch.
							removeDialog(DLG_RETRIEVING_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// showShareAction keeps the share item as an always-shown action with its icon; otherwise
		// the item is removed from the menu.
		if (showShareAction == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item stays only when needRefreshAction is set. A spinner requested before
		// the menu existed is started once the item is found.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
				updateRefreshMenuItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		View adLayout = findViewById(R.id.contentAdLayout);
		// The content ad is reloaded into the same layout that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout)adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Disable the track info retrieval task.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item that ends with retValue false, including the shuffle entries, is passed on to
		// the base class as well.
		boolean retValue = true;
		int id = item.getItemId();
		Playlist.ShuffleMode newMode;
		Playlist.RepeatMode newRepeat;
		
		switch (id)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retValue = true;
			break;
			
		case R.id.refresh:
			{
				// Saves the scroll position and current track first, then forces a full expansion
				// whatever the file's age.
				savePlaybackState();
				launchPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				retValue = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			newMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(newMode, null);
			// The mode is applied here, and false also lets the base class handle the item.
			retValue = false;
			break;
		case R.id.shuffle_mode_off:
			newMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(newMode, null);
			retValue = false;
			break;
		case R.id.stop:
			// Stop playing the current track.
			if (audioService != null)
			{
				Intent intent =
						new Intent(audioService.getStopAction(), null, Audio293007.this, audioService.getClass());
				startService(intent);
			}
			retValue = true;
			break;
		case R.id.share:
			{
				// Share what is playing, else the current playlist item, else the app name.
				String name = "";
				
				// Sources are tried in order: the player's now-playing text (only when prepared),
				// then the list's current item, then the app name.
				if (audioService != null && audioService.isPrepared())
				{
					name = audioService.getNowPlayingText();
					// The no-track placeholder counts as empty, so it is never shared.
					if (name == null || name.length() <= 0 || name.equals(getString(R.string.no_track)))
						name = "";
					else
						name = getString(R.string.listening_to, name);

					// Streams also share their URL.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (name.length() > 0)
							name += " ";
						name += currentItem.uri;
					}
					
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
						name = buildTrackLabel(playlist.getCurrentItem());
				}

				String shareText = name;
				// With nothing found, the app name is formatted into the listening_to string.
				if (name.length() == 0)
				{
					name = AppStrings.getName(this, appIconRes);
					shareText = getString(R.string.listening_to, name);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			retValue = true;
			break;

		case R.id.repeat_mode_off:
			// Without a playlist, the repeat entries fall through to the base class.
			if (playlist != null)
			{
				newRepeat = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeat, null);
				retValue = true;
			}
			else
				retValue = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				newRepeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeat, null);
				retValue = true;
			}
			else
				retValue = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				newRepeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeat, null);
				retValue = true;
			}
			else
				retValue = false;
			break;

		default:
			retValue = false;
			break;
		}
		if (retValue == false)
			retValue = super.onOptionsItemSelected(item);
		return retValue;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saving in onPause keeps the scroll position and current track even if the process ends
		// while in the background.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is filled only while showingTrackInfo is set. Each section with an empty
		// value is hidden together with its heading and divider line.
		if (id == DLG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (text != null)
				text.setText
					(trackInfoTitle !=  null && trackInfoTitle.length() > 0 ? trackInfoTitle 
																			: getString(R.string.track_has_no_title));
			// Artist
			View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistLabel != null)
					artistLabel.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (text != null)
					text.setText(trackInfoArtist);
				if (text != null)
					text.setVisibility(View.VISIBLE);
			}
			else
			{
				if (artistLabel != null)
					artistLabel.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// Album
			View albumLabel = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumLabel != null)
					albumLabel.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (text != null)
					text.setText(trackInfoAlbum);
				if (text != null)
					text.setVisibility(View.VISIBLE);
			}
			else
			{
				if (albumLabel != null)
					albumLabel.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// Year
			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearLabel != null)
					yearLabel.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (text != null)
					text.setText(trackInfoYear);
				if (text != null)
					text.setVisibility(View.VISIBLE);
			}
			else
			{
				if (yearLabel != null)
					yearLabel.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// Shoutcast metadata
			View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastLabel != null)
					shoutcastLabel.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (text != null)
					text.setText(trackInfoShoutcast);
				if (text != null)
					text.setVisibility(View.VISIBLE);
			}
			else
			{
				if (shoutcastLabel != null)
					shoutcastLabel.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// Description
			View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionLabel != null)
					descriptionLabel.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Restore the saved scroll position once the layout is done.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The post runs after the text is laid out, so scrollTo can reach the saved
					// offset.
					if (scrollView != null)
						scrollView.post(new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
				}
			}
			else
			{
				if (descriptionLabel != null)
					descriptionLabel.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
		else if (id == DLG_RETRIEVING_INFO)
		{
			// For the progress dialog, the fetch is chosen by item type: live streams, bundled
			// assets, or remote files.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Start/resume retrieval of the track info.
				if (item.type.isLiveStream())
				{
					// A URI that counts as new starts a stream metadata task. Otherwise the info
					// dialog opens at once with the empty metadata, showing only the title and
					// description.
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask.DownloadListener callback = new Audio293007StreamInfoListener(this, item);
						infoTask = new StreamInfoTask(callback);
						((StreamInfoTask)infoTask).execute(new String[] {item.uri});
					}
					else
						showTrackInfo(item, ShoutcastMetadata.empty());
				}
				else
				{
					pendingTrackInfoItem = item;
					RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
	
					if (item.isAsset())
					{
						// Read the metadata from the bundled asset.
						infoTask = new AssetInfoTask(callback);
						AssetFileDescriptor descriptor = null;
						try
						{
							String fileName = item.uri;
							// The asset path is the list's folder, a slash and the item's uri;
							// folder F and uri t.mp3 open F/t.mp3. An empty folder leaves the uri
							// alone.
							String index = (playlist != null ? playlist.folder : "Audio293007/playlist_775141_245788_293007");
							if (index != null && !"".equals(index))
								fileName = index + "/" + fileName;
							// openFd throws IOException when the asset cannot be opened.
							descriptor = this.getAssets().openFd(fileName);
							((AssetInfoTask)infoTask).execute(new AssetFileDescriptor[] {descriptor});
						}
						catch (IOException error)
						{
							error.printStackTrace();
	
							infoTask = null;
							pendingTrackInfoItem = null;
	
							// Failure is posted rather than run here, so the basic info dialog
							// still opens with the title and description after this prepare call
							// returns.
							Handler h = this.mainHandler;
							if (h != null)
								h.post(new TrackInfoLookupFailed(this, item));
						}
					}
					else
					{
						// Read the metadata from the remote file.
						infoTask = new RemoteInfoTask(callback);
						((RemoteInfoTask)infoTask).execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// Without a pending item, such as one dropped by cancel or onDestroy, the progress
				// dialog is removed and the failure told on the next loop pass.
				Handler h = this.mainHandler;
				if (h != null)
					h.post(new TrackInfoFailedRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu check marks are reset from the saved modes before every display, so the menu
		// shows changes made by the control buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
				int menuId =
					(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
																	 : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult
    	(int requestCode, String permissions[], int[] grantResults)
    {
    	// The request code is the menu group stored as pendingRingtoneType: 1 ringtone, 2
    	// notification, 3 alarm. A denial sets nothing.
    	switch (requestCode)
    	{
    	case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
    		break;

    	case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
    		break;
    	case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
            	setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
    		break;
    		
    		default:
    	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	        break;
    	}
    	// The pending request is cleared after every result, including codes handled by the base
    	// class.
    	pendingRingtoneType = -1;
    	pendingTrackIndex = -1;
    }
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists resync after a restart. An EXPANDED status is expanded again; a
		// SAVED one is reloaded with a one-day max age.
		if (this.playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus r = Audio293007_PlaylistManager.getStatus(this);
			if (r == PlaylistStatus.EXPANDED)
				launchPlaylistExpand();
			else if (r == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	// Returning from the write settings screen continues the pending ringtone request.
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 50 matches the code used in handleWriteSettingsPermission. The screen's result code is
    	// ignored and canWrite is checked again instead.
    	if (requestCode == 50)
    	{
    		if (canWriteSettings())
    		{
    			if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
    			{
				   handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
    			}
    		}
    		else
    		{
        		pendingRingtoneType = -1;
        		pendingTrackIndex = -1;
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change retains this instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read in onCreate; renaming a key on only one side loses that
		// value across a recreate.
		super.onSaveInstanceState(outState);
		
		// Save the track info retrieval data.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				// The scroll offset is read live from the open dialog. When the dialog is closed
				// the key is not written and onCreate falls back to 0.
				trackInfoScrollY = trackInfoScrollView.getScrollY();	
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when not already bound and no bind is pending, so repeated starts create one
		// connection.
		if (!serviceBound && bindRequested == false)
		{
			// Bind to the audio service, starting it if needed.
			bindRequested = true;
			Intent intent =
					new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
			// With BIND_AUTO_CREATE the service is created if needed. A bind does not deliver this
			// intent to onStartCommand.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start, and each connection starts a new
		// CacheSyncTask.
		bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);

		// Register to receive broadcasts.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				localBroadcastManager.registerReceiver
					(ringtoneReceiver
				   , filter);
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver
					(playlistReceiver
				   , filter); 
			}
		}

		// Brings the controls in line with the service if it is already bound; otherwise
		// playerConnection calls this again when it connects.
		updateSeekBarState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist if it's expandable.
		if (this.playlistExpandable == true)
		{
			// Skips the save while one is already running.
			if (Audio293007_PlaylistManager.isSaving(this) == false)
				savePlaylist();
		}
		
		// Cancel the cache sync task.
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind from the service; it keeps playing in the background.
		if (serviceBound)
		{
			// Unbinding does not stop a service that was also started with startService, so
			// playback can continue after the screen stops.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver
				(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver
				(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver
				(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Clearing these makes the next lookups find the views again and stops the position
		// updates from touching them while stopped.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int swatchTheme)
	{
		// -1 means no title color, so the controls keep their background and only the theme colors
		// are applied.
		if (titleTextColor != -1)
		{
			toolbarColor = titleTextColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(swatchTheme);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Builds the "listening to" text for an item: title with album, artist and year, plus the URL of remote items.
	private String buildTrackLabel(AudioItem item)
	{
		// With title "T", no album, artist "A" and year "1999", the text becomes "T (A, 1999)". A
		// remote item adds a space and its URI. With no title the URI alone is used, and the
		// result is formatted into the listening_to string.
		String label = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean information =
						((album != null && album.length() > 0)	||
						 (artist != null && artist.length() > 0)	||
						 (year != null && year.length() > 0));
				if (information)
				{
					title += " (";
					if (album != null && album.length() > 0)
					{
						title += album;
						if (artist != null && artist.length() > 0)
							title += ", " + artist;
						if (year != null && year.length() > 0)
							title += ", " + year;
					}
					else
					{
						if (artist != null && artist.length() > 0)
						{
							title += artist;
							if (year != null && year.length() > 0)
								title += ", " + year;
						}
						else
						{
							if (year != null && year.length() > 0)
								title += year;
						}
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				label = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					label = item.uri;
			}
		}
		
		return this.getString(R.string.listening_to, label);
	}
	
	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeLabel(int type)
	{
		int resId = -1;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types have labels; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state still carries
		// the title.
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Colors the player controls; -1 takes the color from the toolbar theme.
	private void applyThemeColor(int color)
	{
		// With -1 and no toolbar theme, the primary color keeps its current value, which starts as
		// 0xdfffffff.
		if (color == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context context = ThemeUtils.createThemedContext(this, theme);
				color = ThemeUtils.getTextColor(context);
				this.primaryIconColor = color;
			}
		}
		else
			this.primaryIconColor = color;

		// The secondary color starts equal to the primary and is taken from the theme's secondary
		// text color when a toolbar theme exists.
		this.secondaryIconColor = this.primaryIconColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context context = ThemeUtils.createThemedContext(this, theme);
			this.secondaryIconColor =
					ThemeUtils.getSecondaryTextColor(context, this.primaryIconColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(this.primaryIconColor);
		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null)
			curTime.setTextColor(this.primaryIconColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(this.primaryIconColor);
	}
	
	private boolean isPhoneDevice()
	{
		TelephonyManager telephony =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. A device that reports PHONE_TYPE_NONE,
		// meaning no phone radio, does not.
		boolean isPhone =
				(telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return isPhone;
	}
	
	private void setAsRingtone(int index, int type)
	{
        String state = Environment.getExternalStorageState();
        // External storage must be mounted, the index valid and the item not a live stream.
        // SetRingtoneService then does the work and reports back through broadcasts to
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
		    String message = null;
		    AudioItem item = null;
            boolean isPhone = false;
        
            if (playlist != null)
            {
                if (playlist.isValidIndex(index) == true)
                    item = playlist.getItem(index);
                if (item != null) 
                {
                    if (item.type.isLiveStream())
                    {
                        int statusMsgId = R.string.unable_to_set_live_stream;
                        message = getString(statusMsgId, getRingtoneTypeLabel(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        isPhone = isPhoneDevice();
                        // Notification and alarm sounds can be set on any device; ringtones only
                        // on devices with a phone radio.
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The SetRingtoneService sets the ringtone.
                            Intent intent =
                              new Intent(this, SetRingtoneService.class);
                            intent.putExtra
                                    ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM"
                                   , item);
                            intent.putExtra
                                ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER"
                               , playlist.folder);
                            intent.putExtra
                                ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE"
                               , type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText
                                    (this
                                   , R.string.unable_to_set_ringtone_on_wifi
                                   , Toast.LENGTH_LONG
                                  ).show();
                        }
                    }
                }
                else
                    Toast.makeText
                            (this
                           , R.string.error_could_not_get_selected_item
                           , Toast.LENGTH_LONG
                          ).show();
            } 
            else
                Toast.makeText
                        (this
                       , R.string.error_no_playlist
                       , Toast.LENGTH_LONG
                      ).show();
        } 
        else
        {
            String errorMsg =
                getString
                        (R.string.unable_to_set_no_external_storage
                       , getRingtoneTypeLabel(type)
                      );
            Toast.makeText
                    (this
                   , errorMsg
                   , Toast.LENGTH_LONG
                  ).show();
         }
	} 
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void handleWriteSettingsPermission(int type, int index)
	{
		// Stores the request, asks for confirmation, then opens the system write-settings screen
		// for this package. onActivityResult resumes the request under code 50.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		String message =
				getString(R.string.write_settings_permission_request);
		this.showConfirmDialog
			(message
		   , new android.content.DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	switch (which)
			    	{
			    	case DialogInterface.BUTTON_POSITIVE:
						// The package URI makes the settings screen open on this app's entry.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.fenretro.sholawatupinipinoffline"));
						startActivityForResult(intent, 50);
			    		break;
			    	default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
			    		break;
			    	}
			    }
			}
		   , new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			);
	}
	
	private void handleStoragePermission(int ringtoneType, int index)
	{
		// The request is stored first, so the permission result and the rationale buttons can read
		// it later.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;
        // Storage permission is needed before SetRingtoneService can be started for the track.
        if (ContextCompat.checkSelfPermission
            		(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog explains the need before the
            // system prompt; Cancel or dismiss drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
            		(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
           		String message = 
           				getString(R.string.file_save_permission_request);

    		    // Explain why storage access is needed before requesting it.
    			this.showConfirmDialog
    				(message
    			   , new DialogInterface.OnClickListener()
    					{
    						@Override
    						public void onClick(DialogInterface di, int which)
    						{
    							switch (which)
    							{
    							case DialogInterface.BUTTON_POSITIVE:
    					            // The request code is the stored menu group, so
    					            // onRequestPermissionsResult can tell which sound type was
    					            // asked for.
    					            ActivityCompat.requestPermissions
					            		(Audio293007.this
					            	   , new String[] 
					            			{Manifest.permission.WRITE_EXTERNAL_STORAGE}
					            	   , pendingRingtoneType
					            	  );
    								break;
    							default:
    	   							pendingRingtoneType = -1;
    	   							pendingTrackIndex = -1;
    								break;
    							}
    						}
    					}
    			   , new DialogInterface.OnCancelListener()
    					{
    						@Override
    						public void onCancel(DialogInterface dialog)
    						{
    							pendingRingtoneType = -1;
    							pendingTrackIndex = -1;
    						}
    					}
    				);
	        }
            else
            {
	            ActivityCompat.requestPermissions
	            		(this
	            	   , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
	            	   , pendingRingtoneType
	            	  );
	        }
        }
        else
        {
        	// Permission has already been granted.
        	switch (ringtoneType)
        	{
        	// With permission already granted, the group codes turn into RingtoneManager types and
        	// the sound is set at once.
        	case 1:
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        		break;
            default:
        		break;
            }
        	// Cleared only on this path; on the other paths the permission result or the dialog
        	// buttons clear it.
        	pendingRingtoneType = -1;
        	pendingTrackIndex = -1;
        }	

	}
	
	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
		    // These values go to the activity's private preferences, and refreshPlaylistAdapter
		    // later scrolls back to listIndex.
		    int firstVisiblePosition =
		    	layoutManager.findFirstCompletelyVisibleItemPosition();
		    // -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
		    if (firstVisiblePosition == -1)
		    	firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				String playerState;
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						playerState = playlist.playbackState.name();
						editor.putString("playerState", playerState);

						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the activity-private one that savePlaybackState
		// uses.
		return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// The saved preference comes first, then the playlist, then the service, then OFF.
		Playlist.RepeatMode defaultRepeatMode = null;
		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			String name;
			name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant. When a preferences file exists the result is not null, so the fallbacks
			// below run only if getPrefs returns null.
			defaultRepeatMode = Playlist.RepeatMode.valueOf(name);
		}
		
		if (defaultRepeatMode == null)
		{
			if (playlist != null)
				defaultRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				defaultRepeatMode = audioService.getRepeatMode();
			else
				defaultRepeatMode = Playlist.RepeatMode.OFF;
		}
		return defaultRepeatMode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		// The saved preference comes first, then the playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode defaultCreateMode = null;
		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null)
		{
			String name;
			name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// The same rule applies as for repeat: the saved name wins, defaulting to SEQUENTIAL,
			// and an unknown stored name makes valueOf throw.
			defaultCreateMode = Playlist.ShuffleMode.valueOf(name);
		}
		
		if (defaultCreateMode == null)
		{
			if (playlist != null)
				defaultCreateMode = playlist.shuffleMode;
			else if (audioService != null)
				defaultCreateMode = audioService.getShuffleMode();
			else
				defaultCreateMode = Playlist.ShuffleMode.SEQUENTIAL;

		}
		return defaultCreateMode;
	}
	
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// The Toast is created once with empty text and reused, so each message replaces the
			// previous one.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.action.SAVE"
					,  null
					,  this
					,  Audio293007_PlaylistManager.class);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293007_playlist.json");
		// The list goes through the static slot, like the seed in launchPlaylistExpand, and is
		// written to the same JSON file that loadPlaylist reads.
		Audio293007_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}
	
	// Stops the blinking of the current time and leaves it visible.
	private void resetTitleBlink()
	{
		// Does nothing until currentTimeView has been looked up, since there is no view to make
		// visible.
		if (blinkController == null || currentTimeView == null)
			;
		else
		{
			blinkController.stop(); 
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Updates the seek bar and the current time every second while playing.
	private Runnable progressUpdater =
	new Runnable() {
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			else
			{
				// -1 from the service shows 0:00 as the time text.
				int seekPos = audioService.getCurrentPosition();
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					String text = TimeFormat.format(seekPos);
					setCurrentTimeText(text);
				}
				else
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				// Reschedules itself every 1000 ms only while playing, so the chain ends on pause
				// or stop. Posting through seekBar keeps each run on the main thread.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	// Shows the progress indicator on the refresh item, or defers it until the menu exists.
	private void updateRefreshMenuItem()
	{
		// Expanding the action view starts the indicator and collapsing it in stopRefreshAnimation
		// ends it; without the item the request waits for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 (M), write settings access is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		
		return canWrite;
	}
	
	private void playTrackAt(int which)
	{
		// The list's current index moves even when nothing ends up playing. The item is checked
		// through the adapter, so an index with no item sends no intent.
		if (playlist != null)
			playlist.setCurrentIndex(which);
		// Assumes the adapter, when present, is the PlaylistAdapter set in refreshPlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item =
			(adapter != null ? (AudioItem)adapter.getItem(which) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent =
				new Intent
					(audioService.getPlayAction(), null, Audio293007.this, audioService.getClass());
			intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", which);
			startService(intent);
			// Clearing the view makes updateSeekBarState treat the title as unset and fill it from
			// the service.
			trackTitleView = null;
			
			// When the service reference is still held but no longer bound, the play intent itself
			// is used to bind again.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBarState();
		}
	}

	private void updateSeekBarState()
	{
		// When the service holds this list, the controls get the position, duration, title and
		// play or pause state. Otherwise they reset to 0:00 and the no-track title. A new change
		// listener is attached on each call.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int seekPos;
					
					// The duration is the seek bar's maximum, in the same units as
					// getCurrentPosition and seekTo, and TimeFormat formats both.
					seekBar.setMax(audioService.getDuration());

					// Set the track title if it isn't already there.
					if	(	trackTitleView == null 
						||	statusText == null 
						||	statusText.equals(getString(R.string.no_track))
						)
						setTrackTitle(audioService.getNowPlayingText());

					// -1 from the service is shown as progress 0 and 0:00.
					seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						String text = TimeFormat.format(seekPos);
						setCurrentTimeText(text);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Set the total time text.
					seekPos = audioService.getDuration();
					setTotalTimeText(seekPos != -1 ? TimeFormat.format(seekPos) : "0:00");
					
					// Start the update progress timer.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar
					.setOnSeekBarChangeListener
						(new SeekBar.OnSeekBarChangeListener()
							{
								@Override
								public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
								{
									// fromUser keeps the updaters' own setProgress calls from
									// seeking. Only the list the service holds is sought, though
									// the time text follows the thumb either way.
									if (fromUser && audioService != null)
									{
										// Seek only in the playing list, but always update the time text.
										if (isCurrentPlaylistPlaying())
											audioService.seekTo(progress);
										String text = TimeFormat.format(progress);
										setCurrentTimeText(text);
									}
								}
								@Override
								public void onStartTrackingTouch(SeekBar sb)
								{
								}
								@Override
								public void onStopTrackingTouch(SeekBar sb)
								{
								}
							});
				
				updatePlayPauseButtons(audioService.isPlaying());			
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder holding a reference to the service.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBarState();

			// A player already paused on this list starts the blink at once.
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
					blinkController.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist tempList = audioService.getPlaylist();
				// If the service holds a non-empty list that isSameAs this one, its instance is
				// adopted. If it holds none or an empty one, this list is handed over. A different
				// non-empty list is left untouched.
				if (tempList != null && tempList.size() != 0)
				{
					// Adopting the service's instance keeps the current index and shuffle order in
					// one object that both sides share.
					if (playlist.isSameAs(tempList))
					{
						// The service already plays this list, so use its copy.
						playlist = tempList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(tempList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A requested track index wins over the plain autoplay of track 0; both are used
				// up after one play.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// The icons follow the saved preferences, not the adopted list.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service's process is lost, not on unbind; audioService keeps its old
			// value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Called before the sync starts: changeCache with the shared file name, then
			// mergeAndDeleteCache with this screen's file name. The pass then works on the
			// resulting cache.
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio293007_cache.dat");
			// A new task is made on each connection, because an AsyncTask can run only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio293007.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Ids passed to showDialog; onCreateDialog passes any other id to the base class.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_RETRIEVING_INFO = 3;

	/**
	 * Keys in the getPrefs file; each holds an enum name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	// Receives the track info read from an asset or a remote file.
	final class RemoteTrackInfoCallback
		implements TrackInfoListener
	{
		/**
		 * Holds the activity and the item the fetch was started for.
		 */
		private final Audio293007 activity;
		private final AudioItem item;
		
		RemoteTrackInfoCallback(Audio293007 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo result)
		{
			// Clears the pending fetch and closes the progress dialog before the info dialog
			// opens, so only one of the two is shown.
			TrackInfo info = (TrackInfo)result;
			activity.infoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(DLG_RETRIEVING_INFO);
			// When the file carries no title, the playlist title is used. A null result leaves
			// album, artist and year empty; the description always comes from the playlist item.
			activity.trackInfoTitle =
				(info != null && info.title != null && info.title.length() > 0 ? info.title : item.title);
			activity.trackInfoAlbum = (info != null ? info.album : "");
			activity.trackInfoArtist = (info != null ? info.artist : "");
			activity.trackInfoYear = (info != null ? info.year : "");
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DLG_TRACK_INFO);
		}
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
	{
		// The pending state is cleared at once, and the dialog work is posted to mainHandler, so
		// the UI is updated on that handler's thread whichever thread calls this.
		pendingTrackInfoItem = null;
		infoTask = null;
		
		Handler handler = mainHandler;
		if (handler != null)
		{
			final Audio293007 activity = Audio293007.this;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					activity.removeDialog(Audio293007.DLG_RETRIEVING_INFO);
					// The empty metadata object is compared by identity; for it, only the title
					// and description are shown.
					String itemInfo = "";
					
					if (info != null && info != ShoutcastMetadata.empty())
					{
						// Show the stream's status next to the track title.
						String newLine = System.getProperty("line.separator");
						// The song title follows the item title after two line separators, giving
						// "Station", a blank line, then "Song". An empty song title leaves the
						// item title alone.
						activity.trackInfoTitle =
							(info.getSongTitle().length() <= 0 ? item.title
						   : (item.title + newLine + newLine + info.getSongTitle()));

						// Reads online when streamStatus is non-zero, offline otherwise, followed
						// by the listener counts, peak, maximum and bitrate, one per line.
						itemInfo =
							(activity.getString(info.streamStatus != 0 ? R.string.metadata_status_online
														: R.string.metadata_status_offline)
							  + 
								newLine
							  + 
							 activity.getString
								(R.string.metadata_current_listeners
							  , info.currentListeners, info.uniqueListeners)
							  + 
								newLine
							  +
							 activity.getString
								(R.string.metadata_peak_listeners
							  , info.peakListeners)
							  +
								newLine
							  +
							 activity.getString
								(R.string.metadata_max_listeners
							  , info.maxListeners)
							  +
								newLine
							  +
							 activity.getString
								(R.string.metadata_bitrate
							  , info.bitrate)
							);
					}
					else
						activity.trackInfoTitle = item.title;

					activity.trackInfoShoutcast = itemInfo;
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(DLG_TRACK_INFO);
					
					activity.hasNewHtml(item.uri);
				}
			});
		}
	}
	
	// Receives the metadata of a live stream.
	final class StreamInfoCallback
		implements StreamInfoTask.DownloadListener
	{
		/**
		 * Forwards the downloaded stream metadata to showTrackInfo for the item it was made with.
		 */
		private final Audio293007 activity;
		private final AudioItem item;
		
		StreamInfoCallback(Audio293007 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(ShoutcastMetadata result)
		{
			activity.showTrackInfo(item, (ShoutcastMetadata)result);
		}
	}
	
	// Shows the basic track info when the asset could not be opened.
	final class TrackInfoLookupFailed
		implements Runnable
	{
		/**
		 * Posted from onPrepareDialog when the asset cannot be opened, so the basic info dialog
		 * still appears.
		 */
		private final Audio293007 activity;
		private final AudioItem item;
		
		TrackInfoLookupFailed(Audio293007 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void run()
		{
			activity.showTrackInfo(item, ShoutcastMetadata.empty());
		}
	}
	
	public class RemoveTrackInfoDialog
		implements Runnable
	{
		/**
		 * A null activity makes run do nothing.
		 */
		private Audio293007 activity;

		public RemoveTrackInfoDialog(Audio293007 tempActivity)
		{
			super();
			this.activity = tempActivity;
		}
		
		@Override
		public void run()
		{
			if (activity != null)
				activity.removeDialog(DLG_RETRIEVING_INFO);
		}
	}
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in
			// onStart.
			String action = intent.getAction();
			if (!"com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		PlaylistManagerReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED adopt the list from the static slot and sync it with the player.
			// NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING stops the indicator,
			// and SAVED is ignored.
			String action = intent.getAction();
			if ("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The loaded playlist replaces the current one.
				boolean needSetCurrentPlaylist = false;
				// Decided before the list is replaced: the service should take the new list if it
				// holds none, or holds the list being replaced.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					needSetCurrentPlaylist = true;

				// The saved modes override whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio293007_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list becomes this screen's list whether or not the sync below
					// succeeds.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the new playlist to the player, keeping its current item and state.
					syncPlaylist:
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								Playlist tempList;
								tempList = audioService.getPlaylist();
								if (tempList != null)
								{
									Playlist.beginSync();
									// Matching lists need only the playback state carried over. A
									// list that is not even isSameAs the service's leaves the
									// block through the labeled break; needSetCurrentPlaylist may
									// still hand it over further down.
									if (tempList.matches(playlist) == false)
									{
										if (tempList.isSameAs(playlist) == false)
											break syncPlaylist;
										
										// The service's current item is looked for in the new
										// list: first through the old list's index, then by item
										// identity, then by URI. If the old list's index 2 still
										// points at the playing item, index 2 is used.
										int tempIndex = tempList.getCurrentIndex();
										if (tempIndex == -1 || !AudioItem.areSame
												(tempList.getItem(tempIndex), audioService.getCurrentItem()
												)
											)
										{
											AudioItem item = audioService.getCurrentItem();
											if (item != null)
											{
												tempIndex = playlist.indexOf(item);
												if (tempIndex == -1)
													tempIndex = playlist.indexOfUri(item.uri);
											}
											else
												tempIndex = -1;
										}
										// An item not found in the new list leaves its current
										// index as loaded.
										if (playlist.isValidIndex(tempIndex))
											playlist.setCurrentIndex(tempIndex);
									}
									// The new list takes over the player's state, so the rows show
									// it as playing or paused.
									playlist.playbackState = audioService.getState();
								}
								// The service gets the new instance and start position 0, so later
								// play intents use the loaded order.
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
					
					}
					
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Saved straight back, so the file includes the modes and current index set
					// above.
					savePlaylist();
					// Needed when the sync block broke out or had no list from the service; the
					// checks for a null service were done when the flag was set.
					if (needSetCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBarState();

					// Blink when paused.
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
								blinkController.start();
						}
					}

				}
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is built again through expansion.
				launchPlaylistExpand();
			}
			else if ("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The expanded playlist replaces the current one.
				boolean needSetCurrentPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					needSetCurrentPlaylist = true;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio293007_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the new playlist to the player, keeping its current item and state.
					syncPlaylist:
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								Playlist tempList;
								tempList = audioService.getPlaylist();
								if (tempList != null)
								{
									Playlist.beginSync();
									if (tempList.matches(playlist) == false)
									{
										if (tempList.isSameAs(playlist) == false)
											break syncPlaylist;
										
										int tempIndex = tempList.getCurrentIndex();
										if (tempIndex == -1 || !AudioItem.areSame
												(tempList.getItem(tempIndex), audioService.getCurrentItem()))
										{
											AudioItem item = audioService.getCurrentItem();
											if (item != null)
											{
												tempIndex = playlist.indexOf(item);
												if (tempIndex == -1)
													tempIndex = playlist.indexOfUri(item.uri);
											}
											else
												tempIndex = -1;
										}
										if (playlist.isValidIndex(tempIndex))
											playlist.setCurrentIndex(tempIndex);
									}
									playlist.playbackState = audioService.getState();
								}
								audioService.setPlaylist(playlist);
								audioService.startPosition = 0;
							}
						}
					}
					
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
				
					if (needSetCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The indicator stops even when the slot held no list.
				stopRefreshAnimation();
			}
			else if (!"com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				if ("com.fenretro.sholawatupinipinoffline.Audio293007.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String statusString = 
							intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
					if (statusString != null)
					{
						PlaylistStatus status = null;
						// valueOf throws IllegalArgumentException for a status name that is not a
						// PlaylistStatus constant.
						status = PlaylistStatus.valueOf(statusString);
						switch (status)
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}
	
	private void refreshPlaylistAdapter()
	{
		// Sets the playlist on the adapter, restores the scroll position and starts any pending playback.
		if (this.recyclerView == null)
			;
		else
		{
			// The first call creates the adapter with this activity as all three listeners; later
			// calls swap the list into the existing adapter.
			if (recyclerView.getAdapter() == null)
				recyclerView
					.setAdapter
							(new PlaylistAdapter
									(this, this, this, playlist
								   , R.layout.audio_list_row_audio293007));
			else
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					((PlaylistAdapter)adapter).setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// The row saved by savePlaybackState, or 0 if none was saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (playlist != null && audioService != null)
			{
				// The requested track plays only if the player is stopped, or paused on another
				// list; a player busy with this list is left alone. The request is used up either
				// way.
				if (this.autoPlayTrackIndex >= 0)
				{
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped())
					{
						playTrackAt(autoPlayTrackIndex);
					}
					else if (audioService.isPaused() && !isSameList)
					{
						playTrackAt(autoPlayTrackIndex);
					}
					this.autoPlayTrackIndex = -1;
					this.pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

					// Plain autoplay follows the same rule but always starts at track 0.
					if	(	audioService.isStopped()
						||	(audioService.isPaused() && !isSameList)
						)
					{
						playTrackAt(0);
					}

					this.pendingAutoPlay = false;
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		AudioCacheServiceReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		AudioServiceReceiver()
		{
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this list, so playback from another
			// screen does not change these controls.
			boolean playing = isCurrentPlaylistPlaying();
			if (playing == false)
				return;
			if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
				intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Preparing shows the new title and the Pause button, stops the blink and resets
				// the position to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBarState();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null)
						blinkController.start();
					break;
				// Stopped resets the seek bar, time and buttons. A real title is replaced by an
				// empty one, while the no-track text is left as it is.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their status marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while the seek bar is not looked up, for example
				// between onStop and updateSeekBarState.
				if (seekBar == null)
					return;
				else
				{
					int seekPos = intent.getIntExtra
							("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String text = TimeFormat.format(seekPos);
				    setCurrentTimeText(text);
				}
			}
			else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra
					("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While the player is stopped, a shown
				// real title is blanked instead of replaced.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null
					  && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}	
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			{
				if ("com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action))
				{
					String errorMessage =
							intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Created in the constructor. It is started on pause and stopped by resetTitleBlink.
	 */
	private BlinkController blinkController;
	
	// Toggles the visibility of the current time while paused.
	protected class BlinkableOnPostStringCallback
		implements Runnable 
	{
		@Override
		public void run() 
		{
			// Each run flips the time's visibility, so repeated runs make it blink;
			// resetTitleBlink stops the runs and leaves it visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility
						(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	}

}
