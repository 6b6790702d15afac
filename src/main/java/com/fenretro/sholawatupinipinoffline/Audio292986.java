/*
 * Presents a track list with playback controls and per-track actions for info, sharing, sound
 * settings and offline caching. The list is either built straight from resource arrays or obtained
 * from Audio292986_PlaylistManager, which loads, expands and saves it in the background and
 * answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop saves the list,
 * unbinds and unregisters them. When the activity and AudioService describe the same list, they
 * share one Playlist instance, so index and playback state stay common. Shuffle and repeat modes
 * live in shared preferences, which the getters consult first.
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
 * Shows a list of audio tracks with player controls,
 * and a context menu for each track.
 */
public class Audio292986 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /* Dialog ids. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, because
     * onPrepareDialog launches the task for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /* Context menu groups. */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    /**
     * These become MenuItem group ids in onCreateTrackMenu and are switched on in
     * onContextItemSelected. RINGTONE, NOTIFICATION and ALARM also serve as request codes for the
     * storage permission request, so onRequestPermissionsResult can tell the wanted sound type
     * from the code alone; changing a value means keeping both switches in step.
     */
    private static final int TRACK_INFO = 6;
    /* Request code for writing settings (in onActivityResult) */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed to requestPlaylistLoad as the maximum age
     * of the saved playlist file; onCreate passes 0 instead when a track info dialog is being
     * restored.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * The list shown in the RecyclerView. It is replaced wholesale when the playlist manager
     * broadcasts a loaded or expanded list, and swapped for the service's instance in
     * onServiceConnected when isSameAs matches. It may be null until the first list arrives, so
     * its users check it first.
     */
    private Playlist playlist;
    /**
     * Track whose info is being fetched. It is non-null from the TRACK_INFO menu choice until
     * showTrackInfo or a failure clears it, saved under "GettingTrackInfo" so a recreated activity
     * resumes the fetch, and read by onPrepareDialog to decide what to fetch.
     */
    AudioItem pendingItem;
    /**
     * Index given to AppStrings.getName for the fallback share text; -1 until onCreate fills it
     * from AppStrings.getSourceId.
     */
    int stationIndex = -1;
    private boolean retainingConfig;
    /* Track to play as soon as the list gets loaded. */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
     * the asset failure path use it to run dialog changes there, whatever thread the info listener
     * reports on.
     */
    private final Handler handler = new Handler();
    /**
     * Current phase of the paused-time blink, flipped by the blinker on each tick.
     */
    private boolean blinkOn = false;
    /* Our pending track, when asking for permission to set as ringtone. */
    private int pendingType = -1;
    /**
     * -1 in both means nothing is pending. They carry the request across the explanation dialog,
     * the system permission prompt and the write-settings screen, and are reset to -1 on each
     * cancel, denial or completion.
     */
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /* To change toast text instead of making a new one, save it here. */
    private Toast toast = null;
    /* Whether to show each item on the track context menu. */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * ARGB colors, translucent white until applyThemeColors replaces both from the toolbar theme
     * or swatch. The shuffle and repeat icons take activeColor when on and inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind already
     * issued, so onStart does not bind a second time while the connection is still pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int rotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is non-null while registered with broadcastManager: onStart creates and
     * registers it if null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheLoader cacheRequest;
    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so the next
     * start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /* Spinner animation for "playlist manager is working". */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private ImageButton playButton, pauseButton;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when Playlist.isExpandable finds the resource lists need the manager to expand them; it
     * gates saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and autoPlayTrack is unset, the first track starts once both a playlist and the
     * service are available.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track info dialog. setTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog shows each non-empty one in its own
     * section.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Background metadata task for pendingItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Address of the live stream whose status page last gave no info; isHtmlChanged compares
     * against it to skip refetching. Volatile, so a value written from another thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; its OK button or cancel clears it, and it is saved so the
     * dialog can be reshown.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private CacheSyncTask syncTask;

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the pause blink,
     * reconciles the two playlists, then performs any deferred autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The null checks that follow allow audioService to be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty list that isSameAs ours, the
                // activity adopts the service's instance and keeps its index and state. If the
                // service has no list or an empty one, it is given ours. If it holds some other
                // non-empty list, that list is left untouched. In the first two cases autoplay is
                // turned off and the start position reset.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoPlayTrack from the launching intent wins over autoPlayPending,
                // which starts track 0. Both are cleared after use, so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are set from the stored modes even when no playlist has arrived yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound on each onStart and released in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared cache file, then folds the entries of this
            // activity's own cache file into it and deletes that file. The sync task runs
            // afterwards, so it sees the merged entries.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio292986_cache.dat");
            syncTask = new CacheSyncTask();
            // Must be set before execute, because doInBackground reads the activity's playlist and
            // services from a worker thread.
            syncTask.activity = Audio292986.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /* Blinks the current time while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Update the seekbar while we're playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so pausing or
            // stopping ends the loop, and refreshPlaybackUi starts it again. A position of -1
            // means the service has none, and the time shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Describe the given item to the user:
     * Title (Album, Artist, Year), followed by the address if it's a URL.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumFound =
                        ((album != null) && album.length() > 0);
                boolean artistFound =
                        ((artist != null) && artist.length() > 0);
                boolean yearFound = ((year != null) && year.length() > 0);
                // Worked example: title "Song", no album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only a year it is "Song (1999)". Commas appear only between
                // parts that are present, and no parentheses are added when all three are empty.
                if (albumFound || artistFound || yearFound) {
                    text += " (";
                    if (albumFound) {
                        text += album;
                        if (artistFound) {
                            text += ", " + artist;
                        }
                        if (yearFound) {
                            text += ", " + year;
                        }
                    } else {
                        if (artistFound) {
                            text += artist;
                            if (yearFound) {
                                text += ", " + year;
                            }
                        } else if (yearFound) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // A shareable URL follows after a space. When the title is missing, the URI alone
                // is used instead. Whatever the text, the result is wrapped in the listening_to
                // format.
                if (item.hasShareableUrl()) {
                    text = text.length() > 0 ? text + " " : text;
                    text += item.uri;
                }
            } else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, text));
    }

    /**
     * Set a track as ringtone, notification or alarm sound
     * once we have permission to write to external storage.
     */
    private void setSoundWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        // The request code used below is the sound type (1, 2 or 3), which
        // onRequestPermissionsResult switches on; pendingIndex supplies the track when the answer
        // arrives.
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, permissions[0]) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // request is made only on OK; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio292986.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: /* cancel */
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            /* Here we already have permission, so carry on. */
            switch (type) {
                case RINGTONE:
                    setRingtoneForTrack(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtoneForTrack(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtoneForTrack(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here ends the pending request, since the work has already gone to
            // setRingtoneForTrack.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist,
     * unless it's older than the given age.
     */
    private void requestPlaylistLoad(long expiryTimeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
        // installs the list on the first and falls back to expandPlaylist on the second.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.LOAD",
                null, this, Audio292986_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio292986_playlist.json");
        intent.putExtra(
                "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillis);
        startService(intent);
    }

    /* Fill in the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata result) {
        String shoutcastText;
        // result is compared by reference with ShoutcastMetadata.empty(), so only a metadata
        // object other than that instance produces the status block: online state, listeners,
        // peak, maximum and bitrate, one per line.
        if ((result != null) && (result != ShoutcastMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The stream's current song goes under the item title after a blank line.
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText =
                    getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + nl +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections; only the
        // title, the status block and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        // Cleared at once, before the posted step runs, so a state save in between no longer
        // records the fetch as pending.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown, and
                    // onPrepareDialog reads the fields set just before showDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            // SEQUENTIAL and unknown modes get the plain icon with inactiveColor; SHUFFLE keeps
            // whatever drawable is set and only takes activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode on our playlist and the service's,
     * and save it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Our list is shuffled first. The service's list is shuffled only when we have no list
            // or its order differs from ours, so one that already matches our new order is left as
            // it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceTrackList = null;
        if (audioService != null) {
            serviceTrackList = audioService.getPlaylist();
        }
        if (serviceTrackList != null) {
            serviceTrackList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) ? true : !serviceTrackList
                            .hasSameOrder(playlist))) {
                serviceTrackList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE; getShuffleMode reads this first, so it is what the
                // icon, the toggle and the menu reflect. commit writes synchronously before
                // returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            int color;
            // OFF gets the plain repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the
            // plain icon; the last two end tinted with activeColor.
            switch (mode) {
                case OFF:
                    b.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode on the service and our playlist,
     * and save it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            // The service's mode goes through its setter, while our playlist's field is written
            // directly. The mode is stored under REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Returns true if we can write settings, i.e.,
     * set as ringtone, notification, or alarm.
     */
    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the separate write-settings grant; earlier
        // versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Show a dialog explaining why we need a permission.
     * The OK and Cancel buttons both go to okListener.
     */
    private void showPermissionDialog(final String message,
             final DialogInterface.OnClickListener okListener,
             final DialogInterface.OnCancelListener cancelListener) {
        // Because both buttons share okListener, it has to switch on which; dismissing by back or
        // an outside touch reaches only cancelListener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Show either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its list is ours; while
        // another activity's list plays, the play button shows.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        int visibility;
        if (playButton != null) {
            visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /* True unless this address is the last one that gave no stream info. */
    private boolean isHtmlChanged(String url) {
        // A null address counts as unchanged.
        return url != null && !url.equals(lastBadHtml);
    }

    /* True if the cached file with this name exists. */
    private boolean isCachedFileValid(String fileName) {
        // Only existence is checked, and only while cacheService is bound; without it every file
        // counts as invalid.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ask the user to let us write system settings,
     * then open the system settings for this app.
     */
    private void requestWriteSettingsAccess(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        // pendingType and pendingIndex are stored first because the user comes back through
        // onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which resumes through
        // setSoundWithPermission.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                final String pkg =
                                        "com.fenretro.sholawatupinipinoffline";
                                // The package: URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:" + pkg));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: /* cancel */
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * After we load the track list, hand it to the AudioService
     * so it plays from the same list.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list, the new one is simply handed over. If the service's list
            // matches ours, the new list takes over. If it matches neither ours nor the new one,
            // the method returns and the service keeps its own list.
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the one the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI; for example, a track at index 3 in
                    // the old order and 7 after reload becomes index 7.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if (currentPlayingItem != null) {
                            currentIndex = playlist.indexOf(currentPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the adapter and the saved
                // state reflect what is actually playing.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queuing several toasts;
     * empty or null text shows nothing.
     */
    private void showToast(String title) {
        if ((title != null) && (title.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    /**
     * Set colors for the player controls; -1 means use the toolbar theme's color.
     */
    private void applyThemeColors(int swatchRgb) {
        // -1 means no swatch. activeColor then comes from the toolbar theme's text color, or stays
        // as it was if the theme attribute is missing.
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchRgb;
        }
        // inactiveColor defaults to activeColor and becomes the theme's secondary text color,
        // derived from it, when the toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView e = (TextView) findViewById(R.id.track_title);
        if (e != null) {
            e.setTextColor(activeColor);
        }
        e = (TextView) findViewById(R.id.time_current);
        if (e != null) {
            e.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later retint them for the current mode.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        e = (TextView) findViewById(R.id.time_total);
        if (e != null) {
            e.setTextColor(activeColor);
        }
    }

    /**
     * Start SetRingtoneService to set the selected track
     * as the given sound type.
     */
    private void setRingtoneForTrack(int index, final int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and a phone radio for ringtones. Each failure shows a long toast and stops.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    /* Live streams can't be set as sounds. */
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the asset folder and the RingtoneManager
                    // type; its RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver.
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra(
                            "com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra(
                            "com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneService.putExtra(
                            "com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneService);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Tell the AudioService to play from the given position in our list.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on our list before the service gets it, so the service starts from
            // that track. The item comes from the adapter, so a missing adapter or item ends the
            // call with nothing played.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, (audioService.getClass()));
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Cleared so the title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // If the service is not bound yet, binding here lets onServiceConnected refresh the
            // controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int id;
        // Maps RingtoneManager types to a label. Any other value throws IllegalArgumentException,
        // so callers pass only those three types.
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE):
                id = R.string.ringtone;
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                id = R.string.notification_sound;
                break;
            case (RingtoneManager.TYPE_ALARM):
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (getString(id));
    }

    /**
     * Set the track title in the player controls.
     */
    private void setTrackTitle(String status) {
        // statusText is stored before the view lookup, so it is kept and saved even while the
        // controls are not inflated.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Ask the playlist manager service to expand the track list
     * from the resources and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio292986_PlaylistManager.class);
        // The expander carries only the folder, source, modes and id; the manager reads the track
        // data from the four resource arrays named in the extras. The built list goes through the
        // manager's static current playlist, and SAVE_AFTER_EXPANDING has the manager write it to
        // the JSON file as well.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio292986/playlist_775141_245788_292986";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio292986_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292986_track_files);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292986_track_titles);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292986_track_descriptions);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292986_track_types);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio292986_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * Show the current playlist in the list, restore the scroll position
     * and start any pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new list, so the RecyclerView
        // keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio292986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the activity-private preferences, separate from getPrefs, where savePlaybackState
        // stored the first visible row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another list. A service that is playing, or paused on this same
                // list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the intent's track is tried only once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file holding the shuffle and repeat modes; the scroll position uses
        // getPreferences instead.
        return getSharedPreferences(
                "com.fenretro.sholawatupinipinoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException
            // for a name that is not a RepeatMode and does not return null, so the fallbacks below
            // run only when getPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Save the scroll position of the track list and the player state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
            // that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are written only when a list exists.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Returns true when the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Playback controls and the service receiver are gated on this, so another activity's
        // playback does not drive these controls.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none, which hides the ringtone action and blocks setting a ringtone.
        return (tm == null) ? true :
                ((tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false);
    }

    private void startRefreshSpinner() {
        // If the menu item is not created yet, only the request is recorded; onCreateOptionsMenu
        // calls back here once it finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared unconditionally, so a stop that comes before menu creation cancels a deferred
        // start.
        refreshSpinning = false;
    }

    /**
     * For the player controls,
     * get the seekbar and make sure it has the right
     * set of values and callbacks.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Not bound, or the service plays another list: the controls reset to 0:00 and
            // no_track, and the blink stops.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Duration and position are queried only once the service says its player is
                // prepared; before that, only the progress is zeroed.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no meaningful
                    // title is shown, so a message set from an ERROR broadcast stays.
                    if ((trackTitleView == null) || (statusText == null)
                              || statusText.equals(getString(
                                        R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(maxTime != -1 ? TimeFormat.format(maxTime) : "0:00");
                    // Starts the progress loop, which progressUpdater keeps reposting while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when this list is playing; the time text follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Ask the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.action.SAVE",
                null, this, Audio292986_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio292986_playlist.json");
        // The list reaches the manager through its static current playlist, not through the
        // intent, so it must be set before startService.
        Audio292986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking and show the current time.
     */
    private void resetStatusBlink() {
        if ((blinker != null) && (this.currentTimeView != null)) {
            blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each menu item carries the track index as its item id and the action as its group id,
        // which onContextItemSelected decodes. Track info appears only for a non-null item, and
        // the ringtone action only on a device with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292986_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access was granted, the pending request goes
        // through setSoundWithPermission, which may still ask for storage permission; if not, the
        // pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            /* If the user granted the access, carry on with the pending request. */
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands our list to the service and asks it to play the current index, or 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, (audioService.getClass()));
                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, (audioService.getClass()));
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, (audioService.getClass()));
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays our list, prev and next go to the service. Otherwise only our
            // list's current index moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            /* Toggle shuffle mode. */
            Playlist.ShuffleMode currentShuffleMode =
                    getShuffleMode();
            // The toggle reads the stored mode, so the preference rather than the in-memory list
            // decides the next state.
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            /* Cycle repeat mode: Off > One track > All tracks > Off. */
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Run the selected action from the item's menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 marks an item that is not from the track menu, and it is passed to
        // super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        if (type == TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingItem = trackItem;
                    // Showing the progress dialog triggers onPrepareDialog, which starts the fetch
                    // for pendingItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (type) {
            case RINGTONE:
                // Sound actions need write-settings access first; once that is granted,
                // setSoundWithPermission handles the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE, index);
                    } else {
                        requestWriteSettingsAccess(RINGTONE, index);
                    }
                }
                return true;
            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAccess(NOTIFICATION, index);
                    }
                }
                return true;
            case ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM, index);
                    } else {
                        requestWriteSettingsAccess(ALARM, index);
                    }
                }
                return true;
            case SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String text = describeNowPlaying(shareItem);
                            // Falls back to the station name when the description is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppStrings.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11: /* download to the cache, then play */
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent with a fresh IdGenerator
                        // request code, since PendingIntents that differ only in extras are
                        // matched as the same one. It carries the track index, playlist id,
                        // manager prefix, title and a pending load intent for this list's JSON
                        // file, and the cache service fires it once the download finishes.
                        int playCode = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = cacheItem.title;
                        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio292986_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent =
                                Audio292986_PlaylistManager.createLoadIntent(
                                        this, "Audio292986_playlist.json");
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent playAfterCachePendingIntent =
                                PendingIntent.getService(this, playCode, intent, 0);
                        if (playAfterCachePendingIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts it and carries the same play intent.
                            if (cacheService != null) {
                                cacheService.download(
                                        cacheItem.uri, false, true, playAfterCachePendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                        cacheItem.uri);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT",
                                        playAfterCachePendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only if PendingIntent.getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12: /* download to the cache */
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    // Only cacheable, non-live items are queued. The bound service is used if
                    // present; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(cacheItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                cacheItem.uri);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13: /* cancel download */
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15: /* play */
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: /* pause */
                // Pause and stop act only when the service plays our list and the chosen track is
                // its current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, (audioService.getClass()));
                    startService(intent);
                    return true;
                }
                return true;
            case 17: /* stop */
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, (audioService.getClass()));
                    startService(intent);
                    return true;
                }
                return true;
            case 18: /* restart from the beginning */
                // If the track is current in the service, it seeks to 0. In either case, with the
                // cache service bound, the saved progress for that URI is reset to 0, and the rows
                // redraw only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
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
                return true;
            case 19: /* delete cached file */
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                cacheItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio292986_activity_title);
        // The music controls are inflated from the stub before any control lookups, since the
        // buttons live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton b = (ImageButton) findViewById(
                R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field for saving and restoring the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = AppStrings.getSourceId(this);
        }
        /* True if a track info dialog was showing or being fetched. */
        boolean restoringTrackInfo;
        // Restores the track info dialog state; a saved pendingItem means a fetch was in progress
        // and also counts as restoring.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, if present, names the track to start once the list and the service
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable list is loaded from the saved file,
        // with a one-day maximum age normally and 0 when track info is showing or being restored.
        // Otherwise the list is built straight from the resource arrays and shown at once.
        if (!Audio292986_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio292986_track_types,
                            R.array.Audio292986_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(
                        !showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio292986/playlist_775141_245788_292986";
                builder = builder.fromResources(this, R.array.Audio292986_track_files,
                       R.array.Audio292986_track_titles,
                       R.array.Audio292986_track_descriptions,
                       R.array.Audio292986_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // A load is already under way. A fresh start works out expandability itself, while a
            // restore keeps the saved flags, and the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio292986_track_types,
                                R.array.Audio292986_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio292986_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded at creation.
            rotation = display.getRotation();
        }
        // Toolbar theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so it is rebuilt for the next request.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return (dialog);
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return (super.onCreateDialog(id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);
        // Share goes to the action bar with an icon, or is removed from the menu.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needRefreshAction is set, and a deferred spinner start
        // happens here once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any outstanding fetch and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus a shareable URL when
                // its player is prepared, then a description of our current item, then the station
                // name.
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so super.onOptionsItemSelected also runs
                // for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            (audioService.getClass())));
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return (result);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on each pause.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider and text only for a non-empty
            // value and hides all three otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    titleView.setText(((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle : getString(
                                    R.string.track_has_no_title));
                }
                /* Artist */
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                /* Album */
                v = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                /* Year */
                v = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                /* Shoutcast results */
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                /* Description */
                v = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        /* Restore the saved scroll position. */
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, for example after a cancel, the progress dialog is removed and
            // the failure told in a posted step. It cannot be removed while the system is still
            // preparing it.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio292986TrackInfoError(this));
                }
                return;
            }
            // A live stream's status page is fetched through StreamInfoTask with an
            // Audio292986MetadataListener, unless the address matches lastBadHtml; in that case
            // the dialog opens at once with empty metadata.
            if (item.type.isLiveStream()) {
                /* Live streams: read the stream's status page. */
                if (isHtmlChanged(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask.DownloadListener listener =
                            new Audio292986MetadataListener(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, ShoutcastMetadata.empty());
                return;
            }
            pendingItem = item;
            /* Read metadata from the audio file. */
            StreamInfoTask.DownloadListener listener =
                    new StreamInfoTask.DownloadListener() {
                        @Override
                        public void onMetadata(final ShoutcastMetadata result) {
                            showTrackInfo(item, result);
                        }
                    };
            // For non-live items, assets are read locally by AssetInfoTask and anything else by
            // RemoteInfoTask on the URI; both report through the same listener to showTrackInfo.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                infoTask = assetTask;
                try {
                    String name = item.uri;
                    String folder = (playlist != null) ? playlist.folder : "Audio292986/playlist_775141_245788_292986";
                    // The asset path is folder/name; for example, folder "music" and name "a.mp3"
                    // give "music/a.mp3". An empty or null folder leaves the name alone, and the
                    // default folder applies only when there is no playlist.
                    String path = (folder != null) && !"".equals(folder) ? folder + "/" + name : name;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException ex) {
                    // When openFd fails, the fetch is abandoned and an error dialog replaces the
                    // progress dialog in a posted step.
                    ex.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String msg = getString(R.string.
                                                error_could_not_open_filename_for_reading,
                                        item.uri);
                                showStandardDialog(
                                        R.string.error_could_not_get_track_info, msg);
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                return;
            }
            /* Read our track info from a remote source. */
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat items from the stored modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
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
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types passed by setSoundWithPermission. A grant runs
        // setRingtoneForTrack for pendingIndex, and a denial does nothing; the pending pair is
        // cleared in every case.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, coming back from the background rereads the manager's status: an
        // EXPANDED list is expanded again, and a SAVED one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                    Audio292986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outsta) {
        super.onRestoreInstanceState(outsta);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outsta) {
        super.onSaveInstanceState(outsta);
        // Keys must match the ones read in onCreate; the scroll position is captured from the live
        // dialog only while it is showing.
        if (pendingItem != null) {
            outsta.putParcelable("GettingTrackInfo", pendingItem);
        }
        outsta.putString("LastBad7Html", lastBadHtml);
        outsta.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v;
            if ((v = trackInfoView.findViewById(R.id.scrollview)) != null) {
                trackInfoScrollY = v.getScrollY();
                outsta.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outsta.putString("TrackInfoTitle", trackInfoTitle);
        outsta.putString("TrackInfoAlbum", trackInfoAlbum);
        outsta.putString("TrackInfoArtist", trackInfoArtist);
        outsta.putString("TrackInfoYear", trackInfoYear);
        outsta.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outsta.putString("TrackInfoDescription", trackInfoDescription);
        outsta.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outsta.putBoolean("NeedRefreshAction", needRefreshAction);
        outsta.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outsta.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // playerConnection is bound only when neither bound nor requested. The cache service is
        // bound on each start, since onStop releases it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // process reach them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls refresh now, and a pending bind refreshes them again on connect.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only for expandable lists, and only when the manager is not already
        // saving it.
        if (playlistExpandable && (!Audio292986_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            // The sync task is cancelled; its loops check isCancelled between tracks.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // A light swatch color tints the controls' background, and the dark one, or -1, goes to
        // applyThemeColors.
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout layout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to playlist manager broadcasts: a loaded or expanded list replaces ours, a missing
     * saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, so it tells whether the service had no
                // list or held the previous one; only then is the new list pushed to the service
                // below.
                boolean audioServiceOwnsThisPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist loaded = Audio292986_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (audioServiceOwnsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioServiceOwnsThisPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist expanded = Audio292986_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioServiceOwnsThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no list came back.
                stopRefreshSpinner();
            } else if (!"com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the track title and seek bar when the audio service
     * reports a change for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another activity's playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra(
                        "com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes progress; Stopped zeroes progress
                // and blanks the title unless it shows no_track; Playing refreshes all controls;
                // Paused starts the time blink. The rows redraw after each state change.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent.getStringExtra(
                        "com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and a real title is already shown.
                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's item states in line with the playlist
     * and the player, then refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads its playlist, services and file
         * check from a worker thread.
         */
        Audio292986 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage and network availability are sampled once for the whole pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean usingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no track of ours counts as current.
                    AudioItem currentItem = usingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = AudioItem.areSame(trackItem, currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // The ternary is 1 only when storage is available and the file
                                    // exists, and a saved item failing that is marked unsaved. For
                                    // example, storage present but the file deleted gives 0, which
                                    // clears saved.
                                    if ((storageAvailable && activity.isCachedFileValid(cacheItem.fileName) ? 1 : 0) == 0) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((storageAvailable && activity.isCachedFileValid(cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume when online, and PLAYING or STREAMING
                                // marks left on tracks that are not the service's current one
                                // become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!usingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, its mark is
                            // left as it is.
                            if (usingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and downloaded flags are
                    // reconciled against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if ((storageAvailable && activity.isCachedFileValid(cacheItem.fileName) ? 1 : 0) != 0) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((storageAvailable && activity.isCachedFileValid(cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
