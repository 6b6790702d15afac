/*
 * Runs the playlist screen: it lists audio tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps download and playback markers for each
 * track. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each step. The playlist is either built at once from resource arrays or requested from
 * Audio293012_PlaylistManager through LOAD, EXPAND and SAVE intents; results come back through
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. Playback state flows
 * back through AudioServiceReceiver and a one-second polling runnable, which drive the seek bar,
 * times, title and play/pause buttons. Shuffle and repeat modes are stored in shared preferences
 * and applied to both lists. Ringtone-type menu actions pass a write-settings step and a
 * storage-permission step before reaching SetRingtoneService, and track info uses two managed
 * dialogs that hand off through the trackInfo fields.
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

/**
 * Implements the button-click and row-menu listener interfaces itself. The same instance is
 * therefore passed to PlaylistAdapter as both listeners and also receives clicks from every
 * music-control button.
 */
public class Audio293012 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the playback service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR local broadcasts, and unregistered in onStop. It
     * updates the music controls only while the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped so that playback started from elsewhere
            // does not overwrite these controls. isPlayingThisPlaylist is also false while no
            // service reference is held.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra(
                        "com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name. A missing or unknown state extra makes it
                // throw instead of reaching the default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // A new track is loading. The handler shows the track's text, switches to the
                    // pause button, stops the paused blink and resets the position to 0:00 until
                    // POSITION_CHANGED or polling moves it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateSeekBarUi reads the duration, position and title from the service and
                    // restarts the one-second progress polling while playback runs.
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // While playback is paused, the current-time text blinks. The stopBlink call
                    // in every other state handled here makes the text visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it may need to be found again
                        // here before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clears the title after a stop, unless the title already shows the
                        // no-track text; that text is left in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every handled state change, so the list reflects the
                // new playback state of its tracks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {

                // The service pushes position updates here. The value goes straight to the seek
                // bar and is formatted with TimeFormat for the current-time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no-track string. A non-empty text is blanked
                // when the service is stopped and the title is not already the no-track string,
                // which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                // An error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }

    }

    /**
     * Receives the results of the playlist manager's work. The manager takes LOAD, EXPAND and SAVE
     * requests from startPlaylistLoad, expandPlaylist and savePlaylist, and hands the built list
     * back through its static current playlist, which this receiver reads.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // createPlayer is decided before the playlist field is replaced. Because && binds
                // tighter than ||, it is false when there is no service, or when the service holds
                // a list that is not this one. For example, a service whose list is null gives
                // true, so the loaded list is installed as the service's list below.
                boolean createPlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    createPlayer = false;
                }
                // Repeat and shuffle come from shared preferences and are copied onto the new
                // list. A reloaded playlist therefore keeps the user's current modes rather than
                // the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio293012_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, because syncServicePlaylist compares the
                    // service's list both against this field and against its argument.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager. onStop saves it
                    // again only for expandable lists, and only when no save is already running.
                    savePlaylist();
                    if (createPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarUi();
                    // If playback of this list was already paused when the screen came up, the
                    // current-time display resumes blinking.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays and
                // expanded. The result comes back to this receiver as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same steps as PLAYLIST_LOADED, but without savePlaylist or a seek bar
                // refresh. The expand request already asks the manager to save after expanding.
                boolean createPlayer = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    createPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio293012_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (createPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the refresh progress whether or not a list came back with the broadcast.
                collapseRefreshAction();

            } else if ("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    // Only an expansion error changes the screen here, by ending the refresh
                    // progress. Load and save errors, and a broadcast without a status, leave the
                    // screen unchanged.
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with current playback. It returns whether it changed anything, so
     * onPostExecute knows whether to redraw the list. host must be set before execute:
     * cacheConnection sets it right after the cache service connects, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio293012 host;

        @Override
        protected final Object doInBackground(
                Object[] arg0) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // File existence is only checked while storage is available. Otherwise "exists" is
                // always false, so saved items are marked unsaved and DOWNLOADED items are reset to NONE.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isOnline();
                // With a playback service reference, the pass also restarts queued downloads and
                // corrects playing and streaming markers. Without one, only file existence is
                // reconciled.
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist
                            .isSameAs(host.audioService.getPlaylist());
                    // When the service is playing another list, each item is compared against
                    // AudioItem.empty(), so current stays false for every item here.
                    AudioItem currentItem = samePlaylist ? host.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each iteration so that cancel(true) from onStop ends the loop
                        // early. Changes already made stay in the cache service.
                        if (isCancelled())
                            break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = AudioItem.areSame(item, currentItem);
                            // Cache records are keyed by uri. Items without a record skip the
                            // reconciliation and only get the playback-status update further down.
                            if (host.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = host.audioCacheService
                                        .getCacheItem(key);
                                // A saved item whose file no longer exists is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean exists = wifi && host.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        host.audioCacheService.setItemSaved(key,
                                                false);
                                        changed = true;
                                    }
                                } else {
                                    // An unsaved item in the DOWNLOADED state is marked saved if
                                    // its file exists, or reset to NONE if not. Either way the
                                    // list needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = wifi && host.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            host.audioCacheService.setItemSaved(
                                                    key, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(
                                                    key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are passed to downloadItem only while online, and
                                // only when they can be cached and are not live streams. This step
                                // alone does not set changed.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on any item other than the
                                    // service's current track of this list is stale, so it is
                                    // reset to STOPPED.
                                    if (!samePlaylist
                                            || !current) {
                                        host.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. In any other service state the item is
                            // skipped by continue, and this step does not set changed.
                            if (samePlaylist && current) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(
                                                key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemStatus(
                                                key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, a saved item whose file exists, or an unsaved
                    // item in any state but DOWNLOADED, reaches continue. Only real corrections
                    // therefore set changed.
                    int size = host.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (host.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = host.audioCacheService
                                        .getCacheItem(key);
                                if (cacheItem.saved) {
                                    boolean exists = wifi && host.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        host.audioCacheService.setItemSaved(key,
                                                false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = wifi && host.cachedFileExists(cacheItem.fileName);
                                        if (exists) {
                                            host.audioCacheService.setItemSaved(
                                                    key, true);
                                        } else {
                                            host.audioCacheService.setItemStatus(
                                                    key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService cacheService = host.audioCacheService;
                }

            }
            // The flag travels as an Object through the raw AsyncTask and is cast back to Boolean
            // in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when the task was not cancelled and something changed;
            // recyclerView may already be gone by then.
            if (!isCancelled() && changed.booleanValue()
                    && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR local broadcasts,
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for an item. It takes the title, adds the artist, album and year in
     * parentheses joined by commas, appends the uri for remote items, and wraps the whole in the
     * listening_to format. For example, title "Song" with artist "A" and album "B" gives "Song (A,
     * B)", and with only album "B" it gives "Song (B)". An item with no title uses its uri
     * instead.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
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
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // A remote track gets its uri appended after a space, so the shared text also says
                // where the stream is.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        Object[] objs = {nowPlaying};
        return getString(R.string.listening_to, objs);
    }

    /**
     * Second permission step for the ringtone, notification and alarm menu actions, which runs
     * after canWriteSettings has passed. type is the menu group (1, 2 or 3) and also serves as the
     * permission request code, so onRequestPermissionsResult can tell the actions apart. The
     * pending fields carry the type and row across the system dialog. If the permission is already
     * held, setRingtone runs at once.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(Audio293012.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, a confirm dialog explains the need first. OK
            // requests the permission with the stored code; Cancel, any other button or dismissing
            // the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio293012.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio293012.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(
                        Audio293012.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Menu groups 1 and 2 pass through unchanged, while group 3 becomes type 4, the value
            // getRingtoneTypeName names alarm_sound. Any other type does nothing.
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared here because in this path no permission result is awaited.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Returns "audio_event", built by lowercasing the activity type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Stays -1 until onCreate asks AppStrings for it. The share actions use it to look up the app
     * name when there is no track text to share.
     */
    int sourceId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu group (1, 2 or 3) and row position of a ringtone-type request that is waiting on a
     * permission screen; -1 means none. Both are cleared on refusal, on cancel and on completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's matching
     * list, this field refers to the same object the service holds, so changes to its index or
     * order reach the service too.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the music bar's controls and text. applyToolbarColors replaces these starting
     * values from the toolbar theme or swatch, and indicatorTintColor is then derived as the
     * secondary shade used for inactive shuffle and repeat icons.
     */
    private int tintColor = 0xdfffffff;
    private int indicatorTintColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBindPending stops
     * onStart from starting a second bind while one is under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which row-menu entries onCreateTrackMenu adds and whether the matching
     * onContextItemSelected cases act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private int lastRotation = -1;
    private boolean shareMenuVisible = true;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu is built or when the
     * refresh item was removed. Expanding and collapsing its action view shows playlist-manager
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when expandRefreshAction is asked to show progress before refreshMenuItem exists;
     * onCreateOptionsMenu then expands the item. Saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True when the resource track lists must be expanded by the playlist manager instead of being
     * built in place. It decides how onCreate and onRestart get the list and whether onStop saves
     * it.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is compared with the no-track string to decide
     * whether a title may be replaced, and is saved across recreation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once both the playlist and the service are ready, then reset. autoPlayPending requests track
     * 0 instead.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change, and reset in
     * onPause.
     */
    private boolean configChanging;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader infoLoader;
    private View trackInfoView;
    /**
     * State of the track info dialog. It is kept in fields so onPrepareDialog can fill the dialog
     * and onSaveInstanceState can carry it across recreation. The dialog's OK button and its
     * cancel clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set when Track info is chosen and cleared by
     * showTrackInfo, by cancel or by a failure. It is saved so onCreate can tell that a fetch was
     * interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * onPrepareDialog skips the live-stream fetch for a track uri equal to this value and shows
     * empty metadata instead. It is declared volatile, so a write on one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    /**
     * View references are found lazily with findViewById. onStop drops seekBar and trackTitleView,
     * so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Delivers broadcasts only to receivers registered in this app process. All three receivers
     * and both services communicate through it.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick flips the current-time view between visible and invisible, so the position blinks
     * while paused. stopBlink restores visibility.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? TextView.VISIBLE
                        : TextView.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo and the track-info error paths use it for their dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position once a second while it plays, rescheduling itself through
     * seekBar.postDelayed. It stops rescheduling as soon as isPlaying is false, and
     * updateSeekBarUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available; the time text then
                // reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Bound in onStart and in playTrack. On connect it refreshes the controls, then reconciles the
     * playlists. A matching service list replaces the activity's own, so both share one object,
     * and an empty or absent service list is given this one. Pending auto-play requests run only
     * after that, because playTrack needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service list with items is kept only when it is this playlist; otherwise the
                // service keeps playing its other list untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes priority over a plain
                // auto-play request. Both requests are reset once used.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even when there is no playlist yet, using the modes
            // saved in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, calls changeCache and mergeAndDeleteCache with the shared audio_cache.dat and
     * the per-activity file names, then starts a CacheSyncTask. The cache file calls come before
     * the task, which reads the cache service's records. On disconnect, only the cache flag and
     * infoLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio293012_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio293012.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * True only when a service reference is held, a playlist exists and isSameAs reports that the
     * service holds the same list. Most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist()));
    }

    /**
     * Last step of a track info fetch. It clears the pending fetch, then on the UI thread removes
     * the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog copies them into the views. With Shoutcast metadata, the title gains the
     * song title after a blank line, and a status block lists listeners and bitrate. Artist, album
     * and year are blanked in every case.
     */
    void showTrackInfo(AudioItem trackItem,
                               ShoutcastMetadata metaData) {

        // have trackInfo data, show dialog
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting to the handler makes the dialog work run on the UI thread, whichever thread
            // calls this method.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String text = "";
                    // Both null and the shared empty instance mean there is no metadata, and only
                    // the plain title is used.
                    if (metaData == null
                            || metaData == ShoutcastMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        String lineSeparator = System
                                .getProperty("line.separator");
                        StringBuilder sb;
                        if (metaData.getSongTitle().length() > 0) {
                            sb = new StringBuilder(trackItem.title);
                            sb.append(lineSeparator).append(lineSeparator)
                                    .append(metaData.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        sb = new StringBuilder();
                        int statusResId = R.string.metadata_status_offline;
                        // A nonzero streamStatus selects the online status text, and zero selects
                        // the offline one.
                        if (metaData.streamStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        sb.append(getString(statusResId)).append(lineSeparator)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        metaData.currentListeners,
                                        metaData.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metaData.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        metaData.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        metaData.bitrate));
                        text = sb.toString();
                    }
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(trackItem.uri);

                }
            });
        }
    }

    /**
     * Ids for the activity's managed dialogs. onCreateDialog builds each dialog once,
     * onPrepareDialog runs before every showDialog, and removeDialog discards a dialog so the next
     * show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Handles row taps from PlaylistAdapter. Negative positions are ignored, and any other
     * position starts that track through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's item id is the row position and its group id is
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected switches on the group id.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio293012_activity_title);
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

    /**
     * Asks the shared navigation helper whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static final int ACTIVITY_REQUEST_CODE_CAN_WRITE = 50;

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is still
     * pending, it moves on to the storage-permission step; otherwise the pending request is
     * dropped. Other request codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE_CAN_WRITE) {
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                    requestStoragePermissionAndSet(pendingRequestCode,
                            pendingTrackIndex);

                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons by view id. Play, pause and stop are sent to the service
     * as start-service intents with its action strings. Prev and next go to the service only when
     * it is playing this list; otherwise they move this list's own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play first hands the service this list, so playback starts from here even if the
            // service held another list. The track index is the list's current index, or 0 when
            // there is no list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", playTrackIndex);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {

            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service is playing another list or none, prev only moves the local
            // selection and redraws; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message;
            // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL is treated as
            // on and turned off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

            }
        }
    }

    /**
     * Runs the chosen row-menu action. The item id carries the row position, with -1 meaning none,
     * and the group id selects the action. Groups 11 to 19 cover download, playback and cache
     * actions in addition to the groups onCreateTrackMenu adds. Unknown groups go to the
     * superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    // pendingTrackItem must be set before showDialog. onPrepareDialog reads it to
                    // pick and start the info task, and shows an error dialog when it is null.
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Ringtone-type actions pass two permission steps. Write-settings comes first,
                // through a system screen when it is not granted; storage follows in
                // requestStoragePermissionAndSet. The group number travels along as the request
                // type.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String message = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {

                            // Shares the long-pressed row's own metadata, not the service's
                            // current track.
                            String nowPlaying = getNowPlayingText(trackItem);
                            // With no text for the row, falls back to listening_to with the app
                            // name found through sourceId.
                            if (nowPlaying.length() == 0) {
                                Object[] objs = {AppStrings.getName(this, sourceId)};
                                nowPlaying = getString(
                                        R.string.listening_to, objs);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (message != null) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent here takes its own request code from
                        // IdGenerator.next(). Android treats PendingIntents with equal intents and
                        // the same request code as one, and with flags 0 it would return the
                        // earlier one with its earlier extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        // The PLAY request names this row, the playlist id and the manager prefix,
                        // and carries a second PendingIntent that loads Audio293012_playlist.json.
                        // It goes to the cache service together with the download.
                        Intent intent = new Intent(
                                "com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            intent.putExtra(
                                    "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio293012_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.fenretro.sholawatupinipinoffline.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio293012_PlaylistManager
                                .createLoadIntent(
                                        this,
                                        "Audio293012_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent
                                .getService(this, IdGenerator.next(),
                                        loadIntent, 0);
                        intent.putExtra(
                                "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, intent, 0);
                        // A null PendingIntent is reported with a toast, and no download is
                        // requested.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .download(trackItem.uri, false,
                                                true, pendingIntent);
                            } else {

                                // With no bound cache service, the same request goes as a DOWNLOAD
                                // start intent that carries the PLAY PendingIntent as
                                // AUTOPLAY_INTENT.
                                intent = new Intent(
                                        "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download without playing
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.type.isLiveStream()) {
                        // A bound cache service gets downloadItem directly. Otherwise a DOWNLOAD
                        // start intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }

                break;
            // Queues the download only through a bound cache service, without the cacheable and
            // live-stream checks used by group 12.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.downloadItem(trackItem.uri);
                    }
                }

                break;
            // Groups 14 and 15 both start the row's track through playTrack.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service holds this list and the row index
            // is valid. The row position itself is not sent, so they act on whatever track the
            // service is on.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isValidIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isValidIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case 18:
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    // If the service holds this list and the row is valid, the service seeks to 0
                    // and the row's cached progress is zeroed. Otherwise only the cached progress
                    // is zeroed, which needs the cache service. The list redraws if either path
                    // ran.
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist
                            .isValidIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position),
                                    0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the row's cached copy, either through the bound cache service or through a
            // DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the music controls, wires the buttons and the list, and
     * restores state after a recreation before getting the playlist. If the playlist manager is
     * idle, an expandable list is requested from it and arrives through PlaylistManagerReceiver,
     * while a plain list is built from the resource arrays at once. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio293012_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of receiving a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, so the key names must match there. A saved
        // pendingTrackItem means an info fetch was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            needTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and the playlist are both
            // ready. It is -1 when absent.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio293012_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio293012_track_types, R.array.Audio293012_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is pending or showing, the load is requested with a max age of
                // 0 instead of 86400000 ms (one day).
                boolean expired = needTrackInfo || showingTrackInfo;
                long maxAge = expired ? 0 : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the file, title,
                // description and type arrays in the given asset folder, with modes from
                // preferences and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio293012/playlist_775141_245788_293012";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio293012_track_files,
                        R.array.Audio293012_track_titles,
                        R.array.Audio293012_track_descriptions,
                        R.array.Audio293012_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so no new request is sent. After a fresh start the
            // expandable flags are computed here, and a running expansion shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio293012_track_types,
                        R.array.Audio293012_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio293012_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the tint come from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyToolbarColors(-1);

    }

    /**
     * Builds each managed dialog once. The info dialog inflates audio_track_info, whose fields
     * onPrepareDialog fills later. Closing it with OK or by cancel clears showingTrackInfo, so it
     * is not reopened after a recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running info task, forgets the pending
                // track and discards the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and forces share into the action bar when it is visible. The
     * refresh item stays only when needRefresh is set. A progress request made before the menu
     * existed, recorded in progressStarted, is applied now through expandRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                expandRefreshAction();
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
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices set handled to false, so the superclass also sees them. Repeat choices need
     * a playlist; without one they fall through to the superclass. Share prefers the service's
     * now-playing text when a track is prepared, then the playlist's current item, and finally the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:

                // The scroll position is saved before the expansion rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                Playlist.RepeatMode repeatMode;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                Intent shareIntent = null;
                String nowPlaying = "";
                // With a prepared track, the service's now-playing text is used unless it is the
                // no-track string, and the uri of a remote track is appended.
                if (audioService != null && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(trackItem);
                }

                if (nowPlaying.length() == 0) {
                    Object[] objs = new Object[]{AppStrings.getName(this, sourceId)};
                    nowPlaying = getString(R.string.listening_to, objs);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list's scroll position and playback marker each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs before each showDialog. In the info dialog, each section (artist, album, year,
     * Shoutcast, description) shows its heading, line and text only when its value is non-empty,
     * and hides all three otherwise. For the progress dialog it picks the fetcher: StreamInfoTask
     * for live streams, AssetInfoTask on an opened file descriptor for local assets, and
     * RemoteInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String infoText = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank.
                        if (infoText == null || infoText.length() <= 0) {
                            infoText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(infoText);
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null
                            || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text. trackInfoScrollY restores the position saved before a
                                // recreation, or 0 for a fresh dialog.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);

                                    }
                                });
                            }

                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackItem != null) {
                    AudioItem trackItem = pendingTrackItem;
                    boolean live = trackItem.type.isLiveStream();
                    if (live) {
                        // A uri equal to lastBadHtml skips the fetch and shows the info dialog
                        // with empty metadata.
                        if (hasNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask task = new StreamInfoTask(
                                    new TrackInfoDownloadListener(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            ShoutcastMetadata metaData = ShoutcastMetadata
                                    .empty();
                            showTrackInfo(trackItem, metaData);
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, trackItem);
                        if (trackItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {

                                String path = trackItem.uri;
                                // Assets are opened under the playlist folder: for example, folder
                                // F and uri a.mp3 open F/a.mp3. Without a playlist the resource
                                // folder name is used, and an empty folder leaves the uri as is.
                                String folder = (playlist != null) ? playlist.folder : "Audio293012/playlist_775141_245788_293012";
                                if (folder != null
                                        && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showStandardDialog(trackItem.uri,
                                                    "Unable to find local asset, please make sure that a local asset file is available.");
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending track, the progress dialog is replaced by a generic error
                    // dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                showStandardDialog(
                                        "Could not get data for the playlist item",
                                        "Unable to get information for the track you have selected.");
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode shuffleMode;
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selected = modeMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        Playlist.RepeatMode repeatMode;
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                MenuItem selected = modeMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request, whose code is the menu group. On grant, the stored
     * row goes to setRingtone with type 1, 2 or 4 for groups 1, 2 and 3; a denial does nothing.
     * The pending fields are cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:// ringtone
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, 1);

                }
            }
            break;
            case 2:// notification
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, 2);

                }
            }
            break;
            case 3:// alarm
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, 4);

                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * On return from the background with an expandable list, an EXPANDED status triggers a new
     * expansion and a SAVED status a load with a one-day max age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio293012_PlaylistManager
                    .loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh progress flags and the title for onCreate to
     * restore. The scroll offset is read from the dialog's scroll view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem pendingTrack = pendingTrackItem;
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is bound or binding, binds the cache service, and
     * registers each of the three local receivers that is not yet registered. onStop undoes each
     * step. updateSeekBarUi then refreshes from whatever service reference is held, and runs again
     * in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {

            serviceBindPending = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed, and the
            // connection arrives in playerConnection.
            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarUi();

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so no callback
     * updates a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio293012_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, which leaves the music bar background unchanged.
     * The text color becomes the tint, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets tintColor from the argument, or from the toolbar theme's text color when the argument
     * is -1, then derives indicatorTintColor as the theme's secondary text color. The main
     * controls get the tint, and the shuffle and repeat icons get the secondary color. With no
     * toolbar theme attribute, the tint keeps its previous value and the indicator matches it.
     */
    private void applyToolbarColors(int indicatorColor) {
        // -1 means: take the color from the toolbar theme
        if (indicatorColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = indicatorColor;
        }
        indicatorTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Resolves a cached file name through the cache service. Returns false when the service is
     * unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Clearing progressStarted here also cancels a progress request that was made before the menu
     * existed.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * With the item present, it expands at once and clears progressStarted. Without it, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Asks the playlist manager to expand the resource track lists into Audio293012_playlist.json.
     * First, a skeleton playlist with this folder, id and the current modes is set as the
     * manager's current list. The intent asks for a save after expanding, and the result comes
     * back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio293012_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio293012/playlist_775141_245788_293012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio293012_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio293012_track_files);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio293012_track_titles);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio293012_track_descriptions);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio293012_track_types);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio293012_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Mode preferences live in a named file that any activity using this name shares, unlike the
     * per-activity getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved REPEAT_MODE name, or OFF when none is stored. The playlist, service and
     * OFF fallbacks are reached only when no preferences object is returned. An unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String prefRepeatMode = null;
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            prefRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved PLAYLIST_MODE name, or SEQUENTIAL when none is stored. The fallbacks apply
     * only without a preferences object, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String prefMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            prefMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. The callers pass a track uri.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Treats the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE. A
     * null manager also counts as having telephony.
     */
    private boolean hasPhoneService() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    /**
     * Selects the position in the list. Then, if the adapter has an item there and a service
     * reference is held, it hands the service this list and sends PLAY with that index. If the
     * bind was dropped, it rebinds with the same intent and leaves the controls to
     * onServiceConnected; otherwise it refreshes them now. Without a service, only the selection
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarUi();
        }
    }

    /**
     * Creates the list adapter on first use, passing this activity as the context, click listener
     * and menu listener, or gives the existing adapter the new list. Then it restores the saved
     * scroll row and runs a pending auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio293012);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }

        }
        // A pending auto-play request starts playback when the service is preparing, or when it is
        // paused on another list. When paused on this list, or in any other state, nothing plays.
        // The request is consumed either way.
        if (playlist == null || audioService == null) {
        } else if (pendingAutoPlayTrack >= 0) {
            boolean createPlayer = playlist.isSameAs(audioService
                    .getPlaylist());
            if (audioService.isPreparing()) {
                playTrack(pendingAutoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!createPlayer) {
                    playTrack(pendingAutoPlayTrack);
                }
            }
            pendingAutoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean createPlayer = playlist.isSameAs(audioService
                    .getPlaylist());
            if (audioService.isPreparing()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!createPlayer) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the request, then asks in a confirm dialog whether to open the system write-settings
     * screen for this package. The answer returns in onActivityResult with
     * ACTIVITY_REQUEST_CODE_CAN_WRITE; Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
                                startActivityForResult(
                                        intent,
                                        ACTIVITY_REQUEST_CODE_CAN_WRITE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index in this activity's preferences. refreshPlaylistView
     * scrolls back to listIndex, and commit writes synchronously.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }

        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPos == -1) {
            firstPos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstPos);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();

    }

    /**
     * Publishes the current playlist as the manager's current list, then starts a SAVE into
     * Audio293012_playlist.json. The order matters because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.SAVE",
                null, this, Audio293012_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio293012_playlist.json");
        Audio293012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and to the local list, updates the icon, stores the
     * mode under REPEAT_MODE and shows a non-empty message as a toast. The menu paths pass null,
     * so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a track that is not
     * a live stream and, for type 1, a phone radio. Each failure shows a toast and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean live = trackItem.type.isLiveStream();
        if (live) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        boolean telephone = hasPhoneService();
        if (!telephone && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only types 1, 2 and 4 have names, and any other value throws. Callers must therefore pass a
     * value produced by the menu-group mapping.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Switching to SHUFFLE reshuffles the local list, then the service's list. The second shuffle
     * is skipped when hasSameOrder reports that the service list already has the local order, so
     * matched lists end up in one order. SEQUENTIAL only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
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
     * statusText is updated even when the view is not found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells the buttons apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks the manager to load Audio293012_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293012.PlaylistManager.action.LOAD",
                null, this, Audio293012_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                "Audio293012_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The blink may have left the time hidden, so it is made visible after stopping. Without a
     * time view, the blinker is left running.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // When the service's list does not match the activity's, it is replaced only if it is the
        // same playlist as newPlaylist; otherwise the method returns and changes nothing. The
        // service's current track is kept by index while that index still points at the playing
        // item, and is otherwise found in newPlaylist by item, then by uri. For example, a track
        // that moved from index 2 to 5 in the reload is found at 5.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            // Called before the service's list is compared and
            // possibly re-selected.
            Playlist.beginSync();
            if (!serviceList.matches(playlist)) {
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }
                int currentIndex = serviceList.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The new list takes over the service's current playback state.
            newPlaylist.playbackState = audioService.getState();
        }
        // Also reached when the service had no list, so a newly loaded list is installed directly.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when requested and the service is
     * playing this list.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean showPauseButton = animate && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the dim indicator tint. ONE_TRACK shows the repeat-one
     * icon, and ALL_TRACKS the plain icon, both in the full tint, so the active modes stand out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorTintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor);
                    color = tintColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resyncs the controls with the service. When it is not playing this list, everything resets
     * to 0:00 and the no-track title. Otherwise the seek bar's max and progress come from the
     * service's duration and position, the title is filled if it is still empty, polling restarts
     * while playing, and a seek listener is installed.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces only an empty or no-track title, so an error message
                // shown by AudioServiceReceiver stays in place.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String formattedPosition;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    formattedPosition = TimeFormat
                            .format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    formattedPosition = "0:00";
                }
                setCurrentTimeText(formattedPosition);
                int duration = audioService.getDuration();
                formattedPosition = "0:00";
                if (duration != -1) {
                    formattedPosition = TimeFormat.format(duration);
                }
                setTotalTimeText(formattedPosition);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service is playing this list. The time
            // label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {

                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormat.format(progress);
                        setCurrentTimeText(text);
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the dim indicator tint. SHUFFLE keeps the current icon
     * and uses the full tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTintColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }
}
