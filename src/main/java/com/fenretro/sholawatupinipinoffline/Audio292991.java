/*
 * Runs a playlist audio player screen. It lists the tracks in a RecyclerView, controls playback by
 * sending action intents to a bound AudioService, and manages downloads and offline copies through
 * a bound AudioCacheService. The playlist either comes straight from resource arrays or, when it
 * can be expanded, is loaded, expanded and saved by Audio292991_PlaylistManager, which hands
 * results back through a static holder and local broadcasts caught by PlaylistManagerReceiver.
 * Playback changes return the same way through AudioServiceReceiver, which updates the title, seek
 * bar, play/pause buttons and list rows. Services are bound and receivers registered in onStart
 * and released in onStop, so the service fields can be null and are checked before use. Track
 * context menus offer sound-setting actions that pass through system-settings and storage
 * permission steps before SetRingtoneService starts, and a track info dialog is filled from tags
 * or stream metadata fetched by background tasks.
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

public class Audio292991 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean trackingEnabled = true;
	/**
	 * Builds the lowercase event name "audio_event" from its two parts.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be navigated to.
	 */
	private static NavigationHelper activityHelper = new NavigationHelper();

	/**
	 * Resolved from AppStrings in onCreate while still -1; used to name the app in share text when
	 * no track can be described.
	 */
	int sourceId = -1;
	/**
	 * Track whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
	 * start the lookup, cleared when the lookup reports back or is cancelled, and saved across
	 * recreation so the lookup can run again.
	 */
	AudioItem pendingItem;
	/**
	 * The running background lookup behind the progress dialog; cancelled when that dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	private String statusText;
	/**
	 * Uri that hasNewHtml compares against, restored from saved state; declared volatile so a
	 * write on one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	/**
	 * Vertical scroll of the track info dialog, saved on recreation and reapplied once the dialog
	 * has laid out; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; both its OK button and its cancel path set it back
	 * to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Fields shown in the track info dialog. Each is filled by the tag or stream lookup and saved
	 * across recreation, and an empty or null field hides its whole block in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True when the track list must be built by the playlist manager instead of read straight from
	 * the resource arrays; decides whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when track 0 should start once both the playlist and the service are ready; refreshList
	 * and the playback connection consume and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a refresh spin asked for before the menu item existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound flips in the playback connection callbacks; serviceStarting blocks a second
	 * bind while the first is still connecting. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	private int toolbarSwatchColor;
	/**
	 * Screen rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index passed in the launch intent under "AutoPlayTrack"; -1 means none, and it is
	 * reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Switches for which context menu actions are offered and honoured.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is forced into the toolbar; when false it is removed from the menu.
	 */
	private boolean shareOnOptions = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheLoader pendingBinding;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Tint for active controls and tint for inactive indicators; applyThemeColor overwrites both
	 * from the toolbar theme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Flipped by the blink runnable to alternate the elapsed time between visible and invisible.
	 */
	private boolean timeVisibleToggle = false;
	/**
	 * Posts lookup results and errors to the main thread; bound to the thread that creates the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Storage permission request codes, one per sound type, so the result callback knows which
	 * type to set; 50 marks the return from the system write-settings screen.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * pendingRequestCode holds one of the codes above and pendingGrantCode the track index waiting
	 * on a permission; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingGrantCode = -1;

	/**
	 * Builds share text for a track. With a title, the known artist, album and year follow in
	 * brackets in that order, comma separated: title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)". Remote tracks get their uri appended after a space; a track
	 * with no title falls back to its uri alone. The result is then placed into the listening_to
	 * string, so a null item still yields that string around an empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Carries out a set-as-sound request once write-settings access is in hand. The action and
	 * track are stored first because the permission answer arrives later, in
	 * onRequestPermissionsResult or the rationale dialog, which read them back. With storage
	 * access already granted, the request code picks the sound type at once and the pending values
	 * are cleared.
	 */
	private void checkRingtonePermission(int requestCode, int trackNumber) {
		pendingRequestCode = requestCode;
		pendingGrantCode = trackNumber;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a reason should be shown, the app's own dialog explains it
			// first and only OK goes on to the system prompt; Cancel or dismissing drops the
			// pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio292991.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingGrantCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingGrantCode = -1;
							}
						});
			}
			else {
				// No reason needed, so the system prompt appears directly; its outcome comes back
				// under the same request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// A request code outside the three storage codes sets nothing but still clears the
			// pending values.
			int ringtoneType;
			switch (requestCode) {
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackNumber, ringtoneType);
					break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackNumber, ringtoneType);
					break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackNumber, ringtoneType);
					break;
			}
			pendingRequestCode = -1;
			pendingGrantCode = -1;
		}
	}

	/**
	 * Hands one track to SetRingtoneService after a chain of checks, each failing with its own
	 * toast: external storage must be mounted, a playlist must exist, the index must be valid, the
	 * track must not be a live stream, and a phone ring tone needs telephony. The service receives
	 * the item, the playlist folder and the RingtoneManager type, and reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types handled here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back-press or a tap outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * From API 23 changing system sounds needs the separate write-settings grant; below that the
	 * install-time permission is enough, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to ring.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Completes the storage request begun in checkRingtonePermission. pendingGrantCode carries the
	 * track index, so a granted result sets that track as the matching sound type, while a denial
	 * or an empty result array does nothing. Pending values are cleared afterwards in every
	 * branch, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingGrantCode, ringtoneType);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingGrantCode, ringtoneType);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingGrantCode, ringtoneType);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingGrantCode = -1;
	}

	/**
	 * Returning from the system write-settings screen: if access is now granted and an action is
	 * still pending, the storage check runs next with the stored action and track; if access is
	 * still missing, the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingGrantCode != -1) {
					checkRingtonePermission(pendingRequestCode, pendingGrantCode);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingGrantCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step when the app lacks write-settings access: the codes are stored, a dialog explains
	 * the need, and OK opens the system screen for this package. That screen's result arrives in
	 * onActivityResult, which continues with checkRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int grantCode) {
		pendingRequestCode = requestCode;
		pendingGrantCode = grantCode;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
							startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingGrantCode = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingGrantCode = -1;
					}
				});
	}

	/**
	 * Asks the shared helper whether the parent screen is reachable, passing the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Class names of possible parent screens, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The menu item id carries the track index and the group id carries the action. Group 6 opens
	 * track info, groups 1 to 4 come from onCreateTrackMenu, and 11 to 19 are cache and
	 * playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items carry the track index as their id, so -1 means the item is not tied to a
		// track and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int group = item.getGroupId();
			if (group != 6) {
				switch (group) {
					case 1:
						// Each sound action needs write-settings access first, then storage
						// access; both paths reach setAsRingtone once granted. A disabled action
						// breaks out of the switch and the event is still reported as handled.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								checkRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
							}
							else {
								requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
							}
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								checkRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
							}
							else {
								requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
							}
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								checkRingtonePermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
							}
							else {
								requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
							}
							return true;
						}
						break;
					case 4: {
						// Builds share text from the chosen track, falling back to naming the app
						// if the text comes out empty; errors are toasted and nothing is shared.
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem playlistItem = playlist.getItem(trackIndex);
								if (playlistItem != null) {
									String message = describeItem(playlistItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, AppStrings.getName(this, sourceId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					}
					case 11: {
						// Download, then play: a play intent for this track is wrapped in a
						// PendingIntent with a fresh request id, so each call gets its own
						// PendingIntent rather than reusing an earlier one. The intent also
						// carries the playlist id, the manager's action prefix and a PendingIntent
						// that loads the saved playlist file, and the whole is handed to the cache
						// service with the download.
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
								int requestId = IdGenerator.next();
								Playlist boundPlaylist = playlist;
								String itemTitle = playlistItem.title;
								Intent playIntent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
								if (boundPlaylist != null) {
									playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID",
											boundPlaylist.id);
								}
								playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio292991_PlaylistManager.getActionPrefix());
								if (itemTitle != null && !itemTitle.isEmpty()) {
									playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", itemTitle);
								}
								Intent loadIntent = Audio292991_PlaylistManager.createLoadIntent(this, "Audio292991_playlist.json");
								playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
								if (autoPlayIntent != null) {
									// With the cache service bound the download starts directly;
									// otherwise the same request goes out as a start intent
									// carrying the autoplay flag and PendingIntent as extras.
									if (cacheService != null) {
										cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", playlistItem.uri);
										downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								// getService gave null, so nothing was queued; the event is still
								// reported as handled.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					}
					case 12: {
						// Download only: same checks as above, with no autoplay intent attached; a
						// live stream or an item that cannot be cached falls through and is
						// reported handled.
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(playlistItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					}
					case 13: {
						// Cancelling needs the bound cache service; there is no start-intent
						// fallback here.
						if (playlist != null && cacheService != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								cacheService.cancelDownload(playlistItem.uri);
								return true;
							}
						}
						break;
					}
					case 14:
					case 15: {
						// Both groups play the track the same way as a row tap.
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					case 16: {
						// Pause acts only when the service holds this screen's playlist and the
						// index is valid; startPosition 0 and autoplay off are set on the service
						// before the pause action is sent.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					}
					case 17: {
						// Same guards and service settings as pause, then the stop action.
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break;
					}
					case 18: {
						// Rewinds the track to the start. If the service holds this playlist it
						// seeks to 0 and the cached progress is cleared; otherwise only the cached
						// progress is cleared. The list is then redrawn so the row shows the
						// reset.
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
								}
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					}
					case 19: {
						// Deletes the cached copy, directly through the bound service or by a
						// DELETE start intent when it is not bound.
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								if (cacheService != null) {
									cacheService.deleteItem(playlistItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", playlistItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				// Track info: the item is remembered and the progress dialog shown;
				// onPrepareDialog for dialog 3 starts the actual lookup.
				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					playlistItem.type.isLiveStream();
					pendingItem = playlistItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292991_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the stopped state, for a manager-built playlist the last saved status decides
	 * the reload: EXPANDED starts a fresh expansion, SAVED reloads the file with a 86400000 ms
	 * (one day) age limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio292991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause sets it back to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the services and registers receivers for the visible period. The playback bind is
	 * skipped while one is bound or still under way, so a second connection is not opened before
	 * the first callback; the cache service is bound on every start and unbound in onStop. Each
	 * receiver is registered only while its field is null, and onStop nulls the field when
	 * unregistering, keeping the two paired. The final refresh uses whatever service reference is
	 * held at this point.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves the list scroll position and playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Releases what onStart took. A manager-built playlist is saved unless the manager is already
	 * saving or expanding, and the cache sync is cancelled because it reads the services and
	 * playlist from its background thread. Cached title and seek bar views are dropped so they are
	 * looked up again, and the refresh spinner is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio292991_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track info lookup and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info dialog state and lookup target so onCreate can restore them, plus the
	 * refresh menu flags, whether the playlist is manager-built, and the shown title. The dialog
	 * scroll is read from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Wires up the player. The local broadcast manager is fetched first because onStart registers
	 * receivers with it. Controls are inflated from a stub, buttons get this activity as click
	 * listener, saved fields are restored, and the playlist comes from one of three paths below.
	 * The theme tint is applied last so it reaches the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio292991_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = AppStrings.getSourceId(this);
		}
		boolean restoringTrackInfo;
		// A pending lookup means the info dialog was on its way, so this counts as restoring track
		// info even if the dialog was not yet showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// AutoPlayTrack picks a track to start once the playlist and service are ready; -1 when
		// the extra is absent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three cases. Manager idle and list expandable: a saved copy is loaded with a one-day age
		// limit, or 0 when the info dialog is shown or being restored. Manager idle and not
		// expandable: the list is built straight from the resource arrays in the bundled folder.
		// Manager busy: its broadcast will deliver the list, so only the flags are set and the
		// spinner started during an expansion.
		if (!Audio292991_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio292991_track_types, R.array.Audio292991_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio292991/playlist_775141_245788_292991";
				builder = builder.fromResources(this, R.array.Audio292991_track_files,
				 R.array.Audio292991_track_titles, R.array.Audio292991_track_descriptions,
				 R.array.Audio292991_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// On recreation these flags already came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio292991_track_types, R.array.Audio292991_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio292991_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Loads the content ad again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means no swatch colour was found, so the controls keep their background; the text colour
	 * is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the managed dialogs: id 2 is the track info dialog, whose view is kept in
	 * trackInfoView for onPrepareDialog to fill; id 3 is an indeterminate progress dialog shown
	 * while the info lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				{
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						};
					int okButtonLabel = android.R.string.ok;
					builder.setPositiveButton(okButtonLabel, listener);
				}
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the lookup and removes the dialog, so the next
				// showDialog(3) builds it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it copies the stored track info into
	 * the view; for dialog 3 it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					// Each info block is a heading, a divider line and a text; an empty or null
					// value hides all three so only known fields show.
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String infoTitle = trackInfoTitle;
						if (infoTitle == null || trackInfoTitle.length() <= 0) {
							infoTitle = getString(R.string.track_has_no_title);
						}
						titleText.setText(infoTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the new text has been laid out, so the saved
								// offset is applied against the full height of the content.
								scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else {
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
				}
				break;
			}
			case 3: {
				// Live streams use stream metadata, other tracks their tags. The stream is queried
				// only when hasNewHtml is true for its uri; otherwise empty metadata is shown at
				// once.
				final AudioItem infoItem = pendingItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						if (hasNewHtml(infoItem.uri)) {
							pendingItem = infoItem;
							final StreamInfoTask.DownloadListener listener = new Audio292991StreamInfoListener(this, infoItem);
							final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{infoItem.uri});
						}
						else {
							showTrackInfo(infoItem, ShoutcastMetadata.empty());
						}
					}
					else {
						pendingItem = infoItem;
						// The lookup calls back with the tags, or null when none were read, and
						// the result is moved to the main thread before dialogs are touched. A tag
						// title replaces the playlist title only when non-empty, and with no tags
						// the artist, album and year become empty strings so their blocks are
						// hidden.
						final TrackInfoListener listener = new TrackInfoListener() {

								@Override
								public void onTrackInfo(final TrackInfo tags) {
									infoTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {

												@Override
												public void run() {
													removeDialog(3);
													String mediaTitle = infoItem.title;
													if (tags != null) {
														String tagTitle = tags.title;
														trackInfoTitle = tagTitle != null && tagTitle.length() > 0 ? tagTitle : mediaTitle;
														trackInfoArtist = tags.artist;
														trackInfoAlbum = tags.album;
														trackInfoYear = tags.year;
													}
													else {
														trackInfoTitle = mediaTitle;
														trackInfoArtist = "";
														trackInfoAlbum = "";
														trackInfoYear = "";
													}
													trackInfoShoutcast = "";
													trackInfoDescription = infoItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(2);
													hasNewHtml(infoItem.uri);
												}
											});
									}
								}
							};
						// Bundled tracks open as asset file descriptors under the playlist folder,
						// or the default folder without a playlist; an empty folder uses the uri
						// as the path. For uri "a.mp3" and folder "F" the path is "F/a.mp3".
						if (infoItem.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							infoTask = assetInfoTask;
							try {
								String uri = infoItem.uri;
								String folder = (playlist != null) ? playlist.folder : "Audio292991/playlist_775141_245788_292991";
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								// A missing asset ends the wait: the pending state is cleared and
								// the progress dialog removed on the main thread, without the info
								// dialog opening.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

											@Override
											public void run() {
												removeDialog(3);
											}
										});
								}
							}
						}
						else {
							// A track that is neither a live stream nor an asset has its uri read
							// in the background.
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{infoItem.uri});
						}
					}
				}
				else {
					// No item is pending, for example after the dialog was cancelled, so the
					// dialog is closed and the failure told on the next main-loop pass rather than
					// while it is still being prepared.
					if (handler != null) {
						handler.post(new Audio292991TrackInfoError(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the options menu. The refresh item stays only while refreshNeeded is set; keeping its
	 * reference lets startRefreshAnimation spin it, and a spin requested before the menu existed
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnOptions) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			// Without the item, later refresh requests only set refreshSpinning.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens, so changes made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share: while the service has a prepared track, its now-playing text (unless it is the
	 * no-track placeholder) and, for a remote track, its uri make up the message; otherwise the
	 * playlist's current item is described; with neither, the message names the app.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					 nowPlayingText.equals(getString(R.string.no_track)) == false) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppStrings.getName(this, sourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// A manual refresh saves the playback state, then rebuilds the playlist through
				// the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat entries are handled only while a playlist exists; otherwise the
				// superclass receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (handled == false) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills a track's long-press menu. Each item uses the row position as id and the action as
	 * group, matching how onContextItemSelected decodes them; the info entry (group 6) appears
	 * only when the row has an item, and the ring tone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Handles the player buttons; service actions are sent as start intents to the service's own
	 * class.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Play gives the service this playlist, then starts from its current index (0
				// without a playlist).
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						startIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
						startService(startIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev: {
					// If the service holds this playlist the step goes through it; otherwise only
					// the local current index moves and the list is redrawn to show it.
					if (isPlaylistPlaying()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlaylistPlaying()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle: {
					// The shuffle indicator toggles between its two modes; the repeat indicator
					// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastHtml; a null uri gives false.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Receives stream metadata, or empty metadata when no query was made. The lookup state is
	 * cleared at once and the dialog swap posted to the main thread: the progress dialog is
	 * removed, the fields are filled, and the info dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final Runnable runnable = new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
						applyStreamInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						hasNewHtml(item.uri);
					}
				};
			handler.post(runnable);
		}
	}

	/**
	 * Fills the info fields for a live stream. With real metadata the title becomes the track
	 * title, two line breaks and the current song, or just the track title when no song is
	 * reported, and the stream text lists status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. The empty metadata instance yields the title alone and no stream
	 * text. Artist, album and year are blanked.
	 */
	private void applyStreamInfo(AudioItem item, ShoutcastMetadata metadata) {
		String description;
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
			StringBuilder builder = new StringBuilder();
			builder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(eol);
			builder.append(getString(R.string.metadata_current_listeners,
			 Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
			builder.append(eol);
			builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
			builder.append(eol);
			builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
			builder.append(eol);
			builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
			description = builder.toString();
		}
		else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Row tap from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the chosen track current and asks the service to play it. The item is read through the
	 * adapter, so a position without an item only moves the index, and nothing is sent while no
	 * service reference is held. If the service is not bound, the play intent is also used to bind
	 * and the UI refresh is left to the connection callback.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A template playlist
	 * with the folder, stored modes and this class's name as id is handed over through the
	 * manager's static setter before the intent starts; the manager is told to save the result to
	 * the playlist file. The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner runs
	 * until then or until an expansion error.
	 */
	protected void expandPlaylist() {
		Context context = getApplicationContext();
		final Intent expandIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.EXPAND",
		 null, context, Audio292991_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio292991/playlist_775141_245788_292991";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio292991_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
		 R.array.Audio292991_track_files);
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
		 R.array.Audio292991_track_titles);
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		 R.array.Audio292991_track_descriptions);
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		 R.array.Audio292991_track_types);
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
		 "Audio292991_playlist.json");
		expandIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter once and reusing it after, then scrolls to
	 * the row saved by savePlaybackState. A requested track is tried once and then forgotten;
	 * otherwise track 0 plays only if autoPlayPending is set.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292991));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int previousIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(previousIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Precedence makes this stopped OR (paused AND different list): a service paused
				// on this same list gives false and keeps its track, while one paused on another
				// list gives true and switches here.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences under a fixed file name, separate from the per-activity getPreferences file
	 * used for scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF by default. valueOf either returns a constant or throws,
	 * so the playlist and service fallbacks run only if no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies a repeat mode wherever it is held: the service, the local playlist, the indicator
	 * icon and the stored preference, then shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the secondary tint; ONE_TRACK swaps to the repeat-one icon, and both active modes
	 * use the primary tint. For ALL_TRACKS the second setColorFilter replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (mode) {
				case OFF: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the shuffle mode on both playlists. The local one is reshuffled on SHUFFLE; the
	 * service's copy is reshuffled only if its order then differs from the local one, so a list
	 * held in both places is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored shuffle mode, SEQUENTIAL by default, with the same fallback rule as
	 * getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current image; the other modes reset the shuffle
	 * icon with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls. With -1 the primary colour is the text colour of the toolbar
	 * theme when that attribute resolves; otherwise the given colour is used. The secondary colour
	 * starts equal to the primary and is derived from it through the theme; it goes to the shuffle
	 * and repeat indicators, everything else takes the primary.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, so it is in place when the intent runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.SAVE",
		 null, this, Audio292991_PlaylistManager.class);
		saveIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
		 "Audio292991_playlist.json");
		Audio292991_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to read the saved playlist file with maxAgeMillis as the age limit; the
	 * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to a fresh
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.action.LOAD",
		 null, this, Audio292991_PlaylistManager.class);
		loadIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
		 "Audio292991_playlist.json");
		loadIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service's list matches the activity's playlist field, the new list is
				// adopted directly. Otherwise it is adopted only if it is the same playlist as the
				// service's; a different one leaves the service untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing; otherwise the item is searched for in the new list,
					// first as an item and then by uri, leaving -1 when not found or nothing is
					// playing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the new list reflects it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound and the path it maps the stored name to exists.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Saves into this activity's own preferences: the first fully visible row as listIndex (0 when
	 * none is), which refreshList scrolls back to, plus the playlist's playback state name and
	 * current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist, whether playing, paused or stopped;
	 * controls and broadcasts use it to tell whether the service's track belongs to this list.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Without the menu item yet, only the request is recorded in refreshSpinning; with it, the
	 * item's action view is expanded and the flag cleared.
	 */
	private void startRefreshAnimation() {
		MenuItem menuItem = refreshMenuItem;
		if (menuItem == null) {
			refreshSpinning = true;
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
			refreshSpinning = false;
		}
	}

	/**
	 * Collapses the action view if the item exists and clears any recorded request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Puts the seek bar and elapsed time back to zero, looking up the seek bar again if onStop
	 * dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Blinking of the elapsed time runs through blinkHelper; stopBlinking also makes the time
	 * visible again, since the blink may have left it hidden.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs the controls with the service. When the service holds this list the bar is enabled;
	 * once prepared, its maximum becomes the duration and its progress the position (-1 from the
	 * service shows 0:00), and progressRunnable ticks every second while playing. The title is
	 * taken from the service only when none is shown yet or it is the no-track text. Otherwise the
	 * bar is disabled, times reset, the title set to no track and the list redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					String seekPosText;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						seekPosText = TimeFormat.format(seekPos);
					}
					else {
						seekBar.setProgress(0);
						seekPosText = "0:00";
					}
					setCurrentTime(seekPosText);
					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service holds this list; the time label
				// follows any user drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Keeps the text in statusText, which is saved across recreation and compared with the
	 * no-track string elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Shows pause only when playing and the service holds this list, and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * On connect the cache service is switched to audio_cache.dat, this screen's own cache file is
	 * merged into it and deleted, and a CacheSyncTask reconciles cache records with the playlist.
	 * Disconnect clears the bound flag and pendingBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				cacheService.changeCache("audio_cache.dat");
				cacheService.mergeAndDeleteCache("Audio292991_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio292991.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				pendingBinding = null;
			}
		};

	/**
	 * On connect the UI is refreshed and, if the service is paused on this list, the time blinks.
	 * If the service holds a non-empty list that is the same playlist, the activity adopts the
	 * service's instance; if it holds no list or an empty one, it gets this one; a different
	 * non-empty list is left alone. Any autoplay request is then carried out and the mode icons
	 * updated.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder iBinder) {
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
				serviceBound = true;
				refreshPlaybackUi();
				if (audioService != null && isPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null && audioService != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (playlist.isSameAs(newPlaylist)) {
							playlist = newPlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(newPlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				updateModeIndicators();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playback service's local broadcasts. All are ignored unless the service holds
	 * this screen's list, so a track from another list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
				// Preparing shows pause and zeroes the time; Stopped resets the bar and clears a
				// real title; Playing resyncs everything; Paused shows play and starts the blink.
				// The list is redrawn after any state change. valueOf throws if the state extra is
				// missing or unknown.
				String state = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
				intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the bar and label; 0 is used when the extra is absent.
					int seekPosition = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no-track string; a non-empty text is
				// blanked while the service is stopped and a real title is showing.
				String text = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Of the remaining actions only an error changes the screen, by showing its message as
			// the title.
			if (!"com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Listens for the ring tone service's result; neither the success nor the error action changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's load, expand, save and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The new list goes to the service only if a service is held and it has no list or the
			// same playlist, so a different list in the service is not replaced.
			boolean attachToService = true;
			if ("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				// Stored shuffle and repeat choices override whatever the loaded list carried; the
				// loaded list is then synced, shown and saved back to the playlist file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio292991_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list but without saving here, since the expand
				// request already asked the manager to save; the spinner stops even if no list
				// came back.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio292991_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenretro.sholawatupinipinoffline.Audio292991.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the screen, by stopping the spinner; save and
				// load errors and a missing status leave it as is.
				String status = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Each run flips the elapsed time between visible and invisible; BlinkController decides when
	 * runs happen.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {

				@Override
				public void run() {
					if (currentTimeView != null) {
						int visibility;
						if (timeVisibleToggle) {
							visibility = View.VISIBLE;
						}
						else {
							visibility = View.INVISIBLE;
						}
						currentTimeView.setVisibility(visibility);
						timeVisibleToggle = !timeVisibleToggle;
					}
				}
			});

	/**
	 * Ticks the seek bar and time label once a second; it reposts itself only while the service is
	 * playing, so pausing ends the loop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {

			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPos = audioService.getCurrentPosition();
						if (seekPos != -1) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormat.format(seekPos));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Reconciles cache records with the playlist on a background thread, reading the activity's
	 * fields directly. For each track with a record, a saved entry whose file is gone, or cannot
	 * be checked, loses its saved mark, and a DOWNLOADED entry becomes saved if its file is
	 * present and returns to NONE otherwise. With a service, queued tracks start downloading when
	 * online, tracks marked playing or streaming that are not the service's current item become
	 * STOPPED, and the current item gets PLAYING, STREAMING or PAUSED. The loop stops early on
	 * cancel.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio292991 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// File checks run only while storage is available. Without them, saved and downloaded
				// entries are marked as not saved and not downloaded.
				boolean checkFiles = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean isMatching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is compared in place
					// of its current item.
					AudioItem serviceItem = isMatching ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
						AudioItem playlistItem = activity.playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentItem = AudioItem.areSame(playlistItem, serviceItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									// With storage unavailable checkFiles is false, so the saved
									// mark is cleared even if the file exists.
									if (!(checkFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start only when online, and live streams or items
								// that cannot be cached are not started.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadItem(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isMatching || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isMatching && isCurrentItem) {
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									}
									else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped current item keeps its cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, playingState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; entries left unchanged skip the
					// changed flag.
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
						AudioItem playlistItem = activity.playlist.getItem(trackIndex);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (checkFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws on the main thread only when the sync changed a record and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
