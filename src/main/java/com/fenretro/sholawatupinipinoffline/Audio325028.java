/*
 * Runs a single screen that lists audio tracks above a bar of playback controls, and drives a
 * bound AudioService by sending it start intents while reading its state directly. onStart binds
 * AudioService and AudioCacheService and registers local receivers for player state, ringtone
 * results and playlist manager results; onStop saves, unbinds and unregisters them again. The
 * playlist is either built at once from resource arrays or requested from
 * Audio325028_PlaylistManager. That request's result comes back as a broadcast and is adopted
 * through syncServicePlaylist and refreshList. Shuffle and repeat modes are kept in shared
 * preferences and mirrored onto both the screen's playlist and the service's playlist. Track info
 * dialogs and ringtone, notification or alarm assignment each pass through their own asynchronous
 * steps (a metadata task, or permission prompts) before results reach the UI.
 */
package com.fenretro.sholawatupinipinoffline;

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

public class Audio325028 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean sharedFlag = true;
	/**
	 * One helper instance is shared by every instance of this activity; isParentReachable asks it
	 * whether the "material" parent is reachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Set only from a swatch colour in onToolbarSwatchReady, and painted as the background of the
	 * music controls layout.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved in the
	 * instance bundle, and compared with the no_track string to decide whether a later update may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; almost every control
	 * path checks it for null first, because no command can reach the service until a bind has
	 * completed.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connection until onStop unbinds it, so onStop only unbinds a
	 * connection that was actually made.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created each time the cache service connects, and it is cancelled and dropped
	 * in onStop.
	 */
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is read from the live scroll view in
	 * onSaveInstanceState, restored from the bundle in onCreate, and reset to 0 whenever new info
	 * is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, written by fillTrackInfo or the saved bundle and read by
	 * refreshTrackInfoView; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to run; onPrepareDialog for dialog 3 reads it,
	 * and a non-null value is saved as a parcelable so a recreated screen treats the lookup as
	 * pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so cancelling the progress dialog or destroying the screen can
	 * call cancel(true) on it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * A stream URL equal to this value makes hasNewHtml false, so onPrepareDialog shows empty
	 * stream metadata instead of starting a new stream lookup; it is carried across recreation
	 * under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than fixed resources; it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready, unless an
	 * explicit autoPlayTrack takes precedence; each path that acts on it sets it back to false.
	 */
	private boolean pendingExpand;
	/**
	 * Set when a configuration-change instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the progress once it finds the item.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its buttons clear it, and it is saved so the
	 * dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the id returned by AppStrings.getSourceId, filled once in onCreate while it is still
	 * -1, and later passed to AppStrings.getName to build fallback share text.
	 */
	int fallbackIcon = -1;
	/**
	 * Request code of a pending sound assignment (1, 2 or 3) and the playlist index it targets; -1
	 * in either means nothing is pending. Every path that finishes or abandons a request resets
	 * both.
	 */
	private int permissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start from the same constant and are replaced by applyControlTint; the active
	 * tint marks enabled modes and the inactive tint marks disabled ones.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBinding marks a bind already requested but not yet connected, so onStart does not
	 * issue a second bind while the first is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches that decide which context menu entries, and whether the share action, are offered.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick: true shows the time text and false hides it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread
	 * even when a lookup result arrives from elsewhere.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
	 * onServiceConnected or refreshList, whichever first finds both the playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is read from the binder's serviceRef; later code checks audioService for
			// null before using it.
			Audio325028.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio325028.this.serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls show the service's
			// current track and position straight away.
			Audio325028.this.refreshPlayerState();
			Audio325028.isProgressDebugEnabled();
			// A service that is paused on this screen's playlist starts the blinking time display.
			if (Audio325028.this.audioService != null && Audio325028.this.isPlayingPlaylist()
					&& Audio325028.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio325028.this.startTimeBlink();
			}
			// When the service already holds an equivalent non-empty playlist, the screen adopts
			// the service's instance, so the current index and order are shared instead of
			// duplicated.
			if (Audio325028.this.playlist != null && Audio325028.this.audioService != null) {
				Playlist servicePlaylist = Audio325028.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio325028.this.playlist.isSameAs(servicePlaylist)) {
						Audio325028.this.playlist = servicePlaylist;
						Audio325028.this.audioService.startPosition = 0;
						Audio325028.this.audioService.setAutoPlay(Audio325028.isCacheUpdateEnabled());
						Audio325028.isCacheUpdateEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) Audio325028.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given this screen's
					// playlist, with playback starting from position 0.
					Audio325028.this.audioService.setPlaylist(Audio325028.this.playlist);
					Audio325028.this.audioService.startPosition = 0;
					Audio325028.this.audioService.setAutoPlay(Audio325028.isCacheUpdateEnabled());
				}
				Audio325028.isCacheUpdateEnabled();
				// An explicit autoplay index wins over pendingExpand, and both are cleared so a
				// later reconnection does not restart playback.
				if (Audio325028.this.autoPlayTrack >= 0) {
					Audio325028.this.playTrack(Audio325028.this.autoPlayTrack);
					Audio325028.this.autoPlayTrack = -1;
					Audio325028.this.pendingExpand = false;
				} else if (Audio325028.this.pendingExpand) {
					Audio325028.this.playTrack(0);
					Audio325028.this.pendingExpand = false;
				}
			}
			// Shuffle and repeat icons are redrawn after the connection, since getShuffleMode and
			// getRepeatMode may consult the service playlist.
			Audio325028.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			Audio325028.this.serviceBound = false;
		}
	};
	/**
	 * On connection, the cache service is switched to the shared "audio_cache.dat" and the older
	 * per-screen file is merged into it, before a CacheRefreshTask checks every playlist item
	 * against the cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio325028.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio325028.this.cacheBound = true;
			// changeCache runs before mergeAndDeleteCache, so entries from the per-screen file are
			// merged into the shared cache that is now active.
			Audio325028.this.audioCacheService.changeCache("audio_cache.dat");
			Audio325028.this.audioCacheService.mergeAndDeleteCache("Audio325028_cache.dat");
			Audio325028.isCacheUpdateEnabled();
			Audio325028.this.cacheTask = new CacheRefreshTask();
			// The owner must be set before execute, because doInBackground reads the playlist and
			// both services through it.
			Audio325028.this.cacheTask.owner = Audio325028.this;
			Audio325028.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio325028.this.cacheBound = false;
			Audio325028.this.cacheHelper = null;
			Audio325028.isCacheUpdateEnabled();
		}
	};
	// Toggles the current time text on and off while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio325028.this.currentTimeView != null) {
				TextView view;
				int visibility;
				// 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the text's layout
				// space, so the controls bar does not shift on each blink.
				if (Audio325028.this.blinkVisible) {
					view = Audio325028.this.currentTimeView;
					visibility = 0;
				} else {
					view = Audio325028.this.currentTimeView;
					visibility = 4;
				}
				view.setVisibility(visibility);
				Audio325028.this.blinkVisible = !Audio325028.this.blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself on the seek bar every 1000 ms
	 * while the service reports playing. Once playback stops, the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio325028.this.audioService != null) {
				if (Audio325028.this.seekBar != null) {
					int position = Audio325028.this.audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report, so the text
					// shows "0:00" instead of a formatted time.
					if (position != -1) {
						Audio325028.this.seekBar.setProgress(position);
						Audio325028.this.setCurrentTimeText(Audio325028.formatTime(position));
					} else {
						Audio325028.this.seekBar.setProgress(position);
						Audio325028.this.setCurrentTimeText("0:00");
					}
					if (Audio325028.this.audioService.isPlaying()) {
						Audio325028.this.seekBar.postDelayed(Audio325028.this.progressUpdater, 1000L);
					}
					return;
				}
				Audio325028.isProgressDebugEnabled();
			}
		}
	};

	/**
	 * Builds the share sentence for a track through the listening_to string. The title gets a
	 * parenthesised list of whichever of album, artist and year are non-empty, and a shareable URI
	 * is appended after a space. For example, title "Song" with artist "A", year "1999" and no
	 * album gives "Song (A, 1999)".
	 */
	private String describeTrack(final AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}
				// The parenthesis is added only when at least one detail exists, so a bare title
				// stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					String detailedTitle = title + " (";
					if (hasAlbum) {
						detailedTitle += album;
						if (hasArtist) {
							detailedTitle = detailedTitle + ", " + artist;
						}
						if (hasYear) {
							detailedTitle = detailedTitle + ", " + year;
						}
					} else if (hasArtist) {
						detailedTitle += artist;
						if (hasYear) {
							detailedTitle = detailedTitle + ", " + year;
						}
					} else if (hasYear) {
						detailedTitle += year;
					}
					title = detailedTitle + ")";
				}
				trackDescription = title;
				// The URI is appended only when the item reports a shareable URL, so local files
				// do not add a path to the shared text.
				if (audioItem.hasShareableUrl()) {
					String titleWithSpace = title;
					if (title.length() > 0) {
						titleWithSpace = title + " ";
					}
					trackDescription = titleWithSpace + audioItem.uri;
				}
			} else {
				// Without a title the URI alone is used; a null or empty URI leaves the
				// description empty.
				final String url = audioItem.uri;
				trackDescription = "";
				if (url != null) {
					trackDescription = "";
					if (url.length() > 0) {
						trackDescription = audioItem.uri;
					}
				}
			}
		}
		// The description is passed as the format argument of R.string.listening_to, even when it
		// is empty.
		return this.getString(R.string.listening_to, new Object[] { trackDescription });
	}

	/**
	 * Records the pending request code and index before any prompt, because the user's answer
	 * arrives later in a dialog callback or in onRequestPermissionsResult. If storage write
	 * permission is already granted, the sound is set at once.
	 */
	private void setAsSoundWithPermission(final int permissionRequest, final int pendingTrackIndex) {
		this.permissionRequest = permissionRequest;
		this.pendingTrackIndex = pendingTrackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is still
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// The same listener serves both buttons. Anything but the positive button
						// abandons the request, so a stale index cannot be acted on later.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio325028.this.permissionRequest = -1;
								Audio325028.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu code, so
								// onRequestPermissionsResult can tell which sound type to set.
								ActivityCompat.requestPermissions(Audio325028.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										Audio325028.this.permissionRequest);
								return;
							default:
								Audio325028.this.permissionRequest = -1;
								Audio325028.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio325028.this.permissionRequest = -1;
						Audio325028.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale is due, so the system prompt is shown directly with the pending code as
			// its request code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
			return;
		}
		// Menu codes and sound types agree for ringtone and notification but differ for the alarm
		// entry. Any other code sets nothing but still clears the pending state.
		switch (permissionRequest) {
		case 1:
			this.setAsSound(pendingTrackIndex, 1);
			break;
		case 2:
			this.setAsSound(pendingTrackIndex, 2);
			break;
		case 3:
			this.setAsSound(pendingTrackIndex, 4);
			break;
		default:
			break;
		}
		this.permissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with maxAge passed as an
	 * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(final long maxAge) {
		final Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.LOAD",
				null, this, Audio325028_PlaylistManager.class);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325028_playlist.json");
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Fills the track info fields from an item and optional stream metadata. Only the title,
	 * stream text and description carry content; artist, album and year are always emptied, so
	 * refreshTrackInfoView hides those sections.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
		String shoutcastText;
		// Metadata counts as absent when it is null or is the very instance returned by
		// ShoutcastMetadata.empty(); the comparison is by reference.
		if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
			// With a non-empty song title, the dialog title becomes the item title, a blank line,
			// then the stream's song title.
			final String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = shoutcastMetadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + shoutcastMetadata.getSongTitle()
					: audioItem.title;
			// The stream section has five lines: online or offline status, current and unique
			// listeners, peak listeners, max listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(this.getString(shoutcastMetadata.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastMetadata.currentListeners),
							Integer.valueOf(shoutcastMetadata.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(shoutcastMetadata.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(shoutcastMetadata.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(shoutcastMetadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * The lookup is over: its task and item are dropped, and the track info fields are emptied
	 * until the result fills them.
	 */
	void resetTrackInfo() {
		this.metadataTask = null;
		this.pendingItem = null;
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/**
	 * The track info view is made ready for a new track: it opens at the top.
	 */
	void prepareTrackInfoView() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Called when a lookup finishes. The task and item are cleared at once, and all dialog work is
	 * posted to mainHandler, so it runs on the main thread whichever thread delivers the result.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never overlap and dialog 3 is rebuilt for the next lookup.
					Audio325028.this.removeDialog(3);
					Audio325028.this.fillTrackInfo(audioItem, shoutcastMetadata);
					Audio325028.this.trackInfoScrollY = 0;
					Audio325028.this.showingTrackInfo = true;
					// showDialog(2) creates the dialog the first time, and onPrepareDialog fills
					// it through refreshTrackInfoView on every showing.
					Audio325028.this.showDialog(2);
					Audio325028.this.hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Static entry point so lookup callbacks holding the activity can hand results back to it.
	 */
	static void deliverTrackInfo(final Audio325028 audio, final AudioItem audioItem,
			final ShoutcastMetadata shoutcastMetadata) {
		audio.showTrackInfo(audioItem, shoutcastMetadata);
	}

	/**
	 * The shuffle button is tinted active for SHUFFLE and inactive otherwise; only the SHUFFLE
	 * case leaves the current drawable as it is.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and the service's playlist, redraws the
	 * icon, persists the mode and toasts an optional message. A null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		// The service playlist may be the same instance that onServiceConnected adopted, or a
		// separate copy.
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The service playlist is reshuffled only when it does not already share this screen's
			// order. When both hold one instance, the first shuffle is therefore not undone by a
			// second.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored, so getShuffleMode can read it back with valueOf.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, and OFF and ALL_TRACKS the plain repeat drawable.
	 * Only OFF, and any unknown mode, get the inactive tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// Each setColorFilter call replaces the previous filter, so the active SRC_IN tint
				// on the next line is the one left applied.
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the repeat mode to the service, the local playlist and the icon, then persists it
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button argument.
	 * Cancelling the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(final String dialogMessage, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows pause only when playing and when the service is playing this playlist. In every other
	 * case play is shown.
	 */
	private void updatePlayButtons(final boolean playing) {
		final int showPause = (playing && this.isPlayingPlaylist()) ? 1 : 0;
		// Play and pause buttons are looked up once and cached; the cached references stay in
		// place across onStop.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause != 0) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause != 0) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	// Always true; called where the player state is refreshed
	static boolean isPlayStateRefreshEnabled() {
		return true;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the cache
	 * service turns the name into a full path, which is checked on disk.
	 */
	private boolean isCachedFilePresent(final String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null URL unless it equals lastBadHtml; with no recorded value, every
	 * non-null URL passes.
	 */
	private boolean hasNewHtml(final String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}

	static String formatTime(final int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Stores the pending request, then asks the user to allow system settings writes. OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles.
	 */
	private void requestWriteSettings(final int permissionRequest, final int pendingTrackIndex) {
		this.permissionRequest = permissionRequest;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio325028.this.permissionRequest = -1;
						Audio325028.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						// The data URI names this app's package, so the settings screen opens on
						// its own entry.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
						Audio325028.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Audio325028.this.permissionRequest = -1;
						Audio325028.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio325028.this.permissionRequest = -1;
				Audio325028.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service on the track it is
	 * already playing. If the service's playlist differs from this screen's old one and is not
	 * equivalent to the new one, the method returns and the service keeps its own list.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// A service playlist that matches the old local one skips the index search, and
				// only the playback state is copied.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list,
					// first as an object and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service plays the item at index 4 of its list, but that item
					// sits at index 6 of the new list, so the new list's current index becomes 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the new list stays -1, fails isValidIndex and leaves
					// the new list's own current index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied, so the list's rows show what the service is doing.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, replacing its text. A new message therefore updates the visible toast
	 * instead of queueing another behind it; null or empty text is ignored.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	// Always false; called where the seek position is updated
	static boolean isProgressDebugEnabled() {
		return false;
	}

	private void applyControlTint(int color) {
		// -1 means no explicit colour, so the text colour of the toolbar theme is used. If no
		// theme is set, activeTint keeps its previous value.
		if (color == -1) {
			final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				this.activeTint = color;
			}
		} else {
			this.activeTint = color;
		}
		// The inactive tint defaults to the active one and becomes the theme's secondary text
		// colour derived from it when a toolbar theme exists.
		this.inactiveTint = this.activeTint;
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.activeTint);
		}
		// Transport buttons and time texts get the active tint. Shuffle and repeat start inactive
		// until updateShuffleIcon and updateRepeatIcon retint them for their modes.
		final ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeTint);
		}
		final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeTint);
		}
		final ImageView prev = (ImageView) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeTint);
		}
	}

	/**
	 * trackIndex is a playlist index and soundType a sound type: 1 ringtone, 2 notification, 4 alarm.
	 * The work is handed to SetRingtoneService. Live streams and unmounted external storage are
	 * refused with a toast. Ringtones are refused on devices without telephony.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		// "mounted" is Environment.MEDIA_MOUNTED; any other state, such as removed or read-only
		// storage, refuses every sound type.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item;
			if (this.playlist.isValidIndex(trackIndex)) {
				item = this.playlist.getItem(trackIndex);
			} else {
				item = null;
			}
			if (item != null) {
				// Live streams are refused because there is no finite file to store as a sound.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
					return;
				}
				// Only ringtones need telephony; notification and alarm sounds are still allowed
				// on a device without a phone.
				if (!this.hasTelephony() && soundType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", item);
				// The playlist folder travels with the item, so the service can resolve relative
				// asset paths.
				intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
				this.startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	// Always true; called when the now playing text changes
	static boolean isNowPlayingUpdateEnabled() {
		return true;
	}

	/**
	 * Plays a track by index. The index is set on this screen's playlist, the playlist is handed
	 * to the service, and a play intent carrying TRACK_INDEX is sent. Nothing is sent unless the
	 * adapter has an item at that index and the service reference exists.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// The adapter lookup doubles as a range check, since an index with no row yields no item.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			// Autoplay is switched off because this is an explicit request for one track.
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", index);
			// The play command goes through startService, so playback continues beyond the
			// lifetime of this screen's binding.
			this.startService(intent);
			// Dropping the cached title view makes the next refreshPlayerState overwrite the title
			// with the service's now-playing text.
			this.trackTitleView = null;
			// When not bound, the play intent itself is used to bind, and onServiceConnected will
			// refresh the controls; otherwise they are refreshed now.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, 1);
				return;
			}
			this.refreshPlayerState();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	// Always false; called where the cache state would be refreshed
	static boolean isCacheUpdateEnabled() {
		return false;
	}

	/**
	 * Returns "audio_event", the lower-cased "Audio" followed by "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a sound type to its display name. Type 4 is the alarm and 1 and 2 are handled in the
	 * switch, while any other value throws IllegalArgumentException. Passing the alarm menu code 3
	 * would throw, so callers must convert it to 4 first.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	/**
	 * The text is stored even when no title view exists yet, so onSaveInstanceState and the
	 * no_track comparisons still see it.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. A descriptor with this screen's folder, modes and class-name id is stored as the
	 * manager's current playlist before the request, and refresh progress stays visible until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio325028_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio325028/playlist_775141_245788_325028";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		// The descriptor is placed in the manager before startService, so the service finds it
		// when it handles the EXPAND action.
		Audio325028_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio325028_track_files);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio325028_track_titles);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio325028_track_descriptions);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio325028_track_types);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325028_playlist.json");
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// Refresh progress starts now, or later in onCreateOptionsMenu if the refresh item does
		// not exist yet.
		this.startRefreshProgress();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll row, and then honours a
	 * pending autoplay once the service is bound. It returns early when there is no list view,
	 * playlist or service.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once; afterwards only its playlist is swapped, so the
		// RecyclerView keeps its adapter.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio325028));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// The row saved by savePlaybackState is restored, or row 0 if none was saved.
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int savedListPosition = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedListPosition);
			}
		}
		if (this.playlist == null || this.audioService == null) {
			return;
		}
		// Autoplay never interrupts other playback. It plays only when the service is stopped, or
		// paused on a different playlist. For example, AutoPlayTrack 2 while the service is paused
		// on this same playlist plays nothing, and the index is still cleared.
		if (this.autoPlayTrack >= 0) {
			final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
				this.playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else {
			// Without an autoplay index, track 0 is played only when pendingExpand is set, under
			// the same stopped-or-paused-elsewhere rule.
			if (!this.pendingExpand) {
				return;
			}
			final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(0);
			}
		}
		this.pendingExpand = false;
	}

	/**
	 * Shuffle and repeat live in this named shared file, while row position and track state go
	 * into the per-activity preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", 0);
	}

	/**
	 * Reads the repeat mode saved under REPEAT_MODE, with OFF as the default. Only a null
	 * preferences object falls back to the playlist's mode, then the service's mode, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved PLAYLIST_MODE comes first with SEQUENTIAL as the
	 * default, and the playlist, service and SEQUENTIAL fallbacks apply only when preferences are
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, treating -1 (no fully visible row) as 0, along with the
	 * playlist's playback state name and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, this screen has a playlist and the service holds an
	 * equivalent one; most controls act on the service only in this case.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, and
	 * Settings.System.canWrite only exists from API 23 on.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony, while phone type 0 (PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet) counts as none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * The expanded refresh action view serves as the progress indicator. When the menu has not
	 * been created yet, the request is remembered in progressWhenReady instead.
	 */
	private void startRefreshProgress() {
		boolean progressWhenReady = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressWhenReady = false;
		}
		this.progressWhenReady = progressWhenReady;
	}

	/**
	 * Puts the seek bar at 0 and the elapsed time at "0:00", looking up the seek bar if it is not
	 * cached.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view if it exists and clears any deferred progress request.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Brings every control into line with the service. When the service is playing this playlist,
	 * the seek bar, title, times and seek handling are set from it. Otherwise all controls are
	 * reset to the no-track state.
	 */
	private void refreshPlayerState() {
		// The seek bar is looked up again on every call, because onStop drops the cached
		// reference.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				// Duration and position are read only once the service reports prepared; before
				// that the bar stays at 0.
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view was dropped, no text was recorded,
					// or it still shows no_track, so an error message or other text set by a
					// broadcast survives.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					final int duration = this.audioService.getDuration();
					String durationText;
					if (duration != -1) {
						durationText = TimeFormat.format(duration);
					} else {
						durationText = "0:00";
					}
					this.setTotalTimeText(durationText);
					// Starts the once-a-second progress loop only while audio is actually playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh and replaces the previous one.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek the service; progress set by code also fires this
						// callback and must not seek. The time text follows the drag even when the
						// service is on another playlist.
						if (fromUser && Audio325028.this.audioService != null) {
							if (Audio325028.this.isPlayingPlaylist()) {
								Audio325028.this.audioService.seekTo(progress);
							}
							Audio325028.this.setCurrentTimeText(Audio325028.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				// The screen's playlist is not what the service is playing, so the controls show
				// no track and the list is redrawn to drop any row's playing state.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands this screen's playlist to the manager statically and then asks the manager service to
	 * write it to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.action.SAVE",
				null, this, Audio325028_PlaylistManager.class);
		intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325028_playlist.json");
		Audio325028_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startTimeBlink() {
		if (this.timeBlinker != null) {
			this.timeBlinker.start();
		}
	}

	/**
	 * Stopping also forces the time text visible, so a blink cycle halted mid-way does not leave
	 * it hidden. Without a time view nothing is stopped.
	 */
	private void stopTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for one row. The group id carries the action and the item id carries
	 * the track position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is offered only when the row resolves to a real item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the refusal in
			// setAsSound.
			if (this.showRingtoneOption && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio325028_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. With the permission now granted, the
	 * pending assignment continues to the storage permission step; without it, the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.setAsSoundWithPermission(this.permissionRequest, this.pendingTrackIndex);
				}
			} else {
				this.permissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop are sent to the service as start intents,
	 * while prev and next go to the service only when it plays this playlist. Otherwise they just
	 * move this playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					// The playlist is handed over before play, so the service plays this screen's
					// list at its current index, or index 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					// With the service busy elsewhere, the cursor only moves locally, so the next
					// play starts from the new track.
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
				// stored mode.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat: {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches context menu choices, where the group id selects the action and the item id is
	 * the track position. Every break reaches the final return true, so only an item id of -1 and
	 * unknown groups are passed to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Info lookup: the item becomes pendingItem and showDialog(3) starts the lookup in
		// onPrepareDialog.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (this.showRingtoneOption) {
				// Sound assignment first needs permission to write system settings. Without it,
				// the settings screen is requested and the assignment resumes in onActivityResult.
				if (this.canWriteSettings()) {
					this.setAsSoundWithPermission(1, itemId);
					return true;
				}
				this.requestWriteSettings(1, itemId);
				return true;
			}
			break;
		case 2:
			if (this.showNotificationOption) {
				if (this.canWriteSettings()) {
					this.setAsSoundWithPermission(2, itemId);
					return true;
				}
				this.requestWriteSettings(2, itemId);
				return true;
			}
			break;
		case 3:
			if (this.showAlarmOption) {
				if (this.canWriteSettings()) {
					this.setAsSoundWithPermission(3, itemId);
					return true;
				}
				this.requestWriteSettings(3, itemId);
				return true;
			}
			break;
		case 4:
			if (this.showShareOption) {
				Intent intent = null;
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						final String text = this.describeTrack(selected);
						// When the description is empty, the share text falls back to the
						// listening_to string filled with the app name.
						final String shareText = text.length() == 0
								? this.getString(R.string.listening_to, AppStrings.getName(this, this.fallbackIcon))
								: text;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
					return true;
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones;
					// PendingIntents with equal intents and the same request code would be reused.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = this.playlist;
					final String title = selected.title;
					final Intent playIntent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio325028_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", title);
					}
					// A PendingIntent that loads this screen's playlist file travels with the play
					// intent under its own extra.
					final Intent loadIntent = Audio325028_PlaylistManager.createLoadIntent(this,
							"Audio325028_playlist.json");
					playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// intent carries the URI, the autoplay flag and the play PendingIntent to
						// AudioCacheService.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(selected.uri, false, true, service);
						} else {
							final Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", service);
							this.startService(downloadIntent);
						}
						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			if (this.playlist != null) {
				// Group 12 downloads a remote, non-live item without autoplay, by direct call or
				// by intent.
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
					if (this.audioCacheService != null) {
						this.audioCacheService.downloadItem(selected.uri);
						return true;
					}
					final Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selected.uri);
					downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			// Cancelling a download needs the bound cache service; without it the menu choice does
			// nothing.
			if (this.playlist != null && this.audioCacheService != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					this.audioCacheService.cancelDownload(selected.uri);
					return true;
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both just play the chosen track.
		case 15:
			this.playTrack(itemId);
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause applies only to the row the service is currently on in this same playlist; any
			// other row does nothing.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				return true;
			}
			break;
		case 18:
			// Group 18 rewinds the current row by seeking to 0 and also clears the saved progress
			// in the cache. Other rows only have their cache progress cleared, which needs the
			// cache service.
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
					changed = true;
				}
				// The list is redrawn when something changed, so the rows show the cleared
				// progress.
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			if (this.playlist != null) {
				// Group 19 deletes the cached copy, directly through the bound service or with a
				// DELETE intent.
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteItem(selected.uri);
						return true;
					}
					final Intent deleteIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selected.uri);
					this.startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, and chooses where the playlist comes
	 * from. The playlist is built at once from resources, requested from the manager, or awaited
	 * from a manager already busy.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio325028_activity_title);
		// The controls are inflated from a ViewStub, and the stub is hidden if inflation returns
		// nothing.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The id is looked up only once; it is -1 until then.
		if (this.fallbackIcon == -1) {
			this.fallbackIcon = AppStrings.getSourceId(this);
		}
		boolean trackInfoPending;
		// Saved state restores the track info dialog, status text, refresh flags and whether the
		// playlist is expandable.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was interrupted, so it counts the same as an
			// open info dialog when choosing the load age below.
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			// The saved status text is shown straight away, before any service state arrives.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// AutoPlayTrack is read on every creation, and -1 means no track to autoplay.
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingExpand = false;
		// When the manager is idle, it is asked to load the saved file if the playlist is
		// expandable. Otherwise the playlist is built synchronously from the track arrays and
		// shown at once.
		if (!Audio325028_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio325028_track_types,
					R.array.Audio325028_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// maxAge is one day (86,400,000 ms) normally, and 0 when the track info dialog is
				// open or pending.
				this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Fixed playlists get the same folder, automatic source, stored modes and
				// class-name id as expanded ones.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio325028/playlist_775141_245788_325028";
				final Playlist.PlaylistExpander withTracks = builder.fromResources(this, R.array.Audio325028_track_files,
						R.array.Audio325028_track_titles, R.array.Audio325028_track_descriptions,
						R.array.Audio325028_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = this.getShuffleMode();
				withTracks.repeatMode = this.getRepeatMode();
				withTracks.id = this.getClass().getName();
				this.playlist = withTracks.build();
				this.refreshList();
			}
		} else {
			// When the manager is busy and there is no saved state, the expandable and refresh
			// flags are recomputed from the resource arrays. The manager's broadcast will deliver
			// the playlist later.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio325028_track_types, R.array.Audio325028_track_files);
			}
			if (Audio325028_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyControlTint take its colours from the toolbar theme until a swatch colour
		// arrives.
		this.applyControlTint(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, whose buttons only clear showingTrackInfo. Dialog 3 is
	 * the indeterminate progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				// The inflated view is kept, so refreshTrackInfoView and onSaveInstanceState can
				// reach its fields and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								Audio325028.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								Audio325028.this.showingTrackInfo = false;
							}
						}).create();
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling interrupts the running lookup with cancel(true) and forgets
						// it, so a late result is not tied to this dialog. The dialog is removed
						// so the next lookup builds a fresh one.
						if (Audio325028.this.metadataTask != null) {
							Audio325028.this.metadataTask.cancel(true);
							Audio325028.this.metadataTask = null;
							Audio325028.this.pendingItem = null;
							Audio325028.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu. Share is pinned as an action when enabled and removed otherwise,
	 * and refresh is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is captured here, since refresh progress needs it. A progress request
		// that came before the menu existed is started now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup is cancelled with interruption, and the service reference is dropped, before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options menu items. Items left unhandled, including both shuffle entries, which also
	 * apply their mode, are passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always shows the no_current_track toast; no scrolling happens.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before the expand request, so refreshList can restore it
				// once the expanded playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat entries apply only when a playlist exists; otherwise the item goes to super.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// With a prepared service the text comes from its now-playing text and current
				// item. For example, now playing "Song" with a shareable URL gives the
				// listening_to text for "Song", a space, and the URL.
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}
					final AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.hasShareableUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the local playlist's current item is described
					// instead.
					text = this.describeTrack(this.playlist.getCurrentItem());
				}
				// An empty text falls back to the listening_to string with the app name.
				final String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppStrings.getName(this, this.fallbackIcon))
						: text;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Row position and track state are saved on every pause, so refreshList can restore them when
	 * the list is rebuilt.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Fills the track info view from the trackInfo fields while the track info dialog is showing:
	 * each section only when its text is non-empty, and the saved scroll offset after layout.
	 */
	void refreshTrackInfoView() {
		// Does nothing unless the info dialog is showing and its view exists.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// A missing or empty title shows the track_has_no_title string instead of a blank
				// line.
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
						: this.getString(R.string.track_has_no_title));
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio325028.this.trackInfoScrollY);
							}
						});
					}
					// The saved scroll offset is applied only on this path, where the description
					// text is present; every other path returns without scrolling.
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		}
	}

	/**
	 * Dialog 2 is filled from the stored fields. Dialog 3 starts the lookup that suits
	 * pendingItem: a stream task for live streams, an asset task for bundled files, and a remote
	 * task for anything else.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			this.refreshTrackInfoView();
		} else if (id == 3) {
			// With no pending item, for example after restoration lost it, an error runnable is
			// posted instead of starting a lookup.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URL equal to lastBadHtml is not looked up again; its info is shown
					// immediately with empty metadata.
					if (this.hasNewHtml(item.uri)) {
						this.pendingItem = item;
						final StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
						final StreamInfoTask streamTask = new StreamInfoTask(callback);
						this.metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}
				this.pendingItem = item;
				final TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
				// Bundled files are opened from the app's assets, and the asset task reads their
				// tags from the file descriptor.
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.metadataTask = assetTask;
					try {
						final String url = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder
								: "Audio325028/playlist_775141_245788_325028";
						// The path is the folder and URI joined by "/". Example: folder
						// "Audio325028/playlist_775141_245788_325028" and URI "x.mp3" give
						// "Audio325028/playlist_775141_245788_325028/x.mp3", while an empty folder
						// leaves the URI alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// A missing asset clears the lookup state and posts a fallback runnable
						// built from the item itself.
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingItem = null;
						if (this.mainHandler != null) {
							this.mainHandler.post(new TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is looked up by its URI on a background task.
				final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				this.metadataTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			if (this.mainHandler != null) {
				this.mainHandler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// OFF is the default check, and it also covers any mode not listed in the switch.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes are the ones setAsSoundWithPermission passed to the system prompt. The
		// sound is set only when the first result is granted, and the pending state is cleared
		// afterwards in every case, unknown codes included.
		switch (requestCode) {
			case 1:
				// Request 3 maps to sound type 4 (alarm).
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists refresh here. If the manager last expanded, the expansion runs
	 * again; if it last saved, the file is reloaded with a one-day maxAge. Other states change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Audio325028_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state and the refresh and status flags that onCreate reads back. The
	 * scroll offset is taken from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Only a running lookup stores its item, and onCreate treats its presence as an
		// interrupted lookup.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the three local receivers. Each receiver is registered
	 * only if it is not already registered, and the controls are refreshed last, from whatever
	 * state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start, so a preference changed elsewhere takes
		// effect here.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound only when neither bound nor binding. The START action with
		// player type 0 is sent as the bind intent, and flag 1 is Context.BIND_AUTO_CREATE.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}
		// The cache service is bound on each start; its connection callback then runs the cache
		// refresh.
		this.bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this,
				AudioCacheService.class), this.cacheServiceConnection, 1);
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Runs before any service connection has completed, so controls show the reset state until
		// onServiceConnected refreshes them.
		this.refreshPlayerState();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
	 * or expanding, cancels the cache task, unbinds both services, unregisters the receivers and
	 * drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio325028_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Clearing serviceBinding together with serviceBound lets the next onStart bind again.
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Views cached in fields are dropped, so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * A swatch colour of -1 leaves the controls background alone; the text colour always goes to
	 * applyControlTint, where -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			this.controlsBackgroundColor = swatchColor;
			final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		this.applyControlTint(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's current playlist;
	 * NOT_LOADED starts an expansion; an ERROR carrying ERROR_EXPANDING stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			// resetService ends up true only when the service exists and its playlist is null or
			// equivalent to the old local one. That also guarantees audioService is non-null where
			// it is used below.
			boolean resetService = true;
			if (loaded) {
				// Example: a service playing another screen's playlist sets resetService to false,
				// so that playback is left alone.
				if (Audio325028.this.audioService == null
						|| Audio325028.this.audioService.getPlaylist() != null
						&& !Audio325028.this.audioService.getPlaylist().isSameAs(Audio325028.this.playlist)) {
					resetService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio325028.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio325028.this.getShuffleMode();
				// The manager's current playlist replaces the local one, with the stored repeat
				// and shuffle modes reapplied, because the loaded file may carry other modes.
				final Playlist currentPlaylist = Audio325028_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio325028.this.playlist = currentPlaylist;
					Audio325028.this.playlist.repeatMode = repeatMode;
					Audio325028.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshList, so any autoplay decision in
					// refreshList sees the service holding the new list.
					Audio325028.this.syncServicePlaylist(Audio325028.this.playlist);
					Audio325028.this.refreshList();
					Audio325028.this.updateModeIcons();
					// A loaded playlist is written straight back through the manager.
					Audio325028.this.savePlaylist();
					// This hands the new list to the service a second time, after
					// syncServicePlaylist has already passed it on, and resets the start position.
					if (resetService) {
						Audio325028.this.audioService.setPlaylist(Audio325028.this.playlist);
						Audio325028.this.audioService.startPosition = 0;
					}
					Audio325028.isPlayStateRefreshEnabled();
					Audio325028.this.refreshPlayerState();
					Audio325028.isProgressDebugEnabled();
					if (Audio325028.this.audioService != null && Audio325028.this.isPlayingPlaylist()
							&& Audio325028.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio325028.this.startTimeBlink();
					}
					Audio325028.isCacheUpdateEnabled();
				}
				return;
			}
			// No saved playlist was available, so one is built by expansion, and its result
			// returns as PLAYLIST_EXPANDED.
			if ("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio325028.this.expandPlaylist();
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Audio325028.this.audioService == null
						|| Audio325028.this.audioService.getPlaylist() != null
						&& !Audio325028.this.audioService.getPlaylist().isSameAs(Audio325028.this.playlist)) {
					resetService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio325028.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio325028.this.getShuffleMode();
				final Playlist currentPlaylist = Audio325028_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio325028.this.playlist = currentPlaylist;
					Audio325028.this.playlist.repeatMode = repeatMode;
					Audio325028.this.playlist.shuffleMode = shuffleMode;
					Audio325028.this.syncServicePlaylist(Audio325028.this.playlist);
					Audio325028.this.refreshList();
					Audio325028.this.updateModeIcons();
					if (resetService) {
						Audio325028.this.audioService.setPlaylist(Audio325028.this.playlist);
						Audio325028.this.audioService.startPosition = 0;
					}
					Audio325028.isCacheUpdateEnabled();
				}
				// Refresh progress stops once expansion finishes, whether or not the manager had a
				// playlist to hand over.
				Audio325028.this.stopRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no action; only ERROR broadcasts carrying a status are
			// inspected.
			if (!"com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.fenretro.sholawatupinipinoffline.Audio325028.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String status = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio325028.this.stopRefreshProgress();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Its onReceive only calls isCacheUpdateEnabled.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Audio325028.isCacheUpdateEnabled();
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service is playing
	 * this screen's playlist; broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio325028.this.isPlayingPlaylist()) {
				return;
			}
			// Each playback state updates the title, buttons, blinking and progress, and the list
			// is redrawn afterwards so row icons follow the state.
			if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
				intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (Audio325028.this.audioService != null) {
						Audio325028.this.setTrackTitle(Audio325028.this.audioService.getNowPlayingText());
					}
					Audio325028.this.updatePlayButtons(true);
					Audio325028.this.stopTimeBlink();
					if (Audio325028.this.seekBar != null) {
						Audio325028.this.seekBar.setProgress(0);
					}
					Audio325028.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					Audio325028.this.resetProgress();
					Audio325028.this.updatePlayButtons(false);
					Audio325028.this.stopTimeBlink();
					// When stopped, the title is blanked, unless it already shows no_track.
					if (Audio325028.this.statusText != null && !Audio325028.this.statusText.equals(Audio325028.this.getString(R.string.no_track))) {
						Audio325028.this.setTrackTitle("");
					}
					break;
				case Playing:
					Audio325028.isPlayStateRefreshEnabled();
					Audio325028.this.refreshPlayerState();
					Audio325028.this.updatePlayButtons(true);
					Audio325028.this.stopTimeBlink();
					break;
				case Paused:
					Audio325028.this.updatePlayButtons(false);
					Audio325028.this.startTimeBlink();
					break;
				default:
					break;
				}
				final RecyclerView.Adapter adapter = Audio325028.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek position extra moves the bar and elapsed time; 0 is used when the extra is
			// missing.
			if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio325028.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION",
							0);
					Audio325028.this.seekBar.setProgress(seekPosition);
					Audio325028.this.setCurrentTimeText(Audio325028.formatTime(seekPosition));
					return;
				}
				Audio325028.isProgressDebugEnabled();
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio325028.isNowPlayingUpdateEnabled();
				String nowPlayingText = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// A service that is already stopped gets a blank title instead of new text,
					// unless no_track is showing. An empty or missing text shows no_track.
					if (Audio325028.this.audioService != null
							&& Audio325028.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio325028.this.statusText != null
							&& !Audio325028.this.statusText.equals(Audio325028.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio325028.this.getString(R.string.no_track);
				}
				Audio325028.this.setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED changes nothing here. ERROR shows its message as the title, unless the
			// message is missing.
			if (!"com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio325028.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; doInBackground reaches the playlist and both
		 * services only through it.
		 */
		Audio325028 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.audioCacheService != null) {
				// Both checks are taken once per run, so every item in the loop sees the same
				// storage and network conditions.
				final boolean onWifi = NetworkState.isStorageAvailable();
				final boolean online = NetworkState.isOnline();
				// With the playback service bound, the loop also resumes queued downloads, stops
				// stale playing states and stamps the current item. Without it, only saved and
				// downloaded flags are reconciled.
				if (this.owner.audioService != null) {
					final boolean sameAs = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// The current item is taken from the service only when it plays this playlist;
					// otherwise the placeholder from AudioItem.empty() is compared instead.
					final AudioItem currentItem = sameAs ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean sameTrack = AudioItem.areSame(item, currentItem);
							if (this.owner.audioCacheService.containsItem(url)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.saved) {
									// A saved item stays saved only while storage is available and its file is
									// present.
									if (!(onWifi && this.owner.isCachedFilePresent(cacheItem.fileName))) {
										this.owner.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item whose file is present on available storage
									// becomes saved. Otherwise it drops back to NONE, and either
									// way the list changed.
									if (onWifi && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										this.owner.audioCacheService.setItemSaved(url, true);
									} else {
										this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A queued download resumes only when online and only for remote,
								// non-live items.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										this.owner.audioCacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameAs || !sameTrack)) {
									// An item marked playing or streaming that the service is not
									// actually playing is reset to STOPPED.
									this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item the service is on gets STREAMING or PLAYING while audio
							// plays, and PAUSED while paused. In any other state it is left as it
							// is.
							if (sameAs && sameTrack) {
								CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.owner.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Same saved and downloaded checks as above, without playback states, because
					// no service is bound to ask.
					final int size = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (this.owner.audioCacheService.containsItem(url)) {
								final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
								if (cacheItem.saved) {
									if (onWifi && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.owner.audioCacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && this.owner.isCachedFilePresent(cacheItem.fileName)) {
										this.owner.audioCacheService.setItemSaved(url, true);
									} else {
										this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService service = this.owner.audioCacheService;
			}
			// The flag is boxed, since this raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object taskResult) {
			final Boolean changed = (Boolean) taskResult;
			// The list is redrawn only when the task was not cancelled, something changed, and the
			// list still exists.
			if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
