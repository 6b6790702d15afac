/*
 * Shows a playlist of audio tracks with playback controls, driving AudioService through start
 * intents and mirroring its state from local broadcasts. The playlist is either built at once from
 * resource arrays, or Audio325027_PlaylistManager loads or expands it in the background, leaves it
 * in a static slot and announces the outcome by broadcast. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop unbinds both services and unregisters
 * the receivers. Binding the cache service starts SyncCacheTask to reconcile each track's cache
 * state. Shuffle and repeat choices live in shared preferences and are copied to both the shown
 * playlist and the service's playlist.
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
import android.view.ViewGroup;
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
 * refreshList hands the activity to PlaylistAdapter, which is how row taps reach onTrackClick and
 * row menus reach onCreateTrackMenu; the control bar's buttons send their clicks to onClick.
 */
public class Audio325027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    ///////////////////////////////////////////////////////////////////////////
    // Private nested classes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about a playlist other than the one shown are dropped, so a list playing
            // elsewhere cannot overwrite this screen's title, time or buttons.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                int type = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is absent, so the state extra
                // must hold a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing means a new track is starting: the title comes from the service,
                    // the pause button shows, blinking stops and the position resets to 0:00
                    // before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        // Refresh the playback controls for the playing track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink so the frozen time
                    // flashes; Preparing, Playing and Stopped each call stopBlinking, which ends
                    // it and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before the
                        // next refreshPlaybackUi looks the view up again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title that already reads the no_track text is kept; any other title,
                        // an error message included, is blanked when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Rows show each track's playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration, and TimeFormat turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                // An empty or absent text becomes the no_track placeholder; a non-empty text is
                // blanked when the service is stopped and the title shows something other than the
                // placeholder, matching the Stopped case above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                // An error replaces the track title; a broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles replies from Audio325027_PlaylistManager for the load, expand, save and error
     * actions registered in onStart; the playlist itself is not carried in the intent but read
     * from the manager's static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it has none or
                // already uses this one.
                boolean alreadyPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // alreadyPlaying is worked out before playlist is replaced, because it compares
                // the service's list with the one shown until now, and it is also true when the
                // service has no list. The modes come from preferences rather than the file, so
                // the last shuffle and repeat choice wins over whatever the saved playlist holds.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The loaded playlist may be null.
                Playlist loadedPlaylist = Audio325027_PlaylistManager.getCurrentPlaylist();
                // An empty slot ends the handling here, leaving the old playlist, the list and the
                // service untouched.
                if (loadedPlaylist == null)
                    return;

                playlist = loadedPlaylist;

                // Apply the saved playlist modes.
                playlist.repeatMode = savedRepeatMode;
                playlist.shuffleMode = savedShuffleMode;

                // attachToService runs before refreshList so that, when the service already plays
                // this list, the new object carries the service's current index and state before
                // the adapter draws its rows.
                attachToService(playlist);

                refreshList();
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
                // The loaded playlist is written back at once, now carrying the modes just
                // applied.
                savePlaylist();

                // With alreadyPlaying true the service is switched to the new object as well, so
                // later index and mode changes made here reach the player.
                if (alreadyPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                // The UI is refreshed after the hand-over so isPlayingCurrentPlaylist compares
                // against the new object, and a service paused on this list makes the time blink
                // again.
                refreshPlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so attempt to expand one.
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Same hand-over as for a loaded playlist, except that no save request is sent
                // here, since expandPlaylist already sets SAVE_AFTER_EXPANDING on its request.
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio325027_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Apply the saved playlist modes.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is stopped even when the slot is empty, so a failed expansion does
                // not leave it spinning.
                stopRefreshSpinner();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws on any other
                // string. Only ERROR_EXPANDING changes the UI, stopping the spinner that
                // expandPlaylist started; saving and loading errors change nothing on screen.
                String statusMessageEnum = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (statusMessageEnum != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessageEnum);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private static members

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A single helper shared by all instances of the activity, consulted by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Context menu groups
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * onCreateTrackMenu adds each entry with one of these as its group and the track position as
     * its item id, and onContextItemSelected switches on the group and reads the position back
     * from the id.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_CACHE = 12;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    private static final int CONTEXT_DELETE_FROM_DISK = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    private static final int REQ_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Storage permission request codes. Each is also stored in pendingPermissionGroup and later
     * picks the sound type, 1 ringtone, 2 notification, 3 alarm, both in requestStoragePermission
     * and in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    private static boolean enabledFlag = true;

    ///////////////////////////////////////////////////////////////////////////
    // Private members

    protected LinearLayoutManager layoutManager;
    /**
     * The track list; its adapter is a PlaylistAdapter that refreshList creates on first use, and
     * its layout manager is used by savePosition and refreshList to save and restore the top row.
     */
    protected RecyclerView recyclerView;
    // Cached playback control buttons
    private ImageButton pauseButton;
    private ImageButton playButton;
    private CacheLoader pendingTask;
    /**
     * The reconciliation run started on each cache-service connection; onStop cancels it and drops
     * the reference.
     */
    private SyncCacheTask cacheTask;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * object when both describe the same list, after which changes made here and in the service
     * act on one object.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track arrays can be expanded by the playlist manager. It chooses between
     * background loading or expansion and building the list directly, and decides whether onStop
     * saves and onRestart reloads; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection starts track 0, and the next refreshList does so only
     * if the service is stopped or paused on another list; both then clear it. onCreate starts it
     * as false.
     */
    private boolean pendingRefresh;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and in onCreate it makes the playlist load use a
     * max age of 0.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop, which is why the
     * broadcast handlers check it for null.
     */
    private SeekBar seekBar;
    private int toolbarColor;

    // Cached data for state tracking
    AudioItem pendingItem;
    /**
     * With pendingItem, the state of a track info fetch: the item is set before showDialog(3) and
     * saved as a Parcelable so a recreated activity knows a fetch was under way, and the task is
     * kept so onDestroy or cancelling the progress dialog can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream uri equal to this value gets empty metadata without a fetch, through
     * isDifferentHtml; it survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Initial tint values, replaced by applyToolbarColors from onCreate and onToolbarSwatchReady;
     * the shuffle and repeat indicators use primary for on and secondary for off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved across recreation and shown
     * again in onCreate.
     */
    private String statusText;
    /**
     * Set when the spinner was requested before the options menu existed, so onCreateOptionsMenu
     * can start it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists and restored from saved
     * state.
     */
    private boolean refreshNeeded;

    // Information about the playback service
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not ask to bind twice while a connection
     * is still pending; playTrackAt sets it too when it binds, and onStop clears it when it finds
     * the service bound.
     */
    private boolean serviceStarting = false;

    // Information about the broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are registered on the local broadcast manager, which stays within this app's
     * process. Each is created in onStart only when null and set back to null in onStop, so every
     * start registers one instance of each.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views found lazily by the setters below. trackTitleView is set to null by playTrackAt and
     * onStop so the next lookup, and the title check in refreshPlaybackUi, start fresh.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * One Toast is reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    // Busy progress indicator
    private MenuItem refreshMenuItem;

    // Menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Fixed switches for the per-track context menu entries; each is checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The sound request in progress: the permission code (1 to 3) and the track position. They
     * survive the confirmation dialog, the system permission prompt and the settings screen, and
     * -1 in either means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    private PlayerType streamType = PlayerType.STREAM;

    // Scroll state
    int trackInfoScrollY;
    /**
     * -1 until onCreate fills it from AppStrings.getSourceId; share texts fall back to the app
     * name looked up with it.
     */
    int iconResId = -1;

    // Blink state
    private boolean blinkVisible = false;

    // Handler to update the UI.
    private final Handler handler = new Handler();

    // Detect screen rotation
    private int screenRotation = -1; // unknown

    // Track info
    String trackInfoTitle;
    /**
     * Fields shown in the track info dialog, filled by setTrackInfo and saved across recreation;
     * setTrackInfo clears artist, album and year, so after it runs only the title, stream details
     * and description can appear.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track to start, taken from the launching intent's AutoPlayTrack extra, where -1 means none.
     * refreshList or onServiceConnected consumes it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService; the connection is where the shown playlist and the
     * service's playlist are reconciled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's reference; the result is checked for null in
            // each step below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Get the player UI started.
            refreshPlaybackUi();

            // If the current service is paused, start blinking
            // to indicate the paused state.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            // Reconciles playlists: a service with none, or an empty one, receives ours without
            // autoplay; a service holding the same list keeps its object and the list switches to
            // it; a service on a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Use the service's copy of the same playlist.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's object so rows show its current
                    // index and playback states.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
                }

                // A requested track wins over pendingRefresh, and both paths clear pendingRefresh,
                // so a connection starts at most one track. Unlike refreshList, this plays without
                // checking whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators show the stored preferences, which may differ from the modes the
            // service itself holds.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; each connection starts a new SyncCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is switched to audio_cache.dat before Audio325027_cache.dat is passed
            // to mergeAndDeleteCache, so the merge targets the file now in use; the sync task
            // starts only after both calls.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio325027_cache.dat");
            // The task reads playlist, cacheService and audioService through its activity field,
            // so it is started only after cacheService has been set above.
            cacheTask = new SyncCacheTask();
            cacheTask.activity = Audio325027.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag makes onStop skip unbinding.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the label; stopBlinking forces it visible afterwards, so stopping
            // mid-cycle does not leave the time hidden.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    ///////////////////////////////////////////////////////////////////////////
    // Private methods

    private void applyToolbarColors(int swatchColor)
    {
        // A swatch of -1 means none was supplied, so the primary colour becomes the text colour of
        // the toolbar theme, or keeps its previous value when no toolbar theme is set; any other
        // value is used directly. onCreate passes -1 and onToolbarSwatchReady passes its text
        // swatch.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else
            primaryColor = swatchColor;
        // The secondary colour starts equal to the primary and, when a toolbar theme exists,
        // becomes the theme's secondary text colour derived from the primary; it tints only the
        // shuffle and repeat indicators.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Each view is optional in the layout, so absent ones are skipped; icons get an SRC_IN
        // filter that recolours their shape, and labels get a text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        int newColor;
        // Returns quietly when the layout has no shuffle button. Shuffle on is drawn in the
        // primary colour and off in the secondary colour, so the colours set by applyToolbarColors
        // must already be in place.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        switch (newMode) {
            case SHUFFLE:
                newColor = primaryColor;
                break;
            case SEQUENTIAL:
            default:
                // Only the sequential case resets the drawable; the shuffle case keeps whatever
                // icon the button has.
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = secondaryColor;
                break;
        }

        button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        int newColor;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        // Repeat-one gets its own icon, while all-tracks and off share one icon and differ in
        // colour, primary for all and secondary for off; the filter applied after the switch sets
        // the final colour.
        switch (newMode) {
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                newColor = primaryColor;
                break;
            case OFF:
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = secondaryColor;
                break;
        }

        view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    private String describeTrack(AudioItem trackEntity)
    {
        // Builds share text for a track. With a title, the album, artist and year that are present
        // follow in brackets joined by commas, then a shareable uri after a space: title Song with
        // album Live gives "Song (Live)", and adding artist Band gives "Song (Live, Band)".
        // Without a title the uri is used, and a null item gives an empty part. The result is
        // always wrapped in the listening_to string.
        String message = "";

        if (trackEntity != null) {
            String trackTitle = trackEntity.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = trackEntity.album;
                String trackArtist = trackEntity.artist;
                String yearText = trackEntity.year;

                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum)
                        trackTitle += albumTitle;
                    if (hasArtist) {
                        if (hasAlbum)
                            trackTitle += ", ";
                        trackTitle += trackArtist;
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist)
                            trackTitle += ", ";
                        trackTitle += yearText;
                    }
                    trackTitle += ")";
                }

                if (trackEntity.hasShareableUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += trackEntity.uri;
                }
                message = trackTitle;
            } else if (trackEntity.uri != null && trackEntity.uri.length() > 0) {
                message = trackEntity.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    private void expandPlaylist()
    {
        // Asks Audio325027_PlaylistManager to expand the track arrays into a playlist. The intent
        // carries only resource ids and a file name, while the playlist settings travel through
        // the manager's static slot, which is filled before startService. The request asks for a
        // save to Audio325027_playlist.json after expanding, and the reply, PLAYLIST_EXPANDED or
        // ERROR, stops the spinner started at the end.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio325027_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio325027/playlist_775141_245788_325027";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        // The id is the activity's class name; the download-and-play entry later sends playlist.id
        // as PLAYLIST_ID.
        expander.id = getClass().getName();
        // The playlist is handed to the manager through a static.
        Audio325027_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325027_track_files);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325027_track_titles);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325027_track_descriptions);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325027_track_types);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325027_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Requests the saved Audio325027_playlist.json from the manager, which answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 24 * 60 * 60 * 1000 = 86,400,000
        // ms, one day, or 0.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.LOAD", null,
                this, Audio325027_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325027_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void playTrackAt(int listPosition)
    {
        // The index is set first, so the list's selection moves even when no item or service is
        // found below.
        if (playlist != null)
            playlist.setCurrentIndex(listPosition);
        AudioItem item = null;
        // The item is read through the adapter, which holds the same playlist; a missing adapter
        // or item means no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(listPosition);
        if (item != null && audioService != null) {
            // The service gets our playlist and starts from position 0 without autoplay, then
            // receives a play intent naming the index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", listPosition);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title for the new
            // track once the service is prepared.
            trackTitleView = null;
            // Without a binding the play intent itself is used to bind, and onServiceConnected
            // then refreshes the UI; with one the UI refreshes now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void attachToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        // A service with no playlist simply receives the new one; otherwise the new one first
        // takes its current index and state from the service.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginSync();
            // If the service's list matches the one shown until now, only the playback state is
            // copied. Otherwise the new list must be the same list as the service's, or the method
            // returns and the service keeps playing its own list.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's current index is used only if it still points at the service's
                // current item; otherwise that item is searched in the new list with indexOf, then
                // by uri. Example: service index 3 holds a different track than the one playing,
                // which sits at 5 in the new list, so 5 is used. An index not valid for the new
                // list is not applied.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state so its rows show playing or paused
            // at once.
            newPlaylist.playbackState = audioService.getState();
        }
        // Handing over a playlist always resets the start position to 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no write-settings permission to grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service exists and its playlist is the same list as the one shown; most
        // UI updates and the prev/next routing depend on it.
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDifferentHtml(String newHtml)
    {
        // Null never counts as different; any other value counts as different unless it equals
        // lastBadHtml, which includes the case where lastBadHtml is null.
        if (newHtml == null)
            return false;
        return !(newHtml.equals(lastBadHtml));
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its label for messages; any other type throws, and the
        // callers pass only the three constants.
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service counts as having a phone, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int trackPosition, int ringtoneType)
    {
        // Checks run in order and each failure shows a toast and stops: storage not mounted, no
        // playlist, invalid position, live stream, and ringtone on a device without phone service.
        // Only after all pass does SetRingtoneService get the item, its folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackPosition))
            item = playlist.getItem(trackPosition);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't set the ringtone to a live stream.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void showToast(String message)
    {
        // Empty or null messages are ignored; the single Toast is created on first use and reused
        // after that.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setCurrentTime(String timeText)
    {
        // The view is looked up on first use and cached; a call made while the layout lacks it
        // does nothing.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void setTotalTime(String timeText)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeText);
    }

    private void setTrackTitle(String newTitle)
    {
        // The text is recorded even when the view is absent, so saved state and later title checks
        // still see it.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    private void requestStoragePermission(int deviceType, int requestItem)
    {
        // The pending group and item are stored before any prompt, because the answer arrives
        // later in onRequestPermissionsResult or through the confirmation dialog.
        pendingPermissionGroup = deviceType;
        pendingPermissionItem = requestItem;
        // Three paths: a permission already held acts at once and clears the pending values; a
        // needed rationale shows a confirmation dialog first; otherwise the system prompt opens
        // with deviceType as request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK requests the permission with the stored group as request
                                    // code, so onRequestPermissionsResult picks the same sound
                                    // type; Cancel and dismissal clear the pending request.
                                    ActivityCompat.requestPermissions(Audio325027.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                    break;
                                default:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    deviceType);
            }
        } else {
            // With the permission already held, the group picks the sound type directly.
            switch (deviceType) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsSound(requestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setAsSound(requestItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void requestWriteSettingsPermission(int deviceType, int requestItem)
    {
        // Asks the user to allow writing system settings, which the sound entries need before the
        // storage step. OK opens the system screen for this package and onActivityResult continues
        // with the storage permission once writing is allowed; Cancel and dismissal clear the
        // pending request.
        pendingPermissionGroup = deviceType;
        pendingPermissionItem = requestItem;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
                            startActivityForResult(intent, REQ_CODE_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionGroup = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    private void refreshList()
    {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so the
        // rows are not rebuilt from a new adapter.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio325027);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        // The row saved by savePosition in this activity's own preferences is scrolled to on every
        // refresh, defaulting to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }

        // Autoplay needs both a playlist and a bound service; without them any request stays for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        // A requested track plays only when the service is stopped, or paused on another list, so
        // a track of this list is not interrupted; the request is dropped either way. Example:
        // autoPlayTrack 2 with the service paused on this list plays nothing and resets it to -1.
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaying))
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (!pendingRefresh)
            return;
        else {
            // A pending refresh plays track 0 under the same condition.
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaying))
                playTrackAt(0);
        }
        pendingRefresh = false;
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // Restore settings.
        SharedPreferences prefs = getPrefs();
        // The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a
        // ShuffleMode constant; the playlist, service and SEQUENTIAL fallbacks below apply only if
        // no preferences object came back.
        if (prefs != null) {
            String shuffleModeText = prefs
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // Restore settings.
        SharedPreferences prefs = getPrefs();
        // Same scheme as the shuffle mode, with OFF as the stored default and RepeatMode.valueOf
        // throwing on an unknown name.
        if (prefs != null) {
            String repeatModeText = prefs
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String msg)
    {
        // The shown playlist is reshuffled each time shuffle is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if its order differs from ours, so a
                // list shared with the service is not shuffled a second time.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a read right after sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg)
    {
        // The service gets the mode through its setter and the shown playlist through its field,
        // and the stored preference keeps the indicators and menu in step.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while this screen's playlist is the one playing, and the
        // play button shows in every other case; when both exist, exactly one is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener and are told apart by the button code; dismissing with
        // back calls the cancel listener instead.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void startRefreshSpinner()
    {
        // Without a menu item yet the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void savePosition()
    {
        // Records the first fully visible row, using 0 when none is (-1), plus the playlist's
        // state name and current index, in this activity's preferences; refreshList scrolls back
        // to that row.
        if (layoutManager != null) {
            // Get the selected index.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;

            // Save the index to persistent storage.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop drops the reference; without the view nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is missing or plays another list, everything returns to the idle look:
        // disabled seek bar, play button, 0:00 labels, no_track title and no blink.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }
        seekBar.setEnabled(true);

        // Before the player is prepared there is no duration, so only the position is reset.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when no view is cached, nothing was recorded, or the
            // placeholder shows, so an error message or a current title stays.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // A position of -1 from the service shows as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

            // While playing, progressRunnable updates the position every 1000 ms and keeps
            // rescheduling itself.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. Only user drags seek the player, and only on this
        // list; progress set from code is ignored, so broadcast updates do not loop back into
        // seeks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist()
    {
        // The playlist goes through the manager's static slot and the intent names only the file,
        // so the slot is set before the service starts.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.action.SAVE", null,
                this, Audio325027_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325027_playlist.json");
        Audio325027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // Acts only when the label exists, and always leaves it visible.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackInfo(AudioItem trackEntity, ShoutcastMetadata trackResult)
    {
        String shoutcastText;
        // Metadata counts only when it is not the shared empty instance, compared by reference.
        // The title then gets the stream's song after a blank line: track Radio with song Tune
        // gives Radio, two line separators, then Tune; an empty song title keeps just the track
        // title.
        if (trackResult != null && trackResult != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                    trackEntity.title + lineSeparator + lineSeparator + trackResult.getSongTitle() :
                    trackEntity.title;
            // Five lines joined by the platform line separator: online or offline from
            // streamStatus (non-zero means online), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackResult.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = trackEntity.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackEntity.description;
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polling ends once the service reference is gone.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reschedules only while playing and while the seek bar is known, so pausing,
                // stopping or onStop ends the loop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Protected methods - virtual overrides and callbacks

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled and dropped together with its pending item.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is dropped, so later callbacks find no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // recycler and layout manager exist before refreshList can run, and saved state is read
        // before the playlist path is chosen.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio325027_activity_title);

        // The playback controls come from a ViewStub; if inflation returns nothing the stub is
        // hidden.
        ViewStub musicContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicContainer != null) {
            musicContainer.setLayoutResource(R.layout.music_controls);
            musicContainer.setInflatedId(ViewGroup.NO_ID);
            View musicControls = musicContainer.inflate();
            if (musicControls == null)
                musicContainer.setVisibility(View.GONE);
        }

        // Each control is optional; the ones found send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconResId == -1)
            iconResId = AppStrings.getSourceId(this);

        // Whether track info is showing or still being fetched.
        boolean trackInfoPending;
        // Restores dialog, fetch, title and menu state; a saved fetch item on its own also counts
        // as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // If the manager is already loading or expanding, as when the activity is recreated
        // mid-task, no new request is made; a fresh start still works out expandability, and the
        // spinner resumes while expansion runs. The reply reaches the receivers registered in
        // onStart.
        if (Audio325027_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio325027_track_types,
                        R.array.Audio325027_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If there's a background expander, start the progress indicator.
            if (Audio325027_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio325027_track_types,
                    R.array.Audio325027_track_files);
            // An expandable list is loaded from the saved file, accepting a copy up to one day
            // old, or with a max age of 0 when the track info dialog was showing or pending.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A non-expandable list is built here from the four resource arrays with the
                // stored modes, and the adapter is created at once; with no service bound yet,
                // refreshList stops after scrolling.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio325027/playlist_775141_245788_325027";
                expander = expander.fromResources(this, R.array.Audio325027_track_files,
                        R.array.Audio325027_track_titles,
                        R.array.Audio325027_track_descriptions,
                        R.array.Audio325027_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the scroll position here lets refreshList restore it when the activity comes
        // back.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a non-null fetch item is stored, and onCreate treats its presence as a fetch in
        // progress.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise no offset is
        // stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStarting) {
            // Binding with BIND_AUTO_CREATE creates the service if needed, and the flag keeps a
            // second onStart from binding while this request is pending.
            serviceStarting = true;
            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop when bound, so each
        // start runs a fresh sync task.
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if none exists; onStop unregisters and nulls all three.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio325027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle or current state with whatever service reference is held now;
        // onServiceConnected refreshes again when the connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so two writes of the file do not overlap.
        if (playlistExpandable && !Audio325027_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling ends the sync loop at its next item and suppresses its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        // The receivers are gone, so a reply that would stop the spinner can no longer arrive; it
        // is stopped here instead.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // The manager's last status decides: after an expansion the list is expanded again,
            // after a save it is loaded, accepting a copy up to one day old; any other status does
            // nothing.
            PlaylistStatus status = Audio325027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share action always shows in the bar with its icon; otherwise it is
        // removed.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when a refresh is possible, and a spinner requested earlier
        // starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked entry mirrors the stored mode each time the menu opens; any mode other than
        // SEQUENTIAL checks shuffle on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int newItemId = R.id.repeat_mode_off;
                // Repeat modes map one-to-one to entries, with the off entry as the starting
                // choice.
                switch (repeatMode) {
                    case OFF:
                        newItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        newItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(newItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows track info, and dialog 3 is the progress dialog shown while it is
        // fetched.
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise, because onPrepareDialog runs every time
                // the dialog is reused.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text instead.
                    if (titleTextView != null)
                        titleTextView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text has a
                            // height to scroll within; the offset comes from saved state, or 0
                            // after a new fetch.
                            final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to fetch. The dialog is removed, and the
                // failure told, by a post, since removing it inside onPrepareDialog is not done directly.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio325027ToastRunnable(this));
                    }
                    return;
                }
                // Live streams have their status fetched from the uri unless that uri equals
                // lastBadHtml, in which case empty metadata is shown at once.
                if (item.type.isLiveStream()) {

                    String html = item.uri;
                    if (isDifferentHtml(html)) {
                        pendingItem = item;
                        // The listener object receives the result; the task is kept so cancelling
                        // the dialog can stop it.
                        StreamInfoTask.DownloadListener callback = new Audio325027StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(html);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
                    {
                        @Override
                        public void onMetadata(ShoutcastMetadata trackResult)
                        {
                            showTrackInfo(item, trackResult);
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets, and
                    // other tracks by RemoteInfoTask from their uri; both report to the same
                    // listener, which calls showTrackInfo.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String subPath = item.uri;
                            // The path is the playlist folder plus the item uri: folder
                            // Audio325027/playlist_775141_245788_325027 and uri a.mp3 give
                            // Audio325027/playlist_775141_245788_325027/a.mp3; an empty folder
                            // leaves the uri alone.
                            String audioFolder = (playlist != null) ? playlist.folder : "Audio325027/playlist_775141_245788_325027";
                            if (audioFolder != null && !"".equals(audioFolder))
                                subPath = audioFolder + "/" + subPath;
                            AssetFileDescriptor afd = getAssets().openFd(subPath);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, no task runs; the posted runnable
                            // closes the progress dialog and shows the info with empty metadata.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    void showTrackInfo(final AudioItem trackEntity, final ShoutcastMetadata trackResult)
    {
        // Clearing the task and item first marks the fetch as finished.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted so it does not run inside onPrepareDialog, which calls
            // this directly for a repeated live-stream uri; dialog 3 is removed before dialog 2
            // shows, and the scroll offset resets for the new text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(trackEntity, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(trackEntity.uri);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share: {
                String message = "";

                // A prepared service supplies the text: its now-playing text unless it is the
                // placeholder, plus the current item's uri when shareable. Otherwise the shown
                // playlist's current track is described, and when both give nothing the app name
                // is used.
                if (audioService != null && audioService.isPrepared()) {
                    String titleCandidate = audioService.getNowPlayingText();
                    if (titleCandidate != null && titleCandidate.length() > 0 &&
                            !titleCandidate.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleCandidate);
                    }
                    AudioItem trackEntity = audioService.getCurrentItem();
                    if (trackEntity != null && trackEntity.hasShareableUrl()) {
                        if (message.length() > 0)
                            message += " ";
                        message += trackEntity.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        AppStrings.getName(this, iconResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion rebuilds the list.
                savePosition();
                expandPlaylist();
                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                return true;
            }
            // The shuffle mode changes here, yet the item is still passed on to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:
                // Repeat changes are made only with a playlist; without one the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set by onCreateTrackMenu and the group is the action;
        // an id of -1 goes to the base class.
        int playlistIndex = item.getItemId();

        if (playlistIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case CONTEXT_TRACK_INFO: {
            // The item is remembered and dialog 3 is shown; its onPrepareDialog starts the fetch.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        case CONTEXT_RINGTONE:
            if (ringtoneMenuEnabled) {
                // Sound entries first need permission to write system settings and then storage
                // permission; requestWriteSettingsPermission reaches requestStoragePermission
                // through onActivityResult.
                if (canWriteSettings())
                    requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, playlistIndex);
                else
                    requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, playlistIndex);
                return true;
            }
            break;
        case CONTEXT_NOTIFICATION_SOUND:
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, playlistIndex);
                else
                    requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, playlistIndex);
                return true;
            }
            break;
        case CONTEXT_ALARM_SOUND:
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, playlistIndex);
                else
                    requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, playlistIndex);
                return true;
            }
            break;
        case CONTEXT_SHARE:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(playlistIndex);
                    if (currentItem != null) {
                        String message = describeTrack(currentItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to,
                                AppStrings.getName(this, iconResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case CONTEXT_PLAY_TRACK: {
            playTrackAt(playlistIndex);
            final String eventName = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        case CONTEXT_PLAY_CACHED_TRACK: {
            playTrackAt(playlistIndex);
            final String eventName = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        case CONTEXT_PAUSE:
            // Pause and stop act only on the row that is the service's current track on this list;
            // other rows fall through to the final return.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case CONTEXT_STOP:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case CONTEXT_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean handled = false;
                // The current track is seeked to 0 and its stored progress cleared; for other rows
                // only the stored progress is cleared, which needs the cache service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case CONTEXT_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                // Only cacheable, non-live tracks are downloaded: directly when the cache service
                // is bound, otherwise through a DOWNLOAD intent without autoplay.
                if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
                    if (cacheService != null) {
                        cacheService.downloadItem(audioItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case CONTEXT_REMOVE_FROM_CACHE:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    cacheService.deleteItem(audioItem.uri);
                    return true;
                }
            }
            break;
        // Deletion goes straight to a bound cache service, or otherwise through a DELETE intent
        // naming the uri.
        case CONTEXT_DELETE_FROM_DISK:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        case CONTEXT_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream())) {
                    // The play intent is wrapped in a PendingIntent so the cache service can start
                    // playback after the download; it carries the index, playlist id, the
                    // manager's preferences name and a pending load intent for the saved playlist
                    // file. Fresh request codes from IdGenerator keep each PendingIntent distinct.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    // Intent that starts playback once the download completes.
                    Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio325027_PlaylistManager.getPrefsName());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", title);
                    Intent loadIntent = Audio325027_PlaylistManager.createLoadIntent(this, "Audio325027_playlist.json");
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    // Without a PendingIntent the download is not started and a toast reports it.
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(cacheIntent);
                    }
                    final String eventName = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        // Entries that break out of the switch, handled or not, still return true.
        break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onTrackClick(int listPosition)
    {
        // Negative positions are ignored; any other goes straight to playTrackAt.
        if (listPosition < 0)
            return;

        playTrackAt(listPosition);

        final String eventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackPosition)
    {
        // An invalid position builds no entries; each entry added uses the position as item id and
        // an action as group.
        if (playlist == null || !playlist.isValidIndex(trackPosition))
            return;

        AudioItem item = playlist.getItem(trackPosition);

        if (item != null) {
            // Track info is offered only when the item exists.
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, trackPosition, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs phone service, which setAsSound checks again.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(CONTEXT_RINGTONE, trackPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_NOTIFICATION_SOUND, trackPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_ALARM_SOUND, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = null;

        if (v == null)
            return;

        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // Prev and next go to the service only while it plays this list; otherwise they move
            // the local selection and redraw the list without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.indicator_shuffle: {
            // The stored mode, not the playlist's field, decides the toggle, and the toast
            // announces the new state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            break;
        }
        case R.id.indicator_repeat: {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            break;
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the stored group, so it picks the sound type, and the track comes
        // from pendingPermissionItem; a denial does nothing.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, granted or not.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen the check is repeated: if writing is now allowed and a request
        // is still pending, it moves on to the storage permission; otherwise the request is
        // dropped.
        if (requestCode == REQ_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio325027_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch)
    {
        // A toolbar swatch of -1 leaves the controls' background as it is, while the text swatch,
        // -1 included, always goes to applyToolbarColors.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatch);
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class SyncCacheTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by cacheConnection before execute; the background pass reads the activity's playlist
         * and services through it.
         */
        Audio325027 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service the pass changes nothing and reports no
            // change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService serviceInstance = activity.cacheService;
                }
            } else {
                // The file checks below also require the storage flag, so with it false each saved
                // item loses its saved mark and each downloaded item is reset to NONE; the online
                // flag gates restarting queued downloads.
                boolean networkAvailable = NetworkState.isStorageAvailable();
                boolean hasQueued = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // With the player on this list, its current item is the one compared against;
                    // otherwise the current-track steps below are skipped because attachedToPlayer
                    // is false.
                    boolean attachedToPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentEntity = attachedToPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int index = 0;
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // quickly.
                    while (index < count && !isCancelled()) {
                        AudioItem trackEntity = activity.playlist.getItem(index);
                        if (trackEntity != null) {
                            String reference = trackEntity.uri;
                            boolean currentTrack = AudioItem.areSame(trackEntity, currentEntity);
                            if (activity.cacheService.containsItem(reference)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(reference);
                                // A saved item whose file is absent loses its saved mark; a
                                // DOWNLOADED item is marked saved if its file exists and reset to
                                // NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean fileAvailable = networkAvailable && (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileAvailable) {
                                        activity.cacheService.setItemSaved(reference, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = networkAvailable && (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileAvailable)
                                        activity.cacheService.setItemSaved(reference, true);
                                    else
                                        activity.cacheService.setItemStatus(reference, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are sent for download again when online; a PLAYING
                                // or STREAMING mark on any track other than the player's current
                                // one becomes STOPPED.
                                if (hasQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackEntity.isCacheable() && !(trackEntity.type.isLiveStream())) {
                                        activity.cacheService.downloadItem(trackEntity.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!attachedToPlayer || !currentTrack)) {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (attachedToPlayer && currentTrack) {
                                // This item is playing.  Set the item to playing or paused depending
                                // on whether the player is playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(reference,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a player only the file checks run, and playback marks stay as they
                    // are.
                    int index = 0;
                    int count = activity.playlist.size();
                    while (index < count && !isCancelled()) {
                        AudioItem trackEntity = activity.playlist.getItem(index);
                        if (trackEntity != null) {
                            String reference = trackEntity.uri;
                            if (activity.cacheService.containsItem(reference)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(reference);
                                if (cacheItem.saved) {
                                    boolean fileAvailable = networkAvailable && (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileAvailable) {
                                        activity.cacheService.setItemSaved(reference, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = networkAvailable && (activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileAvailable)
                                        activity.cacheService.setItemSaved(reference, true);
                                    else
                                        activity.cacheService.setItemStatus(reference, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }

            // True when any cache entry was changed during the pass.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only after a pass that was not cancelled and changed something.
            if (isCancelled() || !changed)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
